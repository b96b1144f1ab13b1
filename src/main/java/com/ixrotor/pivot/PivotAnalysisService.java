/*
 * Serves the pivot-analysis editor's requests by reading and rewriting the XML document held by
 * the PivotReportConfig that FastPivotReportService.getReportConfigFromManager returns for the
 * request. initBasic fills missing settings into that document and returns them as Base64-encoded
 * JSON, and saveBasic writes edited settings back, turning position codes into showStat, showTotal
 * and statPosition attributes and expanding "private" styles to CSS through getPrivateStyle.
 * applyReport first runs initBasic and initPrintSet so that the defaulted elements exist. It then
 * merges the field layout from the request, adds style and alarm children through setPivotDims,
 * adds dataset, query and parameter elements, and reloads the config. Graph, filter and query
 * calls are forwarded to PivotReportService or PivotFieldFilterData.
 */
package com.ixrotor.pivot;

import com.ixrotor.AReportService;
import com.ixrotor.FieldFilterData;
import com.ixrotor.appalone.impl.FastGetDataset;
import com.ixrotor.appalone.impl.PivotGetDataset;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.flexdesigner.GlobalStyleUtil;
import com.ixrotor.show.domain.ReportConfig;
import com.ixrotor.show.domain.ReportConfigManager;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.show.domain.pivot.PivotReportConfig;
import com.ixrotor.stylemanager.StyleFileUtils;
import com.ixrotor.stylemanager.StyleManagerDBUtils;
import com.ixrotor.tableManager.TableManager;
import com.ixrotor.tools.XMLTools;
import com.ixrotor.utils.ConfigDocUtils;
import com.ixrotor.utils.FastPivotReportService;
import com.ixrotor.utils.IDataAnalysisService;
import com.ixrotor.utils.NGRPathUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONObject;

public class PivotAnalysisService extends IDataAnalysisService{
	
