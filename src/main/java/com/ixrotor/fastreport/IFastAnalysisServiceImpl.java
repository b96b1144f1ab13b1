/*
 * Reads and rewrites the fast-report XML configuration held in the report config cache for the
 * current request, answering each front-end call with JSON, XML or Base64 text. initBasic and
 * initPrintSet read the basic and print settings, and initBasic adds any missing setting to the
 * cached document; saveBasic, savePrint and saveSortPriority write changes back into that same
 * document. applyReport calls initBasic and initPrintSet first so that the setting elements exist.
 * It then merges the posted field configuration into the document and fills in field styles,
 * alarms and related-dataset attributes. For resType 10011 it also builds and writes a new SQL
 * dataset before it reloads the config and runs FastMDAOperate. Graph and common-query calls go to
 * a FastReportService, and the dataset-selection methods return field lists through
 * FastGetDataset.
 */
package com.ixrotor.fastreport;

import com.ixrotor.AReportService;
import com.ixrotor.FieldFilterData;
import com.ixrotor.appalone.impl.FastGetDataset;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.mis2.resourcetree.ResourceCacheOperator;
import com.ixrotor.mis2.resourcetree.ResourceInfo;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.IDataSetManager;
import com.ixrotor.show.domain.ReportConfig;
import com.ixrotor.show.domain.ReportConfigManager;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.show.service.ShowReportService;
import com.ixrotor.tools.XMLTools;
import com.ixrotor.utils.ConfigDocUtils;
import com.ixrotor.utils.FastPivotReportService;
import com.ixrotor.utils.IDataAnalysisService;
import com.ixrotor.utils.NGRPathUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  IDataAnalysisService对于IFast的实现类
 */
public class IFastAnalysisServiceImpl extends IDataAnalysisService {

	/**
	 * One service instance is shared by most graph and query methods; getCommonQueryInfo,
	 * isPrevFlashGraphs, switchSery and applyReport create their own FastReportService instead.
	 */
	private AReportService reportService = new FastReportService();

	/**
	 * 渲染基本信息的 Json
	 * @param request 请求对象
	 */
	@Override
	public String initBasic(HttpServletRequest request) throws Exception {

		//从报表的缓存管理器中获取报表内容
		FastReportConfig fastConfig = (FastReportConfig) FastPivotReportService.getReportConfigFromManager(request);
		Document configDoc = null;
		Element root = null;

		// These starting values are returned as they are when no cached document exists. In that
		// case only title and foot are replaced, by the default style file's Title attributes, and
		// nothing is written anywhere.
		String title = "";
		String foot = "";
		String style = "";
		double rowHeight = 25;
		double colWidth = 99;
		String selectUnit = "1";
		String groupStyle = "2";
		String statPosition = "2";
		String sortPriorityStr = "";
		String colHeaderStyle = "";
		String detailStyle = "";
		String subSumHeaderStyle = "";
		String sumHeaderStyle = "";
		String groupEmptyStyle = "";

		// The first entry of the style list is the default style. An empty list makes getString(0)
		// throw a JSONException, so at least one style file must be present.
		JSONArray stylefiles = getStylesInfo(NGRPathUtils.getFastStyleXMLFilePath());
		String defaultStyle = stylefiles.getString(0);

		// The style file path is the style directory plus the name plus ".xml"; a default named
		// "style_default" gives ".../style_default.xml".
		String filePath = NGRPathUtils.getFastStyleXMLFilePath() + defaultStyle + ".xml";
		Element styleRoot = getXMLFileRootElement(filePath, false);

		//获取报表内容的 Doc
		if (fastConfig != null) {
			configDoc = fastConfig.getDoc();
		}

		//与 xml 文档内容获取相应的信息
		if (fastConfig == null || configDoc == null) {
			title = styleRoot.getChild("Title").getAttributeValue("headContent");
			foot = styleRoot.getChild("Title").getAttributeValue("footContent");
		} else {
			root = configDoc.getRootElement();
			title = root.getChildText("title");
			foot = root.getChildText("foot");
			style = root.getChildText("style");

			// Each setting missing from the cached document is filled from its default and also
			// added to the document, so that later calls such as saveBasic can find the element
			// with getChild.
			if (title == null) {
				title = styleRoot.getChild("Title").getAttributeValue("headContent");
				ConfigDocUtils.addToDocument(configDoc, "title", String.valueOf(title));
			}
			if (foot == null) {
				foot = styleRoot.getChild("Title").getAttributeValue("footContent");
				ConfigDocUtils.addToDocument(configDoc, "foot", String.valueOf(foot));
			}
			// The element text holds the effective style, and the name attribute holds what the
			// user picked. saveBasic stores "self_define" in the name while the text becomes
			// "style_default", so the name is preferred here when it is present.
			if (style == null) {
				style = defaultStyle;
				ConfigDocUtils.addToDocument(configDoc, "style", String.valueOf(style));
			} else {
				if (root.getChild("style").getAttributeValue("name") != null) {
					style = root.getChild("style").getAttributeValue("name");
				}
			}
			// The unit attribute is set right after the add, so this relies on addToDocument
			// having created the rowHeight child; otherwise getChild returns null.
			if (root.getChildText("rowHeight") == null) {
				rowHeight = 25;
				ConfigDocUtils.addToDocument(configDoc, "rowHeight", String.valueOf(rowHeight));
				root.getChild("rowHeight").setAttribute("unit", selectUnit);
			} else {
				// The stored text is parsed as a double. Non-numeric text makes Double.valueOf
				// throw a NumberFormatException out of initBasic.
				rowHeight = Double.valueOf(root.getChildText("rowHeight"));
				selectUnit = root.getChild("rowHeight").getAttributeValue("unit");
			}
			if (root.getChildText("colWidth") == null) {
				colWidth = 99;
				ConfigDocUtils
						.addToDocument(configDoc, "colWidth", String.valueOf(colWidth));
				root.getChild("colWidth").setAttribute("unit", selectUnit);
			} else {
				colWidth = Double.valueOf(root.getChildText("colWidth"));
				selectUnit = root.getChild("rowHeight").getAttributeValue("unit");
			}
			if (root.getChildText("groupStyle") == null) {
				groupStyle = "2";
				ConfigDocUtils.addToDocument(configDoc, "groupStyle", groupStyle);
			} else {
				groupStyle = root.getChildText("groupStyle");
			}
			if (root.getChildText("statPosition") == null) {
				statPosition = "2";
				ConfigDocUtils.addToDocument(configDoc, "statPosition", statPosition);
			} else {
				statPosition = root.getChildText("statPosition");
			}
			// A missing sort priority is added as an empty element, and the returned value stays
			// "".
			if (root.getChildText("sortPriorityStr") == null) {
				ConfigDocUtils.addToDocument(configDoc, "sortPriorityStr", "");
			} else {
				sortPriorityStr = root.getChildText("sortPriorityStr");
			}
			// For the five advanced styles, the name attribute is returned rather than the element
			// text, because the text may hold the resolved content of a private style. An element
			// with no name attribute yields "".
			if (root.getChildText("colHeaderStyle") == null) {
				ConfigDocUtils.addToDocument(configDoc, "colHeaderStyle", "");
			} else {
				if (root.getChild("colHeaderStyle").getAttributeValue("name") != null) {
					colHeaderStyle = root.getChild("colHeaderStyle").getAttributeValue("name");
				}
			}
			if (root.getChildText("detailStyle") == null) {
				ConfigDocUtils.addToDocument(configDoc, "detailStyle", "");
			} else {
				if (root.getChild("detailStyle").getAttributeValue("name") != null) {
					detailStyle = root.getChild("detailStyle").getAttributeValue("name");
				}
			}
			if (root.getChildText("subSumHeaderStyle") == null) {
				ConfigDocUtils.addToDocument(configDoc, "subSumHeaderStyle", "");
			} else {
				if (root.getChild("subSumHeaderStyle").getAttributeValue("name") != null) {
					subSumHeaderStyle = root.getChild("subSumHeaderStyle").getAttributeValue("name");
				}
			}
			if (root.getChildText("sumHeaderStyle") == null) {
				ConfigDocUtils.addToDocument(configDoc, "sumHeaderStyle", "");
			} else {
				if (root.getChild("sumHeaderStyle").getAttributeValue("name") != null) {
					sumHeaderStyle = root.getChild("sumHeaderStyle").getAttributeValue("name");
				}
			}
			if (root.getChildText("groupEmptyStyle") == null) {
				ConfigDocUtils.addToDocument(configDoc, "groupEmptyStyle", "");
			} else {
				if (root.getChild("groupEmptyStyle").getAttributeValue("name") != null) {
					groupEmptyStyle = root.getChild("groupEmptyStyle").getAttributeValue("name");
				}
			}
		}
		// The foot text goes out under the key bottomBar, which is the key saveBasic reads back.
		JSONObject basicSetJSON = new JSONObject();
		basicSetJSON.put("title", title);
		basicSetJSON.put("bottomBar", foot);//底栏内容
		basicSetJSON.put("styles", stylefiles);//样式列表
		basicSetJSON.put("selectStyle", style);//选择的样式
		basicSetJSON.put("rowHeight", rowHeight);// 行高
		basicSetJSON.put("colWidth", colWidth);// 列宽
		basicSetJSON.put("selectUnit", selectUnit);// 行高列宽单位
		basicSetJSON.put("groupStyle", groupStyle);
		basicSetJSON.put("statPosition", statPosition);
		basicSetJSON.put("sortPriorityStr", sortPriorityStr);
		basicSetJSON.put("colHeaderStyle", colHeaderStyle);
		basicSetJSON.put("detailStyle", detailStyle);
		basicSetJSON.put("subSumHeaderStyle", subSumHeaderStyle);
		basicSetJSON.put("sumHeaderStyle", sumHeaderStyle);
		basicSetJSON.put("groupEmptyStyle", groupEmptyStyle);
		JSONObject result = new JSONObject();
		// The whole settings JSON is Base64 encoded and wrapped as the value of "result" in an
		// outer plain JSON object.
		result.put("result", Base64Util.Base64Encode(basicSetJSON.toString()));
		return result.toString();
	}

