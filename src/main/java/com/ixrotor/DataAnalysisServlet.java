/*
 * Serves the data analysis requests by reading an "action" parameter and routing it to an analysis
 * service chosen from the "resType" parameter. resType "12" or "10011" selects the fast report
 * service, "14" selects the pivot service and "10012" selects the multidimensional service. GET is
 * handled exactly like POST, and the String that comes back is written to the response as UTF-8.
 * Switching a report to another analysis type is handled here instead: the cached report
 * configuration is rebuilt under the same id, and the target type and storage path are returned as
 * JSON.
 */
package com.ixrotor;

import com.ixrotor.common.servlet.AbstractGezServlet;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.dataAnalysis.MDAAnalysisService;
import com.ixrotor.dataAnalysis.MDAReportConfig;
import com.ixrotor.fastreport.IFastAnalysisServiceImpl;
import com.ixrotor.pivot.PivotAnalysisService;
import com.ixrotor.show.domain.ReportConfig;
import com.ixrotor.show.domain.ReportConfigManager;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.show.domain.pivot.PivotReportConfig;
import com.ixrotor.tools.XMLTools;
import com.ixrotor.utils.ConfigDocUtils;
import com.ixrotor.utils.IDataAnalysisService;
import com.ixrotor.utils.MDAPathUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.json.JSONObject;

/**
 * 数据分析
 */

