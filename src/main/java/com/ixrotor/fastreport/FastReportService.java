/*
 * Handles the fast report designer's server-side requests by reading request parameters, many of
 * them decoded with Base64Util, and returning plain text, XML or JSON. Most methods fetch the
 * request's FastReportConfig through FastPivotReportService.getReportConfigFromManager and read or
 * edit its JDOM Document, whose root children (querys, graphInfo, realDataset, title, foot, style,
 * selectFields, groupFields, statPosition) carry the report state that later calls read back.
 * createDataSetInConfig and buildConfigDoc place realDataset, which getFieldLink and
 * getCommonQueryInfo then parse. Saving serialises that document to XML files or hands it to the
 * resource and entity services. Graph methods run statistics through FastMDAOperate, delete the
 * report's earlier images and raq files, and then render new ones named Base64(report id +
 * "yyyy-MM-dd HH:mm:ss").
 */
package com.ixrotor.fastreport;

import com.fendavik.resource.entity.service.GroupReportEntityService;
import com.fendavik.resource.entity.service.IEntityService;
import com.fendavik.resource.service.GroupReportResourceService;
import com.fendavik.resource.service.IResourceService;
import com.runqian.base4.util.Native2Ascii;
import com.runqian.mis2.access.UserInfo;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IRowCell;
import com.ixrotor.AReportService;
import com.ixrotor.DataSourceTools;
import com.ixrotor.FieldFilterData;
import com.ixrotor.MDAOperate;
import com.ixrotor.appalone.AloneUtils;
import com.ixrotor.appalone.utils.GraphUtils;
import com.ixrotor.appalone.utils.MDAToReport;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.commonquery.CommonQueryTools;
import com.ixrotor.commqry.tag.CQConfigProcessor;
import com.ixrotor.fastreport.vo.FastGraphInfo;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.IDataSetManager;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.show.domain.ReportConfigManager;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.tools.XMLTools;
import com.ixrotor.utils.ConfigDocUtils;
import com.ixrotor.utils.FastPivotReportService;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.utils.SampleDataReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快速创建报表模块服务对象类
 */
public class FastReportService extends AReportService {
	
	/**
	 * 取得报表的配置定义。
	 * @param request  	web服务请求request对象
	 * @param response 	web服务请求response对象
	 * @return 报表配置的xml串；新建过程中的报表返回session中保存的配置值
	 * @throws Exception
	 */
	@Override
	public String readConfig(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The decoded report id names the side files <id>_graph.xml and <id>_arg.json in the fast
		// report directory, and for fileType 0 it prefixes the session key <id>value.
		String FastRID = Base64Util.Base64Decode("FastRID",request);
		// 0代表新建过程中的报表，2代表综合报表打开的报表
		int fileType = Integer.parseInt(request.getParameter("fileType"));
		// The result stays empty when fileType is neither 0 nor 2. A missing or non-numeric
		// fileType makes parseInt throw NumberFormatException before this point.
		String result = "";
		if (2 == fileType){
			FastReportConfig fastConfig = (FastReportConfig) FastPivotReportService.getReportConfigFromManager(request);
			Document configDoc = fastConfig.getDoc();
			//配置中没有图表信息时，从图表文件中复原
			Element graphInfo = configDoc.getRootElement().getChild("graphInfo");
			// A graphInfo element that exists but has no children counts as absent, so the graph
			// section is restored from the saved graph file in both cases.
			if (graphInfo == null || graphInfo.getChildren().size() <= 0){
				String graphFile = NGRPathUtils.getFastReportRaqFilePath()+ FastRID + "_graph.xml";
				// 文件读写接口对象
				IDataReader reader = IOManagerUtils.getReader();
				IDataWriter writer = IOManagerUtils.getWriter();
				InputStream graphInput = null;
				try {
					// Existence is checked through the writer and the stream is opened through the
					// reader. If the graph file does not exist, the config is left without graph
					// info and no error is raised.
					if (writer.fileExists(graphFile)) {
						graphInput = reader.getInputStream(graphFile);
						SAXBuilder sax = new SAXBuilder();
						Document graphDoc = sax.build(graphInput);
						// The graphInfo element is cloned because JDOM does not allow an element
						// that still belongs to graphDoc to be added to another parent. A graph
						// file without a graphInfo child makes getChild return null, and clone
						// then throws NullPointerException.
						configDoc.getRootElement().addContent((Element)graphDoc.getRootElement().getChild("graphInfo").clone());
					}
				} catch(Exception e) {
					throw e;
				}finally {
					// The reader, the writer and the input stream are each closed whether or not
					// parsing succeeded, in that order.
					if (reader != null) {
						reader.close();
					}
					if (writer != null){
						writer.close();
					}
					if (graphInput != null) {
						graphInput.close();
					}
				}
			}
			// 没有querys节点时，从参数json文件中读取
			Element querys = configDoc.getRootElement().getChild("querys");
			// When querys is missing, the argument JSON file is read. readFileContent returns an
			// empty string if reading fails, and the text is stored Base64-encoded, the same
			// encoding that saveCommonQuery writes and getCommonQueryInfo decodes.
			if(querys == null) {
				String argFile = NGRPathUtils.getFastReportRaqFilePath()+ FastRID + "_arg.json";
				String str =  readFileContent(argFile, true);
				querys = new Element("querys");
				querys.setText(Base64Util.Base64Encode(str));
				configDoc.getRootElement().addContent(querys);
			}	
			// The serialised text includes any graphInfo or querys element added above, so the
			// client receives the completed configuration.
			result = XMLTools.doc2Strng(configDoc);
		} else if (0 == fileType){
			// A report still being created keeps its XML in the session under <id>value. If that
			// attribute is missing, toString throws NullPointerException.
			result = request.getSession().getAttribute(FastRID+"value").toString();
		}
		return result;
	}

	/**
	 * 应用报表操作。
	 * @param request  	web服务请求request对象
	 * @param response 	web服务请求response对象
	 * @return 执行应用之后的结果串
	 * @throws Exception
	 */
	@Override
	public	String applyReport(HttpServletRequest request,
			HttpServletResponse response)throws Exception {
		// 按需要在配置中创建数据集定义
		createDataSetInConfig(request);
		// 根据前台传入的数据重新生成配置
		Document configDoc = buildConfigDoc(request);
		// createDataSetInConfig must run first: when the client asks for a new dataset it may
		// create the config and add realDataset, which buildConfigDoc reads. The rebuilt document
		// is handed to FastMDAOperate, and the string from execApply is returned unchanged.
		FastMDAOperate fmdao = new FastMDAOperate(request, configDoc);
		return fmdao.execApply();
	}
	
	
	
	/**
	 * 执行参数保存
	 * @param request  	web服务请求request对象
	 * @param response 	web服务请求response对象
	 * @return 成功的状态信息：{"result":"success"}<br>
	 * @throws Exception
	 */
	@Override
	public	String saveCommonQuery(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Base64Util.Base64Decode("raqID",request);
		// The client sends jsonStr Base64-encoded. It is decoded here and encoded again for
		// storage, so the querys text written by this method is Base64, which getCommonQueryInfo
		// and saveConfigToFile decode.
		String jsonStr =  Base64Util.Base64Decode("jsonStr", request);
		FastReportConfig fastConfig = (FastReportConfig)FastPivotReportService.getReportConfigFromManager(request);
		Document configDoc = fastConfig.getDoc();
		// An existing querys element is overwritten in place and a new one is appended only when
		// none exists, so this path never adds a second querys element.
		if (configDoc.getRootElement().getChild("querys") !=  null) {
			Element e = configDoc.getRootElement().getChild("querys");
			e.setText(Base64Util.Base64Encode(jsonStr));
		} else {
			Element element = new Element("querys");
			element.setText(Base64Util.Base64Encode(jsonStr));
			configDoc.getRootElement().addContent(element);
		}
		// Only the in-memory document changes here. The query settings reach disk when saveDefine,
		// deleteCommonQuery or saveRaq later writes the config.
		return "{\"result\":\"success\"}";
	}
	
	/**
	 * 实体报表的保存
	 * @param request 		web服务请求request对象
	 * @param response 		web服务请求response对象
	 * @return "1"
	 * @throws Exception
	 */
	@Override
	public String saveDefine(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String FastRID = Base64Util.Base64Decode("FastRID",request);
		// fp is the target directory given to saveConfigToFile and then writeXmlFile. writeXmlFile
		// appends <FastRID>.xml and refuses any path that does not resolve inside the SWF path.
		String fp = Base64Util.Base64Decode("filePath", request);
		String resName = Base64Util.Base64Decode("fileName", request);
		String flagStr = request.getParameter("flagStr");
		//Config配置信息
		saveConfigToFile(FastRID, fp, request); 
		// The post-save hook runs only when the request has no flagStr parameter at all. Any
		// value, even an empty one, skips it.
		if (flagStr == null) {
			IOManagerUtils.getCustomerACE().execute(FastRID, resName); // 保存后查询综合报表软件是否有其操作
		}
		// "1" is returned whenever saving did not throw. Failures from writing or from the
		// listener reach the caller as exceptions.
		return "1";
	}

	/**
	 * 快速创建报表raq文件保存
	 * @param request  		web服务请求request对象
	 * @param response 		web服务请求response对象
	 * @return JSONObject的json串
	 * @throws Exception
	 */
	@Override
	public String saveRaq(HttpServletRequest request,
			HttpServletResponse response)throws Exception {
		String FastRID = Base64Util.Base64Decode("FastRID",request);
		// 判断综合报表Id和综合报表类型
		String useModel = request.getParameter("useModel");
		String realFastRID = Base64Util.Base64Decode("realResID",request);
		String realFilePath = Base64Util.Base64Decode("realFilePath",request);
		// 是否调用的综合报表模块的报表预览接口
		String isFromCombineReport = request.getParameter("isFromCombineReport");
		String modifyTime = request.getParameter("modifyTime");
		String flagStr = request.getParameter("flagStr");
		int resType = Integer.parseInt(request.getParameter("resType"));
		String resName = "";
		JSONObject result = new JSONObject();
		FastReportConfig fastConfig = (FastReportConfig)FastPivotReportService.getReportConfigFromManager(request);
		Document configDoc = fastConfig.getDoc();
		// 综合化报表资源信息
		String resourceInfo = Base64Util.Base64Decode("resourceInfo",request);
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		// An empty realResID means the report has not been stored as a resource yet, so the add
		// branches run. Otherwise the update branches run. useModel picks integrated storage
		// (resource record plus entity file) or standalone storage (entity file only).
		if ("".equals(realFastRID)) {
			if ("integrat".equals(useModel)) {
				JSONObject resourceInfoJson = new JSONObject(resourceInfo);
				resName = resourceInfoJson.getString("resName");
				String fileName = resourceInfoJson.getString("fileName");
				String filePath = resourceInfoJson.getString("filePath");
				// Without a UserInfo in the session, creator and modifyUser are recorded as empty
				// strings.
				UserInfo ui = (UserInfo) request.getSession().getAttribute("sys_UserInfo");
				String userName = "";
				if (ui != null) {
					userName = ui.getUserId();
				}
				paramsMap.put("name", resName);
				paramsMap.put("fatherId", resourceInfoJson.getString("resDirId"));
				paramsMap.put("description", resourceInfoJson.getString("resDesc"));
				// The resource path depends on resType. For example, 12 gives
				// fastreport.jsp?…&sys_docType=12, and any other value, such as 10011, gives
				// subjectAnalyse.jsp?…&sys_docType=10011. In both cases resName is the Base64 of
				// the file name.
				paramsMap.put("path", getResourcePath(resourceInfoJson, resType));
				paramsMap.put("configDoc", configDoc);
				// 资源类型设置
				paramsMap.put("type", resType);
				// 节点信息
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
				// createDate and modifyDate come from two separate calls, so they can differ by
				// one second if the clock ticks between them.
				paramsMap.put("createDate", getCurrentTimeString());
				paramsMap.put("modifyDate", getCurrentTimeString());
				paramsMap.put("openWith", 0);
				paramsMap.put("alias", "");
				paramsMap.put("domainId", 0);
				paramsMap.put("serverPath", getServerPath(resourceInfoJson));
				paramsMap.put("fileName", fileName);
				paramsMap.put("filePath", filePath);
				//保存到综合化资源信息数据表中
				IResourceService irs = new GroupReportResourceService();
				// irs.add answers with a JSON string whose id becomes realResID for the client.
				// The same paramsMap, now also holding realFilePath, is then passed to the entity
				// service so both records describe the same report.
				String tempResult = irs.add(paramsMap);
				JSONObject tempJo = new JSONObject(tempResult);
				realFastRID = tempJo.getString("id");
				result.put("realResID", realFastRID);
				IEntityService ies = new GroupReportEntityService();
				paramsMap.put("realFilePath", realFilePath);
				tempResult = ies.add(paramsMap);
				// If the entity file cannot be added, the resource record just created is removed
				// by its numeric id and an error is returned, so no resource is left pointing at a
				// missing file. parseInt requires the id returned by add to be numeric.
				if ("fail".equals(tempResult)) {
					paramsMap.put("id", Integer.parseInt(realFastRID));
					irs.remove(paramsMap);
					result.put("error","增加实体文件失败!");
				}
				// modifyTime is set to the current epoch milliseconds in every branch that does
				// not throw, so the client can send it back on the next update.
				result.put("modifyTime", System.currentTimeMillis());
			} else if ("alone".equals(useModel)) {
				// 写配置文件
				IEntityService ies = new GroupReportEntityService();
				paramsMap.put("configDoc", configDoc);
				paramsMap.put("realFilePath", realFilePath);
				String tempResult = ies.add(paramsMap);
				if ("fail".equals(tempResult)) {
					paramsMap.put("id", FastRID);
					result.put("error","增加实体文件失败!");
				}
				result.put("modifyTime", System.currentTimeMillis());
			} else {
				// Any useModel other than integrat or alone aborts before the cache, session and
				// post-save steps below.
				throw new Exception("未支持的类型");
			}
		} else {
			if ("integrat".equals(useModel)) {
				result.put("realResID", realFastRID);
				//更新资源信息
				UserInfo ui = (UserInfo) request.getSession().getAttribute("sys_UserInfo");
				String userName = "";
				if (ui != null) {
					userName = ui.getUserId();
				}
				// The update needs the resource id as an int, plus the client's last modifyTime.
				// irs.update answers "" on failure, "saveAs" when the client should save a copy
				// instead, and anything else means the entity file is rewritten next.
				paramsMap.put("id", Integer.parseInt(realFastRID));
				paramsMap.put("modifyDate", getCurrentTimeString());
				paramsMap.put("modifyUser", userName);
				paramsMap.put("modifyTime", modifyTime);
				IResourceService irs = new GroupReportResourceService();
				String tempResult = irs.update(paramsMap);
				if ("".equals(tempResult)) {
					result.put("error", "更新资源失败");
				} else if ("saveAs".equals(tempResult)) {
					result.put("updateType", "saveAs");
				} else {
					//文件保存 
					IEntityService ies = new GroupReportEntityService();
					paramsMap.put("configDoc", configDoc);
					paramsMap.put("realFilePath", realFilePath);
					// The entity file is rewritten from the current configDoc. On "fail" the
					// entity is removed and an error is put into the result.
					tempResult = ies.update(paramsMap);
					if ("fail".equals(tempResult)) {
						ies.remove(paramsMap);
						result.put("error","更新实体文件失败");
					}
				}
				result.put("modifyTime", System.currentTimeMillis());
			} else if ("alone".equals(useModel)) {
				IEntityService ies = new GroupReportEntityService();
				paramsMap.put("realFilePath", realFilePath);
				paramsMap.put("configDoc", configDoc);
				String tempResult = ies.update(paramsMap);
				// In standalone update, "saveAs" from the entity service is passed to the client
				// as updateType and "fail" becomes an error. Any other answer counts as success.
				if ("saveAs".equals(tempResult)) {
					result.put("updateType", "saveAs");
				} else if ("fail".equals(tempResult)) {
					result.put("error","更新实体文件失败");
				}
				result.put("modifyTime", System.currentTimeMillis());
			} else {
				throw new Exception("未支持的类型");
			}
		}
		// This runs after every non-throwing branch, both add and update, once the result JSON has
		// been filled.
		ReportConfigManager.getInstance().removeSavedReport(realFilePath, fastConfig);
		// 写session
		if ("1".equals(isFromCombineReport)) {
			// When the preview comes from the combined report module, the report is also cached in
			// the session with save(false, false), the same call getASCII makes for non-print
			// requests.
			FastRATToSession rats = new FastRATToSession(request);
			rats.save(false, false);
		}
		// resName is filled only in the integrated add branch. After updates or standalone saves,
		// the hook receives an empty name.
		if (flagStr == null) {
			IOManagerUtils.getCustomerACE().execute(FastRID, resName); // 保存后查询综合报表软件是否有其操作
		}
		return result.toString();
	}

