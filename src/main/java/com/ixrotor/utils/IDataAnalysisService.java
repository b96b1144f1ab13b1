/*
 * Abstract base for data-analysis request handlers. Subclasses implement the abstract request
 * operations, and this class supplies the shared helpers. saveReport is the main shared flow. It
 * takes the current report configuration for the request from FastPivotReportService: an XML
 * Document for most types, or a serialized define for type 10012. It then adds or updates a
 * resource-tree entry and an entity file, depending on whether a resource id was sent and on the
 * integrat or alone mode, and finally drops the report from ReportConfigManager. Other helpers
 * read and write XML files through IOManagerUtils, map the pageConfig element to and from
 * print-setting JSON, and insert or replace children under a document root.
 */
package com.ixrotor.utils;

import com.fendavik.resource.entity.service.IEntityService;
import com.fendavik.resource.service.IResourceService;
import com.runqian.mis2.access.UserInfo;
import com.ixrotor.DataSourceTools;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.dataAnalysis.DataAnalysisEntryService;
import com.ixrotor.dataAnalysis.DataAnalysisResourceService;
import com.ixrotor.dataAnalysis.MDAReportConfig;
import com.ixrotor.fastreport.FastRATToSession;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.schedule.utils.RequestUtil;
import com.ixrotor.show.domain.ReportConfig;
import com.ixrotor.show.domain.ReportConfigManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据分析通用接口类
 *
 */
public abstract class IDataAnalysisService {
	

	/** 模板： 内容、数据集、配置、主题 */
	public static final int FILE_TYPE_CONTENT = 0, FILE_TYPE_DATASET = 1, FILE_TYPE_CONFIG = 2, FILE_TYPE_SUBJECT = 3;

	/** 查询面板类型：可抽取 */
	public static final String CANPICK = "1";
	/** 查询面板类型：可过滤 */
	public static final String CANFILTER = "2";
	/** 查询面板类型：可聚合 */
	public static final String CANAGGREGATE = "4";
	
	/** 集成方式 */
	public static final String INTEGRAT = "integrat";
	/** 独立方式 */
	public static final String ALONE = "alone";
	
	/**
	 * Each abstract operation receives the current request, and some also receive the response,
	 * and returns a String built by the subclass; none of the helpers in this class call them.
	 */
	public abstract String initBasic(HttpServletRequest request) throws Exception;
		
    public abstract String saveBasic(HttpServletRequest request) throws Exception;
	
	public abstract String initPrintSet(HttpServletRequest request) throws Exception;
	
	public abstract String savePrint(HttpServletRequest request) throws Exception;
	
	public abstract String getFieldFiterData(HttpServletRequest request) throws Exception;
	
	public abstract String getSortPriority(HttpServletRequest request) throws Exception;
	
