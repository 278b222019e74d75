/* Stand-in for the aolai framework's HttpsService: POSTs JSON with RestTemplate. */
package cn.ps1.aolai.service;

import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class HttpsService {

	public String httpPost(Map<String, String> host, Map<String, Object> params) {
		return new RestTemplate().postForObject(host.get("url"), params, String.class);
	}
}