	/**
	 * Shared service that most graph and common-query calls forward to; some methods build a new
	 * PivotReportService for each call instead.
	 */
	private AReportService reportService = new PivotReportService();
	/**
	 * Builds the basic-settings state. When a config document exists, each missing setting is
	 * given a default both in the returned JSON and in the document itself, so that saveBasic and
	 * applyReport can later call getChild on those elements. Without a document, only the title
	 * and footer are read from the default style file, and every other value keeps its
	 * initializer. Returns a JSON object whose single "result" key holds the Base64-encoded
	 * settings.
	 */
	public String initBasic(HttpServletRequest request) throws Exception{
		ReportConfig reportConfig = FastPivotReportService.getReportConfigFromManager(request);
		Document pivotReportDoc = null;
		Element root = null;
		String title="",foot= "",style="";
		double rowHeight = 25, colWidth= 99; 
		String selectUnit = "1", statsPosition ="1", rowStatPosition="2", rowTotalPosition="2", colStatPosition="2", colTotalPosition="2";
		String sortPriorityStr="", rowHeaderStyle="", colHeaderStyle="",detailStyle="",subSumHeaderStyle="",sumHeaderStyle="";
		// The style list comes from the pivot style directory; an empty list makes getString(0)
		// throw, so at least one style file must exist.
		JSONArray stylefiles = getStylesInfo(NGRPathUtils.getPivotStyleXMLFilePath());
		String defaultStyle = stylefiles.getString(0);
		// The last name containing "default" wins, otherwise the first entry is used; e.g.
		// ["blue","style_default","default2"] gives "default2", and ["blue","red"] gives "blue".
		for (int i = 0; i< stylefiles.length(); i++){
			String styleName = stylefiles.getString(i);
			if (styleName.contains("default")){
				defaultStyle = styleName;
			}
		}

		String filePath = NGRPathUtils.getPivotStyleXMLFilePath() + defaultStyle + ".xml";
		// The Title element of this style file supplies the headContent and footContent defaults
		// for the title and footer.
		Element styleRoot = getXMLFileRootElement(filePath, false);
		
		if (reportConfig != null){
			pivotReportDoc = ((PivotReportConfig)reportConfig).getDoc();
		}
		if(reportConfig == null|| pivotReportDoc == null){
			title = styleRoot.getChild("Title").getAttributeValue("headContent");
			foot = styleRoot.getChild("Title").getAttributeValue("footContent");
		}else{
			// 读取快速报表
			root = pivotReportDoc.getRootElement();
			title= root.getChildText("title");
			//获取底栏
			foot= root.getChildText("buttomTitle");
			style= root.getChildText("style");
			selectUnit= root.getChildText("units");
			// getChildText returns null only when the element is missing, so an existing but empty
			// title element is kept as "" and not replaced by the default.
			if (title == null){
				title = styleRoot.getChild("Title").getAttributeValue("headContent");
				ConfigDocUtils.addToDocument(pivotReportDoc, "title", title) ;
			}
			if (foot == null){
				
				foot = styleRoot.getChild("Title").getAttributeValue("footContent");
				root.getChild("foot");
				ConfigDocUtils.addToDocument(pivotReportDoc, "buttomTitle", foot) ;
			}
			
			if (style == null ){
				
				style = defaultStyle;
				ConfigDocUtils.addToDocument(pivotReportDoc, "style", defaultStyle) ;
			}else{
				// The style element's text holds the applied style and its name attribute holds
				// the user's choice, which saveBasic writes separately (for example
				// "self_define"); the name wins when present.
				if (root.getChild("style").getAttributeValue("name") != null){
					style =  root.getChild("style").getAttributeValue("name");
				}
			}
			
			if(root.getChildText("rowHeight") == null){
				rowHeight = 25;
				ConfigDocUtils.addToDocument(pivotReportDoc, "rowHeight", String.valueOf(rowHeight)) ;
			}else{
				// Double.valueOf throws NumberFormatException if the stored text is not numeric,
				// which aborts the whole call.
				rowHeight= Double.valueOf(root.getChildText("rowHeight"));
			}
			
			if(root.getChildText("colWidth") == null){
				colWidth = 99;
				ConfigDocUtils.addToDocument(pivotReportDoc, "colWidth", String.valueOf(colWidth)) ;
			}else{
				colWidth= Double.valueOf(root.getChildText("colWidth"));
				// When colWidth exists, the unit is taken from rowHeight's unit attribute and
				// overrides the units element read earlier; if that attribute is missing,
				// selectUnit becomes null and falls to "0" below.
				selectUnit= root.getChild("rowHeight").getAttributeValue("unit");
			}
			if(selectUnit == null){
				selectUnit="0";
				ConfigDocUtils.addToDocument(pivotReportDoc, "units", selectUnit) ;
			}
			
			// The stats, rowDims and colDims elements must already exist, because getChild is
			// dereferenced without a check; only their attributes are defaulted here.
			if (root.getChild("stats").getAttributeValue("statsPosition") == null){
				
				statsPosition= "1";
				root.getChild("stats").setAttribute("statsPosition", statsPosition);
			}else{
				statsPosition= root.getChild("stats").getAttributeValue("statsPosition");
			}
			
			if (root.getChild("rowDims").getAttributeValue("rowStatPosition") == null){
				
				rowStatPosition= "2";
				// Default position "2" is written together with showStat="yes", the same pairing
				// that saveBasic uses, where 2 means bottom for rows and right for columns.
				root.getChild("rowDims").setAttribute("rowStatPosition", rowStatPosition).setAttribute("showStat", "yes");
			}else{
				rowStatPosition= root.getChild("rowDims").getAttributeValue("rowStatPosition");
			}
			
			if (root.getChild("rowDims").getAttributeValue("rowTotalPosition") == null){
				
				rowTotalPosition= "2";
				root.getChild("rowDims").setAttribute("rowTotalPosition", rowTotalPosition).setAttribute("showTotal", "yes");
			}else{
				rowTotalPosition= root.getChild("rowDims").getAttributeValue("rowTotalPosition");
			}
			
			if (root.getChild("colDims").getAttributeValue("colStatPosition") == null){
				
				colStatPosition= "2";
				root.getChild("colDims").setAttribute("colStatPosition", colStatPosition).setAttribute("showStat", "yes");
			}else{
				colStatPosition= root.getChild("colDims").getAttributeValue("colStatPosition");
			}

			if (root.getChild("colDims").getAttributeValue("colTotalPosition") == null){
				
				colTotalPosition = "2";
				root.getChild("colDims").setAttribute("colTotalPosition", colTotalPosition).setAttribute("showTotal", "yes");
			}else{
				colTotalPosition = root.getChild("colDims").getAttributeValue("colTotalPosition");
			}
			// sortPriorityStr and the five header-style slots default to "" both in the JSON and
			// in the document, so that saveBasic finds those elements.
			if(root.getChildText("sortPriorityStr") == null){
				ConfigDocUtils.addToDocument(pivotReportDoc, "sortPriorityStr", "");
			}else{
				sortPriorityStr=root.getChildText("sortPriorityStr");
			}
			if(root.getChildText("rowHeaderStyle") == null){
				ConfigDocUtils.addToDocument(pivotReportDoc, "rowHeaderStyle", "");
			}else{
				// Returns the name attribute, not the element text, because saveBasic may have
				// replaced that text with CSS for a private style.
				if (root.getChild("rowHeaderStyle").getAttributeValue("name") != null){
					rowHeaderStyle =  root.getChild("rowHeaderStyle").getAttributeValue("name");
				}
			}
			
			if(root.getChildText("colHeaderStyle") == null){
				ConfigDocUtils.addToDocument(pivotReportDoc, "colHeaderStyle", "");
			}else{
				if (root.getChild("colHeaderStyle").getAttributeValue("name") != null){
					colHeaderStyle =  root.getChild("colHeaderStyle").getAttributeValue("name");
				}
			}
			
			if(root.getChildText("detailStyle") == null){
				ConfigDocUtils.addToDocument(pivotReportDoc, "detailStyle", "");
			}else{
				if (root.getChild("detailStyle").getAttributeValue("name") != null){
					detailStyle =  root.getChild("detailStyle").getAttributeValue("name");
				}
			}
			
			if(root.getChildText("subSumHeaderStyle") == null){
				ConfigDocUtils.addToDocument(pivotReportDoc, "subSumHeaderStyle", "");
			}else{
				if (root.getChild("subSumHeaderStyle").getAttributeValue("name") != null){
					subSumHeaderStyle =  root.getChild("subSumHeaderStyle").getAttributeValue("name");
				}
			}
			
			if(root.getChildText("sumHeaderStyle") == null){
				ConfigDocUtils.addToDocument(pivotReportDoc, "sumHeaderStyle", "");
			}else{
				if (root.getChild("sumHeaderStyle").getAttributeValue("name") != null){
					sumHeaderStyle =  root.getChild("sumHeaderStyle").getAttributeValue("name");
				}
			}
			
			
		}
		// The JSON key "bottomBar" corresponds to the document element "buttomTitle"; saveBasic
		// reads the same key names back.
		JSONObject basicSetJSON =new JSONObject();
		basicSetJSON.put("title",title);
		basicSetJSON.put("bottomBar",foot);
		basicSetJSON.put("styles",stylefiles);
		basicSetJSON.put("selectStyle",style);
		basicSetJSON.put("rowHeight",rowHeight);
		basicSetJSON.put("colWidth",colWidth);
		basicSetJSON.put("selectUnit",selectUnit);
		basicSetJSON.put("statsPosition",statsPosition);
		basicSetJSON.put("rowStatPosition",rowStatPosition);
		basicSetJSON.put("rowTotalPosition",rowTotalPosition);
		basicSetJSON.put("colStatPosition",colStatPosition);
		basicSetJSON.put("colTotalPosition",colTotalPosition);
		basicSetJSON.put("sortPriorityStr",sortPriorityStr);
		basicSetJSON.put("rowHeaderStyle",rowHeaderStyle);
		basicSetJSON.put("colHeaderStyle",colHeaderStyle);
		basicSetJSON.put("detailStyle",detailStyle);
		basicSetJSON.put("subSumHeaderStyle",subSumHeaderStyle);
		basicSetJSON.put("sumHeaderStyle",sumHeaderStyle);
		
		JSONObject result = new JSONObject();
		result.put("result", Base64Util.Base64Encode(basicSetJSON.toString()));
		return result.toString();
	}
	