	/**
	 *保存基本设置
	 * @param request 请求对象
	 */
	@Override
	public String saveBasic(HttpServletRequest request) throws Exception {
		//获取报表的基本设置信息
		String basicInfo = Base64Util.Base64Decode(request.getParameter("basicInfo"));

		//从报表的缓存管理器中获取报表内容
		FastReportConfig fastConfig = (FastReportConfig) FastPivotReportService.getReportConfigFromManager(request);
		// Saving needs a cached config. When none exists, configDoc stays null and the root lookup
		// below throws as soon as basicInfo is non-empty.
		Document configDoc = null;
		if (fastConfig != null) {
			configDoc = fastConfig.getDoc();
		}

		// An absent or empty basicInfo skips every basic-setting write, but the print settings
		// further down are still applied.
		if (basicInfo != null && !"".equals(basicInfo)) {
			JSONObject basicJson = new JSONObject(basicInfo);
			// getString throws a JSONException when a key is missing, so title, bottomBar,
			// selectStyle, rowHeight, colWidth, selectUnit, groupStyle and statPosition are all
			// required. The advanced style keys below are optional and default to "".
			String title = basicJson.getString("title");
			String bottomBar = basicJson.getString("bottomBar");

			String selectStyle = basicJson.getString("selectStyle");
			String realSelectStyle = selectStyle;
			// Example: the selection "self_define" is stored as text "style_default" with
			// name="self_define". Rendering then uses the default style, while initBasic still
			// reports the user's choice.
			if ("self_define".equals(selectStyle)) {
				selectStyle = "style_default";
			}
			String rowHeight = basicJson.getString("rowHeight");
			String colWidth = basicJson.getString("colWidth");
			String selectUnit = basicJson.getString("selectUnit");
			String groupStyle = basicJson.getString("groupStyle");
			String statPosition = basicJson.getString("statPosition");

			//快速分析高级配置的相关样式
			String colHeaderStyle = "";
			String colHeaderType = "";
			if (basicJson.has("colHeaderStyle")) {
				colHeaderStyle = basicJson.getString("colHeaderStyle");
			}
			if (basicJson.has("colHeaderType")) {
				colHeaderType = basicJson.getString("colHeaderType");
			}
			String detailStyle = "";
			String detailType = "";
			if (basicJson.has("detailStyle")) {
				detailStyle = basicJson.getString("detailStyle");
			}
			if (basicJson.has("detailType")) {
				detailType = basicJson.getString("detailType");
			}
			String subSumHeaderStyle = "";
			String subSumHeaderType = "";
			if (basicJson.has("subSumHeaderStyle")) {
				subSumHeaderStyle = basicJson.getString("subSumHeaderStyle");
			}
			if (basicJson.has("subSumHeaderType")) {
				subSumHeaderType = basicJson.getString("subSumHeaderType");
			}
			String sumHeaderStyle = "";
			String sumHeaderType = "";
			if (basicJson.has("sumHeaderStyle")) {
				sumHeaderStyle = basicJson.getString("sumHeaderStyle");
			}
			if (basicJson.has("sumHeaderType")) {
				sumHeaderType = basicJson.getString("sumHeaderType");
			}
			String groupEmptyStyle = "";
			String groupEmptyType = "";
			if (basicJson.has("groupEmptyStyle")) {
				groupEmptyStyle = basicJson.getString("groupEmptyStyle");
			}
			if (basicJson.has("groupEmptyType")) {
				groupEmptyType = basicJson.getString("groupEmptyType");
			}

			// Each setting child must already exist, which is normally true after initBasic has
			// added it; a missing child makes getChild return null and setText throw.
			Element fastElement = configDoc.getRootElement();
			fastElement.getChild("title").setText(title);
			fastElement.getChild("foot").setText(bottomBar);
			fastElement.getChild("style").setText(selectStyle).setAttribute("name", realSelectStyle);
			fastElement.getChild("rowHeight").setText(rowHeight).setAttribute("unit", selectUnit);
			fastElement.getChild("colWidth").setText(colWidth).setAttribute("unit", selectUnit);
			fastElement.getChild("groupStyle").setText(groupStyle);
			fastElement.getChild("statPosition").setText(statPosition);

			//保存快速分析高级配置的相关样式信息
			fastElement.getChild("colHeaderStyle").setText("private".equals(colHeaderType) ? ShowReportService.getPrivateStyle(colHeaderStyle) : colHeaderStyle).setAttribute("name", colHeaderStyle).setAttribute("type", colHeaderType);
			fastElement.getChild("detailStyle").setText("private".equals(detailType) ? ShowReportService.getPrivateStyle(detailStyle) : detailStyle).setAttribute("name", detailStyle).setAttribute("type", detailType);
			fastElement.getChild("subSumHeaderStyle").setText("private".equals(subSumHeaderType) ? ShowReportService.getPrivateStyle(subSumHeaderStyle) : subSumHeaderStyle).setAttribute("name", subSumHeaderStyle).setAttribute("type", subSumHeaderType);
			fastElement.getChild("sumHeaderStyle").setText("private".equals(sumHeaderType) ? ShowReportService.getPrivateStyle(sumHeaderStyle) : sumHeaderStyle).setAttribute("name", sumHeaderStyle).setAttribute("type", sumHeaderType);
			fastElement.getChild("groupEmptyStyle").setText("private".equals(groupEmptyType) ? ShowReportService.getPrivateStyle(groupEmptyStyle) : groupEmptyStyle).setAttribute("name", groupEmptyStyle).setAttribute("type", groupEmptyType);
		}

		//快速分析高级配置的页面打印设置相关信息
		String printInfo = request.getParameter("printInfo");
		JSONObject printInfoJson = null;
		// When printInfo is present it must be valid JSON, or the JSONObject constructor throws
		// before the print settings are written.
		if (printInfo != null && !printInfo.equals("")) {
			printInfoJson = new JSONObject(printInfo);
		}

		// The print settings are taken from the request and written into the same cached document
		// through the inherited setPrintInfo.
		this.setPrintInfo(configDoc, request);

		// The decoded JSON string is returned as it is, not encoded again.
		return basicInfo;
	}