	/**
	 * 取得样式的列表
	 * @param request  		web服务请求request对象
	 * @param response 		web服务请求response对象
	 * @return 样式列表，以"，"分割
	 * @throws Exception
	 */
	public String getStyleList(HttpServletRequest request,
			HttpServletResponse response)throws Exception {
		// Files are listed from the fast style directory with SampleDataReader rather than the
		// IOManagerUtils reader. For example, [a.xml, b.xml] becomes "a.xml,b.xml", and an empty
		// directory gives "".
		IDataReader idr = null;
		StringBuffer sb = new StringBuffer("");
		try {
			idr = new SampleDataReader();
			List<String> datasetList = idr.getFileList(NGRPathUtils.getFastStyleXMLFilePath());
			for (int i = 0; i < datasetList.size(); i++) {
				sb.append(datasetList.get(i)).append(",");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Only the message of the original exception is kept when it is rethrown.
			throw new Exception(e.getMessage());
		} finally {
			if (idr != null) {
				idr.close();
			}
		}
		String result = sb.toString();
		// The loop adds a comma after every name, so one trailing comma is cut off here.
		if (result.endsWith(",")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}
	
	/**
	 * 取得字段过滤数据
	 * @param request  		web服务请求request对象
	 * @param response 		web服务请求response对象
	 * @return 字段过滤数据的xml串
	 * @throws Exception
	 */
	@Override
	public String getFieldFiterData(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// FastFieldFilterData reads its own parameters from the request and builds the XML
		// returned to the client.
		FieldFilterData ffd = new FastFieldFilterData(request);
		return ffd.getFieldDataXml();
	}
	
	/**
	 * 取得参数设置信息
	 * @param request 		web服务请求request对象
	 * @param response 		web服务请求response对象
	 * @return 参数设置的json串
	 * @throws Exception
	 */
	@Override
	public String getCommonQueryInfo(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// str holds the decoded querys text when the config has one and otherwise stays empty,
		// which decides below whether the query JSON is generated from the dataset.
		String str = "";
		String raqName = request.getParameter("raqName");
		raqName = Base64Util.Base64Decode(raqName);
		Base64Util.Base64Decode("fastID",request);
		FastReportConfig fastConfig = (FastReportConfig)FastPivotReportService.getReportConfigFromManager(request);
		//获取传入的参数信息
		Document configDoc = null;
		int resType = Integer.parseInt(request.getParameter("resType"));
		if (fastConfig != null){
			configDoc = fastConfig.getDoc();
			if (configDoc != null) {
				Element querys = configDoc.getRootElement().getChild("querys");
				str = Base64Util.Base64Decode(querys == null ? null : querys.getText());
			}
		}
		// For resType 10011, the query JSON is always regenerated from the dataset and merged with
		// the saved one, so newly added dataset fields appear while saved filters keep their
		// edited settings.
		if (resType == 10011) {
			// realDataset stores a whole dataset XML document as text. Its root's datasource and
			// name attributes identify the dataset that CommonQueryTools builds the query JSON
			// from.
			configDoc = fastConfig.getDoc();
			//数据集Doc
			Document datasetDoc = XMLTools.string2Doc(configDoc.getRootElement().getChild("realDataset").getText());
			String datasourceName = datasetDoc.getRootElement().getAttributeValue("datasource");
			String datasetName = datasetDoc.getRootElement().getAttributeValue("name");
			//总的数据集json串处理
			String newDSstr = CommonQueryTools.getQueryJson(datasourceName, datasetName, request);
			// With no saved JSON, the freshly generated JSON is returned as it is.
			if (str == null || "".equals(str)){
				str = newDSstr;
			} else {
				JSONObject newRltObj = new JSONObject(newDSstr);
				JSONObject savedRltObj = new JSONObject(str);
				JSONArray  newJSONArray = newRltObj.getJSONArray("groups");
				JSONArray  savedJSONArray = savedRltObj.getJSONArray("groups");
				// Only the first group of each JSON takes part in the merge. Further generated
				// groups are kept as generated, and saved groups after the first are not carried
				// over.
				JSONObject newSubObject = newJSONArray.getJSONObject(0);
				JSONObject savedSubObject = savedJSONArray.getJSONObject(0);
				JSONArray  newFiltersArr = newSubObject.getJSONArray("filters");
				JSONArray oldFiltersArr = savedSubObject.getJSONArray("filters");
				int newLen = newFiltersArr.length();
				int oldLen = oldFiltersArr.length();
				// Each generated filter is replaced by a copy of the saved filter with the same
				// name, and if saved names repeat, the last match wins. For example, generated [a,
				// b, c] and saved [b', d] give [a, b', c]; d is dropped because it no longer
				// exists in the dataset.
				for (int m = 0;m < newLen ;m++ ) {
					JSONObject newFilterJo  = newFiltersArr.getJSONObject(m);
					String newFieldName = newFilterJo.getString("name");
					for (int n = 0; n < oldLen ; n++) {
						JSONObject oldFilterJo = oldFiltersArr.getJSONObject(n);
						String oldFieldName = oldFilterJo.getString("name");
						if (newFieldName.equals(oldFieldName)) {
							//以原来的json串为准
							newFilterJo = new JSONObject(oldFilterJo.toString());
							newFiltersArr.put(m,newFilterJo);
						}
					}
				}
				// The merged JSON is returned but not written back into querys in this branch.
				str = newRltObj.toString();
			}
		} else {
			//获取参数字段
			if ("".equals(str)){
				// For other resource types the JSON is generated only when nothing is saved, so
				// saved settings are returned unmerged.
				configDoc = fastConfig.getDoc();
				//数据集Doc
				Document datasetDoc = XMLTools.string2Doc(configDoc.getRootElement().getChild("realDataset").getText());
				String datasourceName = datasetDoc.getRootElement().getAttributeValue("datasource");
				String datasetName = datasetDoc.getRootElement().getAttributeValue("name");
				str = CommonQueryTools.getQueryJson(datasourceName, datasetName, request);
			}
			//保存参数字段信息
			if (!"".equals(str)){
				// Whatever JSON is returned, generated or saved, is stored Base64-encoded in
				// querys, creating the element if needed, so the next call finds it.
				configDoc = fastConfig.getDoc();
				Element querys = configDoc.getRootElement().getChild("querys");
				if (querys == null){
					querys = new Element("querys");
					configDoc.getRootElement().addContent(querys);
				}
				querys.setText(Base64Util.Base64Encode(str));
			}
		}
		return str;
	}
	
	/**
	 * 取得数据设置表达式
	 * @param request 		web服务请求request对象
	 * @param response 		web服务请求response对象
	 * @return 实际处理数据表达式的字符串
	 * @throws Exception
	 */
	@Override
	public String getFieldLink(HttpServletRequest request, HttpServletResponse response) throws Exception{
		Base64Util.Base64Decode("FastRID",request);
		//字段的编码名称
		String fieldName = request.getParameter("fieldName");
		// The field name is decoded from its raw parameter value with the one-argument
		// Base64Decode.
		fieldName = Base64Util.Base64Decode(fieldName);
		FastReportConfig fastConfig = (FastReportConfig)FastPivotReportService.getReportConfigFromManager(request);
		//获取参数字段
		Document datasetDoc = XMLTools.string2Doc(fastConfig.getDoc().getRootElement().getChild("realDataset").getText());
		String datasourceName = datasetDoc.getRootElement().getAttributeValue("datasource");
		String datasetName = datasetDoc.getRootElement().getAttributeValue("name");
		// The dataset identity comes from the realDataset text in the config, so the config must
		// already hold a realDataset element or getChild returns null and getText throws.
		return AloneUtils.getFieldLinkExp(fieldName, datasourceName, datasetName);
	}

	/**
	 * 根据数据集名称和字段名称取得字段关联的数据集信息
	 * @param request  		web服务请求request对象
	 * @param response 		web服务请求response对象
	 * @return 字段关联的数据集信息
	 * @throws Exception
	 */
	@Override
	public String getDispValueSet(HttpServletRequest request,
			HttpServletResponse response)throws Exception {
		// These two parameters are URL-decoded as UTF-8, not Base64. A missing parameter makes
		// URLDecoder throw NullPointerException.
		String datasetName = URLDecoder.decode(request.getParameter("dsName"),"UTF-8");
		String colName = URLDecoder.decode(request.getParameter("colName"),"UTF-8");
		IDataSetManager idm = null;
		String result = "";
		try {
			idm = DataManagerUtils.newDSManager();
			result = idm.getFieldRelatedDataSet(datasetName,colName);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} finally {
			if (idm != null) {
				// The dataset manager is released in finally, so it is freed whether or not the
				// lookup fails.
				idm.release();
			}
		}
		return result;
	}

	/**
	 * 取得报表页眉页脚
	 * @param request  		web服务请求request对象
	 * @param response 		web服务请求response对象
	 * @return 页眉||页脚
	 * @throws Exception
	 */
	public String getTitleAndFoot(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// 载入报表的定义信息
		Base64Util.Base64Decode("FastRID",request);
		FastReportConfig fastConfig = (FastReportConfig)FastPivotReportService.getReportConfigFromManager(request);
		Document configDoc = fastConfig.getDoc();
		Element root = configDoc.getRootElement();
		// A null or empty title or foot falls back to the headContent and footContent attributes
		// of the Title element in the report's style file. Both values are then written back, so
		// the config holds concrete text afterwards.
		String title = root.getChildText("title");
		String foot = root.getChildText("foot");
		String style = root.getChildText("style");
		Document styleDoc = AloneUtils.getPlatDoc(NGRPathUtils.getFastStyleXMLFilePath(), style);
		//从样式中获取默认设置信息
		Element titleElement = styleDoc.getRootElement().getChild("Title");
		if (title == null || "".equals(title)){
			title = titleElement.getAttributeValue("headContent");
		}
		if (foot == null || "".equals(foot)){
			foot = titleElement.getAttributeValue("footContent");
		}
		setNodeText(configDoc, "title", title);
		setNodeText(configDoc, "foot", foot);
		// Title and foot are joined by "||". For example, "Sales" and "Page" give "Sales||Page".
		return title+"||"+foot;
	}

	/**
	 * 设置正确性验证查询
	 * @param request  		web服务请求request对象
	 * @param response 		web服务请求response对象
	 * @return 	验证结果，"success"为成功，"failure"为失败
	 * @throws Exception
	 */
	@Override
	public String staticCheck(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// 载入报表的定义信息
		Base64Util.Base64Decode("FastRID",request);
		FastReportConfig fastConfig = (FastReportConfig)FastPivotReportService.getReportConfigFromManager(request);
		Document configDoc = fastConfig.getDoc();
		String result = "";
		// checkConfigValid decides the answer. A config without selectFields, groupFields or a
		// numeric statPosition throws instead of returning "failure".
		if (checkConfigValid(configDoc)) {
			result = "success";
		}else{ 
			result = "failure";
		}
		return result;
	}

	/**
	 * 获取已经过UNICODE转码的报表名称
	 * @param request  		web服务请求request对象
	 * @param response 		web服务请求response对象
	 * @return cacheID-_-URLEncoder.encode(Native2Ascii.encode(resName))
	 * @throws Exception
	 */
	@Override
	public String getASCII(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String resName = Base64Util.Base64Decode("resName",request);
		String typeStr = request.getParameter("typeStr");
		FastRATToSession rats = new FastRATToSession(request);
		String cacheID = "";
		// Only typeStr "print" calls save(false, true). Any other value or a missing one calls
		// save(false, false).
		if (typeStr != null && "print".equals(typeStr)){
			cacheID = rats.save(false, true);
		}else{
			cacheID = rats.save(false, false);
		}
		// The report name is converted with Native2Ascii and then URL-encoded with the
		// one-argument URLEncoder.encode, which uses the platform default charset. The result is
		// joined to the cache id with "-_-".
		return cacheID + "-_-" + URLEncoder.encode(Native2Ascii.encode(resName));
	}

	/**
	 * 设置样式和页眉，页脚数据
	 * @param request  		web服务请求request对象
	 * @param response 		web服务请求response对象
	 * @return 标题样式-_-页脚样式-_-页眉-_-页脚
	 * @throws Exception
	 */
	@Override
	public String setTitleAndFoot(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// 载入报表的定义信息
		Base64Util.Base64Decode("FastRID",request);
		FastReportConfig fastConfig = (FastReportConfig)FastPivotReportService.getReportConfigFromManager(request);
		Document configDoc = null;
		Element root = null;
		String title = "";
		String foot = "";
		//从样式文件中获取设置信息
		String styleName = request.getParameter("styleName");
		String filePath = NGRPathUtils.getFastStyleXMLFilePath() + styleName;
		// styleName is a file name inside the fast style directory. It is read with
		// SampleDataReader (flag false), and a missing file makes getStyleRoot throw.
		Element styleRoot = getStyleRoot(filePath, false);
		//设置页眉以及页脚信息
		String titleString = AloneUtils.getXMLString(styleRoot.getChild("Title"));
		// The Title and Foot style elements are sent back as XML strings so the client can apply
		// their formatting.
		String footString = AloneUtils.getXMLString(styleRoot.getChild("Foot"));
		if (fastConfig != null){
			configDoc = fastConfig.getDoc();
		}
		if (fastConfig != null && configDoc != null){
			root = configDoc.getRootElement();
			title = root.getChildText("title");
			foot = root.getChildText("foot");
			// Unlike getTitleAndFoot, only a missing element (getChildText returns null) takes the
			// style default here. An element with empty text is kept empty.
			if (title == null){
				title = styleRoot.getChild("Title").getAttributeValue("headContent");
				setNodeText(configDoc, "title", title);
			}
			if (foot == null){
				// The foot default comes from the footContent attribute of the Title element, the
				// same attribute getTitleAndFoot uses, not from the Foot element.
				foot = styleRoot.getChild("Title").getAttributeValue("footContent");
				setNodeText(configDoc, "foot", foot);
			}
		}else{
			// Without a config, the style defaults are returned but stored nowhere.
			title = styleRoot.getChild("Title").getAttributeValue("headContent");
			foot = styleRoot.getChild("Title").getAttributeValue("footContent");
		}
		// The reply has four parts joined by "-_-": title style XML, foot style XML, title text,
		// foot text.
		return titleString + "-_-" + footString + "-_-" +  title + "-_-" + foot;
	}

	/**
	 * 取得分类下拉框的分类数据。
	 * @param request  		web服务请求request对象
	 * @param response 		web服务请求response对象
	 * @return 分类数据的json串
	 * @throws Exception
	 */
	@Override
	public String getScopeData(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// FastMDAOperate reads the scope request parameters itself, and execScope's JSON is
		// returned unchanged.
		MDAOperate mdao = new FastMDAOperate(request);
		return mdao.execScope();
	}

	/** 
	 * 获取表格的默认样式
	 * @param request  		web服务请求request对象
	 * @param response 		web服务请求response对象
	 * @return 表格样式默认内容的json串
	 * @throws Exception
	 */
	@Override
	public String getReportStyle(HttpServletRequest request,
			HttpServletResponse response) throws Exception{
		// 载入报表的定义信息
		Base64Util.Base64Decode("FastRID",request);
		String styleName = request.getParameter("styleName");
		FastReportConfig fastConfig = (FastReportConfig)FastPivotReportService.getReportConfigFromManager(request);
		Document configDoc = null;
		if (fastConfig != null){
			configDoc = fastConfig.getDoc();
		}
		String style = "";
		// Style precedence is the request's styleName, then the config's style element, then
		// "style_default" when there is no config document.
		if (configDoc != null){
			style = configDoc.getRootElement().getChildText("style");
		}else{
			style = "style_default";
		}
		//根据style配置，获取配置表格 
		MDAToReport mdatr = new MDAToReport();
		// An empty or missing styleName falls back to the configured style. The equals test comes
		// first, which works because "".equals(null) is false.
		styleName = "".equals(styleName)||styleName==null ? style : styleName;
		Document styleDoc = AloneUtils.getPlatDoc(NGRPathUtils.getFastStyleXMLFilePath(), styleName);
		mdatr.setStyleDoc(styleDoc);
		String styleJson = mdatr.genDefaultStyle();
		return styleJson;
	}

	/**
	 * 取得默认的图表数据
	 * @param request	web服务请求request对象
	 * @param response	web服务请求response对象
	 * @return 以"&&"连接的图表数据：分类json、系列值别名、系列值字段、系列json、分类字段名称、
	 * 			系列字段名称及类型、分类字段名称及类型、统计别名、系列字段名称
	 */
	@Override
	public String getGraphData(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// 分类字段名称
		String categoryFieldName = null;
		// 分类字段集合及类型
		String cateFieldnamesAndTypes = null;
		// 分类字段
		String categoryJSON = null;
		// 系列字段名称集合
		String seryFieldNames = null;
		// 系列值别名
		String seryAlias = null;
		// 系列字段集合及类型
		String seryFieldNamesAndTypes = null;
		// 系列对象
		String seryJSON = null; 
		// 系列值字段集合 
		String statFields = null;
		// 系列值标签集合
		String statAlias = null;
		// The statistics run with an empty series field and an empty stat expression, the
		// arguments that changeSeryAndSeryValue fills from the request. getString below throws
		// JSONException if any expected key is missing.
		MDAOperate mdao = new FastMDAOperate(request);
		//数据统计
		JSONObject jo = mdao.execStatistics("sele","","","true");
		Logger.debug(jo.toString());
		//获取分类字段信息
		categoryFieldName = jo.getString("categoryFieldName");
		//获取分类集合以及类型
		cateFieldnamesAndTypes = jo.getString("cateFieldnamesAndTypes");
		//获取分类字段
		categoryJSON = jo.getString("categoryJSON");
		//获取系列字段名称
		seryFieldNames = jo.getString("seryFieldNames");
		//获取系列值别名
		seryAlias =  jo.getString("seryAlias");
		//获取系列集合以及类型
		seryFieldNamesAndTypes = jo.getString("seryFieldNamesAndTypes");
		//获取系列对象
		seryJSON = jo.getString("seryJSON");
		//获取系列值字段
		statFields = jo.getString("statFields");
		//系列值别名
		statAlias = jo.getString("statAlias");
		// Nine values are joined by "&&" in a fixed order that the client splits by position. The
		// order here differs from the declarations above, so changes must keep this line's order.
		String resultstr = categoryJSON + "&&" + seryAlias + "&&" + statFields + "&&" + seryJSON + "&&" + categoryFieldName + "&&" + seryFieldNamesAndTypes +"&&"+ cateFieldnamesAndTypes + "&&" + statAlias + "&&" + seryFieldNames;
		return resultstr;
	}
	
	
	/**
	 * 表达式设置后，判断是否为合理的表达式。
	 * @param request	web服务请求request对象:key:exp
	 * @return 判断的结果。<br>
	 * 如果未检查出错误为 表达式语法未检查出错误!<br>
	 * 否则为：警戒值表达式语法有误!<br>
	 */
	@Override
	public String checkExp(HttpServletRequest request, HttpServletResponse response) {
		// The alarm expression is rewritten into report expression syntax: escaped angle brackets
		// are restored, the word for the current value becomes 1, and the words for "and" and "or"
		// become && and or. For example, "当前值&gt;100并且当前值&lt;200" becomes "1>100 && 1<200".
		String exp = Base64Util.Base64Decode("exp",request);
		String result = "表达式语法未检查出错误!";
		exp = exp.replaceAll("&lt;","<");
		exp = exp.replaceAll("&gt;",">");
		exp = exp.replaceAll("当前值","1");
		exp = exp.replaceAll("并且"," && ");
		exp = exp.replaceAll("或者"," or ");
		Context con = new Context();
		Expression paramTrueValue =  new Expression(con, exp);
		// Only whether evaluation succeeds matters, and the computed value is discarded. Any
		// exception during calculation gives the error message.
		try {
			Variant2.getValue(paramTrueValue.calculate(con, false), false, false);
		} catch (Exception e) {
			result = "警戒值表达式语法有误!";
		}
		return result;
	}

	/**
	 * 根据宽高生成图表图片
	 * @param request	web服务请求request对象
	 * @param response	web服务请求response对象
	 * @return 图片的保存路径
	 */
	@Override
	public String previewGraph(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// The report id, together with a timestamp, names the image file. Width, height and the
		// chart texts arrive URL-encoded rather than Base64, except valueMap.
		String FastRID = Base64Util.Base64Decode("FastRID",request);
		//图像的宽
		String width = request.getParameter("width");
		//图像的高
		String height = request.getParameter("height");
		//分类
		String categoryJson = request.getParameter("categoryJson");
		//系列json串
		String seryJson = request.getParameter("seryJson");
		//图形类型
		String graphType = request.getParameter("graphType");
		//报表模型名称
		String reportModelName = request.getParameter("reportModelName");
		//图像的标题
		String title = request.getParameter("title");
		//图像的X标题
		String xTitle = request.getParameter("xTitle");
		//图像的Y标题
		String yTitle = request.getParameter("yTitle");
		//报警信息
		String alarm = request.getParameter("alarm");
		//参数信息
		String paramValue = Base64Util.Base64Decode("valueMap",request);
		//解码
		categoryJson = URLDecoder.decode(categoryJson,"UTF-8");
		// categoryJson, seryJson and graphType are decoded unconditionally, so a missing one makes
		// URLDecoder throw NullPointerException. The title texts are decoded only when present.
		seryJson = URLDecoder.decode(seryJson,"UTF-8");
		graphType = URLDecoder.decode(graphType,"UTF-8");
		//标题不为空的时候解码
		if (title != null && !"".equals(title)){
			title = URLDecoder.decode(title,"UTF-8");
		}
		if (xTitle != null && !"".equals(xTitle)){
			xTitle = URLDecoder.decode(xTitle,"UTF-8");
		}
		if (yTitle != null && !"".equals(yTitle)){
			yTitle = URLDecoder.decode(yTitle,"UTF-8");
		}
		if (alarm != null && !"".equals(alarm)){
			alarm = URLDecoder.decode(alarm,"UTF-8");
		}
		//分类设置
		JSONObject jo = new JSONObject(categoryJson);
		String categorySring = jo.getString("category");
		//系列值设置
		jo = new JSONObject(seryJson);
		String seryInfo = jo.getString("sery");
		String[] tempArray;
		String[] subArray;
		String serString = "";
		String serValueString = "";
		//去除最后一个
		if (seryInfo.endsWith(";")){
			seryInfo = seryInfo.substring(0,seryInfo.length()-1);
		}
		//第一列为系列名称，其余列为系列值
		tempArray = seryInfo.split(";");
		// Each ";" row is "name,value1,value2…". Column 0 collects series names, and the other
		// columns are read column by column. For example, "A,10,20;B,30,40;" gives serString "A,B"
		// and serValueString "10,30,20,40". A row shorter than the first one throws
		// ArrayIndexOutOfBoundsException.
		for (int j=0;j<tempArray[0].split(",").length;j++ ){
			for (int i =0 ;i<tempArray.length;i++){
				subArray = tempArray[i].split(",");
				if (j == 0){
					serString = serString + subArray[j] + ",";
				}else{
					serValueString = serValueString + subArray[j] + ",";
				}
			}
		}
		//去除最后一个
		if (serString.endsWith(",")){
			serString = serString.substring(0,serString.length()-1);
		}
		//去除最后一个
		if (serValueString.endsWith(",")){
			serValueString = serValueString.substring(0,serValueString.length()-1);
		}
		Date currentTime = new Date();   
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
		String dateString = formatter.format(currentTime); 
		// 存储真正的图片地址信息
		String imagePath = NGRPathUtils.getFastGraphPath() + Base64Util.Base64Encode(FastRID + dateString) + "_graph.png";
		// The image name is Base64(id + "yyyy-MM-dd HH:mm:ss") + "_graph.png", the pattern
		// isGraphFileOf recognises. The report's older images and raq files are deleted before
		// drawing, so getGraphImagePath normally finds only one. Width and height must be integer
		// strings here because Integer.valueOf is used.
		deleteGraphFiles(FastRID, NGRPathUtils.getFastGraphPath());
		//生成图像
		GraphUtils.processGraph(imagePath,graphType,reportModelName, categorySring, serString, serValueString,Integer.valueOf(width).intValue(),Integer.valueOf(height).intValue(), title, xTitle,yTitle,alarm,paramValue);
		// The returned value is the web-relative path under the graph directory, not a file system
		// path.
		return imagePath;
	}
	/**
	 * 生成Flash图形的XML文件
	 * @param request	web服务请求request对象
	 * @param response	web服务请求response对象
	 * @return 返回组件生成的XML的路径
	 */
	public String previewFlashGraph(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Parameters and series parsing match previewGraph, but the output is an XML description
		// for a Flash chart instead of an image.
		Base64Util.Base64Decode("FastRID",request);
		//图像的宽
		String width = request.getParameter("width");
		//图像的高
		String height = request.getParameter("height");
		//分类
		String categoryJson = request.getParameter("categoryJson");
		//系列json串
		String seryJson = request.getParameter("seryJson");
		//图形类型
		String graphType = request.getParameter("graphType");
		//报表模型名称
	 	request.getParameter("reportModelName");	
		//标题
		String title = request.getParameter("title");
		//图像的X标题
		String xTitle = request.getParameter("xTitle");
		//图像的Y标题
		String yTitle = request.getParameter("yTitle");
		//报警信息 
		String alarm = request.getParameter("alarm");
		//参数信息
		String paramValue = Base64Util.Base64Decode("valueMap",request);
		// These start empty and are filled from the decoded JSON below.
		String categorySring = "";
		String serString = "";
		String serValueString = "";
		//解码
		categoryJson = URLDecoder.decode(categoryJson,"UTF-8");
		seryJson = URLDecoder.decode(seryJson,"UTF-8");
		graphType = URLDecoder.decode(graphType,"UTF-8");
		//标题不为空的时候解码
		if (title != null && !"".equals(title)){
			title = URLDecoder.decode(title,"UTF-8");
		}
		if (xTitle != null && !"".equals(xTitle)){
			xTitle = URLDecoder.decode(xTitle,"UTF-8");
		}
		if (yTitle != null && !"".equals(yTitle)){
			yTitle = URLDecoder.decode(yTitle,"UTF-8");
		}
		if (alarm != null && !"".equals(alarm)){
			alarm = URLDecoder.decode(alarm,"UTF-8");
		}
		//分类设置
		JSONObject jo = new JSONObject(categoryJson);
		categorySring = jo.getString("category");
		//系列值设置
		jo = new JSONObject(seryJson);
		String seryInfo = jo.getString("sery");
		String[] tempArray;
		String[] subArray;
		//去除最后一个
		if (seryInfo.endsWith(";")){
			seryInfo = seryInfo.substring(0,seryInfo.length()-1);
		}
		//第一列为系列名称，其余列为系列值
		tempArray = seryInfo.split(";");
		// Same column-major split as previewGraph: "A,10,20;B,30,40" gives names "A,B" and values
		// "10,30,20,40".
		for (int j=0;j<tempArray[0].split(",").length;j++ ){
			for (int i =0 ;i<tempArray.length;i++){
				subArray = tempArray[i].split(",");
				if (j == 0){
					serString = serString + subArray[j] + ",";
				}else{
					serValueString = serValueString + subArray[j] + ",";
				}
			}
		}
		//去除最后一个
		if (serString.endsWith(",")){
			serString = serString.substring(0,serString.length()-1);
		}
		//去除最后一个
		if (serValueString.endsWith(",")){
			serValueString = serValueString.substring(0,serValueString.length()-1);
		}
 
		//XML保存在应用的图形路径下
		String xmlPath = NGRPathUtils.getFastGraphPath() + "dataAnalysisTemp_FlshGraph.xml";
		// The XML path is one fixed name in the graph directory, so every report and every call
		// uses the same file.
		GraphUtils.buildFashGraphXml(xmlPath,graphType,categorySring, serString, serValueString,Integer.valueOf(width), Integer.valueOf(height),title, xTitle,yTitle,alarm,paramValue);

		return xmlPath;
	}

	/**
	 * 保存图表内容作为报表的一部分内容<br>
	 * @param request	web服务请求request对象
	 * @param response	web服务请求response对象
	 * @return "create_succ"
	 */
	@Override
	public String saveGraph(HttpServletRequest request, HttpServletResponse response){
		String FastRID = Base64Util.Base64Decode("FastRID",request);
		String paramValues = Base64Util.Base64Decode("valueMap",request);
		String graphConfigStyle = request.getParameter("graphConfigStyle");
		String graphColorStyle = request.getParameter("graphColorStyle");
		String width = request.getParameter("width");
		String height = request.getParameter("height");
		String targetPictureStr = request.getParameter("targetPictureStr");
		//系列的索引值
		String setSeryIndex = request.getParameter("setSeryIndex");
		// A missing series index or series value index defaults to "0". A non-numeric value makes
		// parseInt throw further down.
		if (setSeryIndex == null || setSeryIndex.equals(null)){
			setSeryIndex = "0";
		}
		//系列值的索引值
		String setSeryValueIndex = request.getParameter("setSeryValueIndex");
		if (setSeryValueIndex == null || setSeryValueIndex.equals(null)){
			setSeryValueIndex = "0";
		}
		String encodeRealRaqName = request.getParameter("encodeRealRaqName");
		//分类字段的名称的编码
		String encodefastGraphCategoryFieldName = request.getParameter("encodefastGraphCategoryFieldName");
		//分类字段的显示数量
		String fastGraphCategoryNum = request.getParameter("fastGraphCategoryNum");
		//系列名称的编码值
		String encodefastGraphSeryFieldName = request.getParameter("encodefastGraphSeryFieldName");
		//系列值编码值的集合字符串
		String encodefastGraphSeryNames = request.getParameter("encodefastGraphSeryNames");
		//系列数值的字段编码值
		String encodefastGraphStatFieldName = request.getParameter("encodefastGraphStatFieldName");
		//统计类型
		String fastGraphStatType = request.getParameter("fastGraphStatType");
		//保存的报表名称：
		String realRaqName = Base64Util.Base64Decode(encodeRealRaqName);
		//分类字段的名称
		String fastGraphCategoryFieldName = "";
		// The category field, series field and series names are Base64-decoded directly from their
		// raw parameters.
		fastGraphCategoryFieldName = Base64Util.Base64Decode(encodefastGraphCategoryFieldName);
		//系列名称
		String fastGraphSeryFieldName = "";
		fastGraphSeryFieldName = Base64Util.Base64Decode(encodefastGraphSeryFieldName);
		//系列值的集合字符串
		String fastGraphSeryNames = "";
		fastGraphSeryNames = Base64Util.Base64Decode(encodefastGraphSeryNames);
		//系列数值的字段
		String fastGraphStatFieldName = "";
		// An empty stat field, graphType or reportModelName parameter leaves the value as an empty
		// string instead of decoding it.
		if (!"".equals(encodefastGraphStatFieldName)) {
			fastGraphStatFieldName = Base64Util.Base64Decode(encodefastGraphStatFieldName);
		} 
		//图形类型
		String graphType = "";
		if (!"".equals(request.getParameter("graphType"))) {
			graphType = Base64Util.Base64Decode(request.getParameter("graphType"));
		} 
		//报表模型名称
		String reportModelName = "";
		if (!"".equals(request.getParameter("reportModelName"))) {
			reportModelName = Base64Util.Base64Decode(request.getParameter("reportModelName"));
		} 
		//标题
		String title = request.getParameter("title");
		// The title texts are decoded only when sent, so absent ones stay null in FastGraphInfo.
		if (title != null) {
			title = Base64Util.Base64Decode(title);
		}
		//图像的X标题
		String xTitle = request.getParameter("xTitle");
		if (xTitle != null) {
			xTitle = Base64Util.Base64Decode(xTitle);
		} 
		//图像的Y标题
		String yTitle = request.getParameter("yTitle");
		if (yTitle != null) {
			yTitle = Base64Util.Base64Decode(yTitle);
		} 
		//报警信息 
		String alarm = request.getParameter("alarm");
		if (alarm != null) {
			alarm = Base64Util.Base64Decode(alarm);
		}
		//系列名称和类型的json串的编码
		String seryNamesAndTypes = Base64Util.Base64Decode(request.getParameter("encodeSeryNamesAndTypes"));
		//系列值对应的值
		String seryNamesValue = request.getParameter("seryNamesValue");
		if (seryNamesValue != null) {
			seryNamesValue = Base64Util.Base64Decode(seryNamesValue);
		} 
		String categoryValues = request.getParameter("categoryValues");
		if (categoryValues != null) {
			categoryValues = Base64Util.Base64Decode(categoryValues);
		} 
		String md5 = request.getParameter("md5");
		String categorySelectAll = request.getParameter("categorySelectAll");
		// All settings are gathered into one FastGraphInfo so GraphUtils can write the graph
		// definition for this report in one step.
		FastGraphInfo info = new FastGraphInfo();
		info.setParamValues(paramValues);
		info.setGraphConfigStyle(graphConfigStyle);
		info.setGraphColorStyle(graphColorStyle);
		info.setSeryIndex(Integer.parseInt(setSeryIndex));
		info.setSeryValueIndex(Integer.parseInt(setSeryValueIndex));
		info.setSeryNamesValue(seryNamesValue);
		info.setCategoryValues(categoryValues);
		info.setCategorySelectAll(Boolean.parseBoolean(categorySelectAll));
		info.setTargetPictureStr(targetPictureStr);
		//快速创建报表模块下，新建图表元素
		info.setSourceRaqType("fastRP");
		// The source type is fixed to "fastRP", the same app_name under which getGraphConfig reads
		// the graph from the report config.
		info.setSourceRaqRealName(realRaqName);
		info.setFastGraphCategoryFieldName(fastGraphCategoryFieldName);
		// The category count must be an integer string, and width and height must parse as
		// doubles, or the save throws before anything is written.
		info.setFastGraphCategoryNum(Integer.parseInt(fastGraphCategoryNum));
		info.setFastGraphSeryFieldName(fastGraphSeryFieldName);
		info.setFastGraphSeryNames(fastGraphSeryNames);
		info.setFastGraphStatFieldName(fastGraphStatFieldName);
		info.setFastGraphStatType(fastGraphStatType);
		info.setGraphType(graphType);
		info.setReportModelName(reportModelName);
		info.setTitle(title);
		info.setHtitle(xTitle);
		info.setNumtitle(yTitle);
		info.setWarm(alarm);
		info.setSeryNamesAndTypes(seryNamesAndTypes);
		info.setCurrBlockWidth(Double.valueOf(width));
		info.setCurrBlockHeight(Double.valueOf(height));
		info.setMd5(md5);
		// "create_succ" is returned whenever buildGraphXmlInfo does not throw.
		GraphUtils.buildGraphXmlInfo(info,FastRID, request);
		return "create_succ";
	}
	/**
	 * 取得图表是否在报表中存在
	 * @param request		web服务请求request对象
	 * @param response		web服务请求response对象
	 * @return 是否存在图表，yes代表存在图表，no代表不存在图表
	 */
	@Override
	public String graphExist(HttpServletRequest request, HttpServletResponse response) {
		Base64Util.Base64Decode("FastRID",request);
		String exists = "no";
		try {
			// Any exception, including a missing config, is printed and the answer stays "no". A
			// graphInfo element without children also counts as no graph.
			FastReportConfig fastConfig = (FastReportConfig) FastPivotReportService.getReportConfigFromManager(request);
			Document doc = fastConfig.getDoc();
			if (doc != null){
				Element root = doc.getRootElement();
				Element child = root.getChild("graphInfo");
				if(child == null || child.getChildren().size() <= 0){
					exists = "no";
				} else {
					exists = "yes";
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return exists;
	}
	
	/**
	 * 从报表中移去图表
	 * @param request	web服务请求request对象
	 * @param response	web服务请求response对象
	 * @return "succ"或者"fail"
	 */
	@Override
	public String deleteGraph(HttpServletRequest request, HttpServletResponse response) {
		String FastRID = Base64Util.Base64Decode("FastRID",request);
		String del_rlt = "";
		try {
			FastReportConfig fastConfig = (FastReportConfig) FastPivotReportService.getReportConfigFromManager(request);
			Document doc = fastConfig.getDoc();
			Element root = doc.getRootElement();
			// removeChild removes only the first graphInfo child of the root.
			root.removeChild("graphInfo");
			doc.setRootElement(root);
			Map<String, Object> customMap = new HashMap<String, Object>();
			customMap.put("request", request);
			// The config is reloaded with the request in the custom map, the report's image and
			// raq files are deleted, and the cache entry under reportDefineId is refreshed. A
			// failure part way returns "fail" without undoing the steps already done.
			fastConfig.reload(doc, customMap);
			deleteGraphFiles(FastRID, NGRPathUtils.getFastGraphPath());
			fastConfig.setDoc(doc);
			String reportDefineId = Base64Util.Base64Decode("reportDefineId",request);
			ReportConfigManager.getInstance().refreshCacheConfig(reportDefineId, fastConfig);
			del_rlt = "succ";
		}catch(Exception e) {
			e.printStackTrace();
			del_rlt = "fail";
		}
		return del_rlt;
	}
	

   /**
    * 取得图表图片的存储位置
    * @param request	web服务请求request对象
    * @param response	web服务请求response对象
    * @return 	图片实际保存的位置
    */
	@Override
	public String getGraphImagePath(HttpServletRequest request, HttpServletResponse response) {
		String FastRID = Base64Util.Base64Decode("FastRID",request);
		// The default path uses Base64 of the id alone, without a timestamp.
		String imagePath = NGRPathUtils.getFastGraphPath() + Base64Util.Base64Encode(FastRID) + "_graph.png";
		String folder = PathUtils.getGezRealPath(request, NGRPathUtils.getFastGraphPath());
		// 还没有画过图时图表目录不存在
		String fileName = new File(folder).isDirectory() ? findGraphFileName(folder, FastRID) : FastRID;
		// When the real graph directory does not exist, or findGraphFileName finds no file whose
		// decoded name starts with the id, fileName equals the id and the default path is kept.
		// Otherwise the name of the matching timestamped image is used.
		if (!fileName.equals(FastRID)) {
			imagePath = NGRPathUtils.getFastGraphPath() + fileName;
		}
		return imagePath;
	}

	/**
	 * 当用户选择系列字段时，系列值依随其改变，取得新的系列信息
	 * @param request   web服务请求request对象
	 * @param response  web服务请求response对象
	 * @return 系列json串
	 */
	public String changeSeryAndSeryValue(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		//系列值选择
		String seryField = request.getParameter("encodeSelectedSery");
		if (seryField != null) {
			seryField = URLDecoder.decode(seryField,"UTF-8");
		} else {
			seryField = "";
		}
		//序列值
		String statExp = request.getParameter("encodeSelectedValue");
		if (statExp != null) {
			statExp = URLDecoder.decode(statExp,"UTF-8");
			// Series value codes arrive separated by "-" and are passed on separated by ",". For
			// example, "a-b" becomes "a,b".
			statExp = statExp.replace("-",",");
		} else {
			statExp = "";
		}
		MDAOperate mdao = new FastMDAOperate(request);
		// Unlike getGraphData, the selected series field and stat expression are passed in, and
		// only the series JSON is returned.
		JSONObject jo =  mdao.execStatistics("sele_unlimited",seryField,statExp,"false");
		return jo.getString("seryJSON");
	}
	
	/**
	 * 取得当前图表的配置
	 * @param request	web服务请求request对象:"app_name",FastRID,encodeXmlName
	 * @param response	web服务请求response对象
	 * @return String
	 */
	@Override
	public String getGraphConfig(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String rlt = "";
		String app_name = request.getParameter("app_name");
		Document doc = null;
		// "fastRP" reads graphInfo from the report config, "pivotRP" returns "", and any other app
		// name reads a graph XML file named by encodeXmlName.
		if ("fastRP".equals(app_name)) {
			Base64Util.Base64Decode("FastRID",request);
			FastReportConfig fastConfig = (FastReportConfig) FastPivotReportService.getReportConfigFromManager(request);
			doc = fastConfig.getDoc();
		} else if (!"pivotRP".equals(app_name)) {
			// The requested file must resolve inside the combined graph XML directory and exist.
			// Otherwise, or when no name is sent, the reply is "".
			SAXBuilder sax = null;
			IDataWriter dw = null;
			IDataReader dr = null;
			InputStream is = null;
			try {
				String encodeXmlName = request.getParameter("encodeXmlName");
				if (encodeXmlName != null && !"".equals(encodeXmlName)) {
					String decodeXmlName = URLDecoder.decode(encodeXmlName, "UTF-8");
					String xmlDir = NGRPathUtils.getCombinGraphXmlFilePath();
					String xmlRealPath = xmlDir + decodeXmlName;
					dw = IOManagerUtils.getWriter();
					dr = IOManagerUtils.getReader();
					if (!isInsideFolder(xmlDir, xmlRealPath) || dw.fileExists(xmlRealPath) == false) {
						rlt = "";
					} else {
						is = dr.getInputStream(xmlRealPath);
						sax = new SAXBuilder();
						doc = sax.build(is);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception(e.getMessage());
			} finally {
                if (is != null) {
                    is.close();
                }
                if (dw != null) {
                    dw.close();
                }
			}
		}
		// The whole document, not only graphInfo, is serialised with XMLOutputter's default
		// format.
		XMLOutputter xmlOut = new XMLOutputter();
		if (doc != null) {
			rlt = xmlOut.outputString(doc);
		}
		return rlt;
	}
	
	/**
	 * 判断传入的md5与报表中图表保存的md5是否一致
	 * @param request			web服务请求request对象:md5
	 * @param response			web服务请求response对象
	 * @return "success"代表一致，"fail"代表不一致
	 */
	@Override
	public String checkGraphMD5(HttpServletRequest request,
			HttpServletResponse response) throws Exception{
		Base64Util.Base64Decode("FastRID",request);
		String result = "fail";
		String md5 = request.getParameter("md5");
		try {
			FastReportConfig fastConfig = (FastReportConfig)FastPivotReportService.getReportConfigFromManager(request);
			Document doc = fastConfig.getDoc();
			Element root = doc.getRootElement();
			//获取图表中保存的md5
			String md5InGraph = root.getChild("graphInfo").getChildText("md5");
			// A config without graphInfo, or a request without md5, raises NullPointerException,
			// which is rethrown as a plain Exception with its message.
			if (md5.equals(md5InGraph)) {
				result = "success";
			}
		}catch(Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
		return result;
	}

	
	/**
	 * 根据在报表中定义的图表属性生成图表图片
	 * @param request	web服务请求request对象
	 * @param response	web服务请求response对象
	 * @return 图像的实际保存位置；生成失败时为noRaq
	 */
	@Override
	public String createGraphImageByDefine(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String result = "";
		String FastRID = Base64Util.Base64Decode("FastRID",request);
		FastReportConfig fastConfig = (FastReportConfig)FastPivotReportService.getReportConfigFromManager(request);
		Document xmlDoc = fastConfig.getDoc();
		//获取报表中的图表信息
		Element graphInfoElement = xmlDoc.getRootElement().getChild("graphInfo");
		//系列字段名称
		String seryColumn = graphInfoElement.getChildText("seryColumn");
		//取值属性
		String statColumn = graphInfoElement.getChildText("statColumn");
		String categorySelectAll = graphInfoElement.getChildText("categorySelectAll");
		MDAOperate mdao = new FastMDAOperate(request);
		// graphInfo must exist. Its seryColumn, statColumn and categorySelectAll steer the same
		// statistics the designer ran.
		JSONObject jo =  mdao.execStatistics("sele_unlimited",seryColumn,statColumn,categorySelectAll);
		String[] datas = null;
		//获取分类数据
		if ("true".equals(categorySelectAll)){
			// Both helpers return an array whose elements 0, 1 and 2 are used as categories,
			// series names and series values. "true" uses all categories from the statistics JSON,
			// and any other value uses the categories stored in the definition.
			datas = AloneUtils.proGraphByJsonData(xmlDoc, jo);
		}else{
			datas = AloneUtils.proGraphByDefineData(xmlDoc, jo);
		}
		//获取图表的类型
		String graphType = graphInfoElement.getChildText("graphType");
		//获取图表的模型
		String reportModelName = graphInfoElement.getChildText("reportModelName");
		String categoryValues = datas[0];
		String serString = datas[1];
		String serValueString = datas[2];
		// Width and height come from the request and may be decimals. For example, "320.7" gives
		// 320 for the image and 320 for the raq size.
		String width = request.getParameter("width");
		String height = request.getParameter("height");
		String title = graphInfoElement.getChildText("title");
		String xTitle = graphInfoElement.getChildText("xTitle");
		String yTitle = graphInfoElement.getChildText("yTitle");
		String alarm = graphInfoElement.getChildText("alarm");
		String paramValues = graphInfoElement.getChildText("paramValues");
		Date currentTime = new Date();   
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
		String dateString = formatter.format(currentTime); 
		// 存储真正的图片地址信息
		String imagePath = NGRPathUtils.getFastGraphPath() + Base64Util.Base64Encode(FastRID + dateString) + "_graph.png";
		// The raq file goes into the report main directory with the same Base64 stem as the image,
		// so deleteGraphFiles can remove both for this report.
		String raqPath = Context.getMainDir() + "/" + Base64Util.Base64Encode(FastRID + dateString) + "_graph.raq";
		deleteGraphFiles(FastRID, NGRPathUtils.getFastGraphPath());
		//生成图像
		try {
			GraphUtils.processGraph(imagePath,graphType,reportModelName, categoryValues, serString, serValueString,Double.valueOf(width).intValue(),Double.valueOf(height).intValue(), title, xTitle,yTitle,alarm,paramValues);
			//将图片加入至Report中
			AloneUtils.saveGraphRaq(raqPath, imagePath, Double.valueOf(width).shortValue(), Double.valueOf(height).shortValue());
			// The image path is returned. Any failure while drawing or writing the raq gives
			// "noRaq".
			result = imagePath;
		}catch(Exception e) {
			e.printStackTrace();
			result = "noRaq";
		}
		return result;
	}
	
	/**
	 * Runs the same statistics as createGraphImageByDefine but renders nothing and returns the
	 * three data strings as JSON. A config without graphInfo throws NullPointerException.
	 */
	public JSONObject createGraphData(HttpServletRequest request) throws Exception{
		FastReportConfig fastConfig = (FastReportConfig)FastPivotReportService.getReportConfigFromManager(request);
		Document xmlDoc = fastConfig.getDoc();
		//获取报表中的图表信息
		Element graphInfoElement = xmlDoc.getRootElement().getChild("graphInfo");
		//系列字段名称
		String seryColumn = graphInfoElement.getChildText("seryColumn");
		//取值属性
		String statColumn = graphInfoElement.getChildText("statColumn");
		String categorySelectAll = graphInfoElement.getChildText("categorySelectAll");
		MDAOperate mdao = new FastMDAOperate(request);
		JSONObject jo =  mdao.execStatistics("sele_unlimited",seryColumn,statColumn,categorySelectAll);
		String[] datas = null;
		//获取分类数据
		if ("true".equals(categorySelectAll)){
			datas = AloneUtils.proGraphByJsonData(xmlDoc, jo);
		}else{
			datas = AloneUtils.proGraphByDefineData(xmlDoc, jo);
		}
		String categoryValues = datas[0];
		String serString = datas[1];
		String serValueString = datas[2];
		graphInfoElement.getChildText("title");
		graphInfoElement.getChildText("xTitle");
		graphInfoElement.getChildText("yTitle");
		graphInfoElement.getChildText("alarm");
		JSONObject graphJson = new JSONObject();
		// Keys are categoryValues, serString and serValueString, taken from elements 0, 1 and 2 of
		// the helper's array.
		graphJson.put("categoryValues", categoryValues);
		graphJson.put("serString", serString);
		graphJson.put("serValueString", serValueString);
		return graphJson;
	}
	
	
	/**
	 * 根据在报表中定义的图表属性生成图表
	 * @param request	web服务请求request对象
	 * @param response	web服务请求response对象
	 * @return 生成的图表raq文件名；生成失败时为noRaq
	 */
	@Override
	public String createGraphByDefine(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String result = "";
		String FastRID = Base64Util.Base64Decode("FastRID",request);
		FastReportConfig fastConfig = (FastReportConfig)FastPivotReportService.getReportConfigFromManager(request);
		Document xmlDoc = fastConfig.getDoc();
		//获取报表中的图表信息
		Element graphInfoElement = xmlDoc.getRootElement().getChild("graphInfo");
		//系列字段名称
		String seryColumn = graphInfoElement.getChildText("seryColumn");
		//取值属性
		String statColumn = graphInfoElement.getChildText("statColumn");
		String categorySelectAll = graphInfoElement.getChildText("categorySelectAll");
		MDAOperate mdao = new FastMDAOperate(request);
		JSONObject jo =  mdao.execStatistics("sele_unlimited",seryColumn,statColumn,categorySelectAll);
		String[] datas = null;
		//获取分类数据
		if ("true".equals(categorySelectAll)){
			datas = AloneUtils.proGraphByJsonData(xmlDoc, jo);
		}else{
			datas = AloneUtils.proGraphByDefineData(xmlDoc, jo);
		}
		//获取图表的类型，存在"|"时取其后的部分
		String graphType = graphInfoElement.getChildText("graphType");
		// A stored type such as "x|y" is drawn as "y", and a type without "|" is used as it is.
		if (graphInfoElement.getChildText("graphType").split("\\|").length > 1) {
			graphType =  graphInfoElement.getChildText("graphType").split("\\|")[1];
		}
		//获取图表的模型
		String reportModelName = graphInfoElement.getChildText("reportModelName");
		String categoryValues = datas[0];
		String serString = datas[1];
		String serValueString = datas[2];
		// Size and texts come from the stored graphInfo, not from the request as in
		// createGraphImageByDefine. A missing width or height makes Double.valueOf throw inside
		// the try, giving "noRaq".
		String width = graphInfoElement.getChildText("width");
		String height = graphInfoElement.getChildText("height");
		String title = graphInfoElement.getChildText("title");
		String xTitle = graphInfoElement.getChildText("xTitle");
		String yTitle = graphInfoElement.getChildText("yTitle");
		String alarm = graphInfoElement.getChildText("alarm");
		String paramValues = graphInfoElement.getChildText("paramValues");
		// A missing paramValues element is passed on as an empty string.
		if (paramValues == null) {
			paramValues = "";
		}
		Date currentTime = new Date();   
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
		String dateString = formatter.format(currentTime); 
		// 存储真正的图片地址信息
		String imagePath = NGRPathUtils.getFastGraphPath() + Base64Util.Base64Encode(FastRID + dateString) + "_graph.png";
		String raqPath = Context.getMainDir() + "/" + Base64Util.Base64Encode(FastRID + dateString) + "_graph.raq";
		deleteGraphFiles(FastRID, NGRPathUtils.getFastGraphPath());
		//生成图像
		try {
			GraphUtils.processGraph(imagePath,graphType,reportModelName, categoryValues, serString, serValueString,Double.valueOf(width).intValue(),Double.valueOf(height).intValue(), title, xTitle,yTitle,alarm,paramValues);
			//将图片加入至Report中
			AloneUtils.saveGraphRaq(raqPath, imagePath, Double.valueOf(width).shortValue(), Double.valueOf(height).shortValue());
			// Only the raq file name is returned, without the main directory, for example
			// Base64(id + timestamp) + "_graph.raq".
			result = Base64Util.Base64Encode(FastRID + dateString) + "_graph.raq";
		}catch(Exception e) {
			e.printStackTrace();
			result = "noRaq";
		}
		return result;
	}
	/**
	 * 快速创建报表中单列展开或收缩
	 * @param request  	web服务请求request对象
	 * @param response	web服务请求response对象
	 * @return 执行展开或收缩之后的结果串
	 * @throws Exception
	 */
	@Override
	public String singleExpaOrCol(HttpServletRequest request,
			HttpServletResponse response) throws Exception{
		Base64Util.Base64Decode("FastRID",request);
		FastReportConfig fastConfig = (FastReportConfig)FastPivotReportService.getReportConfigFromManager(request);
		Document configDoc = fastConfig.getDoc();
		// The same call as totleExpaOrColl: FastMDAOperate reads the expand/collapse target from
		// the request and works on the cached config document.
		FastMDAOperate mdao = new FastMDAOperate(request,configDoc);
		return mdao.execExpaOrCol();
	}


	/**
	 * 快速创建报表中全部展开或收缩
	 * @param request  	web服务请求request对象
	 * @param response	web服务请求response对象
	 * @return 执行展开或收缩之后的结果串
	 * @throws Exception
	 */
	@Override
	public	String totleExpaOrColl(HttpServletRequest request,HttpServletResponse response) throws Exception {
		Base64Util.Base64Decode("FastRID",request);
		FastReportConfig fastConfig = (FastReportConfig)FastPivotReportService.getReportConfigFromManager(request);
		Document configDoc = fastConfig.getDoc();
		// Identical to singleExpaOrCol. What execExpaOrCol does comes from the request parameters,
		// not from this entry point.
		FastMDAOperate mdao = new FastMDAOperate(request,configDoc);
		return mdao.execExpaOrCol();
	}
	/**
	 * 取得专题设置
	 * @param request  		web服务请求request对象:dataSrcName,dataSetName
	 * @param response 		web服务请求response对象
	 * @return 专题配置文件的内容
	 * @throws Exception
	 */
	public String getSubjectConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String dataSrcName = request.getParameter("dataSrcName");
		String dataSetName = request.getParameter("dataSetName");
		String result = "";
		// The file name is subject_<dataSrcName>.<dataSetName>.xml in the dataset XML directory.
		// Names containing path parts are caught by the isInsideFolder check below.
		String filepath = NGRPathUtils.getDataSetXMLFilePath()+"subject_"+dataSrcName+"."+dataSetName+".xml";
		StringBuffer rlt = new StringBuffer();
		BufferedReader bufReader = null;
		IDataReader reader = null;
		try {
			// A path that does not resolve inside the dataset directory raises IOException, which
			// is rethrown as Exception with its message.
			if (!isInsideFolder(NGRPathUtils.getDataSetXMLFilePath(), filepath)) {
				throw new IOException("文件路径超出目录范围：" + filepath);
			}
			reader = IOManagerUtils.getReader();
			bufReader = new BufferedReader(new InputStreamReader(reader.getInputStream(filepath), "UTF-8"));
			String temp = "";
			// Lines are joined without separators. For example, "<a>" and "<b/>" on two lines give
			// "<a><b/>".
			while( (temp = bufReader.readLine()) != null) {
				rlt.append(temp);
			}
			result = rlt.toString();
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} finally {
			if (bufReader != null) {
				bufReader.close();
			}
			if (reader != null) {
				reader.close();
			}
		}
		return result;
	}
	
	
	/**
	 * 数据集配置保存
	 * @param request  		web服务请求request对象:dataSetName,dataSourceName,content
	 * @param response 		web服务请求response对象
	 * @return 成功状态值：1
	 */
	public String createDataSetConfig(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String dataSetName = Base64Util.Base64Decode(request.getParameter("dataSetName"));
		String dataSourceName = Base64Util.Base64Decode(request.getParameter("dataSourceName"));
		String content = Base64Util.Base64Decode(request.getParameter("content"));
		String fileName = dataSourceName+"."+dataSetName;
		String filePath = NGRPathUtils.getDataSetXMLFilePath();
		// The file is <dataSourceName>.<dataSetName>.xml in the dataset XML directory.
		// writeXmlFile accepts only paths inside the SWF path, so the dataset directory must lie
		// there for the write to succeed.
		writeXmlFile(fileName, filePath, content);
		return "1";
	}

	/**
	 * 取得表之间的关联关系
	 * @param request   web服务请求request对象
	 * @param response  web服务请求response对象
	 * @return 表关联关系串
	 */
	public String getTableRelation(HttpServletRequest request,
			HttpServletResponse response){
		String dataSourceName = Base64Util.Base64Decode(request.getParameter("dataSourceName"));
		String schemaName = Base64Util.Base64Decode(request.getParameter("schemaName"));
		String mainTable = Base64Util.Base64Decode(request.getParameter("mainTable"));
		String tables = Base64Util.Base64Decode(request.getParameter("tables"));
		// The table list arrives as one comma-separated string, such as "t1,t2", and is split
		// before building the relations.
		String[] tablesArray = tables.split(",");
		return FastReportUtils.genTableRelation(tablesArray, dataSourceName, schemaName, mainTable);
	}
	
	/**
	 * 清除报表中的参数设置并保存到文件
	 * @param request			web服务请求request对象:reportPath,FastRID
	 * @param response		web服务请求response对象
	 * @return "1"
	 */
	@Override
	public String deleteCommonQuery(HttpServletRequest request,
			HttpServletResponse response)throws Exception {
		//文件路径
		String filePath = Base64Util.Base64Decode("reportPath",request);
		String FastRID = Base64Util.Base64Decode("FastRID",request);
		FastReportConfig fastConfig = (FastReportConfig)FastPivotReportService.getReportConfigFromManager(request);
		Document configDoc = fastConfig.getDoc();
		// querys is emptied rather than removed, so later reads find an element with empty text.
		setNodeText(configDoc, "querys", "");
		//保存到磁盘上
		saveConfigToFile(FastRID,filePath,request);
		// The cleared config has already been written to reportPath. Unlike saveDefine, no
		// post-save hook runs here.
		return "1";
	}
	
	/**
	 * 设置字段的数据源、表达式类型和显示表达式
	 * @param doc				报表的XML对象
	 * @param dataSourcename	数据源名称
	 * @param datasetName		数据集名称
	 * @throws Exception
	 */
	private void addFieldDataSetInfo(Document doc, String dataSourcename,String datasetName)throws Exception {
		// For each direct field child of selectFields and of groupFields, the dataset manager's
		// related-dataset string is used to add expType, datasourceName and dispExp attributes. A
		// missing selectFields or groupFields element throws NullPointerException.
		Element rootElement = doc.getRootElement();
		// selectFields
		Element selectFields = rootElement.getChild("selectFields");
		List<Element> sFields = selectFields.getChildren("field");
		for (int i=0;i<sFields.size();i++ ) {
			Element field = sFields.get(i);
			// A new manager is created per field and released after that field.
			IDataSetManager idataset = DataManagerUtils.newDSManager();
			String result = idataset.getFieldRelatedDataSet(datasetName,field.getAttributeValue("name"));
			if (!"".equals(result)){
				// The answer has "@"-separated parts, where part 0 is the expression type and part
				// 2 the display expression. The limit -1 keeps empty parts, so "@@" still gives
				// three. An answer with fewer than three parts throws
				// ArrayIndexOutOfBoundsException at index 2.
				String expType = result.split("@", -1)[0];
				if (!"".equals(expType)){
					field.setAttribute("expType", expType);
				}
				field.setAttribute("datasourceName", dataSourcename);
				// Single quotes become backticks first, then double quotes become single quotes,
				// so the replacements do not mix. For example, a"b'c becomes a'b`c.
				String dispExp = result.split("@", -1)[2].replaceAll("'","`").replaceAll("\"","'");
				if (!"".equals(dispExp)) {
					field.setAttribute("dispExp", dispExp);
				}
			}
			idataset.release();
		}
		// groupFields
		Element groupFields = rootElement.getChild("groupFields");
		// Same steps as the selectFields loop.
		List gFields = groupFields.getChildren("field");
		for (int i=0;i<gFields.size();i++ ) {
			Element field = (Element)gFields.get(i);
			IDataSetManager idataset = DataManagerUtils.newDSManager();
			String result = idataset.getFieldRelatedDataSet(datasetName,field.getAttributeValue("name"));
			if (!"".equals(result)){
				String expType = result.split("@", -1)[0];
				if (!"".equals(expType)){
					field.setAttribute("expType", expType);
				}
				field.setAttribute("datasourceName", dataSourcename);
				String dispExp = result.split("@", -1)[2].replaceAll("'","`").replaceAll("\"","'");
				if (!"".equals(dispExp)) {
					field.setAttribute("dispExp", dispExp);
				}
			}
			idataset.release();
		}
	}
	
	
	/**
	 * 设置根节点下指定子节点的文本，不存在时新建
	 * @param doc  			报表doc对象
	 * @param nodeName		节点的名称
	 * @param nodeValue		节点的值
	 */
	private void setNodeText(Document doc, String nodeName, String nodeValue){
		// Only the first child with that name is updated. Otherwise a new element is appended.
		Element rootElement = doc.getRootElement();
		if (rootElement.getChild(nodeName) != null) {
			Element e = rootElement.getChild(nodeName);
			e.setText(nodeValue);
		}else {
			Element newElement = new Element(nodeName);
			newElement.setText(nodeValue);
			rootElement.addContent(newElement);
			// A newline text node follows each newly appended element, so the serialised XML puts
			// added nodes on separate lines.
			rootElement.addContent("\n");
		}
	}

	/**
	 * An existing element's whole content is replaced by the list, and an empty list clears it.
	 * The elements must not belong to another parent, as JDOM requires.
	 */
	private void setNodeContents(Document doc, String nodeName, List<Element> nodeValues){
		Element rootElement = doc.getRootElement();
		if (rootElement.getChild(nodeName) != null) {
			Element e = rootElement.getChild(nodeName);
			e.setContent(nodeValues);
		}else {
			Element newElement = new Element(nodeName);
			newElement.addContent(nodeValues);
			rootElement.addContent(newElement);
			rootElement.addContent("\n");
		}
	}
	
	/**
	 * The existing element's content is replaced by the single element. buildConfigDoc passes a
	 * clone because an element still attached elsewhere cannot be added.
	 */
	private void setNodeElement(Document doc, String nodeName, Element nodeValue) {
		Element rootElement = doc.getRootElement();
		if (rootElement.getChild(nodeName) != null) {
			Element e = rootElement.getChild(nodeName);
			e.setContent(nodeValue);
		}else {
			Element newElement = new Element(nodeName);
			newElement.addContent(nodeValue);
			rootElement.addContent(newElement);
			rootElement.addContent("\n");
		}
	}

	/**
	 * 将数据流中的数据全部读出来，转成字符串
	 * @param is
	 * @return
	 */
	private String readStreamContent(InputStream is) {
		// A null stream yields "".
		if (is == null){
			return "";
		}
		InputStreamReader isr = new InputStreamReader(is, Charset.forName("UTF-8"));
		BufferedReader br = new BufferedReader(isr);
		String temp = "";
		StringBuffer content = new StringBuffer();

		try {
			while ((temp = br.readLine()) != null) {
				// Every line gets "\n", so non-empty content ends with a newline. An IOException
				// part way returns "" and discards what was read.
				content.append(temp).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		return content.toString();
	}
	
	/**
	 * 将报表参数的json数据设置到"commonJson"节点
	 * @param doc			报表Document对象
	 * @param fileName		文件名称
	 * @param req			HttpServletRequest对象。
	 * @return 报表Document对象
	 */
	public Document getCommonQueryJson(Document doc, String fileName,HttpServletRequest req) {
		// commonJson is set only when <fileName>_arg.json exists in the fast report directory.
		// Errors are printed and the document is returned as it stands.
		String content = "";
		IDataWriter dw = null;
		IDataReader dr = null;
		try {
			dw = IOManagerUtils.getWriter();
			dr = IOManagerUtils.getReader();
			// Existence is checked through the writer, while readProcessedArgJson reads through
			// the reader.
			boolean xmlFileExist = dw.fileExists(NGRPathUtils.getFastReportRaqFilePath() + fileName+"_arg.json");
			if (xmlFileExist) {
				content = readProcessedArgJson(dw, dr, fileName,req);
				setNodeText(doc, "commonJson", content);
			}
		}catch(Exception e) {
			e.printStackTrace();
			return doc;
		} finally {
			dw.close();
			dr.close();
		}
	
		return doc;
	}
	
	/**
	 * 读取参数json文件的内容
	 * @param fileName
	 * @param req
	 * @return
	 */
	private String readArgJsonQuerys(String fileName, HttpServletRequest req) {
		// Same lookup as getCommonQueryJson but returns the processed text, or "" when the file is
		// absent or reading fails.
		String querys = "";
		IDataWriter dw = null;
		IDataReader dr = null;
		try {
			dw = IOManagerUtils.getWriter();
			dr = IOManagerUtils.getReader();
			boolean xmlFileExist = dw.fileExists(NGRPathUtils.getFastReportRaqFilePath() +  fileName +  "_arg.json");
			if (xmlFileExist){
				querys = readProcessedArgJson(dw, dr, fileName,req);
			}
		}catch(Exception e) {
			e.printStackTrace();
			return querys;
		}finally {
			dw.close();
			dr.close();
		}
		return querys;
	}
	
	/**
	 * 读取参数json文件，如果common_query.properties中配置了configProcessor，
	 * 则通过其对应的CQConfigProcessor实现类对内容进行处理。
	 * @param dw
	 * @param dr
	 * @param fileName 文件的名称
	 * @param req 为HttpServletRequest对象。
	 * @return 处理后的参数json内容
	 * @throws Exception
	 */
	private String readProcessedArgJson(IDataWriter dw, IDataReader dr, 
										String fileName,HttpServletRequest req) 
											throws Exception{
		String content = "";
		// The argument file is read as UTF-8, with each line ending in "\n".
		content = readStreamContent(dr.getInputStream(NGRPathUtils.getFastReportRaqFilePath() + fileName + "_arg.json"));
		Properties prop = new Properties();
		// common_query.properties is looked up on the class path. If it is absent, or it has no
		// configProcessor key or an empty one, the raw file content is returned.
		InputStream is = this.getClass().getClassLoader().getResourceAsStream("common_query.properties");
		if(is != null) {
			prop.load(is);
			//CQConfigProcessor的实现类
			String configProcessor = prop.getProperty("configProcessor");
			if (configProcessor != null && !"".equals(configProcessor)){
				// The named class must implement CQConfigProcessor and have a no-argument
				// constructor. A new instance is created per call, given the request, and its
				// process result replaces the content.
				CQConfigProcessor processor = (CQConfigProcessor)Class.forName(
						configProcessor).newInstance();
				processor.setRequest(req);
				content = processor.process(content);
			}
		}
		return content;
	}
	
	/**
	 * Appends one row under the report, merges it across every column and puts the report's graph
	 * image path in it.
	 */
	private void addGraphRow(HttpServletRequest request, ReportDefine reportDefine, String fileName, float width, float height) throws Exception{
		reportDefine.addRow();
		reportDefine.setUnit((byte) 0);
		// The new row is addressed by getRowCount(), so rows are numbered from 1 here and the new
		// row is the last one.
		IRowCell grapRow = reportDefine.getRowCell(reportDefine.getRowCount());
		grapRow.setRowHeight(height);
		INormalCell graphCell = reportDefine.getCell(reportDefine.getRowCount(),(short)1);
		// The merge spans column 1 to getColCount(), so the image cell covers the report's full
		// width.
		graphCell.setMergedArea(new Area(reportDefine.getRowCount(),(short)1,reportDefine.getRowCount(),reportDefine.getColCount()));
		graphCell.setCellType((byte)(128 + 64 + 1));
		// The real graph directory is searched for a timestamped image whose decoded name starts
		// with fileName. If none is found, fileName is used as it is.
		fileName = findGraphFileName(PathUtils.getGezRealPath(request, NGRPathUtils.getFastGraphPath()), fileName);
		String imagePath = NGRPathUtils.getFastGraphPath() + fileName;
		graphCell.setValue(imagePath);
	}
	
	/**
	 * 读取样式xml文件的根节点
	 * @param filePath
	 * @param flag	true使用IOManagerUtils的读取器，false使用SampleDataReader
	 * @return
	 * @throws Exception
	 */
	private Element getStyleRoot(String filePath, boolean flag) throws Exception{
		// The style XML root is read through either the IOManagerUtils reader (flag true) or
		// SampleDataReader (flag false).
		Element rlt = null;
		IDataReader reader = null;
		InputStream is = null;
		try {
			 if (flag) {
				 reader = IOManagerUtils.getReader();
			 } else {
				 reader = new SampleDataReader();
			 }
		     is = reader.getInputStream(filePath);
		    // Parsing is non-validating, and the stream is decoded as UTF-8 explicitly.
		    SAXBuilder builder = new SAXBuilder(false);
		    Document doc = builder.build(new InputStreamReader(is,"UTF-8")); 
		    rlt = doc.getRootElement();
		} finally {
			// The reader and stream are closed only when a stream was opened. Errors while closing
			// are printed, not thrown.
			if (is != null) {
				 try {
					 reader.close();
					 is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	    return rlt;
	}
	
	/**
	 * 在图片目录中查找解码后以fileName开头的图表图片文件名
	 * @param imagePath
	 * @param fileName
	 * @return
	 */
	public static String findGraphFileName(String imagePath,String fileName){
		   // Only files ending in "_graph.png" are examined. A directory that cannot be listed
		   // makes listFiles return null, which is why getGraphImagePath checks isDirectory first.
		   File file = new File(imagePath);
		   File[] files = file.listFiles(new FilenameFilter() {
	            public boolean accept(File dir, String name) {
	                        if(name.endsWith("_graph.png")){
	                        	return true;
	                        } else{
	                        	return false;
	                        }
			        	}
	        });
		   // Each stem is Base64-decoded and compared by prefix with fileName. The first match is
		   // re-encoded with the suffix, for example Base64("R1" + "yyyy-MM-dd HH:mm:ss") +
		   // "_graph.png" for id "R1". listFiles order is unspecified, so with several matches any
		   // one may be picked.
		   for(File pngFile : files){
			   String pngFileName = Base64Util.Base64Decode(pngFile.getName().replace("_graph.png", ""));
			   if (pngFileName.startsWith(fileName)) {
				   fileName = Base64Util.Base64Encode(pngFileName) + "_graph.png";
				   break;
			   }
		   }
		   // When nothing matches, the input fileName is returned unchanged, which callers use to
		   // detect the no-image case.
		   return fileName;
	}
	
	/**
	 * Checks that a grouped report has stat expressions and that an ungrouped one has at least two
	 * columns. Only leaf elements under selectFields and groupFields are counted.
	 */
	private boolean checkConfigValid(Document configDoc) {
		boolean rlt = true;
		List<Element> selectFieldList = new ArrayList<Element>();
		Element selectFields = configDoc.getRootElement().getChild("selectFields");
		// Nested elements are flattened, so fields inside sub-groups count as well.
		collectLeafElements(selectFields.getChildren(),selectFieldList);
		List<Element> groupFieldList = new ArrayList<Element>();
		Element groupFields = configDoc.getRootElement().getChild("groupFields");
		collectLeafElements(groupFields.getChildren(),groupFieldList);
		//没有分组字段时，选择字段不能少于2列
		if (selectFieldList != null && selectFieldList.size() < 2) {
			// Example: one select field and no group field gives false. Two select fields and no
			// group field pass this check.
			if(groupFieldList == null || groupFieldList.size() == 0) {
				return false;
		    }
		}
		//有分组字段时，选择字段都需要统计表达式
		if (groupFieldList != null && groupFieldList.size() > 0) {
			// With grouping, a select field whose statExp is "" or "no" makes the config invalid.
			// A field with no statExp attribute passes, since getAttributeValue returns null.
			// Example: fields with statExp sum and avg, one group field and statPosition 1 give
			// true.
			rlt = true;
			for (Element ele:selectFieldList) {
				String statExp = ele.getAttributeValue("statExp");
				if ("".equals(statExp) || "no".equals(statExp)) {
					rlt = false;
					break;
				}
			}
		}
		// statPosition must be present and numeric, or parseInt throws. A value of 0 with grouping
		// makes the config invalid.
		int statPosition = Integer.parseInt(configDoc.getRootElement().getChildText("statPosition"));
		//有分组字段情况下，统计位置不能为0
		if (groupFieldList != null && groupFieldList.size() > 0 && statPosition == 0) {
			rlt = false;
		}
		return rlt;
	}
	
	/**
	 * Deletes this report's timestamped images from the graph path and its graph raq files from
	 * the report main directory. Errors are only printed, so callers go on to draw the new graph.
	 */
	private void deleteGraphFiles(String FastRID, String path) {
		IDataReader ir = null;
		IDataWriter iw = null;
		try {
			ir = IOManagerUtils.getReader();
			iw = IOManagerUtils.getWriter();
			List<String> fileList = ir.getFileList(path);
			String key1 = "graphImagePath/";
			int len = fileList.size();
			for(int i=0;i<len;i++){
				String temp = fileList.get(i);
				// The file name is taken from after the "graphImagePath/" marker in each listed
				// entry and re-joined with path. isGraphFileOf limits deletion to files whose
				// decoded name is this id plus a 19-character timestamp.
				if(temp.indexOf(key1) != -1 && isGraphFileOf(FastRID, temp, "_graph.png")) {
					int pos = temp.indexOf(key1);
					String tempName = temp.substring(pos+key1.length());
					Logger.debug("删除的图片文件路径：" + path+tempName);
					iw.deleteFile(path+tempName);
				}
			}
			// The raq files written by createGraphImageByDefine and createGraphByDefine live in
			// the main directory. Their names are rebuilt from the part after the main directory
			// prefix.
			List<String> fileList2 = ir.getFileList(Context.getMainDir());
			String key2 = "_graph";
			int len2 = fileList2.size();
			for(int i=0;i<len2;i++){
				String temp = fileList2.get(i);
				if(temp.indexOf(key2) != -1 && temp.endsWith(".raq") && isGraphFileOf(FastRID, temp, "_graph.raq")) {
					int pos = temp.indexOf(Context.getMainDir());
					String tempName = temp.substring(pos+Context.getMainDir().length());
					Logger.debug("删除的RAQ文件路径：" + Context.getMainDir()+tempName);
					iw.deleteFile(Context.getMainDir() +tempName);
				}
			}
		} catch (Exception e2) {
			// Exceptions are printed, not thrown.
			e2.printStackTrace();
		} finally {
			if (ir != null){
				ir.close();
			}
			if (iw != null) {
				iw.close();
			}
		}
	}
	
	/**
	 * 是否为该报表的图表文件：文件名为 Base64(报表ID + yyyy-MM-dd HH:mm:ss) + suffix
	 */
	public static boolean isGraphFileOf(String FastRID, String path, String suffix) {
		// The suffix must match exactly, for example "_graph.png" or "_graph.raq".
		if (!path.endsWith(suffix)) {
			return false;
		}
		try {
			String name = Base64Util.Base64Decode(path.substring(path.lastIndexOf('/') + 1, path.length() - suffix.length()));
			// The decoded stem must be the id followed by exactly 19 characters, the length of
			// "yyyy-MM-dd HH:mm:ss". For id "R1", a 21-character name starting with "R1" passes,
			// and a name encoded from "R1" alone fails. A stem that is not valid Base64 fails
			// through the caught IllegalArgumentException.
			return name.startsWith(FastRID) && name.length() == FastRID.length() + "yyyy-MM-dd HH:mm:ss".length();
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * 将内容写入filePath目录下的defineName.xml文件
	 * @param defineName
	 * @param filePath
	 * @param content
	 */
	private void writeXmlFile(String defineName, String filePath, String content) throws Exception {
		IDataWriter dataWriter = null;
		OutputStream os = null;
		try {
			dataWriter = IOManagerUtils.getWriter();
			String path = "";
			// Exactly one slash is put between directory and name. For example, "a/b" and "a/b/"
			// with name "x" both give "a/b/x.xml".
			if(filePath.endsWith("/")){
				path =  filePath + defineName + ".xml";
			}else{
				path =  filePath + "/" + defineName + ".xml";
			}
			// The target must resolve inside the SWF path. Otherwise an IOException is raised,
			// which the catch below turns into a plain Exception with its message.
			if (!isInsideFolder(NGRPathUtils.getSWFPath(), path)) {
				throw new IOException("文件路径超出目录范围：" + path);
			}
			os = dataWriter.getOutputStream(path);
			os.write(content.getBytes("utf-8"));
			os.flush();
		}catch(Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}finally {
			try {
				if (os != null) {
					os.close();
				}
				if (dataWriter != null) {
					dataWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Compares canonical paths, so "." and ".." segments are resolved before the prefix test.
	 */
	static boolean isInsideFolder(String folder, String path) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// The separator is appended so a sibling directory sharing the prefix does not count. For
		// example, base /data/swf accepts /data/swf/x.xml but not /data/swf2/x.xml, and the folder
		// itself does not count as inside.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	private void createDataSetInConfig(HttpServletRequest request) throws Exception{
		Base64Util.Base64Decode("FastRID",request);
		FastReportConfig fastConfig = (FastReportConfig) FastPivotReportService.getReportConfigFromManager(request);
		// Nothing happens unless creatDataSet is exactly "true".
		if ("true".equals(request.getParameter("creatDataSet"))) {
			//新建数据集
			String datasourceName = Base64Util.Base64Decode("dataSrcName", request);
			String datasetName = Base64Util.Base64Decode("dataSetName", request);
			Map<String,Object> customMap = new HashMap<String, Object>();
			customMap.put("request", request);
			// A config that does not exist yet is created with the request in its custom map and
			// registered in ReportConfigManager under reportDefineId, so later lookups from the
			// same request find it.
			if (fastConfig == null) {
				fastConfig = new FastReportConfig(customMap);
				ReportConfigManager.getInstance().refreshCacheConfig(Base64Util.Base64Decode("reportDefineId", request), fastConfig);
			}
			Document configDoc = fastConfig.getDoc();
			// The dataset definition is stored twice: a cloned root element under datasets, and
			// the whole document as text under realDataset, which other methods parse to get
			// datasource and name.
			Document datasetDoc = ConfigDocUtils.getDatasetDoc(datasourceName,datasetName);
			Element datasetElement = (Element)datasetDoc.getRootElement().clone();
			ConfigDocUtils.addToDocument(configDoc, "datasets", datasetElement);
			ConfigDocUtils.addToDocument(configDoc, "realDataset", XMLTools.doc2Strng(datasetDoc));
			fastConfig.setDoc(configDoc);
		}
	}

	/**
	 * Rebuilds the whole configuration from the client's XML fragment in the data parameter, keeps
	 * the stored graph and query settings, and adds dataset, datasource and display details. It
	 * then installs the result in the cached config.
	 */
	private Document buildConfigDoc(HttpServletRequest request) throws Exception{
		String FastRID = Base64Util.Base64Decode("FastRID", request);
		String sortPriorityStr = Base64Util.Base64Decode("sortPriorityStr",request);
		String colWidthArrayString = Base64Util.Base64Decode("colWidthArrayString",request);
		FastReportConfig fastConfig = (FastReportConfig) FastPivotReportService.getReportConfigFromManager(request);
		// The previous document is read here, before setDoc replaces it at the end, so its
		// graphInfo and querys can be carried over.
		Document reportConfig = fastConfig.getDocument();
		Element graphInfo = null;
		if (reportConfig != null) {
			graphInfo = reportConfig.getRootElement().getChild("graphInfo");
		}
		Document datasetDoc = XMLTools.string2Doc(reportConfig.getRootElement().getChild("realDataset").getText());
		Element datasetElement = datasetDoc.getRootElement();
		String datasourceName = datasetElement.getAttributeValue("datasource");
        String datasetName = datasetElement.getAttributeValue("name");
        // The dataset is looked up again by datasource and name, so the stored realDataset is
        // refreshed from the current definition.
        datasetDoc = ConfigDocUtils.getDatasetDoc(datasourceName,datasetName);
		//前台传入的报表数据
		String str = request.getParameter("data");
		// The client sends the root's inner XML URL-encoded. A missing data parameter makes
		// URLDecoder throw NullPointerException.
		str = URLDecoder.decode(str,"UTF-8");
			//保留原有的图表信息
			if (graphInfo != null) {
				// The stored graphInfo always wins. If the client sent one, its block is cut out
				// and the stored one is appended. For example, "<a/><graphInfo>x</graphInfo><b/>"
				// becomes "<a/><b/>" followed by the stored graphInfo.
				if (str.indexOf("<graphInfo>") == -1) {
					str = (str+XMLTools.doc2Strng(graphInfo));
				} else {
					// The trailing space keeps a second part after "</graphInfo>" even when
					// graphInfo ends the string, because split drops trailing empty strings and
					// index 1 would otherwise fail.
					str = (str+" ");
					str = str.split("<graphInfo>")[0] + str.split("</graphInfo>")[1]; 
					str = str.trim()+XMLTools.doc2Strng(graphInfo);
				}
			} else {
				if (str.indexOf("<graphInfo>") != -1) {
					str = (str+" ");
					str = str.split("<graphInfo>")[0] + str.split("</graphInfo>")[1]; 
					str = str.trim();
				}
			}
			// Every "&amp;" is turned back into "&" before all "&" are escaped, so both "a&b" and
			// "a&amp;b" end up as "a&amp;b" and are never escaped twice.
			if (str.indexOf("&amp;") != -1) {
				str = str.replaceAll("&amp;","&");
			}
			str = str.replaceAll("&","&amp;");
			// The fragment is wrapped in a fastreport root with version 2.0 before parsing.
			str = "<fastreport version=\"2.0\">"+str+"</fastreport>";
			Document configDoc = XMLTools.string2Doc(str);
			// The datasource and dataset come from the old realDataset element, not from the
			// reloaded datasetDoc.
			addFieldDataSetInfo(configDoc, datasetElement.getAttributeValue("datasource"), datasetElement.getAttributeValue("name"));
		String dataSetType =   datasetElement.getAttributeValue("type");
        getCommonQueryJson(configDoc, FastRID, request);
        setNodeText(configDoc, "mainDataSourceName", datasourceName);
        setNodeText(configDoc, "mainDatasetName", datasetName);
        setNodeText(configDoc, "sortPriorityStr", sortPriorityStr);
        setNodeText(configDoc, "colWidthArrayString", colWidthArrayString);
        Element datasetEle = (Element)datasetDoc.getRootElement().clone();
        setNodeElement(configDoc, "datasets", datasetEle);
        // querys is copied from the config as it was before this rebuild. getQuerys reads
        // fastConfig's document, which still holds the old one at this point.
        setNodeText(configDoc,"querys", getQuerys(fastConfig,FastRID));
        // getParamElements returns an empty list, so params always ends up empty.
        setNodeContents(configDoc,"params", getParamElements(request));
        setNodeText(configDoc,"datasetType", dataSetType);
        // The values 1, 2 and 4 are fixed on every rebuild and do not depend on the request.
        setNodeText(configDoc,"canPick", "1");
        setNodeText(configDoc,"canFilter", "2");
        setNodeText(configDoc,"canAggregate", "4");
        setNodeText(configDoc,"dbType", getDbType(datasourceName));
        setNodeText(configDoc,"realDataset", XMLTools.doc2Strng(datasetDoc));
        Map<String,Object> customMap = new HashMap<String, Object>();
		customMap.put("request", request);
		// The new document is installed and the config reloaded with the request, so later calls
		// that look up the config see the rebuilt document.
		fastConfig.setDoc(configDoc);
		fastConfig.reload(configDoc,customMap);
        return configDoc;
    }
	
	/**
	 * 取得querys节点值
	 * @param fastConfig
	 * @return 快速创建报表参数json值
	 * @throws Exception
	 */
	public String getQuerys(FastReportConfig fastConfig,String fastID) throws Exception{
		// Without a document the answer is "". A document without a querys element gives null from
		// getChildText.
		Document configDoc = fastConfig.getDoc();
		String querys = "";
		if(configDoc != null) {
      	  Element root = configDoc.getRootElement();
      	  querys = root.getChildText("querys");
        }
		return querys;
	}

	/**
	 * Always returns a new empty list. The request is not read.
	 */
	private List<Element> getParamElements(HttpServletRequest request) {
		List<Element> paramElementList = new ArrayList<Element>();
		return paramElementList;
	}
	
	/**
	 * The datasource type is reported as a decimal string. Any failure while opening the
	 * datasource is printed and gives "0".
	 */
	private String getDbType(String datasourceName) {
		int dbType = 0;
		DataSourceTools dst = null;
		try{
			dst = new DataSourceTools(datasourceName);
			dbType = dst.getDBType();
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			if (dst != null){
				dst.close();
			}
		}
		// The int becomes its decimal string, for example 0 becomes "0".
		return dbType+"";
	}
	/**
	 * 将当前报表配置保存为xml文件
	 * @param fileName
	 * @param fp
	 * @param request
	 * @throws Exception
	 */
	private void saveConfigToFile(String fileName, String fp,HttpServletRequest request) throws Exception {
		// Serialises the whole config and lets FastSaveListenerDemo process it around the write.
		// What is written is the listener's content after beforeSave, not necessarily the original
		// text.
		FastReportConfig fastConfig = (FastReportConfig) FastPivotReportService.getReportConfigFromManager(request);
		
		Document doc = fastConfig.getDoc();
		XMLOutputter xo = new XMLOutputter();
	 	String content = xo.outputString(doc);
		// 保存前后调用客户程序的监听器（FastSaveListenerDemo），写入的是监听器处理后的报表定义
		FastSaveListener listener = new FastSaveListenerDemo();
		listener.setReportName(fileName);
		listener.setFastReport(content);
		// The stored querys text is Base64, so it is decoded before being given to the listener as
		// the common query JSON.
		listener.setCommonQuery(Base64Util.Base64Decode(doc.getRootElement().getChildTextTrim("querys")));
		listener.beforeSave();
		// The order is fixed: beforeSave, write the file, remove the saved copy from
		// ReportConfigManager under fileName, then afterSave. afterSave therefore runs only when
		// the write succeeded.
		writeXmlFile(fileName, fp,listener.getFastReport());
		ReportConfigManager.getInstance().removeSavedReport(fileName, fastConfig);
		listener.afterSave();
	}

	/**
	 * Collects childless elements depth-first in document order. For example, <g><f a/><f
	 * b/></g><f c/> gives [a, b, c].
	 */
	private void collectLeafElements(List<Element> children,
			List<Element> list) {
		int len = children.size();
		for(int i=0;i<len;i++) {
			Element ele = children.get(i);
			List<Element> tempList = ele.getChildren();
			int tempLen = tempList.size();
			if (tempLen != 0) {
				collectLeafElements(tempList,list);
			} else {
				list.add(ele);
			}
		}
	}

	/**
	 * Lines are joined without separators. flag picks the IOManagerUtils reader (true) or
	 * SampleDataReader (false), and a read error is printed and returns what was read so far,
	 * usually "".
	 */
	private String readFileContent(String filepath, boolean flag) {
		BufferedReader bufReader = null;
		String rlt = "";
		IDataReader reader = null;
		try {
			 if (flag) {
				 reader = IOManagerUtils.getReader();
			 } else {
				 reader = new SampleDataReader();
			 }
			bufReader = new BufferedReader(new InputStreamReader(reader.getInputStream(filepath), "UTF-8"));
			String temp = "";
			// String concatenation per line is used here, unlike the StringBuffer in
			// getSubjectConfig, and the result is the same.
			while( (temp = bufReader.readLine()) != null) {
				rlt += temp;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			reader.close();
		}
		return rlt;
	}

	/**
	 * Reads <FastRID>.xml from the fast report directory and returns its selectCondition text. A
	 * missing file or element is printed and gives "".
	 */
	public String getSelectCondition(String FastRID) {
		String selectCondition = "";
		SAXBuilder sax = null;
		Document doc = null;
		IDataReader reader = null;
		InputStream is = null;
		try {
			reader = IOManagerUtils.getReader();
			is = reader.getInputStream(NGRPathUtils.getFastReportRaqFilePath() + FastRID + ".xml");
			sax = new SAXBuilder();
			doc = sax.build(is);
			Element selectConditionElement = doc.getRootElement().getChild("selectCondition");
			selectCondition = selectConditionElement.getText();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return selectCondition;
	}

	/**
	 * 只保留名称在conditions中的过滤条件
	 * @param jsonStr
	 * @param conditions	以","分隔的条件名称
	 * @return 处理后的json串
	 * @throws Exception 
	 */
	public String getSelectCommonQuery(String jsonStr, String conditions) throws Exception {
		// Keeps only filters whose name equals one of the comma-separated conditions, and moves
		// kept filters to row -1 and column 0. The JSON is edited in place for every group. Only
		// the ends of conditions are trimmed, so " a, c" yields "a" and " c", and " c" does not
		// match a filter named "c".
		String[] condArray = conditions.trim().split(",");
		JSONObject proJsonObj = new JSONObject(jsonStr);
		JSONArray proGroups = proJsonObj.getJSONArray("groups");
		JSONObject proGroup = new JSONObject();
		JSONArray proFilters = new JSONArray();
		for (int i=0;i<proGroups.length();i++) {
			proGroup= proGroups.getJSONObject(i);
			proFilters = proGroup.getJSONArray("filters");
			JSONArray keptFilters = new JSONArray();
			proGroup.put("filters", keptFilters);
			// Example: conditions "a,c" and filters [a, b, c] leave [a, c], each now with row -1
			// and col 0.
			for (int j= 0;j<proFilters.length();j++) {
				JSONObject proFilter = proFilters.getJSONObject(j);
				boolean isHas = false;
				for (int k=0;k<condArray.length;k++ ) {
					if (proFilter.getString("name").equals(condArray[k])){ 
						proFilter.put("row",-1);
						proFilter.put("col",0);
						isHas = true;
					}
				}
				if (isHas) {
				  keptFilters.put(proFilter);
				}
			}
		}
		return proJsonObj.toString();
	}
	
	/**
	 * resType 12 gives the fastreport.jsp path and any other value gives the subjectAnalyse.jsp
	 * path. Both carry usemodel=integrat and the Base64 of the file name.
	 */
	private String getResourcePath(JSONObject resourceInfoJson, int resType) throws JSONException{
		if (12 == resType) {
			return (NGRPathUtils.getSWFPath() + "fastReport/jsbb/fastreport.jsp?usemodel=integrat&resName=" + Base64Util.Base64Encode(resourceInfoJson.getString("fileName")) + "&sys_docType=12");
		}
		return (NGRPathUtils.getSWFPath() + "fastReport/jsbb/subjectAnalyse.jsp?usemodel=integrat&resName=" + Base64Util.Base64Encode(resourceInfoJson.getString("fileName")) + "&sys_docType=10011");
	}
	
	/**
	 * Local time, to the second, in the "yyyy-MM-dd HH:mm:ss" pattern also used in graph file
	 * names.
	 */
	private static String getCurrentTimeString() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());
		return sdf.format(date);
	}
	
	/**
	 * Builds "filePath/fileName.fileExtName". For example, "rep", "sales" and "xml" give
	 * "rep/sales.xml". Any missing key throws JSONException.
	 */
	private String getServerPath(JSONObject resourceInfoJson) throws JSONException {
		return (resourceInfoJson.getString("filePath") + "/" + resourceInfoJson.getString("fileName") + "." + resourceInfoJson.getString("fileExtName"));
	}
	public static void main(String args[]) {

	}
}
