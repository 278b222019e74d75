/*
 * Spring Boot tests of ZeroService against an in-memory H2 database and a local JDK HttpServer
 * that answers its remote calls. A typical test stores a company C1 setting through setting(),
 * whose value points host.url at that server. It then sets the static answer the server will send,
 * calls a ZeroService method, and checks table counts or the request body captured in asked.
 * Requests are built by req() with company C1 in a userComp header, and JSON is written with
 * single quotes that are swapped for double quotes before use.
 */
package cn.ps1.soar.service;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import cn.ps1.aolai.utils.FailedException;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * DATABASE_TO_UPPER=FALSE stops H2 from upper-casing unquoted names, so row maps keep keys such as
 * enumVal rather than ENUMVAL.
 */
@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:t;DATABASE_TO_UPPER=FALSE")
@AutoConfigureMockMvc
class ZeroServiceTest {

	@Autowired
	ZeroService zero;
	@Autowired
	JdbcTemplate jdbc;
	@Autowired
	MockMvc mvc;

	static String host, answer, asked;

	@BeforeAll
	static void source() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into host below.
		HttpServer src = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The single "/" context answers every path with status 200 and the current answer.
		src.createContext("/", x -> {
			asked = new String(x.getRequestBody().readAllBytes());
			// A length of 0 means the body is sent chunked, so answer may be of any size.
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write(answer.replace('\'', '"').getBytes());
			x.close();
		});
		src.start();
		host = "{'host':{'url':'http://127.0.0.1:" + src.getAddress().getPort() + "'}";
	}

	MockHttpServletRequest req(String json) {
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.addHeader("userComp", "C1");
		req.setContent(json.replace('\'', '"').getBytes());
		return req;
	}

	/**
	 * Stores the row through the Map overload of addEnumInfo, so no request or header is involved
	 * and the company is given directly as C1.
	 */
	void setting(String key, String tag, String val) {
		zero.addEnumInfo(Map.of("enumComp", "C1", "enumKey", key, "enumTag", tag,
				"enumVal", (host + val).replace('\'', '"')));
	}

	int count(String table) {
		return jdbc.queryForObject("SELECT COUNT(*) FROM " + table, Integer.class);
	}

	/**
	 * After color is deleted, the test expects status "0", the map that the stub's findOne returns
	 * when no row matches.
	 */
	@Test
	void enumInfo() {
		zero.addEnumInfo(req("{'enumKey':'color','enumVal':'red','enumTag':'t'}"));
		zero.addEnumInfo(req("{'enumKey':'size','enumVal':'9','enumTag':'t'}"));
		assertEquals("red", zero.getEnumType(req("{'enumKey':'color'}")).get("info"));
		assertTrue(zero.getEnumInfo(req("{'enumKey':'size'}")).toString().contains("enumVal=9"));
		assertEquals(2, zero.getEnumList(req("{'enumTag':'t'}")).size());
		zero.delEnumInfo(req("{'enumKey':'color'}"));
		assertEquals("0", zero.getEnumType(req("{'enumKey':'color'}")).get("status"));
	}

	@Test
	void syncUsers() {
		assertThrows(FailedException.class, () -> zero.syncUsers(req("{}")));
		// The parser renames the source keys c, id and t to userComp, userId and lastTime.
		setting("syncUsers", "zeroService:getSyncDatas", ",'parser':{'c':'userComp','id':'userId','t':'lastTime'}}");
		answer = "{'info':[{'c':'C1','id':'u1','t':'2026-03-04 00:00:00'},{'c':'C1','id':'u2','t':'2026-01-02 00:00:00'}]}";
		zero.syncUsers(req("{}"));
		assertEquals(2, count("FF_EMPLOYEE"));
		// A second sync is expected to send the newest lastTime already stored, 2026-03-04 rather
		// than 2026-01-02.
		zero.syncUsers(req("{}"));
		assertTrue(asked.contains("2026-03-04 00:00:00"));
		answer = "{'info':[{'c':'C1','id':'u3'}]}";
		// The test expects an item with no t (lastTime) to make the sync fail.
		assertThrows(FailedException.class, () -> zero.syncUsers(req("{}")));
	}

	@Test
	void syncDepts() {
		setting("syncDepts", "zeroService:getSyncDatas", ",'parser':{'c':'deptComp','id':'deptId','t':'lastTime'}}");
		answer = "{'info':[{'c':'C1','id':'d1','t':'2026-01-02 00:00:00'}]}";
		zero.syncDepts(req("{}"));
		assertEquals(1, count("FF_DEPT"));
	}

	@Test
	void notice() {
		List<Map<String, String>> emps = List.of(Map.of("userId", "u1"));
		// Without a noticeTypes setting, notifyAll is still expected to return true.
		assertTrue(zero.notifyAll("C1", emps));
		setting("noticeTypes", "zeroService:remoteInvoke", "}");
		answer = "{'status':'1'}";
		assertTrue(zero.notifyAll("C1", emps));
		assertTrue(asked.contains("u1"));
		answer = "{'status':'0'}";
		assertFalse(zero.notifyAll("C1", emps));
		// Changing the tag's bean part to "no" is expected to throw FailedException.
		setting("noticeTypes", "no:remoteInvoke", "}");
		assertThrows(FailedException.class, () -> zero.notifyAll("C1", emps));
	}

	@Test
	void followProcess() {
		setting("followProcess", "zeroService:remoteInvoke", "}");
		answer = "{'status':'0'}";
		// A remote status of "0" is expected to surface as FailedException with the message
		// followFailed.
		Exception e = assertThrows(FailedException.class, () -> zero.followProcess(Map.of("taskComp", "C1")));
		assertEquals("followFailed", e.getMessage());
	}

	@Test
	void testBy() {
		// Rank codes 01, 07 and SS are inserted for C1 as three positional column values.
		for (String id : new String[] {"01", "07", "SS"}) {
			jdbc.update("INSERT INTO FF_RANK VALUES (?, ?, ?)", "C1", id, id);
		}
		assertEquals("1", zero.testBy(req("{}")).get("info"));
	}

	@Test
	void start() throws Exception {
		// This goes through SoarApplication's reflective /zero/{name} endpoint rather than calling
		// the bean directly.
		mvc.perform(post("/zero/getEnumType").header("userComp", "C1").content("{\"enumKey\":\"no\"}"))
				.andExpect(content().json("{'status':'0'}"));
	}
}
