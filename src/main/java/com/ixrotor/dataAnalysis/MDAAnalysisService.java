/*
 * Serves the basic-settings and print-settings dialogs of a multidimensional analysis report and
 * applies field settings to it, all by reading and editing the report's mdaDefine JSON. Each
 * handler decodes the Base64 reportDefineId parameter. loadConfig returns the live JSON held by
 * the MDAReportConfig, so edits made here change that stored configuration directly. The init
 * methods translate stored keys into client names and the save methods translate them back;
 * applyReport also copies the result into the session. The graph, sort, filter, data set and
 * common query handlers return null.
 */
package com.ixrotor.dataAnalysis;

import com.ixrotor.common.util.Base64Util;
import com.ixrotor.show.domain.ReportConfigManager;
import com.ixrotor.utils.FastPivotReportService;
import com.ixrotor.utils.IDataAnalysisService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class MDAAnalysisService extends IDataAnalysisService {
	
	@Override
	public String initBasic(HttpServletRequest req) throws Exception {
		String reportDefineId = Base64Util.Base64Decode(req.getParameter("reportDefineId"));
		JSONObject configJson = loadConfig(req, reportDefineId);
		JSONObject rtnJson = new JSONObject();
		JSONObject basicSet = configJson.getJSONObject("basicSet");
		// getValueFromJson writes the default into basicSet when a key is missing, so just reading
		// fills in topTitle and bottomTitle as empty strings.
		rtnJson.put("title", getValueFromJson(basicSet, "topTitle", ""));
		rtnJson.put("bottomBar", getValueFromJson(basicSet, "bottomTitle", ""));
		return rtnJson.toString();
	}

	@Override
	public String saveBasic(HttpServletRequest req) throws Exception {
		String reportDefineId = Base64Util.Base64Decode(req.getParameter("reportDefineId"));
		JSONObject configJson = loadConfig(req, reportDefineId);
		String basicInfo = req.getParameter("basicInfo");
		// With no basicInfo the configuration is returned unchanged. Otherwise both title and
		// bottomBar must be present, since getString throws when a key is missing.
		if (null != basicInfo && !"".equals(basicInfo)) {
			JSONObject basicJson = new JSONObject(basicInfo);
			String title = basicJson.getString("title");
			String bottomBar = basicJson.getString("bottomBar");
			configJson.getJSONObject("basicSet").put("topTitle", title);
			configJson.getJSONObject("basicSet").put("bottomTitle", bottomBar);
		}
		// Returns the whole configuration as text, not only the basic set.
		return configJson.toString();
	}

	@Override
	public String initPrintSet(HttpServletRequest req) throws Exception {
		String reportDefineId = Base64Util.Base64Decode(req.getParameter("reportDefineId"));
		JSONObject configJson = loadConfig(req, reportDefineId);
		JSONObject pageSetJSON = configJson.getJSONObject("pageSet");
		JSONObject printSetJson = new JSONObject();
		// Stored pageSet keys map to client names, for example paper to breakPageStyle and
		// topMargin to PT. The defaults match those MDAReportConfig creates, and they are written
		// back into pageSet when missing.
		printSetJson.put("breakPageStyle", getValueFromJson(pageSetJSON, "paper", "9"));
		printSetJson.put("rowNum", getValueFromJson(pageSetJSON, "pageRow", "20"));
		printSetJson.put("paperType", getValueFromJson(pageSetJSON, "pageMode", "2"));
		printSetJson.put("orientation",getValueFromJson(pageSetJSON, "orientation", "1"));
		printSetJson.put("paperWidth", getValueFromJson(pageSetJSON, "reportWidth", "297"));
		printSetJson.put("paperHeight", getValueFromJson(pageSetJSON, "reportHeight", "210"));
		printSetJson.put("zoomMode", getValueFromJson(pageSetJSON, "zoomModel", "1"));
		printSetJson.put("PT", getValueFromJson(pageSetJSON, "topMargin", "25"));
		printSetJson.put("PB", getValueFromJson(pageSetJSON, "bottomMargin", "25"));
		printSetJson.put("PL", getValueFromJson(pageSetJSON, "leftMargin", "25"));
		printSetJson.put("PR", getValueFromJson(pageSetJSON, "rightMargin", "25"));
		 return printSetJson.toString();
	}

	@Override
	public String savePrint(HttpServletRequest req)throws Exception {
		String reportDefineId = Base64Util.Base64Decode(req.getParameter("reportDefineId"));
		JSONObject configJson = loadConfig(req, reportDefineId);
		String printInfo = req.getParameter("printInfo");
		
		JSONObject printInfoJson = null;
		if (null != printInfo && !"".equals(printInfo)) {
			printInfoJson = new JSONObject(printInfo);
		}

		// pageSet must exist inside configJson. Each of the eleven client keys must be present, or
		// getString throws part way and leaves the earlier keys already changed.
		if(configJson != null && printInfoJson != null) {
			JSONObject pageSetJSON = configJson.getJSONObject("pageSet");
			pageSetJSON.put("paper", printInfoJson.getString("breakPageStyle"));
			pageSetJSON.put("pageRow", printInfoJson.getString("rowNum"));
			pageSetJSON.put("pageMode", printInfoJson.getString("paperType"));
			pageSetJSON.put("orientation", printInfoJson.getString("orientation"));
			pageSetJSON.put("reportWidth", printInfoJson.getString("paperWidth"));
			pageSetJSON.put("reportHeight", printInfoJson.getString("paperHeight"));
			pageSetJSON.put("zoomModel", printInfoJson.getString("zoomMode"));
			pageSetJSON.put("topMargin", printInfoJson.getString("PT"));
			pageSetJSON.put("bottomMargin", printInfoJson.getString("PB"));
			pageSetJSON.put("leftMargin", printInfoJson.getString("PL"));
			pageSetJSON.put("rightMargin", printInfoJson.getString("PR"));
		}
		
		// The edits are made in place on the stored configuration, so null is returned even on
		// success.
		return null;
	}

	@Override
	public String getFieldFiterData(HttpServletRequest req) throws Exception {return null;}
	
	@Override
	public String getSortPriority(HttpServletRequest req) throws Exception {return null;}

	@Override
	public String getGraphsConfig(HttpServletRequest req,HttpServletResponse res) throws Exception {return null;}

	@Override
	public String saveGraphsConfig(HttpServletRequest req,HttpServletResponse res) throws Exception {return null;}

	@Override
	public String showGraphs(HttpServletRequest req, HttpServletResponse res)throws Exception {return null;}

	@Override
	public String isHasGraphs(HttpServletRequest req, HttpServletResponse res) throws Exception {return null;}

	@Override
	public String isPrevFlashGraphs(HttpServletRequest req,HttpServletResponse res) throws Exception {return null;}

	@Override
	public String prevDMGraphs(HttpServletRequest req,HttpServletResponse res) throws Exception {return null;}

	@Override
	public String getGraphData(HttpServletRequest req, HttpServletResponse res)throws Exception {return null;}

	@Override
	public String switchSery(HttpServletRequest req,HttpServletResponse res) throws Exception {return null;}

	@Override
	public String getCategoryData(HttpServletRequest req,HttpServletResponse res) throws Exception {return null;}

	@Override
	public String getSeryData(HttpServletRequest req, HttpServletResponse res)throws Exception {return null;}

	@Override
	public String getCommonQueryInfo(HttpServletRequest req,HttpServletResponse res) throws Exception {return null;}

	@Override
	public String applyReport(HttpServletRequest req) throws Exception {
		String reportDefineId = Base64Util.Base64Decode(req.getParameter("reportDefineId"));
		// The config that receives the merged JSON is found by reportDefineId through
		// ReportConfigManager, while loadConfig finds its source from the request. The cast
		// requires it to be an MDAReportConfig.
		MDAReportConfig reportConfig = (MDAReportConfig)ReportConfigManager.getInstance().getReportConfig(reportDefineId);
		JSONObject configJson = loadConfig(req, reportDefineId);
		// fieldConfig is Base64-encoded JSON whose top-level keys replace whole entries of the
		// configuration; for example, {"pageSet":{...}} replaces the entire pageSet. An empty key
		// is skipped.
		String fieldConfig = Base64Util.Base64Decode(req.getParameter("fieldConfig"));
		JSONObject fieldConfigJSON = new JSONObject(fieldConfig);
		String[] names = JSONObject.getNames(fieldConfigJSON);
		for (String name : names) {
			if(!name.equals("")){
				try {
					configJson.put(name, fieldConfigJSON.get(name));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		reportConfig.setMdaDefine(configJson);
		// The session keeps a Base64 copy of the merged JSON, keyed by the decoded reportDefineId.
		req.getSession().setAttribute(reportDefineId,Base64Util.Base64Encode(configJson.toString()));
		return null;
	}

	@Override
	public String saveSortPriority(HttpServletRequest req) throws Exception {return null;}

	@Override
	public String saveCommonQuery(HttpServletRequest req,HttpServletResponse res) throws Exception {return null;}
	
	/**
	 * Looks up the MDAReportConfig from the request through FastPivotReportService and returns its
	 * mdaDefine object itself, not a copy.
	 */
	private JSONObject loadConfig(HttpServletRequest req, String mdaID) throws JSONException {
		MDAReportConfig reportConfig = (MDAReportConfig) FastPivotReportService.getReportConfigFromManager(req);
		return reportConfig.getMdaDefine();
	}
	
	@Override
	public String deleteGraph(HttpServletRequest req, HttpServletResponse res)throws Exception {return null;}
	
	/**
	 * Returns the string stored under name, or else stores defaultValue in json and returns it, so
	 * a later read finds that value. A JSONException is printed and the default is returned.
	 */
	public String getValueFromJson(JSONObject json, String name,String defaultValue) {
		String value = defaultValue;
		try {
			if (json.has(name)) {
				value = json.getString(name);
			}else{
				json.put(name, defaultValue);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	@Override
	public String getSelectDataSet(HttpServletRequest req,
			HttpServletResponse res) throws Exception {
		return null;
	}

	@Override
	public String getAlreadyChooseDataSet(HttpServletRequest req,
			HttpServletResponse res) throws Exception {
		return null;
	}
}
