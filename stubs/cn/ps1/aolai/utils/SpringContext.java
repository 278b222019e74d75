/* Stand-in for the aolai framework's SpringContext: beans of the running Spring context by name. */
package cn.ps1.aolai.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class SpringContext {

	private static ApplicationContext context;

	public SpringContext(ApplicationContext ctx) {
		context = ctx;
	}

	public static Object getBean(String name) {
		return context.getBean(name);
	}
}