	/**
	 * Applies the decoded basicInfo JSON to the document and returns the decoded string. It needs
	 * every element that initBasic defaults, including title, buttomTitle, style, rowHeight,
	 * colWidth, units, stats, rowDims, colDims and the five header-style elements, because each is
	 * reached with getChild and no check. Print settings are written even when basicInfo is empty.
	 */
	public String saveBasic(HttpServletRequest request) throws Exception {
		String basicInfo = Base64Util.Base64Decode(request.getParameter("basicInfo"));
		ReportConfig reportConfig = FastPivotReportService.getReportConfigFromManager(request);
		Document pivotReportDoc = null;
		if (reportConfig != null){
			pivotReportDoc = ((PivotReportConfig)reportConfig).getDoc();
		}
		String title ="",bottomBar="" ,selectStyle = "" ,rowHeight = "" ,colWidth ="", selectUnit = "",statsPosition ="",rowStatPosition="",rowTotalPosition="",colStatPosition="",colTotalPosition="";
		if(basicInfo != null && !"".equals(basicInfo)){
			JSONObject basicJson = new JSONObject(basicInfo);
			// getString throws JSONException when one of the eleven core keys is missing; the five
			// header-style and type pairs are optional and default to "".
			title = basicJson.getString("title");
			bottomBar = basicJson.getString("bottomBar");
			selectStyle = basicJson.getString("selectStyle");
			String realSelectStyle = selectStyle;
			// "self_define" is stored as the text "style_default", while realSelectStyle keeps
			// "self_define" in the name attribute so that initBasic can return the user's choice.
			if ("self_define".equals(selectStyle)){
				selectStyle = "style_default";
			}
			rowHeight = basicJson.getString("rowHeight");
			colWidth = basicJson.getString("colWidth");
			selectUnit = basicJson.getString("selectUnit");
			statsPosition = basicJson.getString("statsPosition");
			rowStatPosition = basicJson.getString("rowStatPosition");
			rowTotalPosition = basicJson.getString("rowTotalPosition");
 			colStatPosition = basicJson.getString("colStatPosition");
			colTotalPosition = basicJson.getString("colTotalPosition");
			String rowHeaderStyle ="",rowHeaderType ="";
			String colHeaderStyle ="",colHeaderType="";
			String detailStyle ="",detailType="";
			String subSumHeaderStyle ="",subSumHeaderType ="";
			String sumHeaderStyle ="",sumHeaderType="";
			if (basicJson.has("rowHeaderStyle")){
				rowHeaderStyle = basicJson.getString("rowHeaderStyle");
			}
			if (basicJson.has("rowHeaderType")){
				rowHeaderType = basicJson.getString("rowHeaderType");
			}
			if (basicJson.has("colHeaderStyle")){
				colHeaderStyle = basicJson.getString("colHeaderStyle");
			}
			if (basicJson.has("colHeaderType")){
				colHeaderType = basicJson.getString("colHeaderType");
			}
			if (basicJson.has("detailStyle")){
				detailStyle = basicJson.getString("detailStyle");
			}
			if (basicJson.has("detailType")){
				detailType = basicJson.getString("detailType");
			}
			if (basicJson.has("subSumHeaderStyle")){
				subSumHeaderStyle = basicJson.getString("subSumHeaderStyle");
			}
			if (basicJson.has("subSumHeaderType")){
				subSumHeaderType = basicJson.getString("subSumHeaderType");
			}
			if (basicJson.has("sumHeaderStyle")){
				sumHeaderStyle = basicJson.getString("sumHeaderStyle");
			}
			if (basicJson.has("sumHeaderType")){
				sumHeaderType = basicJson.getString("sumHeaderType");
			}
			Element pivotElement = pivotReportDoc.getRootElement();
			pivotElement.getChild("title").setText(title);
			pivotElement.getChild("buttomTitle").setText(bottomBar);
			pivotElement.getChild("style").setText(selectStyle).setAttribute("name", realSelectStyle);
			// The same unit is written on rowHeight, colWidth and units, which keeps initBasic's
			// unit lookup through rowHeight consistent.
			pivotElement.getChild("rowHeight").setText(rowHeight).setAttribute("unit", selectUnit);
			pivotElement.getChild("colWidth").setText(colWidth).setAttribute("unit", selectUnit);
			pivotElement.getChild("units").setText(selectUnit);
			// The stats element also receives both total positions, next to statsPosition.
			pivotElement.getChild("stats").setAttribute("statsPosition", statsPosition).setAttribute("rowTotalPosition", rowTotalPosition).setAttribute("colTotalPosition", colTotalPosition);
			String rowShowTotal ="yes";
			// A total position of "0" hides the total; any other value keeps showTotal="yes". For
			// example, rowTotalPosition "2" gives showTotal="yes".
			if ("0".equals(rowTotalPosition)){
				rowShowTotal = "no";
			}
			// Row stat codes: "0" means showStat="no", "1" means top and "2" means bottom. Any
			// other code leaves rowDims untouched, including its total attributes.
			if ("0".equals(rowStatPosition)){
				pivotElement.getChild("rowDims").setAttribute("rowStatPosition", rowStatPosition).setAttribute("rowTotalPosition", rowTotalPosition).setAttribute("showStat", "no").setAttribute("showTotal", rowShowTotal);
			}else if ("1".equals(rowStatPosition)){
				pivotElement.getChild("rowDims").setAttribute("rowStatPosition", rowStatPosition).setAttribute("rowTotalPosition", rowTotalPosition).setAttribute("showStat", "yes").setAttribute("statPosition", "top").setAttribute("showTotal", rowShowTotal);
			}else if ("2".equals(rowStatPosition)){
				pivotElement.getChild("rowDims").setAttribute("rowStatPosition", rowStatPosition).setAttribute("rowTotalPosition", rowTotalPosition).setAttribute("showStat", "yes").setAttribute("statPosition", "bottom").setAttribute("showTotal", rowShowTotal);
			}
		  
		    
			String colShowTotal ="yes";
			if ("0".equals(colTotalPosition)){
				colShowTotal = "no";
			}
		    // Column stat codes follow the same pattern, with "1" meaning left and "2" meaning
		    // right.
		    if ("0".equals(colStatPosition)){
				pivotElement.getChild("colDims").setAttribute("colStatPosition", colStatPosition).setAttribute("colTotalPosition", colTotalPosition).setAttribute("showStat", "no").setAttribute("showTotal", colShowTotal);
			}else if ("1".equals(colStatPosition)){
				pivotElement.getChild("colDims").setAttribute("colStatPosition", colStatPosition).setAttribute("colTotalPosition", colTotalPosition).setAttribute("showStat", "yes").setAttribute("statPosition", "left").setAttribute("showTotal", colShowTotal);
			}else if ("2".equals(colStatPosition)){
				pivotElement.getChild("colDims").setAttribute("colStatPosition", colStatPosition).setAttribute("colTotalPosition", colTotalPosition).setAttribute("showStat", "yes").setAttribute("statPosition", "right").setAttribute("showTotal", colShowTotal);
			}
		    // For type "private" the element text becomes CSS from getPrivateStyle; otherwise the
		    // text is the style name itself. The name and type are always kept as attributes, and
		    // initBasic reads them back from there.
		    pivotElement.getChild("rowHeaderStyle").setText("private".equals(rowHeaderType)?getPrivateStyle(rowHeaderStyle):rowHeaderStyle).setAttribute("name",rowHeaderStyle).setAttribute("type",rowHeaderType);
		    pivotElement.getChild("colHeaderStyle").setText("private".equals(colHeaderType)?getPrivateStyle(colHeaderStyle):colHeaderStyle).setAttribute("name",colHeaderStyle).setAttribute("type",colHeaderType);
		    pivotElement.getChild("detailStyle").setText("private".equals(detailType)?getPrivateStyle(detailStyle):detailStyle).setAttribute("name",detailStyle).setAttribute("type",detailType);
		    pivotElement.getChild("subSumHeaderStyle").setText("private".equals(subSumHeaderType)?getPrivateStyle(subSumHeaderStyle):subSumHeaderStyle).setAttribute("name",subSumHeaderStyle).setAttribute("type",subSumHeaderType);
		    pivotElement.getChild("sumHeaderStyle").setText("private".equals(sumHeaderType)?getPrivateStyle(sumHeaderStyle):sumHeaderStyle).setAttribute("name",sumHeaderStyle).setAttribute("type",sumHeaderType);
		}
		
		String printInfo = request.getParameter("printInfo");
		JSONObject printInfoJson = null;
		if (printInfo != null && !"".equals(printInfo)){
			printInfoJson = new JSONObject(printInfo);
		}
		// setPrintInfo is inherited from IDataAnalysisService and receives the whole request, not
		// the printInfoJson parsed above.
		setPrintInfo(pivotReportDoc, request);
		return basicInfo;
	}
	
