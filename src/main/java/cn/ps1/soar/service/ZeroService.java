/*
 * Stores FF_ENUM parameter records for the caller's company and uses some of them as hooks of the
 * form bean:method that other code can trigger. Request handlers parse the JSON parameters and
 * stamp the company field before adding, deleting or reading records. Notification, sync and
 * process tracking each look up one record by company and enumKey and, if it exists, call the
 * named Spring bean method by reflection. Sync passes the stored enumNote time to the hook,
 * inserts the returned rows, and only then moves enumNote forward. Remote calls post mapped
 * parameters to a configured host and parse the JSON reply.
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.HttpsService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.FailedException;
import cn.ps1.aolai.utils.SpringContext;
import cn.ps1.soar.utils.FlowUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * ZeroService
 */
@Service
public class ZeroService {

	private static Logger LOG = LoggerFactory.getLogger(ZeroService.class);

	//用于同步部门/用户
	private static final String SYNCDEPT = "syncDepts";
	private static final String SYNCUSER = "syncUsers";
	
	/**
	 * The same key is sent to the sync hook as the lower time bound and is required in every row
	 * the hook returns.
	 */
	private static final String LASTTIME = "lastTime";
	//用于消息通知
	private static final String NOTICETYPE = "noticeTypes";
	//消息跟踪
	private static final String FOLLOWPROC = "followProcess";

	@Autowired
	private AolaiService aolai;
	@Autowired
	private HttpsService https;
	@Autowired
	private UtilsService utils;
	@Autowired
	private OrgnService orgnSvc;

	/**
	 * 添加参数
	 * @param req
	 * @return
	 */
	public Map<String, String> addEnumInfo(HttpServletRequest req) {
		Map<String, Object> data = utils.jsonParams(req);
		utils.setUserComp(req, data, "enumComp");

		return addEnumInfo(data);
	}
	/**
	 * Package-private overload used by the request handler; it adds the map exactly as given.
	 */
	Map<String, String> addEnumInfo(Map<String, Object> data) {
		return aolai.addRecord(null, "FF_ENUM", data, true);
	}
	/**
	 * 删除参数
	 * @param req
	 * @return
	 */
	public Map<String, String> delEnumInfo(HttpServletRequest req) {
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "enumComp");

