/* Stand-in for the aolai framework's UtilsService: JSON, result maps and the signed-in user. */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.FailedException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

@Service
public class UtilsService {

	private final ObjectMapper json = new ObjectMapper();

	public Map<String, Object> jsonParams(HttpServletRequest req) {
		try {
			return json2Map(new String(req.getInputStream().readAllBytes(), "UTF-8"));
		} catch (IOException e) {
			throw new FailedException(e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	public <T> Map<String, T> json2Map(String str) {
		try {
			return json.readValue(str, Map.class);
		} catch (IOException e) {
			throw new FailedException(e.getMessage());
		}
	}

	public Map<String, String> userSelf(HttpServletRequest req) {
		return Map.of("userComp", req.getHeader("userComp"));
	}

	public String setUserComp(HttpServletRequest req, Map<String, Object> map, String key) {
		String comp = userSelf(req).get("userComp");
		map.put(key, comp);
		return comp;
	}

	public Map<String, String> success() {
		return new HashMap<>(Map.of("status", "1"));
	}

	public Map<String, String> success(String info) {
		Map<String, String> map = success();
		map.put("info", info);
		return map;
	}

	public boolean isSuccess(Map<String, ?> map) {
		return "1".equals(map.get("status"));
	}

	public Object result(Map<String, String> map) {
		return map.containsKey("status") ? map : Map.of("status", "1", "info", map);
	}

	public boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public boolean isDatetime(String str, String pattern) {
		try {
			SimpleDateFormat fmt = new SimpleDateFormat(pattern);
			return fmt.format(fmt.parse(str)).equals(str);
		} catch (Exception e) {
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> obj2Map(Object obj) {
		return obj instanceof Map ? (Map<String, Object>) obj : Map.of("info", obj);
	}

	public List<Map<String, String>> obj2List(Object obj) {
		return obj == null ? List.of() : json.convertValue(obj, new TypeReference<List<Map<String, String>>>() {});
	}

	public Map<String, Object> map2Obj(Map<String, String> map) {
		return new HashMap<>(map);
	}

	/** each mapper entry renames its key to its value; keys that the mapper lacks are dropped */
	public <T> Map<String, T> mapParser(Map<String, String> mapper, Map<String, T> map) {
		if (mapper == null) {
			return map;
		}
		Map<String, T> res = new HashMap<>();
		mapper.forEach((key, name) -> {
			if (map.containsKey(key)) {
				res.put(name, map.get(key));
			}
		});
		return res;
	}

	public <T> List<Map<String, T>> mapParser(Map<String, String> mapper, List<Map<String, T>> list) {
		return list.stream().map(map -> mapParser(mapper, map)).toList();
	}
}
