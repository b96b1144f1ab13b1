/*
 * Writes chart settings into XML and turns chart data into either a PNG image or chart HTML.
 * buildPivotGraphXmlInfo and buildGraphXmlInfo replace the graphInfo element of the report
 * document held by FastPivotReportService for the current request. buildFashGraphXml writes a
 * standalone root/graphInfo file whose category, ser and serValue children are what
 * processFlashGraph reads back when given a file name. processGraph splits comma-separated
 * category, series and value strings into Sequences, fills chart parameters from JSON or from a
 * template report, and paints the chart into a PNG. File access goes through the IDataReader and
 * IDataWriter from IOManagerUtils.
 */
package com.ixrotor.appalone.utils;

import com.raq.dm.Sequence;
import com.runqian.report4.model.expression.graph.StatisticDMGraph;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.dmgraph.DMImageValue;
import com.runqian.report4.usermodel.dmgraph.DMParamValues;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.fastreport.FastReportService;
import com.ixrotor.fastreport.vo.FastGraphInfo;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.pivot.PivotReportService;
import com.ixrotor.pivot.vo.PivotGraphInfo;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.show.domain.ReportConfig;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.show.domain.pivot.PivotReportConfig;
import com.ixrotor.show.utils.FlashChartUtils;
import com.ixrotor.tools.XMLTools;
import com.ixrotor.utils.FastPivotReportService;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphUtils {
	
	
	/**
	 * Any existing graphInfo is removed before the new one is appended, so the document keeps one
	 * such element. pivotId is not read. vAlign, hAlign and resizeType are added empty. Exceptions
	 * are printed and swallowed; if one is thrown after the removal, the document is left with no
	 * graphInfo.
	 */
	public static void buildPivotGraphXmlInfo(PivotGraphInfo info, String pivotId,
			HttpServletRequest request) {
		if (info == null) {
			return;
		}
		
		String raqName = info.getRealRaqName();
		
		try {
			PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService.getReportConfigFromManager(request);
			Document doc = pivotConfig.getDoc();
			Element tempGraphInfoElement = doc.getRootElement().getChild("graphInfo");
			if(tempGraphInfoElement != null) {
				doc.getRootElement().removeChild("graphInfo");
			}
			Element graphInfoElt = new Element("graphInfo");
			Element vAlignElt = new Element("vAlign");
			Element hAlignElt = new Element("hAlign");		
			Element resizeTypeElt = new Element("resizeType");
			
			Element graphTypeElt = new Element("graphType");
			graphTypeElt.addContent(info.getGraphType());
			Element reportModelNameElt = new Element("reportModelName");
			reportModelNameElt.addContent(info.getReportModelName());
			Element titleElt = new Element("title");
			titleElt.addContent(info.getTitle());
			Element xTitleElt = new Element("xTitle");
			xTitleElt.addContent(info.getHtitle());
			Element yTitleElt = new Element("yTitle");
			yTitleElt.addContent(info.getNumtitle());
			Element alarmElt = new Element("alarm");
			alarmElt.addContent(info.getWarm());
			Element sourceRaqNameElt = new Element("sourceRaqName");
			sourceRaqNameElt.addContent(raqName);
			Element sourceRaqTypeElt = new Element("sourceRaqType");
			sourceRaqTypeElt.addContent("privotRP");
			Element categoryInfoElt = new Element("categoryInfo");
			categoryInfoElt.addContent(info.getCategory_value_s());
			
			Element categorySelectAll = new Element("categorySelectAll");
			categorySelectAll.addContent(info.getCategorySelectAll() + "");			
			
			Element seryInfoElt = new Element("seryInfo");
			seryInfoElt.addContent(info.getSery_value_s());
			Element itemIndexElt = new Element("itemIndex");
			// Joins the three indexes with commas, for example category count 2, series number 1
			// and value index 0 give "2,1,0".
			itemIndexElt.addContent(info.getPivotGraphCategoryNum() + "," + info.getSery_num() + "," + info.getSeryValueIndex());
			Element paramValues = new Element("paramValues");
			paramValues.addContent(info.getParamValues());
			graphInfoElt.addContent(paramValues);
			graphInfoElt.addContent(vAlignElt);
			graphInfoElt.addContent(hAlignElt);
			graphInfoElt.addContent(resizeTypeElt);
			graphInfoElt.addContent(graphTypeElt);
			graphInfoElt.addContent(reportModelNameElt);
			
			
			graphInfoElt.addContent(titleElt);
			graphInfoElt.addContent(xTitleElt);
			graphInfoElt.addContent(yTitleElt);
			
			graphInfoElt.addContent(alarmElt);
			graphInfoElt.addContent(sourceRaqNameElt);
			graphInfoElt.addContent(sourceRaqTypeElt);
			graphInfoElt.addContent(categoryInfoElt);
			
			graphInfoElt.addContent(categorySelectAll);
			
			graphInfoElt.addContent(seryInfoElt);
			graphInfoElt.addContent(itemIndexElt);
			graphInfoElt.addContent(GraphUtils.makeTextElement("categoryColumn", info.getPivotCategoryFieldNames(), null, null));
			graphInfoElt.addContent(GraphUtils.makeTextElement("seryColumn",     info.getPivotSeryFieldNames(), null, null));
			graphInfoElt.addContent(GraphUtils.makeTextElement("statColumn",     info.getPivotStatFieldNames(), null, null));
			graphInfoElt.addContent(GraphUtils.makeTextElement("md5",            info.getMd5(), null, null));
			graphInfoElt.addContent(GraphUtils.makeTextElement("width",          info.getCurrBlockWidth() + "", null, null));
			graphInfoElt.addContent(GraphUtils.makeTextElement("height",         info.getCurrBlockHeight() + "", null, null));
			graphInfoElt.addContent(GraphUtils.makeTextElement("categoryNum",    info.getPivotGraphCategoryNum() + "",  null, null));
			graphInfoElt.addContent(GraphUtils.makeTextElement("seryNum",		 info.getSery_num() + "",  null, null));
					
			doc.getRootElement().addContent(graphInfoElt);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Fast-report counterpart of buildPivotGraphXmlInfo with the same replace-then-append order.
	 * It also writes graphConfigStyle, graphColorStyle and statType, marks the source as "fastRP",
	 * and writes a fixed seryNum of "3" instead of a value from info. FastRID is not read. Errors
	 * are printed and swallowed.
	 */
	public static void buildGraphXmlInfo(FastGraphInfo info, String FastRID, HttpServletRequest request) {
		if (info == null) {
			return;
		}
		String raqName = info.getSourceRaqRealName();
		try {
			FastReportConfig fastConfig = (FastReportConfig) FastPivotReportService.getReportConfigFromManager(request);
			Document doc = fastConfig.getDoc();
			Element tempGraphInfoElement = doc.getRootElement().getChild("graphInfo");
			if(tempGraphInfoElement != null) {
				doc.getRootElement().removeChild("graphInfo");
			}
			Element graphInfoElt = new Element("graphInfo");
			Element vAlignElt = new Element("vAlign");
			Element hAlignElt = new Element("hAlign");		
			Element resizeTypeElt = new Element("resizeType");
			
			Element graphTypeElt = new Element("graphType");
			graphTypeElt.addContent(info.getGraphType());
			Element reportModelNameElt = new Element("reportModelName");
			reportModelNameElt.addContent(info.getReportModelName());
			Element titleElt = new Element("title");
			titleElt.addContent(info.getTitle());
			Element xTitleElt = new Element("xTitle");
			xTitleElt.addContent(info.getHtitle());
			Element yTitleElt = new Element("yTitle");
			yTitleElt.addContent(info.getNumtitle());
			Element alarmElt = new Element("alarm");
			alarmElt.addContent(info.getWarm());
			Element sourceRaqNameElt = new Element("sourceRaqName");
			sourceRaqNameElt.addContent(raqName);
			Element sourceRaqTypeElt = new Element("sourceRaqType");
			sourceRaqTypeElt.addContent("fastRP");
			Element categoryInfoElt = new Element("categoryInfo");
			categoryInfoElt.addContent(info.getCategoryValues());
			
			Element cateSelectAll  =  new Element("categorySelectAll"); 
			cateSelectAll.addContent(info.isCategorySelectAll() + "");
			
			Element seryInfoElt = new Element("seryInfo");
			seryInfoElt.addContent(info.getSeryNamesValue());
			Element itemIndexElt = new Element("itemIndex");
			itemIndexElt.addContent(info.getFastGraphCategoryNum() + "," + info.getSeryIndex() + "," + info.getSeryValueIndex());
			
			Element paramValues = new Element("paramValues");
			paramValues.addContent(info.getParamValues());
			
			Element graphConfigStyle = new Element("graphConfigStyle");
			graphConfigStyle.addContent(info.getGraphConfigStyle());
			
			Element graphColorStyle = new Element("graphColorStyle");
			graphColorStyle.addContent(info.getGraphColorStyle());
			
			graphInfoElt.addContent(paramValues);
			graphInfoElt.addContent(graphConfigStyle);
			graphInfoElt.addContent(graphColorStyle);
			
			graphInfoElt.addContent(vAlignElt);
			graphInfoElt.addContent(hAlignElt);
			graphInfoElt.addContent(resizeTypeElt);
			graphInfoElt.addContent(graphTypeElt);
			graphInfoElt.addContent(reportModelNameElt);
			graphInfoElt.addContent(titleElt);
			graphInfoElt.addContent(xTitleElt);
			graphInfoElt.addContent(yTitleElt);
			
			graphInfoElt.addContent(alarmElt);
			graphInfoElt.addContent(sourceRaqNameElt);
			graphInfoElt.addContent(sourceRaqTypeElt);
			graphInfoElt.addContent(categoryInfoElt);
			graphInfoElt.addContent(cateSelectAll);
			graphInfoElt.addContent(seryInfoElt);
			graphInfoElt.addContent(itemIndexElt);
			graphInfoElt.addContent(GraphUtils.makeTextElement("categoryColumn", info.getFastGraphCategoryFieldName(), null, null));
			graphInfoElt.addContent(GraphUtils.makeTextElement("seryColumn",     info.getFastGraphSeryFieldName(), null, null));
			graphInfoElt.addContent(GraphUtils.makeTextElement("statColumn",     info.getFastGraphStatFieldName(), null, null));
			graphInfoElt.addContent(GraphUtils.makeTextElement("statType",		 info.getFastGraphStatType(), null, null));
			graphInfoElt.addContent(GraphUtils.makeTextElement("md5",            info.getMd5(), null, null));
			graphInfoElt.addContent(GraphUtils.makeTextElement("width",          info.getCurrBlockWidth() + "", null, null));
			graphInfoElt.addContent(GraphUtils.makeTextElement("height",         info.getCurrBlockHeight() + "", null, null));
			graphInfoElt.addContent(GraphUtils.makeTextElement("categoryNum",    info.getFastGraphCategoryNum() + "",  null, null));
			graphInfoElt.addContent(GraphUtils.makeTextElement("seryNum",		 "3",  null, null));
					
			doc.getRootElement().addContent(graphInfoElt);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Builds an element holding text plus optional attributes. attrValues must be at least as long
	 * as attrNames, because both are read by the same index. Every caller in this class passes
	 * null for both arrays, so no attributes are set.
	 */
	private static Element makeTextElement(String name, String text, String[] attrNames, String[] attrValues) {
		Element rlt = new Element(name);
		rlt.setText(text);
		if(attrNames!=null) {
			for(int i=0; i<attrNames.length; i++) {
				rlt.setAttribute(attrNames[i], attrValues[i]);
			}
		}
		return rlt;
	}
	/**
	 * Builds a new document of the form root/graphInfo/{graphType, category, ser, serValue, width,
	 * height, paramValues} and writes it as UTF-8 through writerFile. The category, ser and
	 * serValue children are the names that the file branch of processFlashGraph(int, String,
	 * HttpServletRequest) reads. title, xTitle, yTitle and alarm are not written. Failures are
	 * printed and then rethrown to the caller.
	 */
	public static void buildFashGraphXml(String xmlPath,String graphType,String category,String ser,String serValue,int width,int height,String title,String xTitle,String yTitle,String alarm,String paramValues) throws Exception{
		
		try{
			Document doc = new Document();
			Element graphInfoElt = new Element("graphInfo");
			Element graphTypeElt = new Element("graphType");
			graphTypeElt.addContent(graphType);
			Element categoryElt = new Element("category");
			categoryElt.addContent(category);
			Element serElt = new Element("ser");
			serElt.addContent(ser);
			Element serValueElt = new Element("serValue");
			serValueElt.addContent(serValue);
			Element widthElt = new Element("width");
			widthElt.addContent(width + "");
			Element heightElt = new Element("height");
			heightElt.addContent(height + "");
			Element paramValuesElt = new Element("paramValues");
			paramValuesElt.addContent(paramValues);
			
			graphInfoElt.addContent(graphTypeElt);
			graphInfoElt.addContent(categoryElt);
			graphInfoElt.addContent(serElt);
			graphInfoElt.addContent(serValueElt);
			graphInfoElt.addContent(widthElt);
			graphInfoElt.addContent(heightElt);
			graphInfoElt.addContent(paramValuesElt);
			Element root = new Element("root");
			root.addContent(graphInfoElt);
			
			doc.addContent(root);
			String xmlStr = XMLTools.doc2Strng(doc);
			
			writerFile(xmlPath, xmlStr);
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Encodes content as UTF-8 and writes it to filePath through a writer from IOManagerUtils.
	 * Write failures are printed and rethrown. Errors from closing the stream and writer are only
	 * printed, so a failed close does not hide an earlier exception.
	 */
	public static void writerFile(String filePath ,String content) throws IOException{	
		
		IDataWriter dataWriter = null;
		OutputStream os = null;
		try {
			dataWriter = IOManagerUtils.getWriter();
			os = dataWriter.getOutputStream(filePath);
			os.write(content.getBytes("utf-8"));		
			//有out流就存在缓存 这个时候一定要是用flush()方法来刷新， 
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();			
			throw e;
		}finally{
			// The stream is closed before its writer.
			try{
				if(os != null)
					os.close();
				if(dataWriter != null)
					dataWriter.close();
			}catch(IOException e1){
				e1.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Passes an empty paramValues, which makes the full overload take its parameters from the
	 * graph template instead of from JSON.
	 */
	public static void processGraph(String imagePath, String graphType, String reportModelName,
			String categoryString, String serString, String serValueString, int width, int height,
			String title, String xTitle, String yTitle, String alarm) throws Exception {
		processGraph(imagePath, graphType, reportModelName, categoryString, serString, serValueString, width, height,
				title, xTitle, yTitle, alarm, "");
	}
	
	/**
	 * Passes the given graphInfo element and data strings straight to a new FlashChartUtils, and
	 * the HTML it calculates becomes the result.
	 */
	public static String processFlashGraph(String xmlPath, Element graphInfoElement,
			String categoryStr, String seryStr, String seryValue, HttpServletRequest request) throws Exception{
		
		FlashChartUtils fu = new FlashChartUtils();
		return fu.calculateHTML(graphInfoElement, xmlPath, categoryStr, seryStr, seryValue, request);		
	}
	/**
	 * resType 12 or 10011 selects the fast-graph folder and 14 selects the pivot-graph folder; any
	 * other value leaves xmlPath empty. Errors are printed, and the method then returns an empty
	 * string.
	 */
	public static String processFlashGraph(int resType,String xmlName, HttpServletRequest request) {
		
		String xmlPath ="";
		if(12==resType || 10011== resType){
			xmlPath = NGRPathUtils.getFastGraphPath();
		}else if(14 == resType){

			xmlPath = NGRPathUtils.getPivotGraphPath();
		}
		
		// A reportDefineId counts as Base64 only if decoding it and encoding it again gives back
		// the same string; only then is the decoded value used. A value that fails to decode, or
		// does not round-trip, is kept as received.
		String reportDefineId = request.getParameter("reportDefineId");
		String tmpReportDefineId = reportDefineId ;
		try {
			tmpReportDefineId = Base64Util.Base64Decode(reportDefineId);
		} catch (Exception e) {
			//不处理
		}
		if(reportDefineId != null && reportDefineId.equals(Base64Util.Base64Encode(tmpReportDefineId))){
			reportDefineId = tmpReportDefineId;
		}
		
		
		String rtnFlashInfo = "";
		String serValue = "";
		String categorys = "";
		String serys	 = "";
		try {
			// The output name encodes reportDefineId in Base64, so the temp file name depends only
			// on the report id.
			String targetPath = xmlPath + "temp/" + "graph_" + Base64Util.Base64Encode(reportDefineId) + ".xml";
			Element element = null;
			// With no xmlName, the graph definition comes from the report document kept for this
			// request, and the data comes from the fast or pivot service's JSON. In that case
			// resType 12, 10011 or 14 is required for the three keys to be found.
			if(xmlName == null || "".equals(xmlName)){
				
				ReportConfig reportConfig = FastPivotReportService.getReportConfigFromManager(request);				
				Document xmlDoc = reportConfig.getDoc();
				element = xmlDoc.getRootElement().getChild("graphInfo");
				JSONObject graphJson = new JSONObject();
				if(resType == 12 || resType == 10011){
					 graphJson = new FastReportService().createGraphData(request);
				}else if(resType == 14){
					graphJson = new PivotReportService().createGraphData(request);
					
				}
				serValue = graphJson.getString("serValueString");
				categorys = graphJson.getString("categoryValues");
				serys = graphJson.getString("serString");
			}else {
				// The name must resolve to a location inside xmlPath, so a name such as "../x.xml"
				// is rejected before any read.
				if(!isWithinFolder(xmlPath, xmlName)) {
					throw new Exception("invalid xml name: " + xmlName);
				}
				element = GraphUtils.readXmlRoot(xmlPath+"/"+xmlName).getChild("graphInfo");
				serValue = element.getChildText("serValue");
				categorys = element.getChildText("category");
				serys = element.getChildText("ser");
			}
			FlashChartUtils fu = new FlashChartUtils();
			rtnFlashInfo = fu.calculateHTML(element, targetPath, categorys, serys, serValue, request);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		
		return rtnFlashInfo;
		
	}
	/**
	 * Both paths are made canonical, which resolves "." and ".." and any links, and then the
	 * target's parents are walked up to the root. The result is true only if one of those parents
	 * equals the base. For example, base /g with name "a/b.xml" gives true, "../b.xml" gives
	 * false, and a name that resolves to the base itself also gives false.
	 */
	private static boolean isWithinFolder(String basePath, String name) throws IOException {
		File base = new File(basePath).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		for(File f = target.getParentFile(); f != null; f = f.getParentFile()) {
			if(f.equals(base)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The parser has external entities, external DTD loading and entity expansion turned off
	 * before it reads the file through IDataReader. A read or parse error is printed and null is
	 * returned, while errors from closing are thrown.
	 */
	private static Element readXmlRoot(String path)throws Exception{
		
		Document doc = null;
		Element root = null;
		SAXBuilder sb = new SAXBuilder();
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		sb.setExpandEntities(false);
		IDataReader  reader = null ;
		InputStream is = null ;
		try {
			reader = IOManagerUtils.getReader();
			is = reader.getInputStream(path);
			doc =  sb.build(is);
			root = doc.getRootElement();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(is != null){
				is.close();
			}
			if(reader != null){
				reader.close();
			}
		}
		
		return  root;
	}

	/**
	 * When paramValues holds JSON, its entries become the chart parameters for the graphType
	 * given. When it is empty, the chart type is replaced by its display name and the parameters
	 * are copied from cell (1,1) of the template report at
	 * combineReport/ReportRes/graphRaqModel/<graphType>/<reportModelName>. In both cases
	 * applyChartParams then overrides the title and the fixed layout keys.
	 */
	public static void processGraph(String imagePath, String graphType, String reportModelName,
			String categoryString, String serString, String serValueString, int width, int height,
			String title, String xTitle, String yTitle, String alarm,
			String paramValues) throws Exception {
		StatisticDMGraph dmCalcs = new StatisticDMGraph(graphType, buildCalcParams(categoryString, serString, serValueString));
		dmCalcs.setImageType((byte)3);
		DMParamValues dmParamValues = new DMParamValues();
		if(!"".equals(paramValues)) {
			JSONObject paramJson = new JSONObject(paramValues);
			for(Iterator iter=paramJson.keys(); iter.hasNext();) {
				String key = (String) iter.next();
				String exp = paramJson.getString(key).trim();
				// Values are quoted as strings unless they are "true" or "false", or they are
				// numeric or contain "[" and the key is not legendfile. For example "red" becomes
				// "\"red\"", while "12" and "[1,2]" stay as they are. A legendfile value of "12"
				// is still quoted, and an empty value stays empty.
				if( !(exp.equals("true") || exp.equals("false"))  && 
						( ((!isNumber(exp))  &&  exp.indexOf("[")==-1) || key.equals("legendfile") ) ) {
					if(!"".equals(exp)) {
						exp = "\"" + exp + "\"";
					}
				}
				dmParamValues.put(key, exp);
			}			
		} else {
			dmCalcs = new StatisticDMGraph(GraphUtils.chartTypeName(graphType), buildCalcParams(categoryString, serString, serValueString));
			dmCalcs.setImageType((byte)3);
			IReport iReport = ReportUtils.read(PathUtils.getAppPhyPath() + NGRPathUtils.getSWFPath() + "combineReport/ReportRes/graphRaqModel/" + graphType + "/" + reportModelName);
			dmParamValues = iReport.getCell(1, (short) 1).getDMGraphProperty().getParamValues();
		}
		applyChartParams(title, xTitle, yTitle, alarm, dmParamValues);
		OutputStream os = null;
		IDataWriter writer = null;
		dmCalcs.setParamValues(dmParamValues);
		DMImageValue dmi = dmCalcs.calc();
		// Width and height must be positive, or this constructor throws before the try block.
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_BGR);
		Graphics2D g1 = bi.createGraphics();
		try {
			dmi.paint(g1, 0, 0, width, height);
			writer = IOManagerUtils.getWriter();
			os = writer.getOutputStream(imagePath);
			ImageIO.write(bi, "png", os);
		} catch (Throwable t) {
			throw new Exception("error");
		} finally {
			if(os != null) {
				os.close();
			}
			if(writer != null) {
				writer.close();
			}			
		}
	}

	/**
	 * Returns true for any text that Double.parseDouble accepts, such as "3", "-1.5", "1e3", "NaN"
	 * or " 7 ". It returns false for null or empty text, because the exception that parseDouble
	 * throws is caught.
	 */
	public static boolean isNumber(String s) {
	    boolean isNumber = true;
	    try {
	      Double.parseDouble(s);
	    } catch (Exception e) {
	      isNumber = false;
	    }
	    return isNumber;
	}

	/**
	 * All three inputs must be non-null. Categories and series are split on commas. Each value
	 * that cannot be parsed becomes 0, while the raw text is kept as the tip. For example "1,x,3"
	 * gives setvalue [1.0, 0.0, 3.0] and settips ["1","x","3"].
	 */
	private static HashMap buildCalcParams(String categoryString,
			String serString, String serValueString) {
		HashMap rlt = new HashMap();
		Sequence cats = new Sequence(categoryString.split(","));
		Sequence sers = new Sequence(serString.split(","));
		String[] temps = serValueString.split(",");
		Double[] numbers = new Double[temps.length];
		for(int i=0; i<temps.length; i++) {
			try {
				numbers[i] = Double.valueOf(temps[i]);
			} catch (Exception e) {
				numbers[i] = 0d; 
			}
		}
		Sequence vals = new Sequence(numbers);
		Sequence tips = new Sequence(serValueString.split(","));		
		rlt.put("category", cats);
		rlt.put("set", sers);
		rlt.put("setvalue", vals);
		rlt.put("settips", tips);
		return rlt;
	}

	/**
	 * A null title or axis title becomes an empty quoted string. An empty alarm sets warm to the
	 * number 0, while alarm "80" sets warm to "\"80\"". linename always gets the quoted alarm, so
	 * it is "\"\"" when alarm is empty.
	 */
	private static void applyChartParams(String title, String xTitle,
			String yTitle, String alarm, DMParamValues dmParamValues) {
		if(title == null || "".equals(title)) {
			title = "";
		}
		if(xTitle == null) {
			xTitle = "";
		}
		if(yTitle == null) {
			yTitle = "";
		}
		if(alarm == null) {
			alarm = "";
		}
		dmParamValues.put("title", "\"" + title + "\"");
		dmParamValues.put("htitle", "\"" + xTitle + "\"");
		dmParamValues.put("numtitle", "\"" + yTitle + "\"");
		dmParamValues.put("labelAngle", "-45");
		dmParamValues.put("coorRate", "100");
		dmParamValues.put("shade", "false");		
		dmParamValues.put("adjustVertical", "true");
		dmParamValues.put("adjustSetlegend", "true");
		if("".equals(alarm)) {
			dmParamValues.put("warm", "0");
		} else {
			dmParamValues.put("warm", "\"" + alarm + "\"");
		}
		dmParamValues.put("linename", "\"" + alarm + "\"");
	}
	
	/**
	 * Maps each GT_ type code to the chart name used to build the template chart. Any unknown
	 * code, including null, gets the same name as GT_COL3D_CUZHUANG.
	 */
	private static String chartTypeName(String typeName) {
		if("GT_AREA".equals(typeName)) {
			return "区域图";
		}else if("GT_AREA3D".equals(typeName)) {
			return "三维区域图";
		}else if("GT_BAR".equals(typeName)) {
			return "条形图";
		}else if("GT_BAR3D".equals(typeName)) {
			return "三维条形图";
		}else if("GT_BAR3D_CUZHUANG".equals(typeName)) {
			return "三维簇状条形图";
		}else if("GT_BAR_DUIJI".equals(typeName)) {
			return "堆积条形图";
		}else if("GT_BAR3D_DUIJI".equals(typeName)) {
			return "三维堆积条形图";
		}else if("GT_COL".equals(typeName)) {
			return "柱图";
		}else if("GT_COL3D".equals(typeName)) {
			return "三维柱图";
		}else if("GT_COL3D_CUZHUANG".equals(typeName)) {
			return "三维簇状柱图";
		}else if("GT_COL_DUIJI".equals(typeName)) {
			return "堆积柱图";
		}else if("GT_COL3D_DUIJI".equals(typeName)) {
			return "三维堆积柱图";
		}else if("GT_LINE".equals(typeName)) {
			return "线图";
		}else if("GT_LINE3DOBJ".equals(typeName)) {
			return "三维线图";
		}else if("GT_PIE".equals(typeName)) {
			return "饼图";
		}else if("GT_PIE3DOBJ".equals(typeName)) {
			return "三维饼图";
		}
		return "三维簇状柱图";//GT_COL3D_CUZHUANG
	}
	
	

}