	/**
	 * 数据集选择的字段配置信息
	 * 对聚焦、已选、汇总中的字段信息，如果有设置过自定义样式则需要获取相关样式并保存。还要添加其不存在属性
	 */
	public void setFastFieldInfo(Element rootElement) {

		// selectFields and groupFields must both exist under the root. Fields are collected
		// directly under selectFields and one level down inside its folder elements; deeper
		// nesting is not scanned.
		Element selectFields = rootElement.getChild("selectFields");
		List selectFieldList = new ArrayList();
		List fieldList = selectFields.getChildren("field");
		selectFieldList.addAll(fieldList);
		List folderList = selectFields.getChildren("folder");
		for (int f = 0; f < folderList.size(); f++) {
			Element folderElement = (Element) folderList.get(f);
			List folderFieldList = folderElement.getChildren("field");
			selectFieldList.addAll(folderFieldList);
		}
		// Each element gets its seven per-statistic style children, from plain styleName through
		// min, followed by its alarm child. Non-element content such as text nodes is skipped.
		for (int i = 0; i < selectFieldList.size(); i++) {
			Object field = selectFieldList.get(i);
			if (field instanceof Element) {
				Element fieldElement = (Element) field;
				this.addFastStyle(fieldElement, "styleName");
				this.addFastStyle(fieldElement, "countStyleString");
				this.addFastStyle(fieldElement, "dcountStyleString");
				this.addFastStyle(fieldElement, "sumStyleString");
				this.addFastStyle(fieldElement, "avgStyleString");
				this.addFastStyle(fieldElement, "maxStyleString");
				this.addFastStyle(fieldElement, "minStyleString");
				this.addPivotAlarm(fieldElement);
			}
		}
		// Only direct field children of groupFields are processed; folders under groupFields are
		// not scanned.
		Element groupFields = rootElement.getChild("groupFields");
		List groupFieldList = groupFields.getChildren("field");
		for (int i = 0; i < groupFieldList.size(); i++) {
			Object field = groupFieldList.get(i);
			if (field instanceof Element) {
				Element fieldElement = (Element) field;
				this.addFastStyle(fieldElement, "styleName");
				this.addFastStyle(fieldElement, "countStyleString");
				this.addFastStyle(fieldElement, "dcountStyleString");
				this.addFastStyle(fieldElement, "sumStyleString");
				this.addFastStyle(fieldElement, "avgStyleString");
				this.addFastStyle(fieldElement, "maxStyleString");
				this.addFastStyle(fieldElement, "minStyleString");
				this.addPivotAlarm(fieldElement);
			}
		}
	}

