/* Stand-in for the aolai framework's AolaiService: table access on JdbcTemplate, a field name is its column. */
package cn.ps1.aolai.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class AolaiService {

	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private UtilsService utils;

	public Map<String, String> addRecord(String db, String table, Map<String, Object> data, boolean dupl) {
		return batchAdd(db, table, List.of(data), null, dupl);
	}

	public Map<String, String> batchAdd(String db, String table, List<Map<String, Object>> items, Object i18n, boolean dupl) {
		for (Map<String, Object> item : items) {
			String sql = (dupl ? "MERGE INTO " : "INSERT INTO ") + table + "(" + String.join(",", item.keySet())
					+ ") VALUES (?" + ",?".repeat(item.size() - 1) + ")";
			jdbc.update(sql, item.values().toArray());
		}
		return utils.success();
	}

	public Map<String, String> delete(String db, String table, Map<String, Object> where) {
		List<Object> args = new ArrayList<>();
		jdbc.update("DELETE FROM " + table + where(where, args), args.toArray());
		return utils.success();
	}

	public Map<String, String> update(String db, String table, Map<String, Object> fields, Map<String, Object> where) {
		List<Object> args = new ArrayList<>();
		jdbc.update("UPDATE " + table + " SET " + pairs(fields, ",", args) + where(where, args), args.toArray());
		return utils.success();
	}

	public Map<String, String> findOne(String db, String table, Map<String, Object> where) {
		List<Map<String, String>> list = findList(table, where);
		return list.isEmpty() ? Map.of("status", "0") : list.get(0);
	}

	public List<Map<String, String>> findAll(Map<String, Object> where, Object cols, String[] args) {
		return findList(args[1], where);
	}

	public List<Map<String, String>> findList(String table, Map<String, Object> where) {
		List<Object> args = new ArrayList<>();
		return utils.obj2List(jdbc.queryForList("SELECT * FROM " + table + where(where, args), args.toArray()));
	}

	public int getMaxCode(String db, String table, String field, Map<String, Object> where) {
		return findList(table, where).stream().map(row -> row.get(field))
				.filter(code -> code != null && code.matches("\\d+")).mapToInt(Integer::parseInt).max().orElse(0);
	}

	private String where(Map<String, Object> where, List<Object> args) {
		return " WHERE " + pairs(where, " AND ", args);
	}

	private String pairs(Map<String, Object> map, String sep, List<Object> args) {
		StringJoiner sql = new StringJoiner(sep);
		map.forEach((key, val) -> {
			sql.add(key + "=?");
			args.add(val);
		});
		return sql.toString();
	}
}
