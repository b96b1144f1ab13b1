/*
 * Builds the JSON a query panel needs for a dataset's parameters. getQueryJson takes the
 * parameters and their computed defaults from DataSetTools, drops repeated names, and puts each
 * remaining parameter as a filter into one fixed group.
 */
package com.ixrotor.commonquery;

import com.ixrotor.flexdesigner.vo.Param;
import com.ixrotor.ngr.data.managers.DataSetTools;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通用查询（查询面板）工具
 */
public class CommonQueryTools {
	/**
	 * 由数据集的参数生成通用查询的 JSON：一个名为“参数”的分组，每个参数一个过滤项
	 * {"groups":[{"name":"参数","title":"参数","filters":[{"name","title","editorArg","dataType","row","col"}]}]}；
	 * editorArg 为参数算出的默认值，每个参数一个过滤项、各占一行。
	 * @param dataSourceName 数据源名称
	 * @param dataSetName 数据集名称
	 * @param request 请求（计算参数默认值用）
	 * @return JSON 文本
	 * @throws Exception 组装 JSON 出错
	 */
	public static String getQueryJson(String dataSourceName, String dataSetName, HttpServletRequest request) throws Exception {
		JSONArray filters = new JSONArray();
		Set<String> names = new HashSet<String>();
		// Each map pairs Param objects with values computed using request, and several maps may
		// name the same parameter.
		List<Map<Param, Object>> params = DataSetTools.getDataSetParams(dataSourceName, dataSetName, true, request);
		for (Map<Param, Object> map : params) {
			for (Map.Entry<Param, Object> entry : map.entrySet()) {
				Param p = entry.getKey();
				// 同一参数在 SQL 中出现多次时只列一次
				if (!names.add(p.getParamName())) {
					continue;
				}
				// A null or empty description falls back to the parameter name for the title.
				String title = p.getDescription() == null || "".equals(p.getDescription()) ? p.getParamName() : p.getDescription();
				JSONObject filter = new JSONObject();
				filter.put("name", p.getParamName());
				filter.put("title", title);
				// A null default becomes ""; any other value uses its toString.
				filter.put("editorArg", entry.getValue() == null ? "" : entry.getValue().toString());
				filter.put("dataType", p.getDataType());
				// row is the number of filters already added, so the first kept parameter is row 0
				// and the third is row 2, even when duplicates were skipped in between.
				filter.put("row", filters.length());
				filter.put("col", 0);
				filters.put(filter);
			}
		}
		// With no parameters the group is still emitted, holding an empty filters array.
		JSONObject group = new JSONObject();
		group.put("name", "参数");
		group.put("title", "参数");
		group.put("filters", filters);
		JSONObject result = new JSONObject();
		result.put("groups", new JSONArray().put(group));
		return result.toString();
	}
}
