/*
 * Reads one resource row straight from the platform table t_res on every call, with no caching,
 * and wraps it in a ResourceInfo.
 */
package com.ixrotor.mis2.resourcetree;

import com.fendavik.exception.FendavikException;
import com.runqian.mis2.util.DBAccess;

import java.sql.ResultSet;
import java.util.Collections;

/**
 * 资源树的读取：直接读平台库的t_res，新增、修改的资源随即可见
 */
public class ResourceCacheOperator {

	/**
	 * 取得资源，没有该资源时为null
	 */
	public ResourceInfo getResource(String resId) throws FendavikException {
		DBAccess dba = new DBAccess();
		try {
			ResultSet rs = dba.executeQuery("select res_type, res_modify_date, res_json from t_res where res_id=?",
					Collections.singletonList(resId));
			// Only the first matching row is used; the columns map in order to type, modify date
			// and JSON.
			ResourceInfo info = rs.next() ? new ResourceInfo(rs.getInt(1), rs.getString(2), rs.getString(3)) : null;
			rs.close();
			return info;
		} catch (Exception e) {
			// Every failure, SQL or otherwise, becomes a FendavikException that carries only the
			// message.
			throw new FendavikException(e.getMessage());
		} finally {
			dba.close();
		}
	}
}
