/*
 * Abstract base for multidimensional analysis operations: apply, scope, expand or collapse,
 * export, statistics and the default style. Subclasses get helpers that wrap the request in a map
 * and open a database connection for a dataset's data source.
 */
package com.ixrotor;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.json.JSONObject;

/**
 * 多维分析操作基类
 *
 */
public abstract class MDAOperate {
	
	// 执行应用操作
	public abstract String execApply() throws Exception;
	
	// 设置查询范围
	public abstract String execScope() throws Exception;
	
	// 扩展及折叠
	public abstract String execExpaOrCol() throws Exception;
	
	// 导出
	public abstract Object[] execExport() throws Exception;
	
	// 设置统计行列
	public abstract JSONObject execStatistics(String cells, String direct,
			String requestId, String analysisResType) throws Exception;
	
	protected abstract String genDefaultStyle() throws Exception;
	
	/**
	 * The request is stored under the key "request", the same key that config constructors
	 * elsewhere read it from.
	 */
	protected Map<String, Object> getRequest(HttpServletRequest request) {
		Map<String, Object> requestMap = new HashMap<String, Object>();
		requestMap.put("request", request);
		return requestMap;
	}
	
	/**
	 * The data source name comes from the root's "datasource" attribute. For "其他数据源" no connection
	 * is opened and null is returned, so callers must handle null.
	 */
	protected Connection getConnection(Document datasetDoc) throws Exception {
		String datasourceName = datasetDoc.getRootElement().getAttributeValue(
				"datasource");
		Connection conn = null;
		DataSourceTools dst = new DataSourceTools(datasourceName);
		// "其他数据源"不建立连接
		if (!"其他数据源".equals(datasourceName)) {
			conn = dst.getConnection();
		}
		return conn;
	}
}
