/*
 * Stores resource-tree nodes as rows of t_res. addResource builds a node's ancestor path from its
 * parent's row and lets the database assign the next id, removeResource deletes a row by id, and
 * updateResource merges new JSON keys into the stored JSON. Each method opens its own DBAccess and
 * closes it in finally, so no connection state is shared between calls. addResource reports
 * failure by throwing FendavikException, while the other two print the error and return an empty
 * string.
 */
package com.fendavik.resource;

import com.fendavik.exception.FendavikException;
import com.runqian.mis2.util.DBAccess;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 资源树的维护：资源即平台库t_res的行（res_id、名称res_name、上级资源id的路径res_gradepath、类型res_type、
 * 修改时间res_modify_date、资源的JSON res_json）
 */
public class ResourceService {

	/**
	 * @param params 调用方的参数表；资源的内容由各方法的JSON给出
	 */
	public ResourceService(Map<String, Object> params) {
	}

	/**
	 * 新增资源（JSON键resName、resFatherID、resType、resModifyDate等），返回新资源的id
	 */
	public int addResource(String resJson) throws FendavikException {
		DBAccess dba = new DBAccess();
		try {
			JSONObject json = new JSONObject(resJson);
			String fatherId = json.optString("resFatherID");
			ResultSet rs = dba.executeQuery("select res_gradepath from t_res where res_id=?", Collections.singletonList(fatherId));
			String fatherPath = rs.next() ? rs.getString(1) : null;
			rs.close();
			// The path lists ancestor ids, comma-separated, root first. A parent 7 whose path is
			// "1,3" gives "1,3,7"; a parent with an empty path, or with no row at all, gives just
			// "7".
			String gradePath = (fatherPath == null || "".equals(fatherPath) ? "" : fatherPath + ",") + fatherId;
			// The new id is max(res_id)+1, computed inside the insert (1 on an empty table), and
			// selecting from the inserted row returns that id without a second query.
			rs = dba.executeQuery("select res_id from final table (insert into t_res"
					+ " (res_id, res_name, res_gradepath, res_type, res_modify_date, res_json)"
					+ " values ((select coalesce(max(res_id), 0) + 1 from t_res), ?, ?, ?, ?, ?))",
					Arrays.asList(json.optString("resName"), gradePath, json.optInt("resType"),
							json.optString("resModifyDate"), resJson));
			rs.next();
			int id = rs.getInt(1);
			rs.close();
			return id;
		} catch (Exception e) {
			throw new FendavikException(e.getMessage());
		} finally {
			dba.close();
		}
	}

	/**
	 * 删除资源，返回其id；没有该资源或失败时返回""
	 */
	public String removeResource(int id) throws FendavikException {
		DBAccess dba = new DBAccess();
		try {
			// The id comes back only when the delete count is above zero, so an unknown id gives
			// "".
			return dba.executeUpdate("delete from t_res where res_id=?", Collections.singletonList(id)) > 0 ? String.valueOf(id) : "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			dba.close();
		}
	}

	/**
	 * 修改资源：JSON的各键并入资源的JSON，resModifyDate为新的修改时间。返回其id；没有该资源或失败时返回""
	 */
	public String updateResource(int id, String resJson) throws FendavikException {
		DBAccess dba = new DBAccess();
		try {
			ResultSet rs = dba.executeQuery("select res_json from t_res where res_id=?", Collections.singletonList(id));
			boolean found = rs.next();
			// A missing row or a null res_json starts from an empty object; the found flag still
			// makes a missing row return "".
			JSONObject json = new JSONObject(found && rs.getString(1) != null ? rs.getString(1) : "{}");
			rs.close();
			if (!found) {
				return "";
			}
			JSONObject changes = new JSONObject(resJson);
			for (Iterator<?> it = changes.keys(); it.hasNext();) {
				String key = (String) it.next();
				// The merge is shallow: each top-level key in the change replaces the stored one,
				// nested objects are not merged, and stored keys absent from the change are kept.
				json.put(key, changes.get(key));
			}
			// Only res_modify_date and res_json are written. res_modify_date is read from the
			// merged JSON, so a change without resModifyDate reuses the value already in the
			// stored JSON.
			dba.executeUpdate("update t_res set res_modify_date=?, res_json=? where res_id=?",
					Arrays.asList(json.optString("resModifyDate"), json.toString(), id));
			return String.valueOf(id);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			dba.close();
		}
	}
}
