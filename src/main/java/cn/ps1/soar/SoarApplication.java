/*
 * Starts a Spring Boot application that scans cn.ps1 and exposes one POST endpoint, /zero/{name},
 * which finds the public ZeroService method with that name taking a single HttpServletRequest and
 * runs it on the injected bean. Whatever that method returns becomes the response body.
 */
package cn.ps1.soar;

import cn.ps1.soar.service.ZeroService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * SoarApplication
 */
@SpringBootApplication(scanBasePackages = "cn.ps1")
@RestController
public class SoarApplication {

	@Autowired
	private ZeroService zeroSvc;

	public static void main(String[] args) {
		SpringApplication.run(SoarApplication.class, args);
	}

	/**
	 * 调用ZeroService中同名的请求处理
	 * @param name
	 * @param req
	 * @return
	 */
	@PostMapping("/zero/{name}")
	public Object zero(@PathVariable String name, HttpServletRequest req) throws Exception {
		// getMethod finds only public methods whose sole parameter is HttpServletRequest; any
		// other name throws NoSuchMethodException, which the throws clause passes on. For example,
		// POST /zero/getEnumType calls zeroSvc.getEnumType(req).
		return ReflectionUtils.invokeMethod(ZeroService.class.getMethod(name, HttpServletRequest.class), zeroSvc, req);
	}
}