public class DataAnalysisServlet extends AbstractGezServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * The value's mixed case, "switchAnalySis", must match the action sent by the client exactly,
	 * because equals is case-sensitive.
	 */
	private static final String SWITCH_ANALYSIS = "switchAnalySis";  //转换定制类型
	private static final String READ_CONFIG = "readConfig"; //读取报表配置信息
	private static final String SAVE_COMMON_QUERY = "saveCommonQuery";  //保存常用查询
	private static final String GET_COMMON_QUERY_INFO = "getCommonQueryInfo";  //获取常用查询中的数据
	private static final String CHECK_EXP = "checkExp";  //检查公式
	private static final String GET_GRAPH_DATA = "getGraphData";  //获取图表信息
	private static final String PREV_DM_GRAPHS = "prevDMGraphs";  //预览图表
	private static final String SAVE_GRAPHS = "saveGraphs";  //保存图表
	private static final String IS_HAS_GRAPHS = "isHasGraphs";  //是否有图表配置
	private static final String DELETE_GRAPH = "deleteGraph";  //删除图表
	private static final String SHOW_GRAPHS = "showGraphs";  //显示图表
	private static final String IS_PREV_FLASH_GRAPHS = "isPrevFlashGraphs";  //是否显示Flash图表
	private static final String SWITCH_SERY = "switchSery";  //切换主序列
	private static final String GET_GRAPHS = "getGraphs";  //获取图表定制定义
	private static final String GET_CATEGORY_DATA = "getCategoryData";  //获取分类数据
	private static final String GET_SERY_DATA = "getSeryData";  //获取序列数据
	private static final String GET_SELECT_DATA_SET = "getSelectDataSet";
	private static final String GET_ALREADY_SELECT_DATA_SET = "getAlreadySelectDataSet";
	private static final String INIT_BASIC = "initBasic";  //初始化基本信息
	private static final String SAVE_BASIC = "saveBasic";  //保存基本信息
	private static final String INIT_PRINT = "initPrint";  //初始化打印设置
	private static final String SAVE_PRINT = "savePrint"; //保存打印设置
	/**
	 * This constant is compared with resType when choosing the fast report service, and also with
	 * action, where an action of "12" routes to getFieldFiterData.
	 */
	private static final String RES_TYPE_12 = "12";  
	private static final String APPLY = "apply"; //应用报表
	private static final String SAVE_REPORT = "saveReport"; //发布
	private static final String SET_SORT_PRIORITY = "setSortPriority"; //保存排行优先级
	private static final String GET_SORT_PRIORITY = "getSortPriority";  //获取排行优先级
	
	/**
	 * GET requests take the same path as POST, so every action can be sent either way.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		this.doPost(req, resp);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException {
		String action = request.getParameter("action");
		try {
			// The encoding must be set before getWriter is first called, otherwise the writer does
			// not pick it up.
			response.setCharacterEncoding("UTF-8");
			String result = dispatchAction(action, request, response);
			response.getWriter().print(result);
		} catch (Throwable e) {
			e.printStackTrace();
			// sendError cannot be used once the response is committed, for example after part of
			// the result has been flushed, so it is only attempted before that.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
	
	/**
	 * 分发Action
	 * @param action
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	private String dispatchAction(String action, HttpServletRequest request,HttpServletResponse response) throws Exception {
		String result = "";
		// When resType matches none of the known codes, service stays null. Only switchAnalySis
		// then runs without it; any other service action throws, and the catch below turns that
		// into a state-500 JSON reply.
		String resType = request.getParameter("resType");
		IDataAnalysisService service = null;
		if(RES_TYPE_12.equals(resType)||"10011".equals(resType)){
			service = new IFastAnalysisServiceImpl();
		}else if("14".equals(resType)){
			service = new PivotAnalysisService();
		}else if("10012".equals(resType)){
			service = new MDAAnalysisService();
		}
		// An action that matches no branch leaves result as "", so the client receives an empty
		// body.
		try{
			if (INIT_BASIC.equals(action)) {
	        	result = service.initBasic(request);
	        }else if(DataAnalysisServlet.SWITCH_ANALYSIS.equals(action)){
	        	result = this.switchAnalysis(request, response);
	        }else if(INIT_PRINT.equals(action)){
	        	result = service.initPrintSet(request);
	        }else if(SAVE_BASIC.equals(action)){
	        	result = service.saveBasic(request);
	        }else if(GET_COMMON_QUERY_INFO.equals(action)){
	        	result = service.getCommonQueryInfo(request,response);
	        }else if(GET_SELECT_DATA_SET.equals(action)){
	        	result = service.getSelectDataSet(request, response);
	        }else if(DataAnalysisServlet.GET_ALREADY_SELECT_DATA_SET.equals(action)){
	        	result = service.getAlreadyChooseDataSet(request,response);
	        }else if(DataAnalysisServlet.SAVE_PRINT.equals(action)){
	        	result = service.savePrint(request);
	        }else if(DataAnalysisServlet.RES_TYPE_12.equals(action)){
	        	result = service.getFieldFiterData(request);
	        }else if(DataAnalysisServlet.APPLY.equals(action)){
	        	result = service.applyReport(request);
	        }else if(SAVE_REPORT.equals(action)){
	        	result = service.saveReport(request);
	        }else if(DataAnalysisServlet.GET_GRAPH_DATA.equals(action)){
	        	result = service.getGraphData(request,response);
	        }else if(PREV_DM_GRAPHS.equals(action)){
	        	result = service.prevDMGraphs(request, response);
	        }else if(SAVE_GRAPHS.equals(action)){
	        	result = service.saveGraphsConfig(request, response);
	        }else if(IS_HAS_GRAPHS.equals(action)){
	        	result = service.isHasGraphs(request, response);
	        }else if(SHOW_GRAPHS.equals(action)){
	        	result = service.showGraphs(request, response);
	        }else if(IS_PREV_FLASH_GRAPHS.equals(action)){
	        	result = service.isPrevFlashGraphs(request, response);
	        }else if(SWITCH_SERY.equals(action)){
	        	result = service.switchSery(request, response);
	        }else if(GET_GRAPHS.equals(action)){
	        	result = service.getGraphsConfig(request, response);
	        }else if(GET_CATEGORY_DATA.equals(action)){
	        	result = service.getCategoryData(request, response);
	        }else if(GET_SERY_DATA.equals(action)){
	        	result = service.getSeryData(request, response);
	        }else if(SAVE_COMMON_QUERY.equals(action)){
	        	result = service.saveCommonQuery(request, response);
	        }else if(DELETE_GRAPH.equals(action)){
	        	result = service.deleteGraph(request, response);
	        }else if(GET_SORT_PRIORITY.equals(action)){
	        	result = service.getSortPriority(request);
	        }else if(SET_SORT_PRIORITY.equals(action)){
	        	result = service.saveSortPriority(request);
	        }
		}catch(Throwable e){
			e.printStackTrace();
	        JSONObject jo = new JSONObject();
	        jo.put("state", 500);
	        jo.put("message", e.getClass().getName() + ":" + e.getMessage());
	        return jo.toString();
		}
		return result;
	}
	
	/**
	 * 转换报表定制类型
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception 
	 */
	private String switchAnalysis(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // The report id arrives Base64-encoded under "reportDefineId". targetResType and resType
        // are parsed with Integer.parseInt, so a missing or non-numeric value throws
        // NumberFormatException.
        String reportDefineId = Base64Util.Base64Decode("reportDefineId",request);
        //获取另存为的目标文件类型
        int targetResType = Integer.parseInt(request.getParameter("targetResType"));
        ReportConfig reportConfig = ReportConfigManager.getInstance().getReportConfig(reportDefineId);
        //清除缓存
        try{
        	// Any failure while clearing the old config's cached data is ignored, so the switch
        	// goes on even when no cache can be cleared.
        	reportConfig.getCacheDataManager().clearCache();
        }catch(Exception e){
        	
        }
        Document configDoc = reportConfig.getDoc(); //配置信息
        int resType = Integer.parseInt(request.getParameter("resType")); //得到当前报表分析类型
        JSONObject jsonObject = new JSONObject();
        Map<String,Object> customMap = new HashMap<String,Object>();
        customMap.put("request", request);
        String targetResPath = ""; //目标文件存放路径
        // When leaving multidimensional analysis, a fresh pivot or fast config is created from
        // just the request, and no dataset is copied over. For any other target, the existing
        // config object is cached again unchanged.
        if(resType == 10012 && targetResType != 10012){ //多维分析转其他向导型
        	if(targetResType == 14){
        		reportConfig = new PivotReportConfig(customMap);
        	}else if(targetResType == 12||targetResType ==10011){
        		reportConfig = new FastReportConfig(customMap);
        	}
        	ReportConfigManager.getInstance().refreshCacheConfig(reportDefineId, reportConfig);
        }else{
        	// Every other case, including multidimensional to multidimensional, rebuilds the
        	// config from the report's main data source and dataset. The dataset name falls back
        	// to the "mainDataset" element when "mainDatasetName" is absent.
        	String datasourceName = configDoc.getRootElement().getChildText("mainDataSourceName"); //数据源名称
        	String datasetName = configDoc.getRootElement().getChildText("mainDatasetName"); //数据集名称
        	if(datasetName == null)datasetName = configDoc.getRootElement().getChildText("mainDataset");
        	Element datasetElement = null;
        	Document datasetDoc = null;
        	try{
        		datasetDoc = ConfigDocUtils.getDatasetDoc(datasourceName, datasetName); //获取数据集
        		// The dataset root is cloned because a JDOM element can belong to only one parent.
        		// Adding the original root into the new config document would fail.
        		datasetElement = (Element)datasetDoc.getRootElement().clone();
        		// Pivot (14) and fast (12, 10011) targets receive the dataset element, its
        		// serialized XML and the source and dataset names. The new config is then stored
        		// in the cache under the same report id.
        		if(targetResType == 12 || targetResType == 14 || targetResType == 10011){
        			
        			if(targetResType == 14){
        				reportConfig = new PivotReportConfig(customMap); //切到透视表分析
                	}else{
                		reportConfig = new FastReportConfig(customMap); //切到快速报表
                	}
        			
        			//刷新配置文件
        			configDoc = reportConfig.getDoc();
	        		ConfigDocUtils.addToDocument(configDoc, "datasets", datasetElement);
	        		ConfigDocUtils.addToDocument(configDoc, "realDataset", XMLTools.doc2Strng(datasetDoc));
	        		ConfigDocUtils.addToDocument(configDoc, "mainDataset", datasetName);
	        		ConfigDocUtils.addToDocument(configDoc, "mainDataSourceName", datasourceName);
	        		ConfigDocUtils.addToDocument(configDoc, "mainDatasetName", datasetName);
	        		ReportConfigManager.getInstance().refreshCacheConfig(reportDefineId, reportConfig);
	        		// Saved query text from the new document is blanked, so no old query
	        		// conditions carry over after the switch.
	        		Element queryElement =configDoc.getRootElement().getChild("querys");
	        		if(queryElement!=null){
	        			queryElement.setText("");
	        		}
        		}else{//多维
        			// Any other target type becomes a multidimensional config, and its path is
        			// taken from the multidimensional define file location.
        			reportConfig = new MDAReportConfig(customMap); //切到多维分析
        			ReportConfigManager.getInstance().refreshCacheConfig(reportDefineId, reportConfig);
        			targetResPath = MDAPathUtils.getMDADefineFilePath();
        		}
        	}catch(Exception e){
        		throw e;
        	}
        }
        // The path is chosen by target type. For example, a target of 14 gives
        // "/mis2/reportcenter/res/pivot/snapshot/", and 12 or 10011 give the fast report files
        // folder. For a type not listed here, the path stays "" or keeps the value set in the
        // multidimensional branch above.
        if(targetResType == 12){
        	targetResPath = "/mis2/reportcenter/res/fastReport/jsbb/reportFiles/";
        }else if(targetResType == 14){
        	targetResPath = "/mis2/reportcenter/res/pivot/snapshot/"; //保存路径
        }else if(targetResType == 10011){
        	targetResPath = "/mis2/reportcenter/res/fastReport/jsbb/reportFiles/"; //保存路径
        }else if(targetResType == 10012){
        	targetResPath = MDAPathUtils.getMDADefineFilePath();
        }
        // The reply looks like
        // {"targetType":14,"targetResPath":"/mis2/reportcenter/res/pivot/snapshot/"}.
        jsonObject.put("targetType", targetResType);
        jsonObject.put("targetResPath", targetResPath); //切换的定制文件存储路径
        return jsonObject.toString();
    }
}