	/**
	 * Loads a predefined style fragment by name, wraps it in root and style elements, converts the
	 * result to CSS and keeps the part from the first "{" onward; e.g. ".x{color:red}" becomes
	 * "{color:red}". On any exception the trace is printed and the last value assigned is
	 * returned, which is "" if the lookup itself failed.
	 */
	public String getPrivateStyle(String styleName) {
		Document doc = null;
		String privateStyle = "";
		try {
			privateStyle = StyleManagerDBUtils.getStyleInfo("predefineStyle", styleName);
			privateStyle ="<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><style>"+privateStyle+"</style></root>";
			doc = StyleFileUtils.string2Doc(privateStyle);
			privateStyle = GlobalStyleUtil.transformDocToCss(doc);
			if (privateStyle.indexOf("{") != 0){
				privateStyle = privateStyle.substring(privateStyle.indexOf("{"));
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return privateStyle;
	}
	
	/**
	 * Gives every dim under rowDims, colDims and stats a child element for each style attribute it
	 * carries. Stats dims also get an alarm child. All three container elements must exist.
	 * Non-Element list entries are skipped.
	 */
	public void setPivotDims(Element rootElement){
		Element rowDimsElement = rootElement.getChild("rowDims");
		List rowDimList = rowDimsElement.getChildren("dim");
		for (int i=0; i<rowDimList.size(); i++){
			Object rowDim = rowDimList.get(i);
			if (rowDim instanceof Element) {
				Element rowDimElement = (Element) rowDim;
				addPivotStyle(rowDimElement, "styleName");
				addPivotStyle(rowDimElement, "countStyleString");
				addPivotStyle(rowDimElement, "dcountStyleString");
				addPivotStyle(rowDimElement, "sumStyleString");
				addPivotStyle(rowDimElement, "avgStyleString");
				addPivotStyle(rowDimElement, "maxStyleString");
				addPivotStyle(rowDimElement, "minStyleString");
				
			}
		}
		Element colDimsElement = rootElement.getChild("colDims");
		List colDimList = colDimsElement.getChildren("dim");
		for (int i=0; i<colDimList.size(); i++){
			Object colDim = colDimList.get(i);
			if (colDim instanceof Element) {
				Element colDimElement = (Element) colDim;
				addPivotStyle(colDimElement, "styleName");
				addPivotStyle(colDimElement, "countStyleString");
				addPivotStyle(colDimElement, "dcountStyleString");
				addPivotStyle(colDimElement, "sumStyleString");
				addPivotStyle(colDimElement, "avgStyleString");
				addPivotStyle(colDimElement, "maxStyleString");
				addPivotStyle(colDimElement, "minStyleString");
			}
		}
		
		Element statsDimsElement = rootElement.getChild("stats");
		List statsDimList = statsDimsElement.getChildren("dim");
		for (int i=0; i<statsDimList.size(); i++){
			Object statsDim = statsDimList.get(i);
			if (statsDim instanceof Element) {
				Element statsDimElement = (Element) statsDim;
				addPivotStyle(statsDimElement, "styleName");
				addPivotStyle(statsDimElement, "statStyleString");
				addPivotAlarm(statsDimElement);
				
			}
		}
	}
	
	/**
	 * Copies the attribute into a child element of the same name, with name, type and text. A
	 * "_private" prefix sets the type to private and turns the text into CSS, a "_global" prefix
	 * sets it to global, and any other value gets type "". A missing attribute adds nothing. An
	 * existing child is updated in place, so a repeated apply does not duplicate it; e.g.
	 * styleName="_global_red" gives <styleName name="_global_red"
	 * type="global">_global_red</styleName>.
	 */
	public void addPivotStyle(Element dimElement, String styleName){
		String styleType = "";
		String styleStr = dimElement.getAttributeValue(styleName);
		if (styleStr != null){
			if (!"".equals(styleStr)){
				if (styleStr.startsWith("_private")){
					styleType ="private";
				}else if (styleStr.startsWith("_global")){
					styleType ="global";
				}
			}
			try {
				if(dimElement.getChild(styleName) != null){
					dimElement.getChild(styleName).setAttribute("name", styleStr).setAttribute("type", styleType).setText("private".equals(styleType)?getPrivateStyle(styleStr):styleStr);
				}else{
					Element styleElement = new Element(styleName);
					styleElement.setAttribute("name", styleStr).setAttribute("type", styleType).setText("private".equals(styleType)?getPrivateStyle(styleStr):styleStr);
					dimElement.addContent(styleElement);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * Decodes the Base64 alarmString attribute as JSON and copies colorResult's expBackColor and
	 * expForeColor into an alarm child, creating the child or updating the existing one. Missing
	 * keys give blank colors. A decode or parse error prints its trace, and no alarm child is
	 * written.
	 */
	public void addPivotAlarm(Element dimElement){
		String alarmString = dimElement.getAttributeValue("alarmString");
		if (alarmString != null){
			try {
				String expBackColor = "";
				String expForeColor = "";
				if (alarmString != ""){
					alarmString = Base64Util.Base64Decode(alarmString);
					JSONObject alarmJson = new JSONObject(alarmString);
					// Without colorResult an empty object is used, so both colors fall back to ""
					// and no exception is thrown.
					JSONObject colorResult = alarmJson.has("colorResult")?alarmJson.getJSONObject("colorResult"):new JSONObject();
					expBackColor = colorResult.has("expBackColor")?colorResult.getString("expBackColor"):"" ;
					expForeColor = colorResult.has("expForeColor")?colorResult.getString("expForeColor"):"" ;
				}
				
				if(dimElement.getChild("alarm") != null){
					dimElement.getChild("alarm").setAttribute("expBackColor", expBackColor).setAttribute("expForeColor", expForeColor);
				}else{
					Element alarmElement = new Element("alarm");
					alarmElement.setAttribute("expBackColor", expBackColor).setAttribute("expForeColor", expForeColor);
					dimElement.addContent(alarmElement);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	
	/**
	 * Returns the inherited getPrintInfo JSON for the document. A getDoc failure is printed, and
	 * null is then passed on.
	 */
	public String initPrintSet(HttpServletRequest request) throws Exception {
		PivotReportConfig reportConfig = (PivotReportConfig)FastPivotReportService.getReportConfigFromManager(request);
		Document pivotReportDoc = null;
		try {
			pivotReportDoc = reportConfig.getDoc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject printJson = getPrintInfo(pivotReportDoc);
		return printJson.toString();
	}
	
	
	/**
	 * Writes the request's print settings into the document through the inherited setPrintInfo and
	 * always returns "".
	 */
	public String savePrint(HttpServletRequest request) throws Exception {
		PivotReportConfig reportConfig = (PivotReportConfig)FastPivotReportService.getReportConfigFromManager(request);
		Document pivotReportDoc = null;
		try {
			pivotReportDoc = reportConfig.getDoc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		setPrintInfo(pivotReportDoc, request);
		return "";
	}
	
	/**
	 * Field filter data comes entirely from a PivotFieldFilterData built from the request.
	 */
	public String getFieldFiterData(HttpServletRequest request) throws Exception {
		FieldFilterData ffd = new PivotFieldFilterData(request);
		return ffd.getFieldDataXml();
	}

	/**
	 * Returns the Base64-encoded sortPriorityStr text. With no document, the empty string is
	 * encoded.
	 */
	public String getSortPriority(HttpServletRequest request) throws Exception{
		PivotReportConfig reportConfig = (PivotReportConfig)FastPivotReportService.getReportConfigFromManager(request);
		Document pivotReportDoc = null;
		try {
			pivotReportDoc = reportConfig.getDoc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String sortPriorityStr="";
		if (pivotReportDoc != null){
			 sortPriorityStr = pivotReportDoc.getRootElement().getChildText("sortPriorityStr");
		}
		return Base64Util.Base64Encode(sortPriorityStr);
	}
	/**
	 * Stores the sortPriority parameter as it was sent, without Base64 decoding, and always
	 * returns null.
	 */
	public String saveSortPriority(HttpServletRequest request) throws Exception{
		String sortPriority = request.getParameter("sortPriority");
		PivotReportConfig reportConfig = (PivotReportConfig)FastPivotReportService.getReportConfigFromManager(request);
		Document pivotReportDoc = null;
		try {
			pivotReportDoc = reportConfig.getDoc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		ConfigDocUtils.addToDocument(pivotReportDoc, "sortPriorityStr", sortPriority) ;
		return null;
	}
	public String getCommonQueryInfo(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return new PivotReportService().getCommonQueryInfo(request, response);
	} 
	
	/**
	 * Turns the edited layout into a full pivot configuration. The order matters: the defaults are
	 * filled first, then fields are merged, dims are styled, dataset, query and parameter elements
	 * are added, the config is reloaded, and finally the model may be built. The return value is
	 * PivotMDAOperate.execApply's result or "OK".
	 */
	public String applyReport(HttpServletRequest request) throws Exception {
		String dataAnalyseId = request.getParameter("dataAnalyseId");
		String sortPriorityStr =  Base64Util.Base64Decode("sortPriorityStr", request) ;
		String fieldConfig = Base64Util.Base64Decode(request.getParameter("fieldConfig"));
		
		//生成基本设置，打印设置配置参数
		initBasic(request);
		// Both init calls are made only for their side effect of adding default elements to the
		// document; their return values are discarded.
		initPrintSet(request);
		//组装快速报表配置 
		ReportConfig reportConfig = FastPivotReportService.getReportConfigFromManager(request);
		Document reportConfig_doc = ((PivotReportConfig)reportConfig).getDoc();
		Element graphInfo =null;
		if (reportConfig_doc != null){
			graphInfo = reportConfig_doc.getRootElement().getChild("graphInfo");
		}
		Element querys =null;
		if (reportConfig_doc != null){
			querys = reportConfig_doc.getRootElement().getChild("querys");
		}
		// The realDataset element must exist; its text is serialized dataset XML whose root
		// attributes datasource, name and type drive the rest of this method.
		Document datasetDoc = XMLTools.string2Doc(reportConfig_doc.getRootElement().getChild("realDataset").getText());
		Document configDoc = reportConfig_doc;
		PivotReportService ps = new PivotReportService();
		// setDispValue runs here on the unmerged document and again after the merge, once the
		// dataset and query elements are in place.
		ps.setDispValue(configDoc, datasetDoc.getRootElement().getAttributeValue("datasource"), datasetDoc.getRootElement().getAttributeValue("name"));
		
		Element root = datasetDoc.getRootElement();
		String datasourceName = root.getAttributeValue("datasource");//配置的数据源
		String datasetName = root.getAttributeValue("name");//配置的数据集
		String dataSetType = root.getAttributeValue("type");
		Document fieldDoc = XMLTools.string2Doc(fieldConfig);


		//只添加元素，不添加文本
		List filedList = fieldDoc.getRootElement().getChildren();
		// Each top-level element of fieldConfig replaces the same-named element in the config or
		// is appended when none exists. For rowDims, colDims and stats, the position attributes
		// already in the document are carried onto the incoming copy, so settings saved by
		// saveBasic survive a layout change; e.g. a stored rowDims with rowStatPosition="1",
		// showStat="yes" and statPosition="top" passes all three to the new rowDims.
		Element rootElement =  configDoc.getRootElement();
		for (int i = 0; i< filedList.size(); i++){
			Object obj = filedList.get(i);
			if (obj instanceof Element) {
				// Cloning is required because JDOM refuses to add an element that still belongs to
				// another parent.
				Element fieldEle = (Element)((Element) obj).clone();
				String fieldName = fieldEle.getName();
				if (rootElement.getChild(fieldName) != null){
					if ("rowDims".equals(fieldName)){
						Element rootFieldEle = rootElement.getChild(fieldName);
						if (rootFieldEle.getAttributeValue("rowStatPosition") != null){
							// showStat and showTotal are copied together with their position
							// attribute, since initBasic and saveBasic always write them as a pair.
							fieldEle.setAttribute("rowStatPosition", rootFieldEle.getAttributeValue("rowStatPosition")).setAttribute("showStat", rootFieldEle.getAttributeValue("showStat"));
						}
						if (rootFieldEle.getAttributeValue("rowTotalPosition") != null){
							fieldEle.setAttribute("rowTotalPosition", rootFieldEle.getAttributeValue("rowTotalPosition")).setAttribute("showTotal", rootFieldEle.getAttributeValue("showTotal"));
						}
								
								
						if (rootFieldEle.getAttributeValue("statPosition") != null) fieldEle.setAttribute("statPosition", rootFieldEle.getAttributeValue("statPosition"));
					}else if ("colDims".equals(fieldName)){
						Element rootFieldEle = rootElement.getChild(fieldName);
						if (rootFieldEle.getAttributeValue("colStatPosition") != null){
							fieldEle.setAttribute("colStatPosition", rootFieldEle.getAttributeValue("colStatPosition")).setAttribute("showStat", rootFieldEle.getAttributeValue("showStat"));
						}
						if (rootFieldEle.getAttributeValue("colTotalPosition") != null){
							fieldEle.setAttribute("colTotalPosition", rootFieldEle.getAttributeValue("colTotalPosition")).setAttribute("showTotal", rootFieldEle.getAttributeValue("showTotal"));
						}
						
						if (rootFieldEle.getAttributeValue("statPosition") != null) fieldEle.setAttribute("statPosition", rootFieldEle.getAttributeValue("statPosition"));
					}else if ("stats".equals(fieldName)){
						Element rootFieldEle = rootElement.getChild(fieldName);
						if (rootFieldEle.getAttributeValue("statsPosition") != null){
							fieldEle.setAttribute("statsPosition", rootFieldEle.getAttributeValue("statsPosition"));
						}
					}
					// removeChild removes only the first child with that name, so one old element
					// is swapped for the incoming one.
					rootElement.removeChild(fieldName);
					rootElement.addContent(fieldEle);
					// The newline text node separates appended elements in the serialized XML.
					rootElement.addContent("\n");
				}else{
					rootElement.addContent(fieldEle);
					rootElement.addContent("\n");
				}
				
			}
			
		}
		// Runs after the merge so that newly supplied dims also receive their style and alarm
		// children.
		setPivotDims(rootElement);
		// Old dataset containers are removed; a single dataset element is added again below from a
		// clone of the realDataset root.
		rootElement.removeChild("datasets");
		rootElement.removeChild("dataset");
		ps.getCommonQueryJson(configDoc, dataAnalyseId, request);
		addToDocument(configDoc,"mainDataSourceName",datasourceName);
		addToDocument(configDoc,"mainDatasetName",datasetName);
		addToDocument(configDoc,"colWidthArrayString","");
		// Only a non-empty decoded sort order overwrites or creates sortPriorityStr; an empty one
		// keeps what the document already holds.
		if (!"".equals(sortPriorityStr)){
			if (configDoc.getRootElement().getChild("sortPriorityStr") != null){
				configDoc.getRootElement().getChild("sortPriorityStr").setText(sortPriorityStr);
			}else{
				addToDocument(configDoc,"sortPriorityStr",sortPriorityStr);
			}
		}
		Element datasetElement = (Element)datasetDoc.getRootElement().clone();
		addToDocument(configDoc,datasetElement,"dataset");
		addToDocument(configDoc,"querys",ps.getQuerys((PivotReportConfig)reportConfig, dataAnalyseId));
		//设置参数
		addToDocument(configDoc,"params",genParamsElement(request));
		addToDocument(configDoc,"datasetType",dataSetType);
		addToDocument(configDoc,"canPick","1");
		addToDocument(configDoc,"canFilter","2");
		addToDocument(configDoc,"canAggregate","4");
		addToDocument(configDoc,"dbType",getDBType(datasourceName));
		addToDocument(configDoc, "realDataset", XMLTools.doc2Strng(datasetDoc));
		ps.setDispValue(configDoc, datasourceName, datasetName);
		// The top-level statPosition is given "2" only when absent, so an existing value is left
		// as it is.
		if (configDoc.getRootElement().getChild("statPosition") == null){
			ConfigDocUtils.addToDocument(configDoc, "statPosition", String.valueOf(2)) ;
		}
		//设置FastReportconfig 重新加载多维报表
		((PivotReportConfig)reportConfig).setDoc(configDoc);
		Map<String,Object> customMap = new HashMap<String,Object>();
		customMap.put("request",request);
		((PivotReportConfig)reportConfig).reload(configDoc,customMap);
		
		String result ="";
		String notCreateData = request.getParameter("notCreateData");
		// A missing notCreateData, or "false", builds the multidimensional model and returns its
		// result; any other value, e.g. "true", skips the build and returns "OK".
		if(notCreateData == null || "false".equals(notCreateData)){
			//建立多维模型
			PivotMDAOperate pmda = new PivotMDAOperate(request,configDoc);
			result = pmda.execApply();
		}else{
			result = "OK";
		}
		
		return result;
	}
	
	/**
	 * This and the following graph methods pass the request and response straight to a
	 * PivotReportService and return its string unchanged.
	 */
	public String getGraphsConfig(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return reportService.getGraphConfig(request, response);
	}

	public String saveGraphsConfig(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return reportService.saveGraph(request, response);
	}
	
	public String showGraphs(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return reportService.createGraphImageByDefine(request, response);
	}
	
	public String isHasGraphs(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return reportService.graphExist(request, response);
	}

	/**
	 * Flash preview, category data and series data use a new PivotReportService instance rather
	 * than the shared field.
	 */
	public String isPrevFlashGraphs(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return new PivotReportService().previewFlashGraph(request, response);
	}

	public String prevDMGraphs(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return reportService.previewGraph(request, response);
	}
	
	public String getGraphData(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return reportService.getGraphData(request, response);
	}

	/**
	 * Always returns null without reading the request.
	 */
	public String switchSery(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return null;
	}

	public String getCategoryData(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return new PivotReportService().getGraphCategory(request, response);
	}

	public String getSeryData(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return new PivotReportService().getGraphSery(request, response);
	}
	
	public String saveCommonQuery(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return reportService.saveCommonQuery(request, response);
	}

	public String deleteGraph(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return reportService.deleteGraph(request, response);
	}

	/**
	 * Selects dataset fields for a resource described by the Base64 dataSetJson parameter. When
	 * the JSON is present but has no resType, "10024" is assumed. Without dataSetJson the type
	 * stays "", no branch matches, and the Base64 of "" is returned.
	 */
	public String getSelectDataSet(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		String dataAnalyseId = request.getParameter("dataAnalyseId");
		if(dataAnalyseId == null) dataAnalyseId = "tempID";
		String dataSetJson = request.getParameter("dataSetJson");
		String datasetInfo = "";
		String dataSetType ="";
		JSONObject dataSetJsonObject = new JSONObject();
		if (dataSetJson!=null&&!"".equals(dataSetJson)){
			dataSetJsonObject = new JSONObject(Base64Util.Base64Decode(dataSetJson));
			dataSetType = dataSetJsonObject.has("resType")?dataSetJsonObject.getString("resType"):"10024";
			try {
				// The dataset name is the file name of resServerPath without its extension; e.g.
				// "/res/sales/orders.xml" gives "orders". Any failure here, such as a name with no
				// dot, leaves datasetInfo as "".
				String resServerPath =dataSetJsonObject.has("resServerPath")?dataSetJsonObject.getString("resServerPath"):""; 
				String fileName = resServerPath.substring(resServerPath.lastIndexOf("/")+1);
				datasetInfo = fileName.substring(0, fileName.lastIndexOf("."));
			} catch (Exception e) {
			}
			
		}
		String dataSetResult = "";
		String reportDefineId = Base64Util.Base64Decode(request.getParameter("reportDefineId"));
		Map<String,Object> customMap = new HashMap<String,Object>();
		customMap.put("request",request);
		// The first two branches replace the cached config for reportDefineId with a new one
		// before listing fields, so earlier edits held by the manager for that id are dropped.
		// They differ in the config class, the loader and the file type passed (1 or 3).
		if ("10024".equals(dataSetType)){
			ReportConfig reportConfig = new PivotReportConfig(customMap);
			ReportConfigManager.getInstance().refreshCacheConfig(reportDefineId,reportConfig);
			int fileType = 1;
			dataSetResult = new PivotGetDataset().getChooseFields(request,fileType, dataAnalyseId,reportDefineId,datasetInfo,datasetInfo);
		}else if("10025".equals(dataSetType)){
			ReportConfig reportConfig = new FastReportConfig(customMap);
			ReportConfigManager.getInstance().refreshCacheConfig(reportDefineId,reportConfig);
			dataSetResult = new FastGetDataset().getChooseFields(request, 3, dataAnalyseId,  reportDefineId,  datasetInfo, datasetInfo);
		}else if("10023".equals(dataSetType)){
			// The "10023" branch only constructs a TableManager, so dataSetResult stays "".
			new TableManager();
		}
		return Base64Util.Base64Encode(dataSetResult);
	}

	public String getAlreadyChooseDataSet(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// parseInt throws NumberFormatException when resType is missing or not numeric.
		int resType = Integer.parseInt(request.getParameter("resType"));
		ReportConfig reportConfig = FastPivotReportService.getReportConfigFromManager(request);
		String dataAnalyseId = request.getParameter("dataAnalyseId");
		if(dataAnalyseId == null) dataAnalyseId = "tempID";
		String reportDefineId = Base64Util.Base64Decode(request.getParameter("reportDefineId"));
		String dataSetResult = "";
		String datasetInfo = "";
		String reportConfigResult = "";
		// Only resType 14 loads the chosen fields; any other value returns an empty dataSet next
		// to the current config XML.
		if (14 == resType) {
			//快速多维表type=2
			dataSetResult = new PivotGetDataset().getChooseFields(request,2, dataAnalyseId,reportDefineId,datasetInfo,datasetInfo); 
		}
		
		// The config from the manager is serialized directly, so it must already be registered for
		// this request.
		reportConfigResult = XMLTools.doc2Strng(reportConfig.getDoc());
		// Both parts are Base64-encoded separately inside a plain JSON object with the keys
		// "dataSet" and "reportConfig".
		JSONObject rtnJSONObject = new JSONObject();
		rtnJSONObject.put("dataSet", Base64Util.Base64Encode(dataSetResult));
		rtnJSONObject.put("reportConfig", Base64Util.Base64Encode(reportConfigResult));
		return rtnJSONObject.toString();
	}

}