	/**
	 * 数据集选择字段配置字段信息的字段信息样式操作--服务于setFastFieldInfo
	 * @param fieldElement 字段节点
	 * @param styleName 某一种样式
	 */
	public void addFastStyle(Element fieldElement, String styleName) {
		// The type comes from the prefix: "_private..." gives "private", "_global..." gives
		// "global", and anything else, including "", leaves it empty.
		String styleType = "";
		//样式名(自定义样式名)
		String styleStr = fieldElement.getAttributeValue(styleName);
		// Without the attribute nothing is added. An empty attribute still creates a child with an
		// empty name, type and text.
		if (styleStr != null) {
			if (!"".equals(styleStr)) {
				if (styleStr.startsWith("_private")) {
					styleType = "private";
				} else if (styleStr.startsWith("_global")) {
					styleType = "global";
				}
			}
			try {
				// An existing child of the same name is updated in place, so running apply again
				// does not add duplicate style children.
				if (fieldElement.getChild(styleName) != null) {
					fieldElement.getChild(styleName).setAttribute("name", styleStr).setAttribute("type", styleType).setText("private".equals(styleType) ? ShowReportService.getPrivateStyle(styleStr) : styleStr);
				} else {
					Element styleElement = new Element(styleName);
					styleElement.setAttribute("name", styleStr).setAttribute("type", styleType).setText("private".equals(styleType) ? ShowReportService.getPrivateStyle(styleStr) : styleStr);
					fieldElement.addContent(styleElement);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * 快速分析的数据集选择字段报警样式操作
	 * @param fieldElement 字段节点
	 * 设置报警的配置信息
	 */
	public void addPivotAlarm(Element fieldElement) {


		//获取报警配置及整行变色的标志
		String alarmString = fieldElement.getAttributeValue("alarmString");
		// The whole-line flag defaults to "false" when it is absent or empty.
		String alarmWholeLine = fieldElement.getAttributeValue("alarmWholeLine");

		if (alarmWholeLine == null || "".equals(alarmWholeLine)) {
			alarmWholeLine = "false";
		}

		// A field with no alarmString attribute gets no alarm child. An empty alarmString still
		// produces an alarm child with empty colors.
		if (alarmString != null) {
			try {
				// 获取相应的属性信息
				String expBackColor = "";
				String expForeColor = "";
				if (!"".equals(alarmString)) {
					// The alarm is Base64-encoded JSON with an optional colorResult object; only
					// its expBackColor and expForeColor are copied, and missing keys become "".
					alarmString = Base64Util.Base64Decode(alarmString);
					JSONObject alarmJson = new JSONObject(alarmString);
					JSONObject colorResult = alarmJson.has("colorResult") ? alarmJson.getJSONObject("colorResult") : new JSONObject();

					expBackColor = colorResult.has("expBackColor") ? colorResult.getString("expBackColor") : "";
					expForeColor = colorResult.has("expForeColor") ? colorResult.getString("expForeColor") : "";
				}
				// An existing alarm child is reused, so repeated applies update the colors instead
				// of adding a second alarm.
				if (fieldElement.getChild("alarm") != null) {
					fieldElement.getChild("alarm").setAttribute("expBackColor", expBackColor).setAttribute("expForeColor", expForeColor).setAttribute("wholeLine", alarmWholeLine);
				} else {
					Element alarmElement = new Element("alarm");
					alarmElement.setAttribute("expBackColor", expBackColor).setAttribute("expForeColor", expForeColor).setAttribute("wholeLine", alarmWholeLine);
					fieldElement.addContent(alarmElement);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}



	/**
	 * With no cached config, fastConfig.getDoc() throws a NullPointerException that is printed,
	 * and getPrintInfo then receives a null document.
	 */
	@Override
	public String initPrintSet(HttpServletRequest request) throws Exception {

		FastReportConfig fastConfig = (FastReportConfig) FastPivotReportService.getReportConfigFromManager(request);
		Document configDoc = null;
		try {
			configDoc = fastConfig.getDoc();
		} catch (Exception e) {

			e.printStackTrace();
		}

		JSONObject printJson = getPrintInfo(configDoc);

		return printJson.toString();
	}

	/**
	 * 保存页面打印的属性
	 * @param request 请求对象
	 */
	@Override
	public String savePrint(HttpServletRequest request) throws Exception {
		// Uses the same lookup as initPrintSet, writes the print settings from the request into
		// the cached document, and returns an empty string.
		FastReportConfig fastConfig = (FastReportConfig) FastPivotReportService.getReportConfigFromManager(request);
		Document configDoc = null;
		try {
			configDoc = fastConfig.getDoc();
		} catch (Exception e) {

			e.printStackTrace();
		}

		this.setPrintInfo(configDoc, request);
		return "";
	}


	/**
	 * 获取页面筛选控件的数据信息
	 * @param request 请求对象
	 * 以 xml 形式返回
	 */
	@Override
	public String getFieldFiterData(HttpServletRequest request) throws Exception {


		// FastFieldFilterData reads what it needs from the request, and its XML is returned
		// without further change.
		FieldFilterData ffd = new FastFieldFilterData(request);
		return ffd.getFieldDataXml();
	}

	/**
	 * 获取页面排序优先级需要使用到字段,这在拖拽已选字段和右键设置直到报表元数据配置中需要使用到.
	 *
	 * @param request 请求对象
	 * String 排序优先级
	 */
	@Override
	public String getSortPriority(HttpServletRequest request) throws Exception {
		// The stored sort priority is returned Base64 encoded; when the document cannot be
		// obtained, the empty starting value is encoded.
		String sortPriorityStr = "";
		FastReportConfig fastConfig = (FastReportConfig) FastPivotReportService.getReportConfigFromManager(request);
		Document configDoc = null;

		try {
			configDoc = fastConfig.getDoc();
		} catch (Exception e) {

			e.printStackTrace();
		}

		if (configDoc != null) {
			sortPriorityStr = configDoc.getRootElement().getChildText("sortPriorityStr");
		}

		return Base64Util.Base64Encode(sortPriorityStr);

	}

	/**
	 * 保存排序的优先级
	 * @param request   请求对象
	 * @return String
	 */
	@Override
	public String saveSortPriority(HttpServletRequest request) throws Exception {
		// The parameter is stored exactly as received, with no Base64 decoding here, and the same
		// raw value is returned.
		String sortPriority = request.getParameter("sortPriority");

		FastReportConfig fastConfig = (FastReportConfig) FastPivotReportService.getReportConfigFromManager(request);
		Document configDoc = null;
		try {
			configDoc = fastConfig.getDoc();
		} catch (Exception e) {

			e.printStackTrace();
		}

		ConfigDocUtils.addToDocument(configDoc, "sortPriorityStr", sortPriority);

		return sortPriority;
	}

	/**
	 * 获取查询字段的信息串得到查询条件
	 *
	 * @param request	请求对象
	 * @param response	响应对象
	 * @return String	返回查询字段信息值
	 */
	@Override
	public String getCommonQueryInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Uses a fresh FastReportService rather than the shared field.
		return new FastReportService().getCommonQueryInfo(request, response);
	}

	@Override
	public String applyReport(HttpServletRequest request) throws Exception {
		// resType must be an integer string, or Integer.parseInt throws a NumberFormatException
		// before anything is changed.
		String dataAnalyseId = request.getParameter("dataAnalyseId");
		int resType = Integer.parseInt(request.getParameter("resType"));
		String fieldConfig = Base64Util.Base64Decode(request.getParameter("fieldConfig"));

		String sortPriorityStr = Base64Util.Base64Decode("sortPriorityStr", request);

		String colWidthArrayString = Base64Util.Base64Decode("colWidthArrayString", request);

		// Both calls are made only for their side effects, which ensure that setting elements such
		// as statPosition exist in the cached document; their return values are discarded.
		this.initBasic(request);
		this.initPrintSet(request);

		//从报表的缓存管理器中获取报表内容
		FastReportConfig fastConfig = (FastReportConfig) FastPivotReportService.getReportConfigFromManager(request);
		// applyReport requires a cached config; a missing one makes this line throw.
		Document configDoc = fastConfig.getDoc();
		Document fieldDoc = XMLTools.string2Doc(fieldConfig);
		Element graphInfo = null;

		//缓存的 Doc 存在
		if (configDoc != null) {

			//获取缓存中的 graphInfo 的 Element
			graphInfo = configDoc.getRootElement().getChild("graphInfo");
		}

		//数据集原文档
		Document datasetDoc = XMLTools.string2Doc(configDoc.getRootElement().getChild("realDataset").getText());
		//专题数据集,选择字段生成数据集
		if (10011 == resType ) {
			// The data source name gets the "subject_" prefix only once: "sales" becomes
			// "subject_sales", and "subject_sales" is left unchanged.
			String mainDataSourceName = configDoc.getRootElement().getChildText("mainDataSourceName");
			if(!mainDataSourceName.startsWith("subject_")){
				mainDataSourceName = "subject_" +mainDataSourceName;
			}

			String mainDatasetName = configDoc.getRootElement().getChildText("mainDatasetName");
			datasetDoc = ConfigDocUtils.getDatasetDoc(mainDataSourceName,mainDatasetName);

			datasetDoc = buildDatasetDoc(fieldDoc, datasetDoc,mainDatasetName);
		}

		// The dataset document is loaded again through ConfigDocUtils.getDatasetDoc, using the
		// datasource and name attributes of whichever dataset root was chosen above.
		Element datasetElement = datasetDoc.getRootElement();
		String datasourceName = datasetElement.getAttributeValue("datasource");
		String datasetName = datasetElement.getAttributeValue("name");
		datasetDoc = ConfigDocUtils.getDatasetDoc(datasourceName, datasetName);

		// Each top-level element of the field configuration replaces the first child with the same
		// name in the config root. The replacement is appended at the end and followed by a
		// newline text node, so replaced sections move to the end of the document.
		List filedList = fieldDoc.getRootElement().getChildren();

		//得到原有配置文档的根节点
		Element rootElement = configDoc.getRootElement();

		for (int i = 0; i < filedList.size(); i++) {
			Object obj = filedList.get(i);
			if (obj instanceof Element) {
				// The element is cloned because a JDOM element can have only one parent, and
				// adding the original would tie it to two documents.
				Element fieldEle = (Element) ((Element) obj).clone();

				//判断节点是否存在,true则进行替换,否则直接加在后面.注意文档顺序
				String fieldName = fieldEle.getName();
				if (rootElement.getChild(fieldName) != null) {
					rootElement.removeChild(fieldName);
					rootElement.addContent(fieldEle);
					rootElement.addContent("\n");
				} else {
					rootElement.addContent(fieldEle);
					rootElement.addContent("\n");

				}

			}
		}

		// This runs after the merge, so the styles and alarms are built on the newly posted
		// selectFields and groupFields.
		this.setFastFieldInfo(rootElement);

		//获取字段的相关数据集信息，以dispExp形式添加要配置的元数据中。
		this.addFieldRelatedDataSetInfo(configDoc, datasetElement.getAttributeValue("datasource"), datasetElement.getAttributeValue("name"));
		// The dataset type is read from the first dataset root, before it is reloaded, and stored
		// below as datasetType.
		String dataSetType = datasetElement.getAttributeValue("type");

		FastReportService fs = new FastReportService();
		fs.getCommonQueryJson(configDoc, dataAnalyseId, request);

		//添加数据源名称 ，数据集名称 到配置文档的信息中。
		this.addToDocument(configDoc, "mainDataSourceName", datasourceName);
		// The main data source and dataset names stored here are the ones read again by
		// getAlreadyChooseDataSet, and for resType 10011 by the next applyReport.
		this.addToDocument(configDoc, "mainDatasetName", datasetName);

		this.addToDocument(configDoc, "colWidthArrayString", colWidthArrayString);
		// The sort priority is overwritten only when the decoded value is non-empty; an empty
		// value keeps what the document already holds.
		if (!"".equals(sortPriorityStr)) {
			if (configDoc.getRootElement().getChild("sortPriorityStr") != null) {
				configDoc.getRootElement().getChild("sortPriorityStr").setText(sortPriorityStr);
			} else {
				this.addToDocument(configDoc, "sortPriorityStr", sortPriorityStr);
			}
		}

		// The dataset root is cloned for the same single-parent reason as the merged fields.
		Element datasetEle = (Element) datasetDoc.getRootElement().clone();
		this.addToDocument(configDoc, "datasets", datasetEle);

		//设置数据集的查询信息
		this.addToDocument(configDoc, "querys", fs.getQuerys(fastConfig, dataAnalyseId));
		// The query, parameter and type sections are added after getCommonQueryJson has run on the
		// document.
		this.addToDocument(configDoc, "params", this.genParamsElement(request));
		this.addToDocument(configDoc, "datasetType", dataSetType);

		// These three flags are fixed values written on every apply.
		this.addToDocument(configDoc, "canPick", "1");
		this.addToDocument(configDoc, "canFilter", "2");
		this.addToDocument(configDoc, "canAggregate", "4");

		this.addToDocument(configDoc, "dbType", getDBType(datasourceName));

		//原数据集文档存放到缓存中
		this.addToDocument(configDoc, "realDataset", XMLTools.doc2Strng(datasetDoc));

		// This is a fallback so that statPosition exists in the config, with 2 as its value.
		if (configDoc.getRootElement().getChild("statPosition") == null) {
			//如果统计字段,默认是两等分
			ConfigDocUtils.addToDocument(configDoc, "statPosition", String.valueOf(2));
		}

		// The request is passed to reload through this map.
		Map<String, Object> customMap = new HashMap<String, Object>();
		customMap.put("request", request);

		// The document is set and then reloaded, so the config's derived state matches the merged
		// document before FastMDAOperate builds the response.
		fastConfig.setDoc(configDoc);

		fastConfig.reload(configDoc, customMap);
		FastMDAOperate fmdao = new FastMDAOperate(request, configDoc);
		return fmdao.execApply();
	}

	/**
	 * 根据字段设置构造数据集
	 * @param fieldConfigDoc   字段配置
	 * @param dataSetDoc   原有数据集
	 * @param datasetName   数据集名称
	 * Document 返回新定义的数据集
	 */
	private Document buildDatasetDoc(Document fieldConfigDoc,Document dataSetDoc,String datasetName) throws Exception {
		// The data source is read from the original root's dataSourceName attribute, while the new
		// root stores it as datasource. The main table and schema also come from the original
		// root.
		Element dataSetRootElement = dataSetDoc.getRootElement();
		String dataSourceName = dataSetDoc.getRootElement().getAttributeValue("dataSourceName");
		String mainTableName = dataSetRootElement.getAttributeValue("tableName");
		String schemaName = dataSetRootElement.getAttributeValue("schemaName");

		// Every table that any select, group or target field refers to is collected here, and the
		// set decides which tables are related below.
		Set<String> tableNameSet = new HashSet<String>();
		Element fieldConfigRootElement = fieldConfigDoc.getRootElement();
		Element selectFields = fieldConfigRootElement.getChild("selectFields");
		// Only direct field children are used, and both selectFields and groupFields must exist in
		// the field configuration.
		List<Element> selectFieldList = selectFields.getChildren("field");
		Element groupFields = fieldConfigRootElement.getChild("groupFields");
		List<Element> groupFieldsList = groupFields.getChildren("field");
		Document newdatasetDoc = new Document();
		Element rootElement = new Element("dataset");
		rootElement.setAttribute("name", datasetName);
		rootElement.setAttribute("datasource", dataSourceName);
		rootElement.setAttribute("type", "sql");
		rootElement.setAttribute("version", "1.0");
		newdatasetDoc.setRootElement(rootElement);

		//任意字段字段所有的表名作为要重组的数据集中的表
		addSelectFieldsToDataset(dataSetDoc, dataSourceName, schemaName, tableNameSet, selectFieldList, rootElement);
		// Group fields go through the same routine with the same table set, so tables already seen
		// among the select fields are not counted again.
		addSelectFieldsToDataset(dataSetDoc, dataSourceName, schemaName, tableNameSet, groupFieldsList, rootElement);

		//增加指标项的字段
		List<Element> targetList = fieldConfigRootElement.getChild("targetEntryMap").getChildren("targetEntry");
		for (Element target:targetList) {
			String tableFieldInfo = target.getAttributeValue("tableFieldInfo");
			// Entries are separated by "-_-", and each is a list of key:value pairs separated by
			// ";". Example: "tableName:orders;fieldName:amount;fieldType:3-_-null" yields one
			// select for orders.amount with dataType 3, and the "null" entry is skipped. split
			// with limit 2 keeps any later colons inside the value.
			String [] configs = tableFieldInfo.split("-_-");
			for (int i=0;i<configs.length;i++){
				if (configs[i]!=null&&!"".equals(configs[i])&&!"null".equals(configs[i])) {
					String tableName = "";
					String fieldName = "";
					String dataType = "11";
					String[] temp = configs[i].split(";");
					for (int j=0;j<temp.length;j++){
						String[] tmp = temp[j].split(":", 2);
						if ("tableName".equals(tmp[0])) {
							tableName = tmp[1];
						} else if ("fieldName".equals(tmp[0])) {
							fieldName = tmp[1];
						} else if ("fieldType".equals(tmp[0])) {
							dataType = tmp[1];
						}
					}
					
					// A target's table is recorded so that it is included when the table relation
					// is generated.
					if(tableName!=null&&!"".equals(tableName)&&!tableNameSet.contains(tableName)){
						tableNameSet.add(tableName);
					}
					// The XPath variable binds the table name as a string. The "//" path searches
					// the whole new document from this root, so a table element created by an
					// earlier field is reused.
					XPath tableElementPath = XPath.newInstance("//table[@name=$tableName]");
					tableElementPath.setVariable("tableName", String.valueOf(tableName));
					List list = tableElementPath.selectNodes(rootElement);
					Element tableElement = null;
					if (list!=null&&list.size() >= 1) {
						tableElement = (Element) list.get(0);
					} else {
						tableElement = new Element("table");
						tableElement.setAttribute("name", tableName);
						tableElement.setAttribute("macro", "filter@" + dataSourceName + "." + schemaName + "." + tableName);
						rootElement.addContent(tableElement);
					}

					// Target selects keep the bare field name, whereas addSelectFieldsToDataset
					// writes table.field.
					Element fieldElement = new Element("select");

					XPath nodeElementPath = XPath.newInstance("//node[@tableName=$tableName][@realName=$fieldName]");
					nodeElementPath.setVariable("tableName", String.valueOf(tableName));
					nodeElementPath.setVariable("fieldName", String.valueOf(fieldName));
					List listNode = nodeElementPath.selectNodes(dataSetDoc.getRootElement());
					// When the original dataset has a node for this table and field, its dataType
					// replaces both the fieldType from the entry and the default "11".
					if (listNode != null && listNode.size() > 0) {
						Element nodeElement = (Element) listNode.get(0);
						dataType = nodeElement.getAttributeValue("dataType");
					}

					fieldElement.setAttribute("field", fieldName);
					fieldElement.setAttribute("alias", "");
					fieldElement.setAttribute("width", "99");
					fieldElement.setAttribute("dataType", dataType);
					tableElement.addContent(fieldElement);

				}
			}
		}

		// An empty simple "and" condition is appended after all table elements.
		Element conditionElement = new Element("condition");
		Element andElement = new Element("and");
		andElement.setAttribute("type", "simple");
		andElement.setAttribute("exp", "");
		conditionElement.addContent(andElement);
		rootElement.addContent(conditionElement);

		String [] tablesArray;
		// Example: with tables {orders, customers} and main table "orders", the array is the set
		// as it stands, in HashSet order. With main table "region", the array is ["region",
		// followed by the set's entries].
		if(tableNameSet.contains(mainTableName)){
			tablesArray = tableNameSet.toArray(new String[0]);

		} else {
			tablesArray = new String[tableNameSet.size() + 1];
			tablesArray[0] = mainTableName;
			String [] tempArray = tableNameSet.toArray(new String[0]);
			for (int i=1;i<=tableNameSet.size();i++){
				tablesArray[i] = tempArray[i - 1];
			}
		}
		String tableRation = FastReportUtils.genTableRelation(tablesArray, dataSourceName, schemaName, mainTableName);
		// When no relation is produced, the dataset keeps only the field tables and gets no
		// relation element. Otherwise the main table is added as an element with no selects, if it
		// is not already one of the tables, and the relation text is appended.
		if (tableRation == null || "".equals(tableRation)) {

		} else {
			if (!tableNameSet.contains(mainTableName)){
				Element tableElement = new Element("table");
				tableElement.setAttribute("name", mainTableName);
				tableElement.setAttribute("macro", "filter@" + dataSourceName + "." + schemaName + "." + mainTableName);
				rootElement.addContent(tableElement);
			}
			Element relationElement = new Element("relation");
			relationElement.setText(tableRation);
			rootElement.addContent(relationElement);
		}

		// The dataset is written to the dataset directory under the name "<datasource>.<dataset>",
		// and the in-memory document is returned.
		String fileName = dataSourceName + "." + datasetName;
		String filePath = NGRPathUtils.getDataSetXMLFilePath();
		writerFile(fileName, filePath, XMLTools.doc2Strng(newdatasetDoc));

		return newdatasetDoc;
	}

	/**
	 * 根据字段情况生成数据集表之间的关系文档结构
	 * @param dataSetDoc   原有数据集
	 * @param dataSourceName   数据源名称
	 * @param schemaName   scheam的名字
	 * @param tableNameSet   要构造关联的表的集合
	 * @param selectFieldList   字段的集合
	 * @param rootElement   要构造的数据集的根节点
	 */
	private void addSelectFieldsToDataset(Document dataSetDoc, String dataSourceName, String schemaName, Set<String> tableNameSet, List<Element> selectFieldList, Element rootElement) throws JDOMException {
		// A field whose table is new records that table. A field marked targetFlag="true" is
		// skipped only when its table was already seen or is empty. A target field from a table
		// not yet seen is still added as a select.
		for (Element selectField : selectFieldList) {
			String tableName = selectField.getAttributeValue("table");
			String fieldName = selectField.getAttributeValue("name");

			if (tableName!=null&&!"".equals(tableName)&&!tableNameSet.contains(tableName)) {
				tableNameSet.add(tableName);
			} else if("true".equals(selectField.getAttributeValue("targetFlag"))) {
				continue;
			}

			XPath tableElementPath = XPath.newInstance("//table[@name=$tableName]");
			tableElementPath.setVariable("tableName", String.valueOf(tableName));
			List list = tableElementPath.selectNodes(rootElement);
			Element tableElement = null;
			if (list!=null&&list.size() >= 1) {
				tableElement = (Element) list.get(0);

			} else {
				tableElement = new Element("table");
				tableElement.setAttribute("name", tableName);
				tableElement.setAttribute("macro", "filter@" + dataSourceName + "." + schemaName + "." + tableName);
				rootElement.addContent(tableElement);
			}

			Element fieldElement = new Element("select");
			XPath nodeElementPath = XPath.newInstance("//node[@tableName=$tableName][@realName=$fieldName]");
			nodeElementPath.setVariable("tableName", String.valueOf(tableName));
			nodeElementPath.setVariable("fieldName", String.valueOf(fieldName));
			List listNode = nodeElementPath.selectNodes(dataSetDoc.getRootElement());
			// The default "11" is kept when the original dataset has no node with this tableName
			// and realName.
			String dataType = "11";
			if (listNode != null && listNode.size() > 0) {
				Element nodeElement = (Element) listNode.get(0);
				dataType = nodeElement.getAttributeValue("dataType");
			}

			// 字段名采用 表.字段名 的形式
			fieldElement.setAttribute("field", tableName+"."+fieldName);
			fieldElement.setAttribute("alias", "");
			fieldElement.setAttribute("width", "99");
			fieldElement.setAttribute("dataType", dataType);
			tableElement.addContent(fieldElement);
		}
	}

	/**
	 * 添加字段的相关信息在字段节点信息中
	 *
	 * @param doc	报表配置文档
	 * @param dataSourcename	数据源名称
	 * @param datasetName	数据集名称
	 */
	private void addFieldRelatedDataSetInfo(Document doc, String dataSourcename, String datasetName) throws Exception {
		// Only direct field children of selectFields and of groupFields are given related-dataset
		// attributes.
		Element rootElement = doc.getRootElement();
		Element selectFields = rootElement.getChild("selectFields");
		List<Element> sFields = selectFields.getChildren("field");

		for (int i = 0; i < sFields.size(); i++) {
			Element field = sFields.get(i);

			//得到关联数据集
			IDataSetManager idataset = DataManagerUtils.newDSManager();
			// A new manager is created for each field and released at the end of that iteration.
			// An empty result leaves the field unchanged.
			String result = idataset.getFieldRelatedDataSet(datasetName, field.getAttributeValue("name"));
			if ("".equals(result)) {
				//没有关联的数据集
			} else {
				//exp表示是单参数关联, rel - 配置关联
				String expType = result.split("@", -1)[0];
				if (!"".equals(expType)) {
					field.setAttribute("expType", expType);
				}
				//datasource
				field.setAttribute("datasourceName", dataSourcename);
				// Single quotes become backticks first, and double quotes then become single
				// quotes. Example: "a" 'b' becomes 'a' `b`. Reversing the order would turn the
				// converted quotes into backticks too.
				String dispExp = result.split("@", -1)[2].replaceAll("'", "`").replaceAll("\"", "'");
				if (!"".equals(dispExp)) {
					field.setAttribute("dispExp", dispExp);
				}
			}
			idataset.release();
		}

		// Group fields get the same treatment as the select fields above, with one manager per
		// field.
		Element groupFields = rootElement.getChild("groupFields");
		List<Element> gFields = groupFields.getChildren("field");

		for (int i = 0; i < gFields.size(); i++) {
			Element field = gFields.get(i);
			//得到关联数据集
			IDataSetManager idataset = DataManagerUtils.newDSManager();
			String result = idataset.getFieldRelatedDataSet(datasetName, field.getAttributeValue("name"));
			if ("".equals(result)) {
				//没有关联的数据集
			} else {
				//exp表示是单参数关联, rel - 配置关联
				String expType = result.split("@", -1)[0];
				if (!"".equals(expType)) {
					field.setAttribute("expType", expType);
				}
				//datasource
				field.setAttribute("datasourceName", dataSourcename);
				String dispExp = result.split("@", -1)[2].replaceAll("'", "`").replaceAll("\"", "'");
				if (!"".equals(dispExp)) {
					field.setAttribute("dispExp", dispExp);
				}
			}
			idataset.release();
		}
	}

	@Override
	public String getGraphsConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {

		return reportService.getGraphConfig(request, response);
	}

	@Override
	public String saveGraphsConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {

		return reportService.saveGraph(request, response);
	}

	@Override
	public String showGraphs(HttpServletRequest request, HttpServletResponse response) throws Exception {

		return reportService.createGraphImageByDefine(request, response);
	}

	@Override
	public String isHasGraphs(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return reportService.graphExist(request, response);
	}

	@Override
	public String isPrevFlashGraphs(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Uses a fresh FastReportService rather than the shared field.
		return new FastReportService().previewFlashGraph(request, response);
	}

	@Override
	public String prevDMGraphs(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return reportService.previewGraph(request, response);
	}

	@Override
	public String getGraphData(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return reportService.getGraphData(request, response);
	}

	@Override
	public String switchSery(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Also uses a fresh FastReportService rather than the shared field.
		return new FastReportService().changeSeryAndSeryValue(request, response);
	}

	@Override
	public String getCategoryData(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return null;
	}

	@Override
	public String getSeryData(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return null;
	}

	@Override
	public String saveCommonQuery(HttpServletRequest request, HttpServletResponse response) throws Exception {

		return reportService.saveCommonQuery(request, response);
	}

	@Override
	public String deleteGraph(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return reportService.deleteGraph(request, response);
	}


	@Override
	public String getSelectDataSet(HttpServletRequest request, HttpServletResponse response) throws Exception {

		//客户端缓存数据
		String dataAnalyseId = request.getParameter("dataAnalyseId");
		// Without a dataAnalyseId the fixed id "tempID" is used.
		if (dataAnalyseId == null) {
			dataAnalyseId = "tempID";
		}

		//客户端传递的 datasetjson  才 Base64 两遍：对Json 再  base64 一遍
		String dataSetJson = request.getParameter("dataSetJson");
		String datasetInfo = "";
		String dataSetType = "";
		String dataSetResId = "";
		JSONObject dataSetJsonObject = new JSONObject();


		// The resource id and the server path are taken from the Base64-decoded JSON. The path is
		// reduced to a file name without its extension, so "/res/ds/my_sales.xml" gives
		// "my_sales".
		if (dataSetJson != null && !"".equals(dataSetJson)) {
			dataSetJsonObject = new JSONObject(Base64Util.Base64Decode(dataSetJson));
			dataSetResId = dataSetJsonObject.has("resID") ? dataSetJsonObject.getString("resID") : "";

			// A path with no "." (including an empty one) makes substring throw. The exception is
			// swallowed, and datasetInfo stays "".
			try {
				String resServerPath = dataSetJsonObject.has("resServerPath") ? dataSetJsonObject.getString("resServerPath") : "";
				String fileName = resServerPath.substring(resServerPath.lastIndexOf("/") + 1);
				datasetInfo = fileName.substring(0, fileName.lastIndexOf("."));
			} catch (Exception e) {

			}
		}

		// 获取资源服务的相关信息
		ResourceCacheOperator operator = new ResourceCacheOperator();
		ResourceInfo resouceInfo = operator.getResource(dataSetResId);

		String resJson = resouceInfo.getResJson();
		// The resource type is compared as a string against the codes below.
		dataSetType = String.valueOf(resouceInfo.getResType());

		String dataSetResult = "";

		String reportDefineId = Base64Util.Base64Decode(request.getParameter("reportDefineId"));

		Map<String, Object> customMap = new HashMap<String, Object>();
		customMap.put("request", request);

		// A fresh FastReportConfig built from the request replaces the cached config for this
		// report id before the fields are loaded.
		ReportConfig reportConfig = new FastReportConfig(customMap);


		ReportConfigManager.getInstance().refreshCacheConfig(reportDefineId,reportConfig);


		//我的数据集
		if ("10024".equals(dataSetType)) {
			// The fields of this dataset are loaded with file type 1, and the stripped file name
			// is passed both as dataset info and as its name.
			int fileType = 1;
			dataSetResult = new FastGetDataset().getChooseFields(request, fileType, dataAnalyseId, reportDefineId, datasetInfo, datasetInfo);
		} else if ("10025".equals(dataSetType)) {
			//专题服务数据集
			JSONObject dataSetInfoJSON = new JSONObject();
			if (resJson != null && !"".equals(resJson)) {
				dataSetInfoJSON = new JSONObject(resJson);
				// subjectName must be present when resJson is non-empty, or getString throws. Its
				// last "." suffix is removed, so "a.b" becomes "a", and the fields are loaded with
				// mode 3.
				datasetInfo = dataSetInfoJSON.getString("subjectName");
				datasetInfo = datasetInfo.substring(0, datasetInfo.lastIndexOf("."));
			}
			dataSetResult = new FastGetDataset().getChooseFields(request, 3, dataAnalyseId, reportDefineId, datasetInfo, datasetInfo);
		} else if ("10026".equals(dataSetType)) {
			//用户部件选择
		} else if ("10023".equals(dataSetType)) {
			//远程库表选择
		}

		// For types 10026, 10023 or any other code the result stays "", so the Base64 encoding of
		// an empty string is returned.
		return Base64Util.Base64Encode(dataSetResult);
	}

	/**
	 * 获取打开模块资源的数据集字段信息
	 *
	 * @param request	请求对象
	 * @param response	响应对象
	 * @return String			返回数据集信息
	 */
	@Override
	public String getAlreadyChooseDataSet(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// resType must parse as an integer. For any value other than 12 or 10011, the dataSet part
		// of the reply is the encoding of "".
		int resType = Integer.parseInt(request.getParameter("resType"));
		ReportConfig reportConfig = FastPivotReportService.getReportConfigFromManager(request);
		String dataAnalyseId = request.getParameter("dataAnalyseId");
		if (dataAnalyseId == null) {
			dataAnalyseId = "tempID";
		}
		String reportDefineId = Base64Util.Base64Decode(request.getParameter("reportDefineId"));

		String dataSetResult = "";
		String datasetInfo = "";
		String reportConfigResult = "";
		//快速分析模块
		if (12 == resType) {
			// Mode 2 is used here, with empty dataset info.
			dataSetResult = new FastGetDataset().getChooseFields(request, 2, dataAnalyseId, reportDefineId, datasetInfo, datasetInfo);
		//专题数据集
		} else if (10011 == resType) {
			// A cached config is required here. The dataset info is always given the prefix, for
			// example "subject_sales.orders", unlike applyReport, which checks for an existing
			// prefix.
			Element rootElement = reportConfig.getDoc().getRootElement();
			String mainDataSourceName = rootElement.getChildText("mainDataSourceName");
			String mainDatasetName = rootElement.getChildText("mainDatasetName");
			datasetInfo = "subject_"+mainDataSourceName+"."+mainDatasetName;
			dataSetResult = new FastGetDataset().getChooseFields(request, 3, dataAnalyseId, reportDefineId, datasetInfo, datasetInfo);
		}

		//获取service对应的报表配置信息
		reportConfigResult = XMLTools.doc2Strng(reportConfig.getDoc());

		//返回前台
		JSONObject rtnJSONObject = new JSONObject();
		// Each part is Base64 encoded separately inside a plain JSON object, whereas initBasic
		// encodes the whole JSON.
		rtnJSONObject.put("dataSet", Base64Util.Base64Encode(dataSetResult));
		rtnJSONObject.put("reportConfig", Base64Util.Base64Encode(reportConfigResult));
		return rtnJSONObject.toString();

	}

}