		return delEnumInfo(where);
	}
	Map<String, String> delEnumInfo(Map<String, Object> where) {
		return aolai.delete(null, "FF_ENUM", where);
	}
	/**
	 * 获取参数值
	 * @param req
	 * @return
	 */
	public Map<String, String> getEnumType(HttpServletRequest req) {
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "enumComp");
		Map<String, String> result = getEnumInfo(where);
		// A found record is reduced to a success result carrying only enumVal; otherwise the
		// lookup result is returned unchanged.
		if (result.containsKey("enumVal")) {
			return utils.success(result.get("enumVal"));
		}
		return result;
	}
	/**
	 * 获取同一类型所有参数
	 * @param req
	 * @return
	 */
	public List<Map<String, String>> getEnumList(HttpServletRequest req) {
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "enumComp");
		String[] fields = {null, "FF_ENUM", null, "0"};
		return aolai.findAll(where, null, fields);
	}

	/**
	 * 获取参数信息
	 * @param req
	 * @return
	 */
	public Object getEnumInfo(HttpServletRequest req) {
		Map<String, Object> where = utils.jsonParams(req);
		utils.setUserComp(req, where, "enumComp");
		return utils.result(getEnumInfo(where));
	}
	/**
	 * The request handlers, the hooks and the sync code all read FF_ENUM through this method; a
	 * result containing "status" is treated as meaning no record was found.
	 */
	Map<String, String> getEnumInfo(Map<String, Object> where) {
		return aolai.findOne(null, "FF_ENUM", where);
	}

	/**
	 * Any failure to resolve the bean is printed and turned into a FailedException with no
	 * message.
	 */
	private Object newZeroMix(String name) {
		try {
			return SpringContext.getBean(name);
		} catch (Exception e) {
			e.printStackTrace();
			throw new FailedException();
		}
	}

	/**
	 * @param compId
	 * @param empList
	 * @return
	 */
	public boolean notifyAll(String compId, List<Map<String, String>> empList) {
		Map<String, Object> where = new HashMap<>();
		where.put("enumComp", compId);
		where.put("enumKey", NOTICETYPE);
		// The record for this company's noticeTypes key names the hook in enumTag and passes
		// enumVal plus the employee list to it.
		Map<String, String> map = getEnumInfo(where);
		if (!map.containsKey("status")) {
			Object obj = doInvoke(map.get("enumTag"), map.get("enumVal"), empList);
			return utils.isSuccess(utils.obj2Map(obj));
		}
		//没有配置，不要通知
		return true;
	}

	/**
	 * apiCond selects the FF_ENUM record that holds the hook and the last sync time; cond carries
	 * the request parameters to the hook and to batchAdd.
	 */
	public Map<String, String> syncDatas(String table, Map<String, Object> apiCond, Map<String, Object> cond) {
		Map<String, String> map = getEnumInfo(apiCond);
		if (map.containsKey("status")) {
			//没有登记api
			throw new FailedException();
		}
		String lastTime = map.get("enumNote");
		// An enumNote that is missing or not in yyyy-MM-dd HH:mm:ss form is not sent, so the hook
		// gets no lower bound.
		if (utils.isDatetime(lastTime, "yyyy-MM-dd HH:mm:ss")) {
			cond.put(LASTTIME, lastTime);
		}

		Object obj = doInvoke(map.get("enumTag"), map.get("enumVal"), cond);
		List<Map<String, String>> datas = utils.obj2List(obj);
		if (datas.size() == 0) {
			//没有数据
			return utils.success();
		}

		List<Map<String, Object>> items = new ArrayList<>();
		for (Map<String, String> item : datas) {
			if (! item.containsKey(LASTTIME)) {
				throw new FailedException();	//数据中缺少lastTime字段
			}
			// The newest row time is found by string comparison, which follows time order only for
			// this fixed-width format. For example, with no stored time the first row sets the
			// value and any later row that sorts higher replaces it.
			if (lastTime == null || item.get(LASTTIME).compareTo(lastTime) > 0) {
				lastTime = item.get(LASTTIME);
			}

			items.add(utils.map2Obj(item));
		}
		//按新增处理
		map = aolai.batchAdd(null, table, items, cond.get("i18n"), true);
		if (utils.isSuccess(map)) {
			//数据表添加成功，更新lastTime
			Map<String, Object> fields = new HashMap<>();
			fields.put("enumNote", lastTime);
			return aolai.update(null, "FF_ENUM", fields, apiCond);
		}

		return map;
	}

	/**
	 * args is JSON holding host, mapper and parser; the reply's "info" field is turned into a list
	 * and rewritten by parser.
	 */
	public List<Map<String, String>> getSyncDatas(String jsonStr, Object obj) {
		Map<String, Map<String, String>> args = utils.json2Map(jsonStr);
		obj = remoteInvoke(args, obj).get("info");
		return utils.mapParser(args.get("parser"), utils.obj2List(obj));
	}

	/**
	 * 执行格式：Bean:Method
	 * @param beanName
	 * @param args
	 * @param cond
	 * @return
	 */
	private Object doInvoke(String beanName, String args, Object cond) {
		// beanName must be "bean:method", and the target must be public with parameters (String,
		// Object). Without a colon, reading func[1] throws inside the try and ends up as a
		// FailedException.
		String[] func = beanName.split(":");
		try {
			Object zeroMix = newZeroMix(func[0]);
			Method m = zeroMix.getClass().getMethod(func[1], String.class, Object.class);
			return m.invoke(zeroMix, args, cond);
		} catch (Exception e) {
			LOG.error("doCall...", e);
			// The exception's own message is used first. If it is empty, the cause's message is
			// used, which covers errors raised by the hook and wrapped by Method.invoke.
			if (! utils.isEmpty(e.getMessage())) {
				throw new FailedException(e.getMessage());
			}
			Throwable cause = e.getCause();
			if (cause != null && ! utils.isEmpty(cause.getMessage())) {
				throw new FailedException(cause.getMessage());
			}
			throw new FailedException();
		}
	}

	private Map<String, Object> remoteInvoke(Map<String, Map<String, String>> args, Object map) {
		Map<String, Object> cond = utils.obj2Map(map);
		// mapper rewrites the caller's map into the request body before it is posted to host.
		cond = utils.mapParser(args.get("mapper"), cond);

		LOG.debug("remoteInvoke...{}", cond);
		String res = https.httpPost(args.get("host"), cond);

		return utils.json2Map(res);
	}

	public Map<String, Object> remoteInvoke(String jsonStr, Object map) {
		return remoteInvoke(utils.json2Map(jsonStr), map);
	}

	/**
	 * Takes the same path as remoteInvoke(String, Object).
	 */
	public Map<String, Object> remoteInteface(String jsonStr, Object map) {
		return remoteInvoke(utils.json2Map(jsonStr), map);
	}


	public Map<String, String> syncUsers(HttpServletRequest req) {
		Map<String, Object> where = utils.jsonParams(req);
		// setUserComp returns the company id, which selects that company's syncUsers hook record.
		String compId = utils.setUserComp(req, where, "userComp");

		Map<String, Object> apiCond = new HashMap<>();
		apiCond.put("enumComp", compId);
		apiCond.put("enumKey", SYNCUSER);

		return syncDatas("FF_EMPLOYEE", apiCond, where);
	}

	public Map<String, String> syncDepts(HttpServletRequest req) {
		Map<String, Object> where = utils.jsonParams(req);
		String compId = utils.setUserComp(req, where, "deptComp");

		Map<String, Object> apiCond = new HashMap<>();
		apiCond.put("enumComp", compId);
		apiCond.put("enumKey", SYNCDEPT);
		// Rows are inserted into the table named by FlowUtil.dept().
		return syncDatas(FlowUtil.dept(), apiCond, where);
	}

	public Map<String, String> testBy(HttpServletRequest req) {
		utils.jsonParams(req);
		Map<String, String> user = utils.userSelf(req);

		Map<String, Object> where = new HashMap<>();
		where.put("rankComp", user.get("userComp"));

		// Prints the largest rankId for the user's company, then the number of FF_RANK rows whose
		// rankId is "SS", and returns that count.
		int id = aolai.getMaxCode(null, "FF_RANK", "rankId", where);
		System.out.println("------testBy...id=" + id);

		where.put("rankId", "SS");

		List<Map<String, String>> list = aolai.findList("FF_RANK", where);
		id = list.size();
		System.out.println("------list.size()..." + id);
		return utils.success(String.valueOf(id));
	}

	/**
	 * 消息跟踪
	 * @param taskInfo
	 * @return
	 */
	boolean followProcess(Map<String, ?> taskInfo) {
		// Unlike notifyAll, a failed hook result throws followFailed instead of returning false,
		// so a false result never occurs.
		Map<String, Object> where = new HashMap<>();
		where.put("enumComp", taskInfo.get("taskComp"));
		where.put("enumKey", FOLLOWPROC);
		Map<String, String> map = getEnumInfo(where);
		if (! map.containsKey("status")) {
			//有配置
			Object obj = doInvoke(map.get("enumTag"), map.get("enumVal"), taskInfo);
			if (! utils.isSuccess(utils.obj2Map(obj))) {
				throw new FailedException("followFailed");
			}
		}
		//没有配置，不需要做下一步处理
		return true;
	}
}
