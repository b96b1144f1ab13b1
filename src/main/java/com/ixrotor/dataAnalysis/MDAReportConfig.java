/*
 * Holds a multidimensional analysis report's configuration as JSON, along with an optional
 * predefinition whose name, data source and table name are copied into it. The map constructor
 * keeps the request from the map and starts from a default configuration with basicSet and pageSet
 * sections, which MDAAnalysisService reads and edits. The no-argument constructor leaves mdaDefine
 * null.
 */
package com.ixrotor.dataAnalysis;

import com.ixrotor.show.domain.ReportConfig;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class MDAReportConfig extends ReportConfig {
	// 预定义信息
	private JSONObject preDefine;
	// 多维分析配置
	private JSONObject mdaDefine;
	private HttpServletRequest request;

	public MDAReportConfig(){}
	
	public MDAReportConfig(Map<String,Object> customMap){
		this.request = (HttpServletRequest)customMap.get("request");
		this.mdaDefine = createDefaultConfig();
	}
	
	// 创建一个默认的json作为配置文件
	private JSONObject createDefaultConfig(){
		// The pageSet defaults here are the same values MDAAnalysisService.initPrintSet falls back
		// on. dataSourceName and tableName start as "demo" until setPreDefine replaces them.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("version", "1.0");
			jsonObject.put("dataSourceName", "demo");
			jsonObject.put("tableName", "demo");
			jsonObject.put("preDefineName", "");
			
			JSONObject basicSet = new JSONObject();
			basicSet.put("topTitle", "信息系统");
			basicSet.put("bottomTitle", "多维分析");
			
			JSONObject pageSetJSON = new JSONObject();
			pageSetJSON.put("paper", "9");
			pageSetJSON.put("pageRow", "20");
			pageSetJSON.put("pageMode", "2");
			pageSetJSON.put("orientation", "1");
			pageSetJSON.put("reportWidth", "297");
			pageSetJSON.put("reportHeight", "210");
			pageSetJSON.put("zoomModel", "1");
			pageSetJSON.put("topMargin","25" );
			pageSetJSON.put("bottomMargin", "25");
			pageSetJSON.put("leftMargin", "25");
			pageSetJSON.put("rightMargin", "25");
			
			jsonObject.put("basicSet", basicSet);
			jsonObject.put("pageSet", pageSetJSON);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	public JSONObject getMdaDefine() {
		return mdaDefine;
	}
	public void setMdaDefine(JSONObject mdaDefine) {
		this.mdaDefine = mdaDefine;
	}
	public JSONObject getPreDefine() {
		return preDefine;
	}
	public void setPreDefine(JSONObject preDefine) {
		// mdaDefine must already be set, as the map constructor does. A key missing from preDefine
		// throws and is printed, and the keys copied before it stay in place.
		this.preDefine = preDefine;
		try {
			// 把预定义的名称、数据源、表名保存到配置中
			this.mdaDefine.put("preDefineName", preDefine.get("preDefineName"));
			this.mdaDefine.put("dataSourceName", preDefine.get("dataSourceName"));
			this.mdaDefine.put("tableName", preDefine.get("tableName"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