	public abstract String getGraphsConfig(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	public abstract String saveGraphsConfig(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
    public abstract String showGraphs(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	public abstract String isHasGraphs(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	public abstract String isPrevFlashGraphs(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	public abstract String prevDMGraphs(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	public abstract String getGraphData(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	public abstract String switchSery(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	public abstract String getCategoryData(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	public abstract String getSeryData(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	public abstract String deleteGraph(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	public abstract String getSelectDataSet(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	/**
	 * 获取报表样式信息
	 * @param styleFloader
	 * @return
	 * @throws Exception
	 */
	public JSONArray getStylesInfo(String styleFloader) throws Exception{
		// The folder name is appended directly to the application's physical path with no
		// separator inserted, so any separator must already be part of one of the two strings.
		File file = new File(PathUtils.getAppPhyPath() + styleFloader);
		// The filter ignores case, so both "Blue.xml" and "Blue.XML" are kept, while files with
		// other extensions and non-XML entries are skipped.
		File[] styleFiles = file.listFiles(new FileFilter(){
			public boolean accept(File pathname) {
				String filename = pathname.getName().toLowerCase();
				if(filename.endsWith(".xml")){
					return true;
				}
				return false;
			}});
		// listFiles returns null when the path is missing or is not a directory; both that case
		// and a folder with no XML files raise an exception instead of returning an empty array.
		if(styleFiles == null || styleFiles.length < 1){
				throw new Exception("没有样式文件");
		}
		JSONArray stylesArray = new JSONArray();
		for (File styleFile : styleFiles) {
			String fileName = styleFile.getName();
			// The extension is found on the lower-cased name but cut from the original, so
			// "Blue.XML" yields "Blue" with its case kept; array order follows listFiles, which
			// the platform does not sort.
			String styleName = fileName.substring(0, fileName.toLowerCase().lastIndexOf(".xml"));
			stylesArray.put( styleName);
		}
		return stylesArray;
	}
	
	/**
	 * 获取xml文件的根节点
	 * @param filePath
	 * @return
	 * @throws Exception
	 */
	public Element getXMLFileRootElement(String filePath, boolean flag) throws Exception{
		Element rlt = null;
		IDataReader reader = null;
		InputStream is = null;
		try {
			// A true flag reads through the configured IOManagerUtils reader; false reads through
			// SampleDataReader.
			if(flag){
				reader = IOManagerUtils.getReader();
			}else{
				reader = new SampleDataReader();
			}
			is = reader.getInputStream(filePath);
			// The builder does not validate; the two features below stop external general and
			// parameter entities from being loaded while parsing.
			SAXBuilder builder = new SAXBuilder(false);
			// 不解析外部实体
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The bytes are decoded as UTF-8 by the reader, so an encoding declared in the XML
			// prolog has no effect on decoding.
			Document doc = builder.build(new InputStreamReader(is, "UTF-8"));
			rlt = doc.getRootElement();
		} finally{
			// Cleanup runs only when a stream was obtained; the reader is closed before its
			// stream, and an IOException while closing is printed, not rethrown.
			if(is != null){
				try {
					reader.close();
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Parse errors are not caught here, so they propagate to the caller after the cleanup
		// above.
		return rlt;
	}
	
	/**
	 * 设置打印样式
	 * @param configDoc
	 * @param request
	 * @throws Exception 
	 */
	public void setPrintInfo(Document configDoc, HttpServletRequest request) throws Exception {
		// An absent or empty printInfo parameter leaves the document unchanged.
		String printInfo = request.getParameter("printInfo");
		JSONObject printInfoJson = null;
		if(printInfo != null && !"".equals(printInfo)){
			printInfoJson = new JSONObject(printInfo);
		}
		if(configDoc != null && printInfoJson != null){
			Element configDocRootElement = configDoc.getRootElement();
			Element pageConfigElement = configDocRootElement.getChild("pageConfig");
			// Several JSON keys are renamed as attributes: breakPageStyle becomes style, paperType
			// becomes paper, and zoomMode becomes zoomModel. A missing key throws JSONException
			// after the earlier attributes have already been written, and the root must have a
			// pageConfig child.
			pageConfigElement.setAttribute("style", printInfoJson.getString("breakPageStyle"));
			pageConfigElement.setAttribute("rowNum", printInfoJson.getString("rowNum"));
			pageConfigElement.setAttribute("paper", printInfoJson.getString("paperType"));
			pageConfigElement.setAttribute("orientation", printInfoJson.getString("orientation"));
			pageConfigElement.setAttribute("paperWidth", printInfoJson.getString("paperWidth"));
			pageConfigElement.setAttribute("paperHeight", printInfoJson.getString("paperHeight"));
			pageConfigElement.setAttribute("zoomModel", printInfoJson.getString("zoomMode"));
			pageConfigElement.setAttribute("PT", printInfoJson.getString("PT"));
			pageConfigElement.setAttribute("PB", printInfoJson.getString("PB"));
			pageConfigElement.setAttribute("PL", printInfoJson.getString("PL"));
			pageConfigElement.setAttribute("PR", printInfoJson.getString("PR"));
		}
	}
	
	/**
	 * 获取打印样式
	 * @param configDoc
	 * @throws Exception
	 */
	public JSONObject getPrintInfo(Document configDoc) throws Exception {
		// This is the reverse of setPrintInfo and gives an empty object for a null document.
		// rowNum, paper, orientation, width, height and zoom are parsed as int, so a value such as
		// "210.5" throws NumberFormatException; the four margins stay strings.
		JSONObject printSetJson = new JSONObject();
		if(configDoc != null){
			Element configDocRootElement = configDoc.getRootElement();
			Element pageConfigElement = configDocRootElement.getChild("pageConfig");
			printSetJson.put("breakPageStyle", pageConfigElement.getAttributeValue("style"));
			printSetJson.put("rowNum", Integer.parseInt(pageConfigElement.getAttributeValue("rowNum")));
			printSetJson.put("paperType", Integer.parseInt(pageConfigElement.getAttributeValue("paper")));
			printSetJson.put("orientation", Integer.parseInt(pageConfigElement.getAttributeValue("orientation")));
			printSetJson.put("paperWidth", Integer.parseInt(pageConfigElement.getAttributeValue("paperWidth")));
			printSetJson.put("paperHeight",Integer.parseInt(pageConfigElement.getAttributeValue("paperHeight")));
			printSetJson.put("zoomMode", Integer.parseInt(pageConfigElement.getAttributeValue("zoomModel")));
			printSetJson.put("PT", pageConfigElement.getAttributeValue("PT"));
			printSetJson.put("PB", pageConfigElement.getAttributeValue("PB"));
			printSetJson.put("PL", pageConfigElement.getAttributeValue("PL"));
			printSetJson.put("PR", pageConfigElement.getAttributeValue("PR"));
		}
		
		return printSetJson;
	}
	
	/**
	 * 获取常用查询
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public abstract String getCommonQueryInfo(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	/**
	 * 执行查询
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public abstract String applyReport(HttpServletRequest request)throws Exception ;
	
	/**
	 * 保存报表
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public String saveReport(HttpServletRequest request) throws Exception{
		String dataAnalyseId = Base64Util.Base64Decode("dataAnalyseId", request);
		String useModel = request.getParameter("useModel");
		//报表id
		String realFastRID = Base64Util.Base64Decode("realResID", request);
		String realFilePath = Base64Util.Base64Decode("realFilePath", request);
		String isFromCombineReport = request.getParameter("isFromCombineReport");
		String modifyTime = request.getParameter("modifyTime");
		/** 为空时执行自定义执行器 */
		String flagStr = request.getParameter("flagStr");
		/**
		 * 报表类型  12：Fastreport报表    14：Pivot报表
		 */
		int resType = Integer.parseInt(request.getParameter("resType"));
		
		String resName = "";
		JSONObject result = new JSONObject();
		Document configDoc = null;
		String mdaContent = "";
		//非多维分析配置信息
		if(resType != 10012){
			// For every type except 10012, the configuration is a ReportConfig and its XML
			// Document is what gets saved; mdaContent stays empty.
			ReportConfig reportConfig = FastPivotReportService.getReportConfigFromManager(request);
			configDoc = reportConfig.getDoc();
		}else{//多维分析配置信息
			// For type 10012, the configuration is cast to MDAReportConfig and its define is saved
			// as a string, which leaves configDoc null.
			MDAReportConfig reportConfig = 
				(MDAReportConfig) FastPivotReportService.getReportConfigFromManager(request);
			mdaContent = reportConfig.getMdaDefine().toString();
		}
		
		String resourceInfo = Base64Util.Base64Decode("resourceInfo", request);
		/** 实体service和目录树Service入口参数 */
		Map<String,Object> paramsMap = new HashMap<String,Object>();
		
		/** 保存资源,实体文件 */
		if("".equals(realFastRID)){//第一次保存,新增资源
			// An empty resource id means a first save; integrat mode creates both a resource-tree
			// entry and an entity file.
			if (INTEGRAT.equals(useModel)) {//集成方式操作资源
				JSONObject resourceInfoJson = new JSONObject(resourceInfo);
				resName = resourceInfoJson.getString("resName");
				String userName = "";
				// The creator and modifier come from the sys_UserInfo session attribute; without
				// it both stay empty strings.
				UserInfo ui = (UserInfo)request.getSession().getAttribute("sys_UserInfo");
				if(ui != null)
					userName = ui.getUserId();
				//新增所需参数
				paramsMap.put("name", resName);
				paramsMap.put("fatherId", resourceInfoJson.getString("resDirId"));
				paramsMap.put("description", resourceInfoJson.getString("resDesc"));
				// For type 10012 this path has an empty mdaID, because the id is not known until
				// the add below returns.
				paramsMap.put("path", this.getResourcePath(resourceInfoJson, resType));
				paramsMap.put("configDoc", configDoc);
				paramsMap.put("configJson", mdaContent);
				paramsMap.put("type", resType);
				paramsMap.put("order", 10);
				paramsMap.put("isLeaf", 0);
				paramsMap.put("isEncodePath", 0);
				paramsMap.put("inherited", 0);
				paramsMap.put("sysStatus", 1);
				paramsMap.put("haspostil", "");
				paramsMap.put("isAbsolute", 0);
				paramsMap.put("isMenu", 0);
				paramsMap.put("creator", userName);
				paramsMap.put("showLeaf", 0);
				paramsMap.put("urlTarget", "");
				paramsMap.put("appointResId", 0);
				paramsMap.put("modifyUser", userName);
				paramsMap.put("createDate", this.getCurrentDateTimeString());
				paramsMap.put("modifyDate", this.getCurrentDateTimeString());
				paramsMap.put("openWith", 0);
				paramsMap.put("alias", "");
				paramsMap.put("domainId", 0);
				// The server path is empty for type 10012 and is the full file name for every
				// other type.
				paramsMap.put("serverPath", this.getServerPath(resourceInfoJson , resType));
				//非多维分析时保存文件信息
				if (resType != 10012) {
					String fileName = resourceInfoJson.getString("fileName");
					String filePath = resourceInfoJson.getString("filePath");
					paramsMap.put("fileName", fileName);
					paramsMap.put("filePath", filePath);
				}
				IResourceService irs = new DataAnalysisResourceService();
				// add answers with JSON whose "id" becomes realFastRID, the value later returned
				// to the client as realResID.
				String tempResult = irs.add(paramsMap);
				JSONObject tempJo = new JSONObject(tempResult);
				realFastRID = tempJo.getString("id");
				
				
				// Only for type 10012, the path is rebuilt with the new id as mdaID, and the same
				// map, now carrying that id, is sent to update.
				if(resType == 10012){
					paramsMap.put("id", realFastRID);
					paramsMap.put("modifyDate", this.getCurrentDateTimeString());
					paramsMap.put("modifyTime", System.currentTimeMillis());
					paramsMap.put("modifyUser", RequestUtil.getUserId());
					//设置当前报表路径
					paramsMap.put("path", NGRPathUtils.getSWFPath() + "mda/mdaIndex?openType=1&usemodel=integrat&mdaID="
							+ realFastRID + "&sys_docType=10012");
					
					irs.update(paramsMap);
				}
				
				IEntityService ies = new DataAnalysisEntryService();
				paramsMap.put("realFilePath", realFilePath);
				// The entity add receives the whole resource map plus realFilePath. On "fail", the
				// resource just added is removed by its integer id and an error is reported, but
				// realResID is still returned.
				tempResult = ies.add(paramsMap);
				if("fail".equals(tempResult)){
					paramsMap.put("id", Integer.parseInt(realFastRID));
					irs.remove(paramsMap);
					result.put("error", "增加实体文件失败!");
				}
				
				result.put("realResID", realFastRID);
				result.put("modifyTime", System.currentTimeMillis());
			} else if(ALONE.equals(useModel)) {//独立方式操作资源
				// Alone mode creates only the entity file; no resource-tree entry is made, so
				// realResID is not part of the result.
				IEntityService ies = new DataAnalysisEntryService();
				paramsMap.put("configDoc", configDoc);
				paramsMap.put("configJson", mdaContent);
				paramsMap.put("realFilePath", realFilePath);
				paramsMap.put("type", resType);
				String tempResult = ies.add(paramsMap);
				if("fail".equals(tempResult)){
					paramsMap.put("id", dataAnalyseId);
					result.put("error", "增加实体文件失败!");
				}
				result.put("modifyTime", System.currentTimeMillis());
			} else {
				// Any useModel other than integrat or alone is rejected in both the new and the
				// existing branches.
				throw new Exception("未支持的类型");
			}
		}else{//保存已存在资源
			if(INTEGRAT.equals(useModel)){//集成方式操作资源
				result.put("realResID", realFastRID);
				String userName = "";
				UserInfo ui = (UserInfo)request.getSession().getAttribute("sys_UserInfo");
				if(ui != null)
					userName = ui.getUserId();
				//资源树修改资源参数
				paramsMap.put("id", Integer.parseInt(realFastRID));
				paramsMap.put("modifyDate", this.getCurrentDateTimeString());
				paramsMap.put("modifyUser", userName);
				paramsMap.put("modifyTime", modifyTime);
				
				IResourceService irs = new DataAnalysisResourceService();
				// The update result chooses the next step: an empty string is a failure, "saveAs"
				// returns updateType saveAs without touching the entity, and any other value goes
				// on to update the entity file.
				String tempResult = irs.update(paramsMap);
				//另存为操作
				if(!"".equals(tempResult)){
					if("saveAs".equals(tempResult)){
						result.put("updateType", "saveAs");
					}
					else{
						IEntityService ies = new DataAnalysisEntryService();
						//修改实体信息
						paramsMap.put("configDoc", configDoc);
						paramsMap.put("configJson", mdaContent);
						paramsMap.put("realFilePath", realFilePath);
						paramsMap.put("type", resType);
						tempResult = ies.update(paramsMap);
						if("fail".equals(tempResult)){
							// If the entity update fails, remove is called on the entity with the
							// same map and an error is reported.
							ies.remove(paramsMap);
							result.put("error", "更新实体文件失败");
						}
					}
				}else{
					result.put("error", "更新资源失败");
				}
				result.put("modifyTime", System.currentTimeMillis());
			} else if(ALONE.equals(useModel)){//独立方式操作资源
				// Alone mode updates only the entity file; "saveAs" and "fail" are reported the
				// same way as in the integrat branch.
				IEntityService ies = new DataAnalysisEntryService();
				paramsMap.put("realFilePath", realFilePath);
				paramsMap.put("configDoc", configDoc);
				paramsMap.put("configJson", mdaContent);
				paramsMap.put("type", resType);
				String tempResult = ies.update(paramsMap);
				if("saveAs".equals(tempResult)){
					result.put("updateType", "saveAs");
				}else if("fail".equals(tempResult)){
					result.put("error", "更新实体文件失败");
				}
				result.put("modifyTime", System.currentTimeMillis());
			} else {
				throw new Exception("未支持的类型");
			}
		}
		// The saved report is dropped from ReportConfigManager, keyed by the resource id for type
		// 10012 and by realFilePath otherwise, together with the configuration fetched again for
		// this request.
		ReportConfigManager.getInstance().removeSavedReport(resType == 10012 ? realFastRID : realFilePath, FastPivotReportService.getReportConfigFromManager(request));
		
		// 来自组合报表时保存到会话
		if("1".equals(isFromCombineReport)){
			// For a save that comes from a combined report, the report state is also written into
			// the session.
			FastRATToSession rats = new FastRATToSession(request);
			rats.save(false, false);
		}
		
		// Only a missing flagStr parameter runs the custom executor; an empty string does not.
		// resName is non-empty only after an integrat first save.
		if(flagStr == null){
			/**
			 * 支持自定义执行器
			 */
			IOManagerUtils.getCustomerACE().execute(dataAnalyseId, resName);
		}
		
		// The JSON can hold realResID, modifyTime, error and updateType, each present only when
		// its branch set it.
		return result.toString();
	}

	
	private static String getCurrentDateTimeString(){
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
		// pattern gives date and time to the second.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date=new Date(System.currentTimeMillis());
		return sdf.format(date);
	}

	/**
	 * Types 12, 14 and 10011 map to their viewer pages with the Base64-encoded fileName; every
	 * other type, 10012 included, gets the mda URL with an empty mdaID.
	 */
	private String getResourcePath(JSONObject resourceInfoJson, int resType) throws JSONException {
		if (12 == resType) {
			return NGRPathUtils.getSWFPath() +"fastReport/jsbb/fastreport.jsp?usemodel=integrat&resName="
			+ Base64Util.Base64Encode(resourceInfoJson.getString("fileName"))
			+ "&sys_docType=" + resType;
		} else if (14 == resType) {
			return NGRPathUtils.getSWFPath()+"pivot/autoreport/showPivot.jsp?usemodel=integrat&resName="
			+ Base64Util.Base64Encode(resourceInfoJson.getString("fileName"))
			+ "&sys_docType=" + resType;
		} else if (10011 == resType) {
			return NGRPathUtils.getSWFPath()+"fastReport/jsbb/subjectAnalyse.jsp?usemodel=integrat&resName="
			+ Base64Util.Base64Encode(resourceInfoJson.getString("fileName"))
			+ "&sys_docType=" + resType;
		} else {
			return NGRPathUtils.getSWFPath()+"mda/mdaIndex?openType=1&usemodel=integrat&mdaID="
			       + "&sys_docType=10012";
		}
		
	}
	
	/**
	 * 获取服务器路径
	 * @param resourceInfoJson
	 * @return
	 * @throws JSONException 
	 */
	private String getServerPath(JSONObject resourceInfoJson, int resType) throws JSONException {
		String resServerPath = "";
		if(resType == 10012){
			resServerPath = "";
		}else{
			// The server path is built as filePath + fileName + "." + fileExtName, so "/rpt/",
			// "sales" and "xml" give "/rpt/sales.xml"; no separator is added after filePath.
			resServerPath = resourceInfoJson.getString("filePath") 
			+ resourceInfoJson.getString("fileName") + "."
			+ resourceInfoJson.getString("fileExtName");
		}
		return resServerPath;
	}
	
	/**
	 * 生成脚本参数数据，当前返回空列表
	 * @param request
	 * @return
	 */
	public List<Element> genParamsElement(HttpServletRequest request){
		// Each call returns a new, empty, modifiable list; subclasses can override it to supply
		// real elements.
		return new ArrayList<Element>();
	}
	
	public String getDBType(String datasourceName) {
		// If the data source cannot be opened or queried, the exception is printed and "0" is
		// returned, so callers cannot tell a failure from a type code of 0.
		int  dbType = 0;
		DataSourceTools dst = null;
		try {
			dst = new DataSourceTools(datasourceName);
			dbType = dst.getDBType();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(dst != null) {
				// The data source is closed in every case where it was created.
				dst.close();
			}
		}
		
		return dbType + "";
	}
	
	public String getMacroFileContent(InputStream is) {
	    // A null stream gives an empty string. The stream is never closed here, so the caller
	    // keeps ownership of it.
	    if (is == null) return "";
	    InputStreamReader isr = new InputStreamReader(is, Charset.forName("UTF-8"));
	    BufferedReader br = new BufferedReader(isr);
	    String temp = "";
	    StringBuffer content = new StringBuffer();
	    try {
		// Each line gets "\n", so CRLF input is turned into LF and non-empty output always ends
		// with a newline.
		while ((temp = br.readLine()) != null) {
		    content.append(temp).append("\n");
		}
	    }catch (IOException e) {
		e.printStackTrace();
		// An IOException during reading throws away any partial content and returns an empty
		// string.
		return "";
	    }
	    return content.toString();
	}
	
	/**
	 * 将对应节点值加入到文档中
	 * @param doc
	 * @param nodeName
	 * @param nodeValue
	 */
	public void addToDocument(Document doc, String nodeName, String nodeValue){
		// Only the first child with this name has its text replaced. When none exists, a new child
		// is appended, followed by a "\n" text node for layout.
		Element rootElement = doc.getRootElement();
		if(rootElement.getChild(nodeName) != null){
			Element e = rootElement.getChild(nodeName);
			e.setText(nodeValue);
		}else{
			Element newElement = new Element(nodeName);
			newElement.setText(nodeValue);
			rootElement.addContent(newElement);
			rootElement.addContent("\n");
		}
	}
	
	/**
	 * 将对应节点值加入到文档中
	 * @param doc
	 * @param nodeName
	 * @param nodeValues
	 */
	@SuppressWarnings("unchecked")
	public void addToDocument(Document doc, String nodeName, List<Element> nodeValues){
		Element rootElement = doc.getRootElement();
		if(rootElement.getChild(nodeName) != null){
			Element e = rootElement.getChild(nodeName);
			// setContent replaces every child of the existing node with the list. Under JDOM's
			// rules, each element in the list must not already have a parent.
			e.setContent(nodeValues);
		}else{
			Element newElement = new Element(nodeName);
			newElement.addContent(nodeValues);
			rootElement.addContent(newElement);
			rootElement.addContent("\n");
		}
	}
	
	/**
	 * 将对应节点值加入到文档中
	 * @param doc
	 * @param nodeName
	 * @param nodeValue
	 */
	public void addToDocument(Document doc, String nodeName, Element nodeValue){
		Element rootElement = doc.getRootElement();
		if(rootElement.getChild(nodeName) != null){
			Element e = rootElement.getChild(nodeName);
			// The single element replaces all of the existing node's content, and it must not
			// already belong to another parent.
			e.setContent(nodeValue);
		}else{
			Element newElement = new Element(nodeName);
			newElement.addContent(nodeValue);
			rootElement.addContent(newElement);
			rootElement.addContent("\n");
		}
	}
	
	/**
	 * 将对应节点对象加入到文档中
	 * @param doc
	 * @param nodeElement
	 */
	public void addToDocument(Document doc, Element nodeElement, String nodeName){
		// The name to remove is given separately and is not read from nodeElement. removeChild
		// drops only the first match, and a clone is added so that nodeElement stays wherever it
		// already was.
		Element rootElement = doc.getRootElement();
		if(rootElement.getChild(nodeName) != null){
			rootElement.removeChild(nodeName);
		}
		rootElement.addContent((Element)nodeElement.clone());
		rootElement.addContent("\n");
		
	}
	
	/**
	 * 保存排序优先级
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public abstract String saveSortPriority(HttpServletRequest request) throws Exception;
	
	/**
	 * 保存常用查询
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public abstract String saveCommonQuery(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	/**
	 * 将模板、数据集、配置文件保存到指定路径下
	 * @param defineName 定义的名字
	 * @param filePath 保存的路径
	 * @param content 保存的字符串
	 */
	public void writerFile(String defineName, String filePath, String content) {
		// Exceptions are printed and swallowed, so a failed write cannot be seen by the caller.
		IDataWriter dataWriter = null;
		OutputStream os = null;
		try {
			dataWriter = IOManagerUtils.getWriter();
			String path = "";
			// Exactly one slash is placed before the name: both "/data" and "/data/" with "sales"
			// give "/data/sales.xml"; the content is encoded as UTF-8.
			if(filePath.endsWith("/"))
				path = filePath + defineName + ".xml";
			else
				path = filePath + "/" + defineName + ".xml";
			os = dataWriter.getOutputStream(path);
			os.write(content.getBytes("utf-8"));
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// The stream is closed before the writer that produced it; a close failure is
				// printed and not rethrown.
				if(os != null)
					os.close();
				if(dataWriter != null)
					dataWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Declared abstract like the request operations above; this class gives it no shared
	 * behaviour.
	 */
	public abstract String getAlreadyChooseDataSet(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
}
