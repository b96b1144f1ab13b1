/*
 * Turns multidimensional-analysis (MDA) query results into report-library grids, and supplies the
 * helpers those grids and their data sources need. There are two entry paths.
 * getReportDefine(request) works from objects already in the HTTP session, and
 * getReportDefineByDefineXML works from a saved report XML plus its "_arg.json". Both asks the MDA
 * processor for "metadata;size" and then "show;0,0,xsize,ysize". Both convert the answer with
 * MDAToFast or MDAToPivot into a five-slot result array. getReportDefine(Object[],...) then fills
 * pivot cells, fast header cells and data cells, merges the corner, and adds title and foot rows.
 * The other helpers build data source definitions, rewrite SQL macros, build SQL from XML, check
 * field permissions from request JSON, read parameter JSON, and derive chart category, series and
 * value strings.
 */
package com.ixrotor.appalone;

import com.runqian.base4.tool.Segment;
import com.runqian.base4.util.PwdUtils;
import com.runqian.mis2.util.DBAccess;
import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.ide.base.OLAPSessionFactoryIde;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.ReportDefine2;
import com.runqian.report4.remote.DataSourceDefine;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.IColCell;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IRowCell;
import com.runqian.report4.usermodel.PrintSetup;
import com.runqian.report4.usermodel.ProcDataSetConfig;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.appalone.utils.MDAToFast;
import com.ixrotor.appalone.utils.MDAToPivot;
import com.ixrotor.appalone.utils.ReadFile;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.fastreport.FastReportUtils;
import com.ixrotor.fastreport.vo.FastReportInfo;
import com.ixrotor.flexdesigner.vo.Param;
import com.ixrotor.mda.processor.ProcessorFactory;
import com.ixrotor.mda.processor.interfaces.MDAProcessor;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.IDBManager;
import com.ixrotor.ngr.data.IDataSetManager;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.ngr.data.managers.DataSetTools;
import com.ixrotor.ngr.data.model.MyLink;
import com.ixrotor.ngr.link.dao.LinkDao;
import com.ixrotor.pivot.PivotReportUtils;
import com.ixrotor.pivot.vo.DimField;
import com.ixrotor.pivot.vo.PivotInfo;
import com.ixrotor.pivot.vo.StatField;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.schedule.utils.RequestUtil;
import com.ixrotor.show.cache.pivot.PivotReportCacheDataManager;
import com.ixrotor.show.domain.pivot.PivotReportConfig;
import com.ixrotor.show.utils.DrawPivotCornerUtil;
import com.ixrotor.show.utils.FileUtils;
import com.ixrotor.tools.XMLTools;
import com.ixrotor.fastreport.ReportToXMLUtil;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.utils.SampleDataReader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.dom4j.DocumentException;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static helpers and no fields, so every piece of shared state lives in the HTTP session, in
 * files read through the IO readers and writers, or in the MDA processor objects passed between
 * methods.
 */
@SuppressWarnings("all")
public class AloneUtils {
	
	/**
	 * Builds a one-row, one-column report whose only cell holds the image bytes, with the row
	 * height and column width set to the given image size. It writes the report to raqPath through
	 * the configured IO writer; the unit, paper and pager codes are fixed values.
	 */
	public static void saveGraphRaq(String raqPath,String imagePath,short imageWidth,short imageHeight) {
		ReportDefine rlt = new ReportDefine2(1, 1);
		rlt.setUnit((byte)0);
		PrintSetup ps = new PrintSetup();
		ps.setPaper((short)8);
		ps.setPagerStyle((byte)0);
		rlt.setPrintSetup(ps);
		
		IRowCell grapRow = rlt.getRowCell(1);
		grapRow.setRowHeight(imageHeight);
		IColCell grapCol = rlt.getColCell((short) 1);
		grapCol.setColWidth(imageWidth);
		INormalCell graphCell = rlt.getCell(1, (short) 1);
		
		graphCell.setCellType((byte) -62);
		IDataReader reader = IOManagerUtils.getReader();
		IDataWriter wirter = IOManagerUtils.getWriter();
		InputStream is = null;
		OutputStream os = null;
		try {
			is = reader.getInputStream(imagePath);
			// The buffer length comes from available(), and one read call fills it; the resulting
			// array becomes the cell value as it stands.
			byte[] imageBytes = new byte[is.available()];
			is.read(imageBytes);
			graphCell.setValue(imageBytes);
			os = wirter.getOutputStream(raqPath);
			ReportUtils.write(os, rlt);
		} catch (Exception e) {
			e.printStackTrace();
		}finally
		{
			// Both streams are closed before the writer and reader that produced them, and each
			// close has its own try so one failure does not skip the others.
			if(os != null)
			{
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(is != null)
			{
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			wirter.close();
			reader.close();
		}
	}
	
	/**
	 * Chooses the fast or pivot path from the runtime type of the session attribute stored under
	 * the decoded reportID. Any other value, including a missing attribute, takes the pivot path,
	 * which casts it to PivotInfo.
	 */
	public static ReportDefine getReportDefine(HttpServletRequest request) throws Exception 
	{
		ReportDefine rlt = null;
		String reportID = getUniqueID(request, "reportID");
		if (request.getSession().getAttribute(reportID) instanceof FastReportInfo) {
			rlt = getFastReportDefine(request);
		} else {
			rlt = getPivotReportDefine(request);
		}
		return rlt;
	}
	
	/**
	 * Needs three session attributes: the FastReportInfo under the decoded reportID, an MDA
	 * processor under "mdap", and a selection-state JSON under "MDA_SELECT_STATE" carrying a STATE
	 * code.
	 */
	private static ReportDefine getFastReportDefine(HttpServletRequest request) throws Exception {
		ReportDefine rlt = null;
		String reportID = getUniqueID(request,"reportID");
		FastReportInfo newFastRInfo = (FastReportInfo)request.getSession().getAttribute(reportID);
		Document styleDoc = getPlatDoc(NGRPathUtils.getFastStyleXMLFilePath(), newFastRInfo.getStyle());
		// These two settings are passed unchanged to MDAToFast.genTableGridJsonArr; the pivot path
		// uses a different pair.
		int moreDegreeOrder = 2;
		int isShowDegreeValueCell = 2;
		MDAProcessor mpdp = (MDAProcessor) request.getSession().getAttribute("mdap");
		JSONObject jt = mpdp.process("metadata;size", null);
		JSONObject size = jt.getJSONObject("size");
		
		JSONObject jo = null;
		JSONObject stateJSON = (JSONObject)request.getSession().getAttribute("MDA_SELECT_STATE");
		// STATE 200 fetches the whole grid. STATE 201 replaces the data with an object holding
		// only the WARNING value, so the converter receives just the warning.
		if (stateJSON.getInt("STATE") == 200) {
			// The window always starts at 0,0 and spans the reported size, e.g.
			// {"xsize":"5","ysize":"12"} yields the command "show;0,0,5,12".
			jo = mpdp.process("show;" + 0 + "," + 0 + "," + Integer.parseInt(size.getString("xsize")) + "," + Integer.parseInt(size.getString("ysize")), null);
		} else if (stateJSON.getInt("STATE") == 201) {
			jo = new JSONObject();
			jo.put("WARNING", stateJSON.getInt("WARNING"));
		}
		MDAToFast mdatfTemp = new MDAToFast();
		Object[] allReaultArray = mdatfTemp.genTableGridJsonArr(jo.toString(),newFastRInfo.getFastDoc(), styleDoc, moreDegreeOrder, isShowDegreeValueCell);
		String styleJson = mdatfTemp.genDefaultStyle();
		// The empty fileName and userId, with typeFlag true, send getReportDefine down the fast
		// branch, so no corner merge or corner image is produced.
		rlt = getReportDefine(allReaultArray, newFastRInfo.getTitle(), newFastRInfo.getFoot(), styleJson, getPlatDoc(NGRPathUtils.getFastStyleXMLFilePath(), newFastRInfo.getStyle()), "", "",true);
		return rlt;
	}
	
	/**
	 * Same flow as the fast path, except that the processor comes from the per-session
	 * "processors" map. getMDAProcessor rebuilds it from the PivotInfo document when it is absent.
	 */
	private static ReportDefine getPivotReportDefine(HttpServletRequest request) throws Exception {
		ReportDefine rlt = null;
		String reportID = getUniqueID(request,"reportID");
		PivotInfo pivot = (PivotInfo)request.getSession().getAttribute(reportID);
		Document styleDoc = getPlatDoc(NGRPathUtils.getPivotStyleXMLFilePath(),pivot.getStyle());
		int moreDegreeOrder = 1;
		// With moreDegreeOrder fixed at 1 the condition is true, so isShowDegreeValueCell is 1
		// here.
		int isShowDegreeValueCell = (moreDegreeOrder == 1) || (moreDegreeOrder == 2) ? 1 : 2;
		MDAProcessor mpdp = getMDAProcessor(reportID, request, null);
		JSONObject jt = mpdp.process("metadata;size", null);
		JSONObject size = jt.getJSONObject("size");
		JSONObject stateJSON = (JSONObject)request.getSession().getAttribute("MDA_SELECT_STATE");
		
		JSONObject jo = null;
		if (stateJSON.getInt("STATE") == 200) {
			jo = mpdp.process("show;" + 0 + "," + 0 + ","
					+ Integer.parseInt(size.getString("xsize")) + ","
					+ Integer.parseInt(size.getString("ysize")), null);
		} else if (stateJSON.getInt("STATE") == 201) {
			jo = new JSONObject();
			jo.put("WARNING", stateJSON.getInt("WARNING"));
		}
		MDAToPivot mdatfTemp = new MDAToPivot();
		Object[] allReaultArray = mdatfTemp.genTableGridJsonArr(jo.toString(),pivot.getPivotDoc(), styleDoc, moreDegreeOrder, isShowDegreeValueCell,0,0);
		String styleJson = mdatfTemp.genDefaultStyle();
		// Passing null for both fileName and userId with typeFlag false makes getReportDefine
		// merge the corner area and style it from the style document instead of drawing a corner
		// image.
		rlt = getReportDefine(allReaultArray, pivot.getTitle(), pivot.getButtomTitle(), styleJson, getPlatDoc(NGRPathUtils.getPivotStyleXMLFilePath(), pivot.getStyle()), null, null,false);
		// Runs after the title row has been inserted, so the corner text must be written at row 2
		// when a title exists; setPivotCornerCell makes that choice.
		setPivotCornerCell(pivot,pivot.getTitle(),rlt,AloneUtils.getStyleDoc(pivot.getStyle()));
		return rlt;
	}
	
	/**
	 * Writes the alias text into the top-left corner cell and colours it from the ColHeader
	 * element of the style document. The diagonal colour and the text colour both use the header's
	 * text colour.
	 */
	private static void setPivotCornerCell(PivotInfo pivot,String headTitle,ReportDefine reportDefine,Document styleDoc) throws JSONException
	{
		INormalCell cell = null;
		// getReportDefine inserts the title row above the grid whenever the title is non-empty,
		// which pushes the corner from row 1 to row 2.
		if(!"".equals(headTitle))
		{
			cell = reportDefine.getCell(2, (short)1);
		}else{
			cell = reportDefine.getCell(1, (short)1);
		}
		Element colHeaderElement = styleDoc.getRootElement().getChild("ColHeader");
		// Colour attribute strings are converted to the report's numeric colour form by
		// ReportToXMLUtil.getRAQColorNum.
		int foreColor = ReportToXMLUtil.getRAQColorNum(colHeaderElement.getAttributeValue("color"));
		int backColor = ReportToXMLUtil.getRAQColorNum(colHeaderElement.getAttributeValue("backgroundColor"));
		
		cell.setValue(getPivotCornerText(pivot));
		cell.setDiagonalStyle((byte)24);
		cell.setDiagonalColor(foreColor);
		cell.setForeColor(foreColor);
		cell.setBackColor(backColor);
	}
	/**
	 * Joins the alias of the first row dimension, the first column dimension and the first
	 * statistic with commas, e.g. "Region,Year,Sales". Each of the three lists must hold at least
	 * one element.
	 */
	private static String getPivotCornerText(PivotInfo pivot) throws JSONException
	{
		StringBuffer rlt = new StringBuffer();
		DimField dfRow = (DimField)pivot.getRowDimFields().get(0);
		rlt.append(dfRow.getFieldAlias()+",");
		DimField dfCol = (DimField)pivot.getColDimFields().get(0);
		rlt.append(dfCol.getFieldAlias()+",");
		StatField dfSum = (StatField)pivot.getStatFields().get(0);
		rlt.append(dfSum.getFieldAlias());
		return rlt.toString();
	}
	
	/**
	 * Parses "<pivot style dir><styleName>.xml" through a SampleDataReader. It returns null when
	 * the file cannot be read or parsed; the finally block still closes the stream and reader
	 * after the early return.
	 */
	public static Document getStyleDoc(String styleName) {
		Document styleDoc = null;
		IDataReader dr = null;
		InputStream styleIs = null;
		try {
			dr = new SampleDataReader();
			styleIs = dr.getInputStream(NGRPathUtils.getPivotStyleXMLFilePath() + styleName + ".xml");
			styleDoc = new SAXBuilder().build(styleIs);
		}catch (Exception e1) {
			e1.printStackTrace();
			return styleDoc;
		}finally
		{
			if(styleIs != null)
			{
				try {
					styleIs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(dr != null)
			{
				dr.close();
			}
		}
		return styleDoc;
	}
	
	/**
	 * Keeps one MDA processor per report ID in a HashMap stored in the session under "processors".
	 * A non-null doc always creates a fresh processor and replaces any earlier entry. A null doc
	 * reuses the stored processor or, on a miss, builds one from the session PivotInfo's pivot
	 * document and caches it.
	 */
	private static MDAProcessor getMDAProcessor(String pivotID,HttpServletRequest req,String doc)
	{
		MDAProcessor mpdp = null;
		// getSession(true) creates a session when none exists, so the map below can always be
		// attached.
		HttpSession session = req.getSession(true);
		@SuppressWarnings("unchecked")
		Map<String,MDAProcessor> processors = (HashMap<String, MDAProcessor>) session.getAttribute("processors");
		// The map is created once per session and then shared by all later calls in that session.
		if(processors == null)
		{
			processors = new HashMap<String,MDAProcessor>();
			session.setAttribute("processors", processors);
		}
		try {
			if(doc != null)
			{
				mpdp = ProcessorFactory.newInstance (doc);
				processors.put(pivotID, mpdp);
			}else
			{
				mpdp = processors.get(pivotID);
				if(mpdp == null)
				{
					PivotInfo pivotInfo = (PivotInfo)req.getSession().getAttribute(pivotID);
					// The pivot document is serialised as pretty-printed UTF-8 XML because
					// ProcessorFactory.newInstance takes the XML text, not a JDOM document.
					XMLOutputter outer = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
					String xmlStr = outer.outputString(pivotInfo.getPivotDoc());
					mpdp = ProcessorFactory.newInstance(xmlStr);
					processors.put(pivotID, mpdp);
				}
			}
		} catch (DocumentException e) {
			// On a DocumentException the method returns null or the processor cached before the
			// failure, and callers then call process on what they get.
			e.printStackTrace();
		}
		return mpdp;
	}
	/**
	 * 创建SQL数据源
	 * @param dataSourceType
	 * @param dataSourceName
	 * @param databaseType
	 * @param clientcharset
	 * @param dbcharset
	 * @param driver
	 * @param url
	 * @param userName
	 * @param password
	 * @param convertsql
	 * @param convertdata
	 * @param casesentence
	 * @param useschema
	 * @param isaddtilde
	 * @param extend
	 * @return
	 */
	public static DataSource getSQLDataSource(String dataSourceType,
			String dataSourceName, String databaseType, String clientcharset,
			String dbcharset, String driver, String url, String userName,
			String password, String convertsql, String convertdata,
			String casesentence, String useschema, String isaddtilde,String extend) 
	{
		// Copies the string arguments into a DataSourceDefine. The flag arguments go through
		// Boolean.valueOf, so only "true" in any letter case counts as true and null or other text
		// gives false. The type arguments go through Byte.valueOf and Integer.valueOf, which throw
		// NumberFormatException on non-numeric text.
		DataSourceDefine dsdf = new DataSourceDefine();
		dsdf.setClientCharset(clientcharset);
		dsdf.setDBCharset(dbcharset);
		dsdf.setDriver(driver);
		dsdf.setUrl(url);
		dsdf.setNeedTranSentence(Boolean.valueOf(convertsql));
		dsdf.setNeedTranContent(Boolean.valueOf(convertdata));
		
		dsdf.setExtend(extend);
		
		dsdf.setUser(userName);
		// The password is stored in the form returned by PwdUtils.encrypt, not as given.
		dsdf.setPassword(PwdUtils.encrypt(password));
		dsdf.setDSType(Byte.valueOf(dataSourceType));
		dsdf.setDBType(Integer.valueOf(databaseType));
		dsdf.setName(dataSourceName);
		dsdf.setCaseSentence(Boolean.valueOf(casesentence));
		dsdf.setUseSchema(Boolean.valueOf(useschema));
		dsdf.setIsAddTilde(Boolean.valueOf(isaddtilde));
		DataSource rlt = new DataSource(dsdf);
		// The tilde flag is set on both the definition and the DataSource wrapper built from it.
		rlt.setIsAddTilde(Boolean.valueOf(isaddtilde));
		return rlt;
	}
	//创建ODBC数据源
	public static DataSource getODBCDataSource(String dataSourceType,String dataSourceName,String databaseType,String odbcType
											  ,String userName,String password,String casesentence,String useschema,String isaddtilde)
	{
		// ODBC sources use GBK for both charsets and the JDBC-ODBC bridge driver class. The URL is
		// "jdbc:odbc:" plus odbcType, so "sales" becomes "jdbc:odbc:sales". The SQL and content
		// translation flags are left at their defaults.
		DataSourceDefine dsdf = new DataSourceDefine();
		dsdf.setDBCharset("GBK");
		dsdf.setClientCharset("GBK");
		dsdf.setDriver("sun.jdbc.odbc.JdbcOdbcDriver");
		dsdf.setUrl("jdbc:odbc:" + odbcType);
		
		dsdf.setUser(userName);
		dsdf.setPassword(PwdUtils.encrypt(password));
		dsdf.setDSType(Byte.valueOf(dataSourceType));
		dsdf.setDBType(Integer.valueOf(databaseType));
		dsdf.setName(dataSourceName);
		dsdf.setCaseSentence(Boolean.valueOf(casesentence));
		dsdf.setUseSchema(Boolean.valueOf(useschema));
		dsdf.setIsAddTilde(Boolean.valueOf(isaddtilde));
		DataSource rlt = new DataSource(dsdf);
		rlt.setIsAddTilde(Boolean.valueOf(isaddtilde));
		return rlt;
	}
	//创建OLAP数据源
	public static DataSource getOLAPDataSource(String dataSourceType,String dataSourceName,String ip,String userName,String password
			,String casesentence,String useschema,String isaddtilde,String domain,String orbplugintype,String port,String svrname)
	{
		DataSourceDefine dsdf = new DataSourceDefine();
		// The OLAP connection settings are packed into a Segment keyed by the session factory's
		// constants, and the segment's text form is stored as the driver field, since the
		// definition has no separate slots for them.
		Segment dsHolder = new Segment();
		dsHolder.put(OLAPSessionFactoryIde.ESSBASE_IP,ip);
		dsHolder.put(OLAPSessionFactoryIde.ESSBASE_DOMAIN,domain);
		dsHolder.put(OLAPSessionFactoryIde.ESSBASE_ORBPLUGINTYPE,orbplugintype);
		dsHolder.put(OLAPSessionFactoryIde.ESSBASE_PORT,port);
		dsHolder.put(OLAPSessionFactoryIde.ESSBASE_SVRNAME,svrname);
		dsHolder.put(OLAPSessionFactoryIde.ESSBASE_USER,userName);
		dsHolder.put(OLAPSessionFactoryIde.ESSBASE_PASSWORD,PwdUtils.encrypt(password));
		dsdf.setDriver(dsHolder.toString());
		dsdf.setDSType(Byte.valueOf(dataSourceType));
		// The database type is a fixed code rather than a caller-supplied one, unlike the SQL and
		// ODBC builders.
		dsdf.setDBType(101);
		dsdf.setName(dataSourceName);
		dsdf.setCaseSentence(Boolean.valueOf(casesentence));
		dsdf.setUseSchema(Boolean.valueOf(useschema));
		dsdf.setIsAddTilde(Boolean.valueOf(isaddtilde));
		DataSource rlt = new DataSource(dsdf);
		rlt.setIsAddTilde(Boolean.valueOf(isaddtilde));
		return rlt;
	}
	/**
	 * 根据type得到数据库驱动和URL字符串，结果写入resultElement
	 * @param type
	 * @param fileName
	 * @param realpath
	 * @param resultElement
	 */
	public static void getDriverStrByType(String type,String fileName,String realpath,org.dom4j.Element resultElement)
	{
		// Reads "<realpath><SWF path>dataManager/xml/<fileName>" as GBK and looks for the first
		// root child whose "type" attribute equals type. It appends one dom4j <driver name="...">
		// per child of that entry's <drivers>, and one <url name="..."> per child of its <urls>,
		// to resultElement, with each text trimmed. Parsing uses JDOM and the output uses dom4j.
		InputStream is = null;
		try
		{
			SAXBuilder builder = new SAXBuilder(false);
			is = new FileInputStream(realpath + NGRPathUtils.getSWFPath() + "dataManager/xml/" + fileName);
			Document doc = builder.build(is, "GBK");
			List<Element> driverUrlList = doc.getRootElement().getChildren();
			Iterator<Element> iterator = driverUrlList.iterator();
			while(iterator.hasNext())
			{
				Element temp = iterator.next();
				if(temp.getAttributeValue("type").equals(type))
				{
					Element driverElement = temp.getChild("drivers");
					List<Element> tempDirverList = driverElement.getChildren();
					for(Element tempDirver : tempDirverList)
					{
						org.dom4j.Element driver = resultElement.addElement("driver");
						driver.addAttribute("name", tempDirver.getText().trim());
					}
					Element urlElement = temp.getChild("urls");
					List<Element> tempUrlList = urlElement.getChildren();
					for(Element tempUrl : tempUrlList)
					{
						org.dom4j.Element url = resultElement.addElement("url");
						url.addAttribute("name", tempUrl.getText().trim());
					}
					
					// Only the first matching entry is used; later entries with the same type are
					// never read.
					break;
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}finally
		{
			if(is != null)
			{
				try {
					is.close();
				} catch (IOException e) {
					// The assert fires only when assertions are enabled; otherwise a failed close
					// is ignored silently.
					assert false : e.getMessage();
				}
			}
		}
	}
	/**
	 * 初始化GlobalServer.xml中数据库管理器和数据集管理器
	 * @param request
	 */
	public static Object[] initManagerInstance(HttpServletRequest request)
	{
		// Reads WEB-INF/GlobalServer.xml under the application's physical path and instantiates,
		// by reflection with no-argument constructors, the classes named in
		// dataManager/databaseManager and dataManager/dataSetManager. Slot 0 holds the IDBManager
		// and slot 1 the IDataSetManager. A failing step leaves its slot and any later slot null,
		// and the array is still returned.
		Object[] rlt = new Object[2];
		InputStream is = null;
		try 
		{
            String configXml = PathUtils.getAppPhyPath() +"/WEB-INF/GlobalServer.xml";
			is = new FileInputStream(configXml);
        	SAXBuilder builder = new SAXBuilder(false);
		    Document doc = builder.build(is, "UTF-8");
		    Element rootElement = doc.getRootElement();
		    Element dataManagerElement = rootElement.getChild("dataManager");
		    Element databaseManagerElement = dataManagerElement.getChild("databaseManager");
		    Element dataSetManagerElement = dataManagerElement.getChild("dataSetManager");
		    // The element text is used untrimmed as the class name, so the configuration must hold
		    // the name without surrounding whitespace.
		    String databaseManagerClassName = databaseManagerElement.getText();//获得DataBaseManager类名
		    String dataSetManagerClassName = dataSetManagerElement.getText();//获得DataSetManager类名
		    // The casts fail with ClassCastException when a configured class does not implement
		    // the expected interface; that exception is caught below like any other.
		    rlt[0] = (IDBManager)(Class.forName(databaseManagerClassName).newInstance());
   	    	rlt[1] = (IDataSetManager)(Class.forName(dataSetManagerClassName).newInstance());		    
		} catch (JDOMException jdome) {
	        jdome.printStackTrace();
		} catch (Exception e) {
	        e.printStackTrace();
		}finally{
			if(is != null)
			{
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return rlt;
	}
	/**
	 * 据CDR中的ID得到资源路径（目录1>目录2>目录3）
	 * @param resID
	 * @return
	 */
	public static String getResPathByResID(String resID)
	{
		// Builds a readable path for a resource in t_res. res_gradepath is a comma-separated list
		// of ancestor IDs, each ancestor's res_name is looked up with the same query, and the
		// names are joined with ">" in list order before the resource's own name. For example,
		// gradepath "1,5" with names A and B for resource C gives "A>B>C". Ancestors that are not
		// found are skipped. An unknown ID or any error gives "".
		String rlt = "";
		DBAccess dba = null;
		try 
		{
			String sql = "select * from t_res where res_id=?";
			List<String> params = new ArrayList<String>();
			params.add(resID);
			dba = new DBAccess();
			ResultSet rs = dba.executeQuery(sql, params);
			if(rs.next())
			{
				String resName = rs.getString("res_name");
				String fatherIDs = rs.getString("res_gradepath");
				String[] fatherIDArray = fatherIDs.split(",");
				for(int i = 0; i < fatherIDArray.length; i++)
				{
					List<String> subParams = new ArrayList<String>();
					// IDs are trimmed, so a gradepath such as "1, 5" still finds both ancestors.
					subParams.add(fatherIDArray[i].trim());
					ResultSet rsSub = dba.executeQuery(sql, subParams);
					if(rsSub.next())
					{
						rlt += rsSub.getString("res_name") + ">";
					}
					rsSub.close();
				}
				rlt += resName;
				rs.close();
			}
		} catch (Exception e) {
	        e.printStackTrace();
		}finally{
			if(dba != null)
			{
				dba.close();
			}
		}
		return rlt;
	}
	/**
	 * 权限验证
	 * @param funcID
	 * @return
	 */
	public static boolean checkAuth(byte funcID)
	{
		// Wraps DBAccess.checkFunction so that any exception counts as no permission.
		boolean rlt = false;
		try 
		{
			rlt = DBAccess.checkFunction(funcID);
		} catch (Exception e) {
	        e.printStackTrace();		
		}
		return rlt;
	}
	
	/**
	 * Decides whether column i of ds may be shown. An empty decoded "raqDataSets" parameter means
	 * no view is open, and then the column name must appear in FieldName. Otherwise the parameter
	 * is a JSON array of data-source entries, and each entry whose dataSourceName matches is
	 * checked in turn. The last matching entry decides, and no match gives false.
	 */
	public static boolean isFieldCanUse(List<String> FieldName,DataSet ds,int i,HttpServletRequest request,String dataSourceName) throws JSONException
	{
		boolean rlt = false;
		String rqDataSets = request.getParameter("raqDataSets");
		// The parameter arrives Base64-encoded; a missing parameter reaches Base64Decode as null.
		rqDataSets = Base64Util.Base64Decode(rqDataSets);
		if("".equals(rqDataSets))//没有打开视图
		{
			for(int f = 0; f < FieldName.size(); f++)
			{
				if(ds.getColName(i).equals(FieldName.get(f)))//只需要在这里判断字段权限即可
				{
					rlt = true;
				}
			}
		}else{//打开了视图
			JSONArray jsonArrayObject = new JSONArray(rqDataSets);
			for(int k = 0; k < jsonArrayObject.length(); k++)
			{
				JSONObject jsonObject = jsonArrayObject.getJSONObject(k);
				if(jsonObject.getString("dataSourceName").equals(dataSourceName))
				{
					rlt = isFieldCanUseInParamDataSetType(jsonObject,ds,i);
				}
			}
		}
		return rlt;
	}	
	/**
	 * 针对json对象
	 * @param jsonObject
	 * @param ds
	 * @param index
	 * @return
	 * @throws JSONException
	 */
	public static boolean isFieldCanUseInParamDataSetType(JSONObject jsonObject,DataSet ds,int index) throws JSONException
	{
		boolean rlt = false;
		if(jsonObject.has("dataSets"))
		{
			JSONArray dataSetArray = jsonObject.getJSONArray("dataSets");
			for(int i = 0; i < dataSetArray.length(); i++)
			{
				rlt = isFieldCanUseInDataSet(dataSetArray.getJSONObject(i),ds,index);
				if(rlt)
				{
					return rlt;
				}
			}
		}else{
			rlt = true;//则没有配置数据集则全部可用
		}
		return rlt;
	}
	
	/**
	 * Applies only when the dataset name matches ds; other datasets refuse. A matching dataset
	 * without "fields" allows every column, otherwise the column name must be listed; for example,
	 * fields ["id","name"] allow column "name" and refuse "price".
	 */
	public static boolean isFieldCanUseInDataSet(JSONObject jsonDataSet,DataSet ds,int index) throws JSONException
	{
		boolean rlt = false;
		if(ds.getDataSetName().equals(jsonDataSet.getString("dataSetName")))
		{
			if(jsonDataSet.has("fields"))
			{
				JSONArray fieldArray = jsonDataSet.getJSONArray("fields");
				for(int i = 0; i < fieldArray.length(); i++)
				{
					if(ds.getColName(index).equals(fieldArray.getString(i)))
					{
						rlt = true;
						return rlt;
					}
				}
			}else{
				rlt = true;//表示数据集里面没有配置字段则都可用
			}
		}
		return rlt;
	}
	
	/**
	 * Reads only the first group of the array. When its title is "参数", the method returns one
	 * {title, editorArg} pair per filter in that group; any other title yields an empty list. An
	 * empty array throws JSONException from getJSONObject(0).
	 */
	public static List<String[]> getParamListFromDataSetArray(JSONArray dataSetArray) throws JSONException
	{
		List<String[]> rlt = new ArrayList<String[]>();
		JSONObject fieldJsonObject = dataSetArray.getJSONObject(0);
		String firstGroupTitle = fieldJsonObject.getString("title");
		if("参数".equals(firstGroupTitle))
		{
			JSONArray fieldArray = fieldJsonObject.getJSONArray("filters");
			for (int j = 0; j < fieldArray.length(); j++) 
			{
				JSONObject paramObject = fieldArray.getJSONObject(j);
				String name = paramObject.getString("title");
				String value = paramObject.getString("editorArg");
				rlt.add(new String[] { name, value });
			}
		}
		return rlt;
	}
	/**
	 * 在sql语句中替换宏处理
	 * @param sql
	 * @param conditionMap
	 * @return
	 */
	public static String proMacroForSQL(String sql, Map<String, String> conditionMap)
	{
		String macroName = "";
		for (Map.Entry<String, String> entry : conditionMap.entrySet()) 
		{
			macroName = entry.getKey();
			macroName = macroName.substring(0, macroName.lastIndexOf("."));
			macroName = macroName.substring(macroName.lastIndexOf(".", macroName.length()) + 1);
			macroName = "${" + macroName.toLowerCase() + "}";
			sql = sql.replace(macroName, entry.getValue());
		}
		sql = AloneUtils.replaceMacroForSQL(sql, null);
		return sql;
	}
	
	/**
	 * Each map value has the form "value-_-type" and must contain the "-_-" separator followed by
	 * a type part. Type "1" replaces the macro with "1=1" whatever its value; any other type
	 * inserts the value. For example, {"area":"x='N'-_-0"} turns ${area} into x='N'.
	 * String.replace is literal, so regex characters in values need no escaping.
	 */
	public static String replaceMacroForSQL(String sql,Map<String,String> macroMap)
	{
		if(macroMap != null)
		{
			Set<String> keys = macroMap.keySet();
			for(String key : keys)
			{
				String macroValueAndType = macroMap.get(key);
				String macroValue = macroValueAndType.split("-_-")[0];
				String macroType = macroValueAndType.split("-_-")[1];
				if("1".equals(macroType))//类型为1时宏替换为1=1
				{
					macroValue = "1=1";
				}
				sql = sql.replace("${" + key + "}", macroValue);
			}
		}
		// Any ${...} still present after the map pass becomes 1=1, so unresolved conditions never
		// filter rows.
		sql = sql.replaceAll("\\$\\{[^\\}]*\\}","1=1");
		return sql;
	}
	/**
	 * 对数据集配置宏处理
	 * @param dsConfig CSQLDataSetConfig ProcDataSetConfig
	 * @param macroMap 存宏的名称和值
	 */
	public static void proMacroDataSetConfig(DataSetConfig dsConfig,Map<String,String> macroMap)
	{
		if(dsConfig instanceof CSQLDataSetConfig)
		{
			String sql = ((CSQLDataSetConfig)dsConfig).getSQL();
			((CSQLDataSetConfig)dsConfig).setSQL(AloneUtils.replaceMacroForSQL(sql, macroMap));
		}else if(dsConfig instanceof ProcDataSetConfig){
			String sql = ((ProcDataSetConfig)dsConfig).getSQL();
			((ProcDataSetConfig)dsConfig).setSQL(AloneUtils.replaceMacroForSQL(sql,null));
		}
	}
	/**
	 * 从提供的xml根节点生成sql语句
	 * @param element
	 * @return sql语句，#后为宏
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static String getSql(Element element) throws Exception {
		List<Element> tables = element.getChildren("table");
		String sqlSSelect = "";
		String sqlOrder = "";
		String sqlTable = "";
		String sqlWhere = "";
		String sqlOr = "";
		String sqlExp = "";
		String sqlParam = "";
		String macros = "";
		List aliasList = new ArrayList();
		List nameList = new ArrayList();
		List isComputeList = new ArrayList();
		List widthList = new ArrayList();
		for (int i = 0; i < tables.size(); i++) {
			Element table = tables.get(i);
			String tableName = table.getAttributeValue("name");
			sqlTable = sqlTable + tableName + ",";
			String macro = table.getAttributeValue("macro");
			macros = macros + macro + ";";
			
			List selects = table.getChildren("select");
			for (int k = 0; k < selects.size(); k++) {
				Element field = (Element) selects.get(k);
				String fieldName = field.getAttributeValue("field");
				sqlSSelect = sqlSSelect + fieldName + ",";
			}
			
			if (table.getChild("compute") != null) {
				List computes = table.getChildren("compute");
				for (int f = 0; f < computes.size(); f++) {
					Element compute = (Element) computes.get(f);
					nameList.add(compute.getAttributeValue("exp"));
					isComputeList.add("yes");
					sqlExp = sqlExp + compute.getAttributeValue("exp")
							+ " as " + compute.getAttributeValue("alias") + ",";
					aliasList.add(compute.getAttributeValue("alias"));
					widthList
							.add(compute.getAttributeValue("width") == "" ? "70"
									: compute.getAttributeValue("width"));
				}
			}		
			if (table.getChild("order") != null) {
				List orders = table.getChildren("order");
				for (int f = 0; f < orders.size(); f++) {
					Element order = (Element) orders.get(f);
					sqlOrder = sqlOrder + order.getAttributeValue("field") + " "
							+ order.getAttributeValue("mode") + ",";
				}
			}
		}
		if (element.getChild("condition") != null) {
			Element condition = element.getChild("condition");
			List<Element> ands = condition.getChildren("and");
			for (int i = 0; i < ands.size(); i++) {
				Element and = ands.get(i);
				// A "simple" <and> adds " and <exp>" when its exp is not blank. Every <or> under
				// every "complex" <and> goes into one shared list, so the complex conditions end
				// up in a single parenthesised OR group.
				if (and.getAttributeValue("type").equals("simple")) {
					if (!"".equals(and.getAttributeValue("exp").trim()))
						sqlWhere = sqlWhere + " and " + and.getAttributeValue("exp");
				} else if (and.getAttributeValue("type").equals("complex")) {
					List<Element> ors = and.getChildren("or");
					for (int k = 0; k < ors.size(); k++) {
						Element or = ors.get(k);
						sqlOr = sqlOr + " " + or.getAttributeValue("exp") + " or";
					}
				}
			}
		}		
		if (sqlOr != "") {
			if (sqlOr.lastIndexOf("or") > 0) {
				// sqlOr ends with " or", and dropping the last two characters removes it; " e1 or
				// e2 or" becomes " e1 or e2 ", which is appended as " and (  e1 or e2  ) ".
				sqlOr = sqlOr.substring(0, sqlOr.length() - 2);
			}
			sqlWhere = sqlWhere + " and ( " + sqlOr + " ) ";
		}
		if (element.getChild("parameters") != null) {
			Element params = element.getChild("parameters");
			List paramsList = params.getChildren("parameter");
			for (int f = 0; f < paramsList.size(); f++) {
				Element param = (Element) paramsList.get(f);
				String desc = param.getAttributeValue("desc");
				String type = param.getAttributeValue("type");
				String defaultValue = param.getAttributeValue("defaultValue");
				String paramType = param.getAttributeValue("paramType");
				sqlParam = sqlParam + desc + "__" + type + "__" + defaultValue + "__"
						+ param.getText().substring(1) + "__" + paramType + ",";
			}
		}
		// Only one trailing comma is trimmed. With computed columns present, the select list keeps
		// its comma so it joins the expressions: "a,b," plus "x+y as t" gives "a,b,x+y as t".
		if (sqlExp == "") {
			if (sqlSSelect.endsWith(","))
				sqlSSelect = sqlSSelect.substring(0, sqlSSelect.length() - 1);
		} else {
			if (sqlExp.endsWith(","))
				sqlExp = sqlExp.substring(0, sqlExp.length() - 1);
		}
		if (sqlParam.endsWith(","))
			sqlParam = sqlParam.substring(0, sqlParam.length() - 1);
		if (sqlOrder.endsWith(","))
			sqlOrder = sqlOrder.substring(0, sqlOrder.length() - 1);
		if (sqlTable.endsWith(","))
			sqlTable = sqlTable.substring(0, sqlTable.length() - 1);
		if (macros.endsWith(";"))
			macros = macros.substring(0, macros.length() - 1);
		
		StringBuffer sql = new StringBuffer();
		
		sql.append("select ").append(sqlSSelect).append(sqlExp)
				.append(" from ").append(sqlTable).append(" where 1=1 ")
				.append(sqlWhere);
		
		
		if (!"".equals(sqlOrder.trim())) {
			sql.append(" order by ").append(sqlOrder);
		}
		
		// The macro list always follows a "#", even when it is empty, so callers must split the
		// result on that character.
		sql.append("#").append(macros);
		return sql.toString();
	}
	/**
	 * 属性数据类型与字段实际类型对应
	 * @param value
	 * @return
	 */
	public static String getDataTypeValue(String value)
	{
		if(value.equals("默认"))
		{
			return "0";
		}else if(value.equals("整数")){
			return "1";
		}else if(value.equals("长整数")){
			return "2";
		}else if(value.equals("短整数")){
			return "3";
		}else if(value.equals("大整数")){
			return "4";
		}else if(value.equals("浮点数")){
			return "5";
		}else if(value.equals("双精度数")){
			return "6";
		}else if(value.equals("数值")){
			return "7";
		}else if(value.equals("日期")){
			return "8";
		}else if(value.equals("时间")){
			return "9";
		}else if(value.equals("时间日期")){
			return "10";
		}else if(value.equals("字符串")){
			return "11";
		}else if(value.equals("布尔值")){
			return "12";
		}else if(value.equals("整数组")){
			return "51";
		}else if(value.equals("长整数组")){
			return "52";
		}else if(value.equals("短整数组")){
			return "53";
		}else if(value.equals("大整数组")){
			return "54";
		}else if(value.equals("浮点数组")){
			return "55";
		}else if(value.equals("双精度数组")){
			return "56";
		}else if(value.equals("数值数组")){
			return "57";
		}else if(value.equals("日期数组")){
			return "58";
		}else if(value.equals("时间数组")){
			return "59";
		}else if(value.equals("日期时间数组")){
			return "60";
		}else if(value.equals("字符串组")){
			return "61";
		}else{ return "102";}
	}
	/**
	 * 通过DatasetElement生成DataSet对象
	 * @param root
	 * @return
	 */
	public static DataSet getDataSetFromRoot(Element root) throws Exception {
		// The element is serialised to pretty-printed UTF-8 text first, because
		// DataSetTools.getDataSet takes the XML as a string.
		return DataSetTools.getDataSet(AloneUtils.getStringXML(root), null, true);
	}	
	
	/**
	 * Parses a file read through the configured IO reader as UTF-8 without validation. Unlike most
	 * helpers here, exceptions propagate to the caller.
	 */
	public static Element getXMLFileRootElement(String filePath) throws Exception
	{
		Element rlt = null;
		IDataReader reader=IOManagerUtils.getReader();
		InputStream is = null;
		try{
			is = reader.getInputStream(filePath);
			SAXBuilder builder = new SAXBuilder(false);
			Document doc = builder.build(new InputStreamReader(is, "UTF-8"));
			rlt = doc.getRootElement();
		}finally
		{
			if(is != null)
			{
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
	 * Pretty-printed UTF-8 serialisation of a single element; it returns "" when writing fails.
	 */
	public static String getXMLString(Element element)
	{
		XMLOutputter xo = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		String xmlStr = "";
		try {
			xo.output(element, bo);
			xmlStr = bo.toString("UTF-8");
		} catch (IOException e) 
		{
			e.printStackTrace();
		}finally
		{
			try {
				bo.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return xmlStr;
	}
	/***************************参数查询convert******************************/
	@SuppressWarnings("unchecked")
	public static void setParamsValueByCommonqueryFile(Context ctx,String jsonPath) throws JSONException
	{
		IDataWriter writerJSON=IOManagerUtils.getWriter();
		boolean fileExist = writerJSON.fileExists(jsonPath);
		writerJSON.close();
		if(fileExist)
		{
			String str = ReadFile.getCustomFileContent(jsonPath);
			JSONObject jsonObject= new JSONObject(str);
			JSONArray jsonGroupArray = jsonObject.getJSONArray("groups");
			for(int i = 0; i < jsonGroupArray.length(); i++)
			{
				JSONObject jsonGroupObject = jsonGroupArray.getJSONObject(i);
				if("参数".equals(jsonGroupObject.getString("name")))
				{
					JSONArray jsonFiltersArray = jsonGroupObject.getJSONArray("filters");
					for(int j = 0; j < jsonFiltersArray.length(); j++)
					{
						JSONObject jsonFilterObject = jsonFiltersArray.getJSONObject(j);
						String paramName = jsonFilterObject.getString("name");
						String paramValue = jsonFilterObject.getString("editorArg");
						ctx.setParamValue(paramName, paramValue);
					}
				}
			}
		}
	}
	/**
	 * Same file format and filtering as setParamsValueByCommonqueryFile, but it also reads each
	 * filter's "dataType" and returns Param objects in file order. A missing file gives an empty
	 * list.
	 */
	public static List<Param> getFastParamsValueByCommonqueryFile(final String jsonPath) throws JSONException
	{	
		List<Param> frpList = new ArrayList<Param>();
		IDataWriter writerJSON=IOManagerUtils.getWriter();
		boolean fileExist = writerJSON.fileExists(jsonPath);
		writerJSON.close();
		if(fileExist)
		{
			String str = ReadFile.getCustomFileContent(jsonPath);
			JSONObject jsonObject= new JSONObject(str);
			JSONArray jsonGroupArray = jsonObject.getJSONArray("groups");
			for(int i = 0; i < jsonGroupArray.length(); i++)
			{
				JSONObject jsonGroupObject = jsonGroupArray.getJSONObject(i);
				if("参数".equals(jsonGroupObject.getString("name")))
				{
					JSONArray jsonFiltersArray = jsonGroupObject.getJSONArray("filters");
					for(int j = 0; j < jsonFiltersArray.length(); j++)
					{
						JSONObject jsonFilterObject = jsonFiltersArray.getJSONObject(j);
						String paramName = jsonFilterObject.getString("name");
						String paramValue = jsonFilterObject.getString("editorArg");
						String dataType = jsonFilterObject.getString("dataType");
						Param frp = new Param();
						frp.setParamName(paramName);
						frp.setParamType(dataType);
						frp.setValue(paramValue);
						frpList.add(frp);
					}
				}
			}
		}
		return frpList;
	}
	/**
	 * Identical logic to the fast variant; the two differ only in name.
	 */
	public static List<Param> getPivotParamsValueByCommonqueryFile(final String jsonPath) throws JSONException
	{	
		List<Param> frpList = new ArrayList<Param>();
		IDataWriter writerJSON=IOManagerUtils.getWriter();
		boolean fileExist = writerJSON.fileExists(jsonPath);
		writerJSON.close();
		if(fileExist)
		{
			String str = ReadFile.getCustomFileContent(jsonPath);
			JSONObject jsonObject= new JSONObject(str);
			JSONArray jsonGroupArray = jsonObject.getJSONArray("groups");
			for(int i = 0; i < jsonGroupArray.length(); i++)
			{
				JSONObject jsonGroupObject = jsonGroupArray.getJSONObject(i);
				if("参数".equals(jsonGroupObject.getString("name")))
				{
					JSONArray jsonFiltersArray = jsonGroupObject.getJSONArray("filters");
					for(int j = 0; j < jsonFiltersArray.length(); j++)
					{
						JSONObject jsonFilterObject = jsonFiltersArray.getJSONObject(j);
						String paramName = jsonFilterObject.getString("name");
						String paramValue = jsonFilterObject.getString("editorArg");
						String dataType = jsonFilterObject.getString("dataType");
						Param param = new Param();
						param.setParamName(paramName);
						param.setParamType(dataType);
						param.setValue(paramValue);
						frpList.add(param);
					}
				}
			}
		}
		return frpList;
	}
	
	/**
	 * Parses parameters from JSON text already in memory instead of a file, with the same group
	 * and filter rules; null input gives an empty list.
	 */
	public static List<Param> getParamsValueByCommonqueryContent(String querys) throws JSONException
	{
		List<Param> frpList = new ArrayList<Param>();
		if(querys != null)
		{
			JSONObject jsonObject= new JSONObject(querys);
			JSONArray jsonGroupArray = jsonObject.getJSONArray("groups");
			for(int i = 0; i < jsonGroupArray.length(); i++)
			{
				JSONObject jsonGroupObject = jsonGroupArray.getJSONObject(i);
				if("参数".equals(jsonGroupObject.getString("name")))
				{
					JSONArray jsonFiltersArray = jsonGroupObject.getJSONArray("filters");
					for(int j = 0; j < jsonFiltersArray.length(); j++)
					{
						JSONObject jsonFilterObject = jsonFiltersArray.getJSONObject(j);
						String paramName = jsonFilterObject.getString("name");
						String paramValue = jsonFilterObject.getString("editorArg");
						String dataType = jsonFilterObject.getString("dataType");
						Param frp = new Param();
						frp.setParamName(paramName);
						frp.setParamType(dataType);
						frp.setValue(paramValue);
						frpList.add(frp);
					}
				}
			}
		}
		return frpList;		
	}
	
	/***************************SQL类分析*********************************/
	/**
	 * 处理主SQL中的Where，目前还支持是在最后面采用and动态加
	 * @param condition
	 * @param sql
	 * @return
	 */
	public static String proSQL(String condition,String sql)
	{
		if(!sql.matches("(?s)^.*\\b[Ww][Hh][Ee][Rr][Ee]\\b.*$"))
		{
			sql += " where " + condition;
		}else{//这就表示之前有where存在
			String[] tempStrings = sql.split("\\b[Ww][Hh][Ee][Rr][Ee]\\b", 2);
			sql = tempStrings[0] + " where " + condition + " and " + tempStrings[1];
		}
		return sql;
	}
	
	/**************************工具方法************************************/
    
	private static void putStyleProps(JSONObject jsObject,Map<String,String> propMap)throws Exception{
		if(jsObject.has("bC"))
			propMap.put("bC", jsObject.getString("bC"));
		if(jsObject.has("vb"))
			propMap.put("vb", jsObject.getString("vb"));
		if(jsObject.has("fC"))
			propMap.put("fC", jsObject.getString("fC"));
		if(jsObject.has("hA"))
			propMap.put("hA", jsObject.getString("hA"));
		if(jsObject.has("vA"))
			propMap.put("vA", jsObject.getString("vA"));
		if(jsObject.has("idt"))
			propMap.put("idt", jsObject.getString("idt"));
		if(jsObject.has("fN"))
			propMap.put("fN", jsObject.getString("fN"));
		if(jsObject.has("fS"))
			propMap.put("fS", jsObject.getString("fS"));
		if(jsObject.has("b"))
			propMap.put("b", jsObject.getString("b"));
		if(jsObject.has("i"))
			propMap.put("i", jsObject.getString("i"));
		if(jsObject.has("ul"))
			propMap.put("ul", jsObject.getString("ul"));
		if(jsObject.has("mf"))
			propMap.put("mf", jsObject.getString("mf"));
		if(jsObject.has("bdC"))
			propMap.put("bdC", jsObject.getString("bdC"));
		if(jsObject.has("bdT"))
			propMap.put("bdT", jsObject.getString("bdT"));
		if(jsObject.has("bdW"))
			propMap.put("bdW", jsObject.getString("bdW"));
		
		if(jsObject.has("dC"))
			propMap.put("dC", jsObject.getString("dC"));
		if(jsObject.has("dS"))
			propMap.put("dS", jsObject.getString("dS"));
		if(jsObject.has("dW"))
			propMap.put("dW", jsObject.getString("dW"));
		
//		bC背景颜色background color
//		vb隐藏visible
//		fC前景色foreColor
//		hA水平对齐horizontalAlignment
//		vA垂直对齐verticalAlignment
//		idt缩进indent
//		fN字体名称fontName
//		fS字体大小fontSize
//		b字重bold
//		i倾斜italic
//		ul下划线underline
//		mf格式modified format
//		bdC边框颜色border color
//		bdT边框类型border type
//		bdW边框宽度border width
//		dC斜线颜色diagonal color
//		dS斜线类型diagonal style
//		dW斜线宽度diagonal width
	}
	
	/**
	 * Resolves key by reading "ds" first and then each comma-separated style named in styleName,
	 * letting later maps override earlier ones. For example, ds fC=000000 and s1 fC=FF0000 with
	 * styleName "s1" give "FF0000". The sentinel "-_-" means that no map defines the key. Every
	 * named style must be present in styleMap.
	 */
	private static String getStyleValue(Map<String,Map<String,String>> styleMap,String styleName,String key){
		String rlt = "-_-";
		
		if("".equals(styleName)){
			styleName = "ds";
		}else{
			styleName = "ds,"+styleName;
		}
		
		String[] tempString = styleName.split(",");
		for(int i=0;i<tempString.length;i++){
			Map<String,String> currentMap = styleMap.get(tempString[i]);
			if(currentMap.containsKey(key)){
				rlt = currentMap.get(key);
			}
		}
		return rlt;
	}
	/**
	 * 应用数据格式，先取默认格式ds，再由指定格式中的属性覆盖
	 * @param cell
	 * @param styleName
	 * @param styleMap
	 */
    private static void applyDataStyle(INormalCell cell,String styleName,Map<String,Map<String,String>> styleMap){
    	// 默认数据格式ds
    	Map<String,String> defaultMap = styleMap.get("ds");
    	if(defaultMap==null)
    		return;
    	String valueString = null;
    	valueString = getStyleValue(styleMap,styleName,"bC");
    	if(!"-_-".equals(valueString))
    		cell.setBackColor(ReportToXMLUtil.getRAQColorNum("#"+valueString));
    	valueString = getStyleValue(styleMap,styleName,"vb");
    	if(!"-_-".equals(valueString))
    		cell.setVisible(Boolean.valueOf(valueString));
    	
    	valueString = getStyleValue(styleMap,styleName,"fC");
    	if(!"-_-".equals(valueString))
    		cell.setForeColor(ReportToXMLUtil.getRAQColorNum("#"+valueString));
    	
    	valueString = getStyleValue(styleMap,styleName,"hA");
    	if(!"-_-".equals(valueString))
    		cell.setHAlign(Byte.valueOf(valueString));
    	valueString = getStyleValue(styleMap,styleName,"vA");
    	if(!"-_-".equals(valueString))
    		cell.setVAlign(Byte.valueOf(valueString));
    	valueString = getStyleValue(styleMap,styleName,"idt");
    	if(!"-_-".equals(valueString))
    		cell.setIndent(Float.valueOf(valueString));
    	valueString = getStyleValue(styleMap,styleName,"fN");
    	if(!"-_-".equals(valueString))
    		cell.setFontName(valueString);
    	valueString = getStyleValue(styleMap,styleName,"fS");
    	if(!"-_-".equals(valueString))
    		cell.setFontSize(Short.valueOf(valueString));
    	valueString = getStyleValue(styleMap,styleName,"b");
    	if(!"-_-".equals(valueString))
    		cell.setBold(Boolean.valueOf(valueString));
    	valueString = getStyleValue(styleMap,styleName,"i");
    	if(!"-_-".equals(valueString))
    		cell.setItalic(Boolean.valueOf(valueString));
    	valueString = getStyleValue(styleMap,styleName,"ul");
    	if(!"-_-".equals(valueString))
    		cell.setUnderline(Boolean.valueOf(valueString));
    	valueString = getStyleValue(styleMap,styleName,"mf");
    	if(!"-_-".equals(valueString))
    		cell.setModified(Boolean.valueOf(valueString));
    	valueString = getStyleValue(styleMap,styleName,"bdC");
    	if(!"-_-".equals(valueString)){
    		// bdC holds four comma-separated colours in the order top, bottom, left, right, e.g.
    		// "000000,000000,CCCCCC,CCCCCC".
    		String[] tempArray = valueString.split(",");
    		cell.setTBColor(ReportToXMLUtil.getRAQColorNum("#"+tempArray[0]));
    		cell.setBBColor(ReportToXMLUtil.getRAQColorNum("#"+tempArray[1]));
    		cell.setLBColor(ReportToXMLUtil.getRAQColorNum("#"+tempArray[2]));
    		cell.setRBColor(ReportToXMLUtil.getRAQColorNum("#"+tempArray[3]));
    	}
    	valueString = getStyleValue(styleMap,styleName,"bdT");
    	if(!"-_-".equals(valueString)){
    	}
    	valueString = getStyleValue(styleMap,styleName,"bdW");
    	if(!"-_-".equals(valueString)){
    		// bdW follows the same four-side order as bdC, e.g. "1,1,0.5,0.5".
    		String[] tempArray = valueString.split(",");
    		cell.setTBWidth(Float.valueOf(tempArray[0]));
    		cell.setBBWidth(Float.valueOf(tempArray[1]));
    		cell.setLBWidth(Float.valueOf(tempArray[2]));
    		cell.setRBWidth(Float.valueOf(tempArray[3]));
    	}
    	valueString = getStyleValue(styleMap,styleName,"dC");
    	if(!"-_-".equals(valueString))
    		cell.setDiagonalColor(ReportToXMLUtil.getRAQColorNum("#"+valueString));
    	valueString = getStyleValue(styleMap,styleName,"dS");
    	if(!"-_-".equals(valueString))
    		cell.setDiagonalStyle(Byte.valueOf(valueString));
    	valueString = getStyleValue(styleMap,styleName,"dW");
    	if(!"-_-".equals(valueString))
    		cell.setDiagonalWidth(Float.valueOf(valueString));
    	
    	
    	// All four border styles are set to one fixed code after the properties, whatever bdT
    	// resolved to.
    	cell.setTBStyle((byte) 83);
		cell.setBBStyle((byte) 83);
		cell.setLBStyle((byte) 83);
		cell.setRBStyle((byte) 83);
    }
    
    
    /**
     * 构造数据格式
     * @param defaultStyleJson
     * @param updateStyleJson
     * @return
     * @throws Exception
     */
    private static Map<String,Map<String,String>> buildStyleMap(String defaultStyleJson,String updateStyleJson)throws Exception{
    	
    	// Parses the "sns" array of each JSON into style name to property map, default styles
    	// first. An update entry replaces the whole map for its name rather than merging per key,
    	// so an update for "ds" that defines only fC drops the default's other properties. An
    	// empty updateStyleJson is skipped.
    	Map<String,Map<String,String>> rlt = new HashMap<String,Map<String,String>>();
    	
    	JSONArray defaultJsonArray = new JSONObject(defaultStyleJson).getJSONArray("sns");
    	for(int i=0;i<defaultJsonArray.length();i++){
    		JSONObject jsObject = defaultJsonArray.getJSONObject(i);
    		Map<String,String> propMap = new HashMap<String,String>();
    		String name = jsObject.getString("name");
    		AloneUtils.putStyleProps(jsObject, propMap);
    		rlt.put(name,propMap);
    	}
    	if(!"".equals(updateStyleJson)){
	    	JSONArray updateJsonArray = new JSONObject(updateStyleJson).getJSONArray("sns");
	    	for(int i=0;i<updateJsonArray.length();i++){
	    		JSONObject jsObject = updateJsonArray.getJSONObject(i);
	    		Map<String,String> propMap = new HashMap<String,String>();
	    		String name = jsObject.getString("name");
	    		AloneUtils.putStyleProps(jsObject, propMap);
	    		rlt.put(name,propMap);
	    	}
    	}
    	return rlt;
    }
    
    /**
     * 根据Title样式文件设置格式 
     * @param cell
     * @param doc
     */
    private static void applyTitleStyle(INormalCell cell,Document doc){
    	// Styles the title cell from the <Title> element of the style document.
    	Element headElement = doc.getRootElement().getChild("Title");
    	applyElementStyle(cell, headElement);
    }
    /**
     * 根据样式配置设置单元格样式
     * @param cell
     * @param headElement
     * @throws NumberFormatException
     */
	private static void applyElementStyle(INormalCell cell,
			Element headElement) throws NumberFormatException {
		cell.setFontName(headElement.getAttributeValue("fontFamily"));
    	cell.setFontSize(Short.valueOf(headElement.getAttributeValue("fontSize")));
    	cell.setForeColor(ReportToXMLUtil.getRAQColorNum(headElement.getAttributeValue("color")));
    	
    	cell.setBold("bold".equalsIgnoreCase(headElement.getAttributeValue("fontWeight")));
    	cell.setItalic(!("normal".equalsIgnoreCase(headElement.getAttributeValue("fontStyle"))));
    	// "left" and "right" choose their own codes, and any other textAlign value falls back to
    	// the third code; verticalAlign below follows the same pattern with "top" and "bottom".
    	byte hAlign = - 47;
    	if("left".equalsIgnoreCase(headElement.getAttributeValue("textAlign"))){
    		hAlign = -48;
    	}else if("right".equalsIgnoreCase(headElement.getAttributeValue("textAlign"))){
    		hAlign = -46;
    	}else{
    		hAlign = -47;
    	}
    	cell.setHAlign(hAlign);
    	byte vAlign = - 31;
    	if("top".equalsIgnoreCase(headElement.getAttributeValue("verticalAlign"))){
    		vAlign = -32;
    	}else if("bottom".equalsIgnoreCase(headElement.getAttributeValue("verticalAlign"))){
    		vAlign = -30;
    	}else{
    		vAlign = -31;
    	}
    	cell.setVAlign(vAlign);
    	cell.setBackColor(ReportToXMLUtil.getRAQColorNum(headElement.getAttributeValue("backgroundColor")));
    	
    	// One border colour is applied to all four sides, and the border style code is fixed as in
    	// applyDataStyle.
    	int borderColor = ReportToXMLUtil.getRAQColorNum(headElement.getAttributeValue("borderColor"));
    	cell.setTBColor(borderColor);
		cell.setBBColor(borderColor);
		cell.setLBColor(borderColor);
		cell.setRBColor(borderColor);
		
    	cell.setTBStyle((byte) 83);
		cell.setBBStyle((byte) 83);
		cell.setLBStyle((byte) 83);
		cell.setRBStyle((byte) 83);
	}
    /**
     * 根据Foot样式文件设置格式
     * @param cell
     * @param doc
     */
    private static void applyFootStyle(INormalCell cell,Document doc){
    	// Styles the foot cell from the <Foot> element.
    	Element footElement = doc.getRootElement().getChild("Foot");
    	applyElementStyle(cell, footElement);
    }
    /**
     * 根据Corner样式文件设置格式
     * @param cell
     * @param doc
     */
    private static void applyCornerStyle(INormalCell cell,Document doc){
    	// Styles the pivot corner cell from the <Corner> element.
    	Element cornerElement = doc.getRootElement().getChild("Corner");
    	applyElementStyle(cell, cornerElement);
    }
    	
    /**
     * 根据快速表、交叉表得到的json数组和样式信息创建ReportDefine，并增加表头、表尾
     * @param allReaultArray 第5个元素为自定义style
     * @param headTitle
     * @param footTitle
     * @param defualtStyleJson
     * @param fileDoc
     * @param fileName
     * @param userId
     * @param typeFlag true为快速表，false为交叉表
     * @return
     * @throws Exception
     */
    public static ReportDefine getReportDefine(Object[] allReaultArray,String headTitle,String footTitle
    											,String defualtStyleJson
    											,Document fileDoc,String fileName,String userId
    											,boolean typeFlag)throws Exception{
    	
    	// Slot layout of allReaultArray: [0] group rows JSON ("" for none), [1] pivot header rows
    	// JSON, [2] fast column header JSON, [3] data, either a JSON string or an Object[] whose
    	// slot 3 is the row strings, [4] custom style JSON or null. The cells are filled in that
    	// order. Row and column offsets pass from one step to the next, and then the corner, title
    	// and foot are added.
    	ReportDefine rlt = new ReportDefine2(1,1);
    	rlt.setUnit((byte)0);
    	
    	Map<String,Map<String,String>> styleMap = buildStyleMap(defualtStyleJson,allReaultArray[4]==null?"":(String)allReaultArray[4]);
    	
    	int rowStart = 0;
    	int colStart = 0;
    	
    	// fillPivotCells returns the number of rows it filled, and data rows are placed below
    	// them; it returns 0 when slot 1 is empty.
    	rowStart = fillPivotCells(rlt,allReaultArray,styleMap);
    	if(!"".equals(allReaultArray[2]))
    	{
    		JSONObject jsonObject = new JSONObject((String)allReaultArray[2]);
        	JSONObject rsObject = jsonObject.getJSONObject("rs");
        	JSONArray rowArray = rsObject.getJSONArray("rs");
        	if(rowArray.length() > 0)
        	{
        		// A fast header is filled only when slot 2 holds at least one row, and its column
        		// count becomes the data column offset.
        		colStart = fillFastColHeader(rlt,allReaultArray,styleMap);
        	}
    	}
    	fillDataCells(rlt,allReaultArray[3],rowStart,colStart,styleMap);
    	
    	//判断是否是交叉表
    	if(!typeFlag)
    	{
    		// For pivot tables the block from row 1 to rowStart and from column 1 to colStart is
    		// merged into one corner cell.
    		Area area = new Area(1, (short)1, rowStart, (short)colStart);
        	ReportUtils.mergeReport(rlt, area);
        	
        	//单元格左上角的单元格，添加内容
        	if(fileName == null && userId == null)
        	{
            	applyCornerStyle(rlt.getCell(1, (short)1),fileDoc);
        	}else
        	{
        		rlt = addCornerImage(rlt,fileName,userId);
        	}
    	}
    	
    	//增加表头，表尾信息
    	colStart = 1;
    	//先增加表头，再增加表尾
    	if(!"".equals(headTitle)){
    		// The title is inserted before the foot is added, so the foot row index comes from the
    		// final row count. Inserting at row 1 shifts the grid down, which is why
    		// setPivotCornerCell looks at row 2.
    		rlt.insertRow(1);
    		Area headArea = new Area(1, (short)1, 1, (short)colStart);
        	ReportUtils.mergeReport(rlt, headArea);
        	// The second merge makes the title span from column 1 to the last column; the value is
        	// written only after merging, into the merged cell's anchor.
        	headArea = new Area(1, (short)colStart, 1, rlt.getColCount());
        	ReportUtils.mergeReport(rlt, headArea); 
        	rlt.getCell(1, (short)colStart).setValue(headTitle);
        	applyTitleStyle(rlt.getCell(1, (short)colStart),fileDoc);
    	}
    	if(!"".equals(footTitle)){
    		// The foot is added as a new last row, merged across every column and styled from
    		// <Foot>.
    		rlt.addRow();
    		Area footArea = new Area(rlt.getRowCount(), (short)1, rlt.getRowCount(), (short)colStart);
        	ReportUtils.mergeReport(rlt, footArea);
        	
        	footArea = new Area(rlt.getRowCount(), (short)colStart, rlt.getRowCount(), rlt.getColCount());
        	ReportUtils.mergeReport(rlt, footArea);
        	
        	rlt.getCell(rlt.getRowCount(), (short)colStart).setValue(footTitle);
        	applyFootStyle(rlt.getCell(rlt.getRowCount(), (short)colStart),fileDoc);
    	}
    	
    	return rlt;
    }
    
    /**
     * Normalises backslashes to slashes and ensures a trailing slash before appending
     * "<reportId>.xml", e.g. "data\pivot" and "42" give "data/pivot/42.xml".
     */
    private static Document getReportXmlDocument(String reportPath,String reportId){
		String fileName = null;
		reportPath = reportPath.replace("\\","/");
		if(!reportPath.endsWith("/"))
			reportPath = reportPath + "/";
		fileName = reportPath+reportId+".xml";
		return XMLTools.getDoc(fileName);
	}
    
    /**
     * Sets the corner cell to an image drawn for this report and user. The image goes to "<app
     * path><conf_vrsrCache>/<reportId>_<userId>.jpg", e.g. "sales_u1.jpg". The cell type is set
     * before drawing, so a failed draw leaves the cell with that type and no value.
     */
    private static ReportDefine addCornerImage(ReportDefine rd,String fileName,String userId)
	{
    	String reportId = fileName;
    	String vrCache = ReadConfInfo.getPropery("conf_vrsrCache");
		String cacheFileDir = PathUtils.getAppPhyPath() + vrCache;
		if (!cacheFileDir.endsWith("/"))
			cacheFileDir = cacheFileDir + "/";
		INormalCell cell = rd.getCell(1, (short)1);
		String imgurl = cacheFileDir + reportId + "_" + userId + "." + "jpg";
		cell.setCellType((byte) -63);
		try
		{
			generateCornerImage(cacheFileDir,reportId,userId,imgurl);
			cell.setValue(readImageBytes(imgurl));
		}catch (IOException e)
		{
			e.printStackTrace();
		}catch (NumberFormatException e) 
		{
			e.printStackTrace();
		}catch (JSONException e)
		{
			e.printStackTrace();
		}
		return rd;
	}
    /**
     * Reads until the array is full or read returns -1, since a single read may return fewer bytes
     * than requested. The file length is narrowed to int for the array size.
     */
    private static byte[] readImageBytes(String imgurl) throws IOException
	{
		File file = new File(imgurl);
		FileInputStream fis = new FileInputStream(file);
		byte[] image = new byte[(int) file.length()];
		try
		{
			int offset = 0;
			int numRead = 0;
			while (offset < image.length&& (numRead = fis.read(image, offset, image.length - offset)) >= 0) 
			{
				offset += numRead;
			}
		}finally
		{
			fis.close();
		}
		return image;
	}
    /**
     * Rebuilds the corner image from the saved pivot definition and the cache manager's config,
     * deleting any earlier image first. Width is the number of row dimensions, plus one when there
     * is more than one statistic, times the column width. Height is the number of column
     * dimensions times the row height. For example, 2 row dimensions, 3 statistics and colWidth
     * "80.5" give 3*80 = 240, and 2 column dimensions with rowHeight "25" give 50.
     */
    private static void generateCornerImage(String cacheFileDir,String reportId,String userId,String imgurl) throws JSONException, NumberFormatException, IOException
	{
		Document doc = getReportXmlDocument(PathUtils.getAppPhyPath()+NGRPathUtils.getPivotReportRaqFilePath(), reportId);
		Map<String,Object> customMap = new HashMap<String,Object>();
		// The current request is passed to the cache manager under "request", the same key
		// getRequest uses.
		customMap.put("request", RequestUtil.getRequest());
		PivotReportCacheDataManager cacheDataManager = new PivotReportCacheDataManager(doc,cacheFileDir,reportId,userId,customMap);
		PivotReportConfig config = cacheDataManager.getReportConfig();
		FileUtils.deleteFile(new File(imgurl));
		JSONObject css = getCornerCss(config);
		JSONObject cornerCss = css.getJSONObject("corner");
		int rowDimCount = config.getRowDims().size();
		if(config.getStatMap().size()>1){
			rowDimCount += 1;
		}
		// Float.valueOf(...).intValue() truncates, so fractional widths and heights lose their
		// fraction before multiplication.
		int imageWidth = rowDimCount * Float.valueOf(config.getColWidth()).intValue();
		int imageHeight = config.getColDims().size() * Float.valueOf(config.getRowHeight()).intValue();
		String[] textArr = null;
		//只有一个行维、一个列维和一个统计字段时显示三个字段别名，否则只显示行维和列维的别名
		if(config.getRowDims().size()==1 && config.getColDims().size()==1 && config.getStatMap().size()==1){
			textArr = new String[3];
			textArr[0] = config.getFieldAliasMap().get(config.getRowDims().get(0));
			textArr[1] = config.getFieldAliasMap().get(config.getColDims().get(0));
			textArr[2] = config.getFieldAliasMap().get(new ArrayList(config.getStatMap().keySet()).get(0)) + " ";
		}else{
			textArr = new String[2];
			textArr[0] = config.getFieldAliasMap().get(config.getRowDims().get(0));
			textArr[1] = config.getFieldAliasMap().get(config.getColDims().get(0));
		}
		DrawPivotCornerUtil.graphicsCorner(imageWidth, imageHeight, textArr,imgurl,cornerCss);
	}
	/**
	 * Loads "<app path><conf_stylePath>/<style>.xml" and turns each named section into a JSON
	 * object of its attributes, keyed by a lower-camel section name. Every listed section must
	 * exist, because a missing child reaches elementAttributesToJson as null. A JSONException is
	 * logged and the partly filled object is returned.
	 */
	private static JSONObject getCornerCss(PivotReportConfig config)
	{
		String stylePath = ReadConfInfo.getPropery("conf_stylePath");
		String styleFilePath = PathUtils.getAppPhyPath() + stylePath;
		if(!styleFilePath.endsWith("/")){
			styleFilePath = styleFilePath +"/";
		}
		String styleFileName = styleFilePath + config.getStyle() + ".xml";
		
		Document styleDoc = XMLTools.getDoc(styleFileName);
		Element root = styleDoc.getRootElement();
		
		JSONObject jo = new JSONObject();
		try{
			jo.put("title", elementAttributesToJson(root.getChild("Title")));
			jo.put("corner", elementAttributesToJson(root.getChild("Corner")));
			jo.put("colHeader", elementAttributesToJson(root.getChild("ColHeader")));
			jo.put("rowHeader", elementAttributesToJson(root.getChild("RowHeader")));
			jo.put("sumHeader", elementAttributesToJson(root.getChild("SumHeader")));
			jo.put("subSumHeader", elementAttributesToJson(root.getChild("SubSumHeader")));
			jo.put("data1", elementAttributesToJson(root.getChild("Data1")));
			jo.put("data2", elementAttributesToJson(root.getChild("Data2")));
			jo.put("foot", elementAttributesToJson(root.getChild("Foot")));
		}catch(JSONException e){
			e.printStackTrace();
			Logger.debug(e.getMessage());
		}
		return jo;
	}
	@SuppressWarnings("unchecked")
	private static JSONObject elementAttributesToJson(Element element) throws JSONException
	{
		JSONObject result = new JSONObject();
		List<Attribute> attrNameList = element.getAttributes();
		for(Attribute attr : attrNameList)
		{
			result.put(attr.getName(), attr.getValue());
		}
		return result;
	}
    
    /**
     * 根据数据json填充数据单元格
     * @param reportDefine
     * @param jsonStr
     * @param rowStart
     * @param colStart
     * @param styleMap
     * @throws Exception
     */
	private static void fillDataCells(ReportDefine reportDefine,Object jsonStr,int rowStart,int colStart,Map<String,Map<String,String>> styleMap)throws Exception
    {
		String[] dataArray = null;
		int rowSize = 0;
		int colSize = 0;
		if(!(jsonStr instanceof String))
		{
			Object[] jsonArray = (Object[]) jsonStr;
			dataArray = (String[]) jsonArray[3];
			rowSize = dataArray.length;
	        colSize = new JSONObject(dataArray[0]).getJSONArray("cls").length();
		}else
		{
			dataArray = new String[]{(String)jsonStr};
			rowSize = dataArray.length;
	        colSize = new JSONObject(dataArray[0]).getJSONObject("rs").getJSONArray("rs").getJSONObject(0).getJSONArray("cls").length();
		}
        // Rows are added only when there is no column offset and the grid is no longer the
        // untouched empty 1x1 report. With a fast header already present, the data lands in rows
        // that the header steps created.
        if(colStart == 0 && 
        		(reportDefine.getColCount() != 1 || reportDefine.getRowCount() != 1 
        		|| reportDefine.getCell(1, (short)1).getValue() != null))
        {
        	reportDefine.addRow(rowSize);
        }
        for(int i=0;i<rowSize;i++){
        	JSONArray colsArray = null;
        	if(!(jsonStr instanceof String))
        	{
        		colsArray = new JSONObject(dataArray[i]).getJSONArray("cls");
        	}else
        	{
        		colsArray = new JSONObject(dataArray[i]).getJSONObject("rs").getJSONArray("rs").getJSONObject(0).getJSONArray("cls");
        	}
        	for(int j = 0; j < colSize; j++)
        	{
        		JSONObject cellObject = colsArray.getJSONObject(j);
        		String name = cellObject.getString("dp");
        		
        		String hyperLinkValue = "";
        		if(cellObject.has("h")){
        			hyperLinkValue = cellObject.getString("h");
        		}
        		
        		// Cells are placed after both offsets, e.g. rowStart 3 and colStart 2 put i=0, j=0
        		// at row 4, column 3.
        		INormalCell cell = reportDefine.getCell(rowStart + i + 1, (short)(colStart + j + 1));
        		cell.setValue(name);
        		if(!"".equals(hyperLinkValue))
        			cell.setHyperlink(hyperLinkValue);
        		
              	// Every data cell gets the "_blank" target, including cells without a hyperlink.
              	cell.setHyperlinkWindow("_blank");
              	String styleName;
              	String styleFromMDA = cellObject.getString("sN");
              	// A blank style name falls back to "ds", and getStyleValue then layers any named
              	// style over "ds".
              	if("".equals(styleFromMDA.trim())){
              		styleName = "ds";//应用默认样式
              	}else{
              		styleName = cellObject.getString("sN");//根据子集样式覆盖默认样式
              	}
              	applyDataStyle(cell,styleName,styleMap);
        	}
        }
    }
    
	/**
	 * Appends the fast header rows from slot 2 below the current rows and returns the header's
	 * column count, which fillDataCells uses as its column offset. The first row's "cls" length
	 * fixes the column count for every row.
	 */
	private static int fillFastColHeader(ReportDefine reportDefine,Object[] tempsJsonStrings,Map<String,Map<String,String>> styleMap)throws Exception
	{
		int colSize = 0;
		String jsonStr = (String)tempsJsonStrings[2];
		//快速表中才含有快速表头元素
		if(!"".equals(jsonStr))
    	{
    		JSONObject jsonObject = new JSONObject(jsonStr);
    		JSONObject rsObject = jsonObject.getJSONObject("rs");
        	JSONArray rowArray = rsObject.getJSONArray("rs");
        	int rowSize = rowArray.length();
        	colSize = rowArray.getJSONObject(0).getJSONArray("cls").length();
        	
        	int oldRowCount = reportDefine.getRowCount();
        	
        	//如果没有分组，需要给ColCount增加总列数
        	String groupStr = (String)tempsJsonStrings[0];
        	// Without group columns, colSize columns are inserted at column 1 so the grid is wide
        	// enough for the header.
        	if("".equals(groupStr))
        	{
        		reportDefine.insertCol((short)1,(short)colSize);
        	}
        	reportDefine.addRow(rowSize);
        	
        	Map<INormalCell,String> cellStyleMap = new HashMap<INormalCell,String>();//存储样式
        	for(int i=0;i<rowSize;i++)
        	{
        		JSONArray colsArray = rowArray.getJSONObject(i).getJSONArray("cls");
        		for(int j = 0; j < colSize; j++)
            	{
            		JSONObject cellObject = colsArray.getJSONObject(j);
            		String dispValue = cellObject.getString("dp");
            		String hyperLinkValue = "";
            		if(cellObject.has("h")){
                		hyperLinkValue = cellObject.getString("h");
            		}
            		int cSize = cellObject.getInt("cS");	
                	int rSize = cellObject.getInt("rS");
                	INormalCell cell = reportDefine.getCell(oldRowCount + i + 1, (short)(j+1));
                	// Each "cls" array holds an entry for every grid column. Entries under a span
                	// started by a row above are skipped here, and those under a horizontal span
                	// are jumped over below.
                	if(cell.isMerged()){
            			continue;
            		}
                	cell.setValue(dispValue);
                	if(!"".equals(hyperLinkValue)){
                		cell.setHyperlink(hyperLinkValue);
            		}
                	// Spans from "cS" and "rS" are clipped to the header block. For example, j=0
                	// with cS=3 in a 4-column header merges columns 1 to 3, and j then becomes 2,
                	// so the loop continues at column 4.
                	if(cSize != 1 || rSize != 1)
                	{
                		int endCol = j + cSize > colSize ? colSize : j+cSize;
                		int endRow = oldRowCount + i +rSize > rowSize+oldRowCount ? rowSize+oldRowCount : oldRowCount+i+rSize;
                		Area area = new Area(oldRowCount + i + 1, (short)(j+1), endRow, (short)endCol);
                    	ReportUtils.mergeReport(reportDefine, area);
                    	j = j + cSize -1;
                	}
                	
                	String styleName = cellObject.getString("sN");
                	if("".equals(styleName.trim())){
                  		styleName = "ds";//应用默认样式
                  	}
                	
                	// Styles are collected and applied only after every merge, because the cell
                	// objects are used as map keys and each gets one style.
                	cellStyleMap.put(cell,styleName);
                	
            	}
        	}
        	for(Map.Entry<INormalCell,String> entry : cellStyleMap.entrySet()){
        		applyDataStyle(entry.getKey(),entry.getValue(),styleMap);
        	}
    	}
		return colSize;
	}
	
	/**
	 * Fills the top-left block from slots 0 and 1. Each row is the group columns followed by the
	 * main columns, and the two widths are added together. For example, 2 group columns, 3 main
	 * columns and 4 rows call addCol(4) and addRow(3), which with the starting cell gives 5
	 * columns by 4 rows. It returns the row count, or 0 when slot 1 is empty, in which case no
	 * cells are filled even if slot 0 has groups.
	 */
	private static int fillPivotCells(ReportDefine reportDefine,Object[] tempsJsonStrings,Map<String,Map<String,String>> styleMap)throws Exception
	{
		int rowSize = 0;
		JSONArray rowArrayGroup = null; 
		int colSize = 0;
		//第0个元素为分组部分，按行与第1个元素的列合并
		String groupStr = (String)tempsJsonStrings[0];
		if(!"".equals(groupStr))
    	{
    		JSONObject jsonObject = new JSONObject(groupStr);
    		JSONObject rsObject = jsonObject.getJSONObject("rs");
        	rowArrayGroup = rsObject.getJSONArray("rs");
        	colSize += rowArrayGroup.getJSONObject(0).getJSONArray("cls").length();
    	}
		
		String jsonStr = (String)tempsJsonStrings[1];
		if(!"".equals(jsonStr))
    	{
    		JSONObject jsonObject = new JSONObject(jsonStr);
    		JSONObject rsObject = jsonObject.getJSONObject("rs");
        	JSONArray rowArray = rsObject.getJSONArray("rs");
        	rowSize = rowArray.length();
        	colSize += rowArray.getJSONObject(0).getJSONArray("cls").length();
        	
        	reportDefine.addCol((short)(colSize-1));
        	reportDefine.addRow(rowSize-1);//系统默认报表有一行的，所以此处应该少添加一行
        	
        	Map<INormalCell,String> cellStyleMap = new HashMap<INormalCell,String>();//存储样式
        	for(int i=0;i<rowSize;i++)
        	{
        		// The group part must have at least as many rows as the main part, because row i
        		// of both is read.
        		JSONArray colsArray = mergeRowColumns(rowArrayGroup, rowArray, i);
        		for(int j = 0; j < colSize; j++)
            	{
            		JSONObject cellObject = colsArray.getJSONObject(j);
            		String dispValue = cellObject.getString("dp");
            		String hyperLinkValue = "";
            		if(cellObject.has("h")){
                		hyperLinkValue = cellObject.getString("h");
            		}
            		int cSize = cellObject.getInt("cS");	
                	int rSize = cellObject.getInt("rS");
                	INormalCell cell = reportDefine.getCell(i + 1, (short)(j + 1));
                	if(cell.isMerged()){
            			continue;
            		}
                	cell.setValue(dispValue);
                	if(!"".equals(hyperLinkValue)){
                		cell.setHyperlink(hyperLinkValue);
            		}
                	if(cSize != 1 || rSize != 1)
                	{
                		// Span clipping and column skipping follow the same rules as in
                		// fillFastColHeader, with rows counted from 1 instead of after existing
                		// rows.
                		int endCol = j + cSize > colSize ? colSize : j+cSize;
                		int endRow = i + rSize > rowSize ? rowSize : i+rSize;
                		Area area = new Area(i + 1, (short)(j+1), endRow, (short)endCol);
                    	ReportUtils.mergeReport(reportDefine, area);
                    	j = j + cSize -1;
                	}
                	
                	String styleName = cellObject.getString("sN");
                	if("".equals(styleName.trim())){
                  		styleName = "ds";//应用默认样式
                  	}
                	
                	cellStyleMap.put(cell,styleName);
                	
            	}
        	}
        	for(Map.Entry<INormalCell,String> entry : cellStyleMap.entrySet()){
        		applyDataStyle(entry.getKey(),entry.getValue(),styleMap);
        	}
    	}
		return rowSize;
	}
	/**
	 * Appends row i's main entries onto the group row's own "cls" array, so that array is changed
	 * in place. Calling this twice for the same row would append the main entries twice.
	 */
	private static JSONArray mergeRowColumns(JSONArray rowArrayGroup,JSONArray rowArray,int i) throws JSONException
	{
		JSONArray colsArray;
		if(rowArrayGroup != null)
		{
			colsArray = rowArrayGroup.getJSONObject(i).getJSONArray("cls");
			JSONArray tempArray = rowArray.getJSONObject(i).getJSONArray("cls");
			for(int k = 0; k < tempArray.length(); k ++)
			{
				colsArray.put(tempArray.getJSONObject(k));
			}
		}else{
			colsArray = rowArray.getJSONObject(i).getJSONArray("cls");
		}
		return colsArray;
	}
    
    /**
	 * 根据报表的name和类型得到该报表的信息对象
	 * @param name
	 * @param type
	 * @return
	 */
	public static Object getInfoObject(String name,String type)
	{
		Object rlt = null;
		InputStream is = null;
		InputStream isTemp = null;
		IDataReader reader = IOManagerUtils.getReader();
		try 
        {
			if("fast".equals(type))
			{
				String path = NGRPathUtils.getFastReportRaqFilePath() + name + ".xml";
	            is = reader.getInputStream(path);
	            FastReportInfo info = new FastReportInfo();
	            Element rootElement = FastReportUtils.getRootElementByInputStream(is);
	            Document doc =rootElement .getDocument();
	            loadFastArgJson(doc,info,name);
	            info.setFastDoc(rootElement .getDocument());
	            rlt = FastReportUtils.setFastReportInfo(info,rootElement);
			}
			else if("pivot".equals(type))
			{
				String path = NGRPathUtils.getPivotReportRaqFilePath() + name + ".xml";
				is = reader.getInputStream(path);
				isTemp = reader.getInputStream(path);
				PivotInfo info = PivotReportUtils.genPivotInfoFromInputStream(null, is);
				Element rootElement = PivotReportUtils.getRootElementByDatasetDefine(isTemp);
				Document doc = rootElement.getDocument();
				loadPivotArgJson(doc, info,name);
				info.setPivotDoc(rootElement.getDocument());
				rlt = info;
			}
        }catch(Exception e) 
        {
        	e.printStackTrace();
		}finally 
		{
			if(is != null)
			{
				try 
				{
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(isTemp != null)
			{
				try 
				{
					isTemp.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        reader.close();
        return rlt;
	}
	
	/**
	 * When "<fast dir><fileName>_arg.json" exists, its text becomes the content of the root's
	 * <commonJson> child, and the same document is returned changed in place.
	 */
	private static Document loadFastArgJson(Document doc,FastReportInfo fi,String fileName)
	{
		String content = "";
		IDataWriter dw = null;
    	IDataReader dr = null;
		try 
		{
			dw = IOManagerUtils.getWriter();
			dr = IOManagerUtils.getReader();
			boolean xmlFileExist = dw.fileExists(NGRPathUtils.getFastReportRaqFilePath() + fileName + "_arg.json");
	    	if(xmlFileExist)
	    	{
	    		content = readStreamAsString(dr.getInputStream(NGRPathUtils.getFastReportRaqFilePath() + fileName + "_arg.json"));
	    		setNodeText(doc, "commonJson", content);
	    	}
		}catch (Exception e) {
			e.printStackTrace();
		} finally 
		{
			dw.close();
	        dr.close();
		}
    	return doc;
	}
	
	/**
	 * Pivot counterpart of loadFastArgJson, reading the "_arg.json" beside the pivot definition.
	 */
	private static Document loadPivotArgJson(Document doc,PivotInfo pi,String fileName)
	{
		String content = "";
		IDataWriter dw = null;
    	IDataReader dr = null;
		try 
		{
			dw = IOManagerUtils.getWriter();
			dr = IOManagerUtils.getReader();
			boolean xmlFileExist = dw.fileExists(NGRPathUtils.getPivotReportRaqFilePath() + fileName + "_arg.json");
	    	if(xmlFileExist)
	    	{
	    		content = readStreamAsString(dr.getInputStream(NGRPathUtils.getPivotReportRaqFilePath() + fileName + "_arg.json"));
	    		setNodeText(doc, "commonJson", content);
	    	}
		}catch (Exception e) {
			e.printStackTrace();
		} finally 
		{
			dw.close();
	        dr.close();
		}
    	return doc;
	}
	
	/**
	 * Reads UTF-8 text line by line and joins the lines without their line breaks, so multi-line
	 * JSON arrives as one line. Null input and read errors both give "".
	 */
	private static String readStreamAsString(InputStream is)
	{
		if(is == null)
		{
			return "";
		}
		InputStreamReader isr = new InputStreamReader(is, Charset.forName("UTF-8"));
		BufferedReader br = new BufferedReader(isr);
		String temp = "";
		StringBuffer content = new StringBuffer();
		try 
		{
			while((temp = br.readLine())!=null)
			{
				content.append(temp);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		return content.toString();
	}
	
	/**
	 * Replaces the text of the first child with this name or, when none exists, appends a new
	 * child at the end of the root.
	 */
	private static void setNodeText(Document doc,String nodeName,String nodeValue)
	{
		Element rootElement = doc.getRootElement();
		if(rootElement.getChild(nodeName) != null)
		{
			Element e = rootElement.getChild(nodeName);
			e.setText(nodeValue);
		}else
		{
			Element newElement = new Element(nodeName);
			newElement.setText(nodeValue);
			rootElement.addContent(newElement);
		}
	}
	
	/**
	 * 根据字段名称，主数据集和主数据源得到字段的链接表达式等
	 * @param fieldName
	 * @param mainDataSourceName
	 * @param mainDatasetName
	 * @return
	 */
	public static String getFieldLinkExp(String fieldName,String mainDataSourceName,String mainDatasetName)
	{
		LinkDao linkDao = new LinkDao();
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		
		DBAccess dba = null;
		ResultSet rs = null;
		StringBuffer sbList = new StringBuffer();
		try 
		{
			dba = new DBAccess();
			String sql = "select Short_Link,Param_Name,Expression from rt_ngr_dsfieldlink where DataSource_Name = ? and DataSet_Name = ? and DSField_Name = ?";
			List<String> params = new ArrayList<String>();
			params.add(mainDataSourceName);
			params.add(mainDatasetName);
			params.add(fieldName);
			rs = dba.executeQuery(sql,params);
			while(rs.next())
			{
				String Short_Link = rs.getString("Short_Link");
				MyLink myLink = linkDao.getMyLinkByShortLink(Short_Link);
				String param = rs.getString("Param_Name");
				String exp = rs.getString("Expression");
				sbList.append("{");
				sbList.append("\"href\":\"" + Short_Link + "\",");
				sbList.append("\"name\":\"" + myLink.getLinkName() + "\",");
				sbList.append("\"param\":\"" + param + "\",");
				if(exp != null)
				{
					// A stored expression such as x="1" is written as x=\"1\" so it stays inside
					// its JSON string.
					sbList.append("\"exp\":\"" + exp.replaceAll("\\\"", "\\\\\"") + "\","); // exp这里注意替换很重要，不然json解析展示示会出问题
				}
				int isRes = linkDao.getMyLinkByShortLink(Short_Link).getIsRes();
				if(isRes == 1)
				{
					sbList.append("\"desc\":\"" + getResPathByResID(linkDao.getMyLinkByShortLink(Short_Link).getLinkUrl()) + "\"");
				}else
				{
					sbList.append("\"desc\":\"" + linkDao.getMyLinkByShortLink(Short_Link).getLinkUrl() + "\"");
				}
				sbList.append("},");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally
		{
			try 
			{
				if(rs != null)
				{
					rs.close();
				}
		        if(dba != null)
				{
		        	dba.close();
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		// Every entry ends with a comma, and the last one is removed before the closing bracket.
		String listStr = sbList.toString();
		if(listStr.endsWith(","))
		{
			listStr = listStr.substring(0,listStr.length()-1);
		}
		sb.append(listStr);
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Same output as the three-argument overload, but the query also filters on Short_Link, so
	 * only entries for that one link are returned.
	 */
	public static String getFieldLinkExp(String fieldName,String mainDataSourceName,String mainDatasetName,String shortLink)
	{
		LinkDao linkDao = new LinkDao();
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		
		DBAccess dba = null;
		ResultSet rs = null;
		StringBuffer sbList = new StringBuffer();
		try 
		{
			dba = new DBAccess();
			String sql = "select Short_Link,Param_Name,Expression from rt_ngr_dsfieldlink where DataSource_Name = ? and DataSet_Name = ? and DSField_Name = ?  and Short_Link = ?";
			List<String> params = new ArrayList<String>();
			params.add(mainDataSourceName);
			params.add(mainDatasetName);
			params.add(fieldName);
			params.add(shortLink);
			rs = dba.executeQuery(sql,params);
			while(rs.next())
			{
				String Short_Link = rs.getString("Short_Link");
				MyLink myLink = linkDao.getMyLinkByShortLink(Short_Link);
				String param = rs.getString("Param_Name");
				String exp = rs.getString("Expression");
				sbList.append("{");
				sbList.append("\"href\":\"" + Short_Link + "\",");
				sbList.append("\"name\":\"" + myLink.getLinkName() + "\",");
				sbList.append("\"param\":\"" + param + "\",");
				if(exp != null)
				{
					sbList.append("\"exp\":\"" + exp.replaceAll("\\\"", "\\\\\"") + "\","); // exp这里注意替换很重要，不然json解析展示示会出问题
				}
				int isRes = linkDao.getMyLinkByShortLink(Short_Link).getIsRes();
				if(isRes == 1)
				{
					sbList.append("\"desc\":\"" + getResPathByResID(linkDao.getMyLinkByShortLink(Short_Link).getLinkUrl()) + "\"");
				}else
				{
					sbList.append("\"desc\":\"" + linkDao.getMyLinkByShortLink(Short_Link).getLinkUrl() + "\"");
				}
				sbList.append("},");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally
		{
			try 
			{
				if(rs != null)
				{
					rs.close();
				}
		        if(dba != null)
				{
		        	dba.close();
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		String listStr = sbList.toString();
		if(listStr.endsWith(","))
		{
			listStr = listStr.substring(0,listStr.length()-1);
		}
		sb.append(listStr);
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Reads "<dataset dir><dataSetName>.xml" and returns the root's "type" attribute. A read or
	 * parse failure gives "", and a missing attribute gives null.
	 */
	public static String getMainDataSetTypeByDataSetName(String dataSetName)
	{
		InputStream is = null;
		IDataReader reader = null;
		String dataSetType = "";
		try 
		{
			reader = IOManagerUtils.getReader();
			is = reader.getInputStream(NGRPathUtils.getDataSetXMLFilePath() + dataSetName + ".xml");
			Element rootElement = FastReportUtils.getRootElementByInputStream(is);
			dataSetType = rootElement.getAttributeValue("type");
		} catch (Exception e) 
		{
			e.printStackTrace();
		}finally
		{
			try 
			{
				if(is != null)
				{
					is.close();
				}
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return dataSetType;
	}
	
	/**
	 * Request IDs arrive Base64-encoded; a missing parameter gives "" rather than null.
	 */
	public static String getUniqueID(HttpServletRequest req,String paramName)
	{
		String unqueId = req.getParameter(paramName);
		if(unqueId != null)
		{
			unqueId = Base64Util.Base64Decode(unqueId);
		}else
		{
			unqueId = "";
		}
		return unqueId;
	}
	
	/**
	 * 根据请求的id来获取报表的文件名称
	 * @param unqueId
	 * @return
	 */
	public static String getUniqueFileName(String unqueId)
	{
		if(unqueId == null)
		{
			return "";
		}
		if("".equals(unqueId))
		{
			return "";
		}
		return unqueId.substring(0, unqueId.lastIndexOf("_"));
	}
	
	/**
	 * 返回数据集的名称填写格式
	 * @param dataSourceName
	 * @param dataSetName
	 * @return
	 */
	public static String getDataSetConfigName(String dataSourceName,String dataSetName)
	{
		// Gives the stored name of a dataset config, e.g. "ds1" and "orders" give
		// "ds1.orders.xml".
		return dataSourceName + "." + dataSetName + ".xml";
	}
	
	/** 从指定文件中提取Document
	 * @param path
	 * @param styleName
	 * @return
	 */
	public static Document getPlatDoc(String path,String styleName)
	{
		// Parses "<path><styleName>.xml" through a SampleDataReader and returns null on failure;
		// the early return in the catch still runs the finally block.
		Document rlt = null;
		IDataReader dr = null;
		InputStream styleIs = null;
		try 
		{
			dr = new SampleDataReader();
			styleIs = dr.getInputStream(path + styleName + ".xml");
			rlt = new SAXBuilder().build(styleIs);
		}catch (Exception e1) 
		{
			e1.printStackTrace();
			return rlt;
		}finally{
			if(styleIs != null)
			{
				try 
				{
					styleIs.close();
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			if(dr != null)
			{
				dr.close();
			}
		}
		return rlt;
	}
	/**
	 * 根据设置的路径读取其中的文件并转成doc文档，与getPlatDoc不同，这里使用IOManagerUtils的读取器
	 * @param path
	 * @param styleName
	 * @return
	 */
	public static Document getCustomDoc(String path,String styleName)
	{
		// Same parse and null-on-failure behaviour as getPlatDoc, with the reader obtained from
		// IOManagerUtils.
		Document rlt = null;
		IDataReader dr = null;
		InputStream styleIs = null;
		try 
		{
			dr = IOManagerUtils.getReader();
			styleIs = dr.getInputStream(path + styleName + ".xml");
			rlt = new SAXBuilder().build(styleIs);
		}catch (Exception e1) {
			e1.printStackTrace();
			return rlt;
		}finally{
			if(styleIs != null)
			{
				try {
					styleIs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(dr != null)
			{
				dr.close();
			}
		}
		return rlt;
	}
	
	/**
	 * Serialises a Document or an Element as pretty-printed UTF-8 text. Any other argument type
	 * throws ClassCastException, which the IOException handler does not catch.
	 */
	public static String getStringXML(Object doc)
	{
		XMLOutputter xo = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		String xmlStr = "";
		try 
		{
			if(doc instanceof Document)
			{
				xo.output((Document)doc, bo);
			}else{
				xo.output((Element)doc, bo);
			}
			xmlStr = bo.toString("UTF-8");
		} catch (IOException e) 
		{
			e.printStackTrace();
		}finally
		{
			try 
			{
				bo.close();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		return xmlStr;
	}
	
	/**
	 * Sets column widths and grid row heights from the definition XML. Fast reports may give
	 * per-column widths in colWidthArrayString, and blank or missing entries fall back to
	 * colWidth; "60,,90" over 4 columns gives 60, the default, 90, the default. Title and foot
	 * rows keep their heights: with 10 rows and both texts present, only rows 2 to 9 are resized.
	 */
	private static void applyReportSizes(Element rootElement,ReportDefine reportDefine,String type)
	{
		float colWidth = Float.valueOf(rootElement.getChildText("colWidth"));
		float rowHeight = Float.valueOf(rootElement.getChildText("rowHeight"));
		String headTitle = rootElement.getChildText("title");
		String footTitle = "fast".equals(type) ? rootElement.getChildText("foot") : rootElement.getChildText("buttomTitle");
		String[] colWidthArray = new String[0];
		if("fast".equals(type)){
			String colWidthArrayString = rootElement.getChildText("colWidthArrayString");
			colWidthArray = colWidthArrayString.split(",");
		}
		
		for(int i = 0; i < reportDefine.getColCount(); i++)
		{
			if(i < colWidthArray.length && !"".equals(colWidthArray[i])){
				reportDefine.getColCell((short)(i + 1)).setColWidth(Float.valueOf(colWidthArray[i]));
			}else{
				reportDefine.getColCell((short)(i + 1)).setColWidth(colWidth);
			}
		}
		
		int startIndex = 0;
		int endIndex = reportDefine.getRowCount();
		if(!"".equals(headTitle)){
			startIndex = 1;
    	}
		if(!"".equals(footTitle)){
			endIndex = endIndex - 1;
    	}
		for(int i = startIndex; i < endIndex; i ++)
		{
			reportDefine.getRowCell(i + 1).setRowHeight(rowHeight);
		}
	}
	
	/**
	 * Builds a finished report from a saved fast or pivot definition. It loads the XML and merges
	 * "_arg.json", connects to the main data source, runs the MDA selection and then the show
	 * step, converts the result, and applies sizes and print settings. Errors are printed and give
	 * null, or the grid as far as it was built, because rlt is assigned before sizing and print
	 * setup. The connection is closed in finally.
	 */
	public static ReportDefine getReportDefineByDefineXML(String type,String fileName,String userId)
	{
		ReportDefine rlt = null;
		int moreDegreeOrder = 2;
		int isShowDegreeValueCell = 2;
		// isShowDegreeValueCell is fixed at 2, so mdaOrder is 3 here.
		int mdaOrder = isShowDegreeValueCell == 1 ? moreDegreeOrder : 3;
		Document doc = getCustomDoc("fast".equals(type) ? NGRPathUtils.getFastReportRaqFilePath() : NGRPathUtils.getPivotReportRaqFilePath(), fileName);
		loadArgJson(doc,fileName,type);
		String dataSourceName = doc.getRootElement().getChildText("mainDataSourceName");
		String sortPriorityStr = doc.getRootElement().getChildText("sortPriorityStr");
		String headTitle = doc.getRootElement().getChildText("title");
		String footTitle = "fast".equals(type) ? doc.getRootElement().getChildText("foot") : doc.getRootElement().getChildText("buttomTitle");
		String styleName = doc.getRootElement().getChildText("style");
		String xmlStr = getStringXML(doc);
		Document styleDoc = getPlatDoc("fast".equals(type) ? NGRPathUtils.getFastStyleXMLFilePath() : NGRPathUtils.getPivotStyleXMLFilePath(),styleName);
		JSONObject jo = null;
		MDAProcessor mpdp = null;
		Connection con = null;
		IDBManager dbMgr = null;
		try 
		{
			dbMgr = DataManagerUtils.newDBManager();
			DataSource ds = dbMgr.getDataSource(dataSourceName);
			// The password read back from the data source is passed through PwdUtils.encrypt and
			// set again before the connection is opened.
			ds.setPassword(PwdUtils.encrypt(ds.getPassword()));
			con = ds.getConnection();
			mpdp = ProcessorFactory.newInstance(xmlStr);
			JSONObject jt = mpdp.process("metadata;size",null);
			JSONObject size = jt.getJSONObject("size");

			// The selection command has the form "sele;z;x;y;t;<order>;<sortPriorityStr>", e.g.
			// "sele;z;x;y;t;3;1,0", and it is the only processor call that receives the
			// connection.
			jo = mpdp.process("sele;z;x;y;t;" 
								+ mdaOrder 
								+ ";" + sortPriorityStr,con);
			// As on the session paths, 200 is followed by the full "show" window and 201 is
			// reduced to its WARNING value.
			if(jo.getInt("STATE") == 200) 
			{
				jo = mpdp.process("show;" + 0 + "," + 0 + "," 
									+ Integer.parseInt(size.getString("xsize")) + "," 
									+ Integer.parseInt(size.getString("ysize")),null);
			} 
			else if(jo.getInt("STATE") == 201)
			{
				JSONObject newjo = new JSONObject();
				newjo.put("WARNING", jo.getInt("WARNING"));
				jo = newjo;
			}
			Object[] allReaultArray = null;
			String styleJson = "";
			if("fast".equals(type))
			{
				MDAToFast mdatfTemp = new MDAToFast();
				allReaultArray = mdatfTemp.genTableGridJsonArr(jo.toString(), doc, styleDoc, moreDegreeOrder,isShowDegreeValueCell);
				styleJson = mdatfTemp.genDefaultStyle();
			}
			else 
			{
				MDAToPivot mdatfTemp = new MDAToPivot();
				allReaultArray = mdatfTemp.genTableGridJsonArr(jo.toString(), doc, styleDoc,moreDegreeOrder, isShowDegreeValueCell, 0, 0);
				styleJson = mdatfTemp.genDefaultStyle();
			}
			// Passing the real fileName and userId means a pivot corner is drawn as an image by
			// addCornerImage.
			rlt = getReportDefine(allReaultArray, headTitle, footTitle, styleJson, styleDoc, fileName, userId,"fast".equals(type));
			applyReportSizes(doc.getRootElement(),rlt,type);
			setPrintSetup(rlt,doc);
		} catch (DocumentException e) 
		{
			e.printStackTrace();
		} catch (Exception e) 
		{
			e.printStackTrace();
		}finally
		{
			try 
			{
				if(con != null)
				{
					con.close();
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		return rlt;
	}
	
	/**
	 * Type-driven form of loadFastArgJson and loadPivotArgJson: it picks the fast or pivot
	 * directory and puts "<fileName>_arg.json" into <commonJson> when that file exists.
	 */
	private static void loadArgJson(Document doc,String fileName,String type)
	{
		String content = "";
		IDataWriter dw = null;
    	IDataReader dr = null;
		try 
		{
			dw = IOManagerUtils.getWriter();
			dr = IOManagerUtils.getReader();
			String filePath = "";
			if("fast".equals(type))
			{
				filePath = NGRPathUtils.getFastReportRaqFilePath() + fileName + "_arg.json";
			}else
			{
				filePath = NGRPathUtils.getPivotReportRaqFilePath() + fileName + "_arg.json";
			}
			boolean xmlFileExist = dw.fileExists(filePath);
	    	if(xmlFileExist)
	    	{
	    		content = readStreamAsString(dr.getInputStream(filePath));
	    		setNodeText(doc, "commonJson", content);
	    	}
		}catch (Exception e) {
			e.printStackTrace();
		} finally 
		{
			dw.close();
	        dr.close();
		}
	}
	
	/**
	 * Every attribute of <pageConfig> (style, rowNum, PT, PB, PL, PR, zoomModel, orientation,
	 * paperWidth, paperHeight, paper) must be present and numeric; otherwise the valueOf calls
	 * throw to the caller.
	 */
	private static void setPrintSetup(ReportDefine rlt,Document doc)
	{
		Element pageElement = doc.getRootElement().getChild("pageConfig");
		PrintSetup printSetup = new PrintSetup();
		printSetup.setPagerStyle(Byte.valueOf(pageElement.getAttributeValue("style")));
		printSetup.setRowNumPerPage(Integer.valueOf(pageElement.getAttributeValue("rowNum")));
		printSetup.setTopMargin(Float.valueOf(pageElement.getAttributeValue("PT")));
		printSetup.setBottomMargin(Float.valueOf(pageElement.getAttributeValue("PB")));
		printSetup.setLeftMargin(Float.valueOf(pageElement.getAttributeValue("PL")));
		printSetup.setRightMargin(Float.valueOf(pageElement.getAttributeValue("PR")));
		printSetup.setZoomMode(Byte.valueOf(pageElement.getAttributeValue("zoomModel")));
		printSetup.setOrientation(Byte.valueOf(pageElement.getAttributeValue("orientation")));
		printSetup.setPaperWidth(Float.valueOf(pageElement.getAttributeValue("paperWidth")));
		printSetup.setPaperHeight(Float.valueOf(pageElement.getAttributeValue("paperHeight")));
		printSetup.setPaper(Short.valueOf(pageElement.getAttributeValue("paper")));
		rlt.setPrintSetup(printSetup);
	}
	
	//快速：根据输入的定义好的类目，系列信息以及MDA返回的json分析参数类型
	public static String[] proGraphByDefineDataForFast(Document xmlDoc,JSONObject jo)
	{
		String categoryResult = "";//确定的Category信息
		String seryResult = "";//确定的Sery信息
		String seryValueResult = "";//根据确定的类目，系列信息获取对应的数据值
		Element graphInfoElement = xmlDoc.getRootElement().getChild("graphInfo");
		int categoryNum = Integer.valueOf(graphInfoElement.getChildText("categoryNum"));
		int seryNum = Integer.valueOf(graphInfoElement.getChildText("seryNum"));
		try 
		{
			categoryResult = buildCategoryNames(jo, categoryNum);
			seryResult = buildDefineSeryNames(jo, seryNum);
			seryValueResult = buildDefineValues(jo,categoryNum,seryNum,isSeryChanged(xmlDoc,jo));
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return new String[]{categoryResult,seryResult,seryValueResult};
	}
	
	/**
	 * Joins the first categoryNum names, e.g. "Q1,Q2,Q3" with 2 gives "Q1,Q2". Asking for more
	 * than exist throws, and proGraphByDefineDataForFast catches it.
	 */
	private static String buildCategoryNames(JSONObject jo,int categoryNum) throws JSONException
	{
		String rlt = "";
		String categoryStr = jo.getJSONObject("categoryJSON").getString("category");
		String[] categoryArray = categoryStr.split(",");
		for(int i = 0; i < categoryNum; i++)
		{
			rlt += categoryArray[i];
			if(i != categoryNum - 1)
			{
				rlt += ",";
			}
		}
		return rlt;
	}
	
	/**
	 * 处理普通表和交叉表对绘图参数的处理，类目与系列颠倒时交换返回顺序
	 * @param xmlDoc
	 * @param jo
	 * @return
	 */
	public static String[] proGraphByJsonData(Document xmlDoc,JSONObject jo)
	{
		String categoryResult = "";//确定的Category信息
		String seryResult = "";//确定的Sery信息
		String seryValueResult = "";//根据确定的类目，系列信息获取对应的数据值
		boolean changeFlag = false;
		try 
		{
			categoryResult = jo.getJSONObject("categoryJSON").getString("category");
			String seryInfo = jo.getJSONObject("seryJSON").getString("sery");
			String[] strarr = seryInfo.split(";");
			String seq = "";
			for (int i =0;i<strarr.length;i++){
				String item = strarr[i];
				seryResult= seryResult + seq +item.split(",")[0];
				seq=",";
			}
			changeFlag = isSeryChanged(xmlDoc,jo);
			if(changeFlag){
				seryValueResult = buildGraphValues(jo,seryResult,categoryResult,changeFlag);
			}else{
				seryValueResult = buildGraphValues(jo,categoryResult,seryResult,changeFlag);
			}
			
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		if(changeFlag){
			return new String[]{seryResult,categoryResult,seryValueResult};
		}else{
			return new String[]{categoryResult,seryResult,seryValueResult};
		}
	}
	
	/**
	 * 根据输入的定义好的类目，系列信息以及MDA返回的json分析参数类型
	 * @param xmlDoc
	 * @param jo
	 * @return
	 */
	public static String[] proGraphByDefineData(Document xmlDoc,JSONObject jo)
	{
		Element graphInfoElement = xmlDoc.getRootElement().getChild("graphInfo");
		String categoryInfo = null;//确定的Category信息
		String seryInfo = null;//确定的Sery信息
		String seryValue = null;//根据确定的类目，系列信息获取对应的数据值
		try 
		{
			categoryInfo = getCategoryInfo(graphInfoElement,jo);
			seryInfo = getSeryInfo(graphInfoElement,jo);
			seryValue = buildGraphValues(jo,categoryInfo,seryInfo,isSeryChanged(xmlDoc,jo));
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return new String[]{categoryInfo,seryInfo,seryValue};
	}
	
	/**
	 * Keeps the categories listed in graphInfo/categoryInfo that MDA returned, in XML order. For
	 * example, XML "Q3,Q1,Q9" with MDA "Q1,Q2,Q3" gives "Q3,Q1".
	 */
	private static String getCategoryInfo(Element graphInfoElement,JSONObject jo) throws Exception
	{
		JSONObject categoryObj = jo.getJSONObject("categoryJSON");
		String categoryInfo = categoryObj.getString("category");
		StringBuffer sb = new StringBuffer();
		List<String> mdaResult = Arrays.asList(categoryInfo.split(","));
		String categoryInfoXML = graphInfoElement.getChildText("categoryInfo");
		String[] cateArr = categoryInfoXML.split(",");
		int len = cateArr.length;
		for(int i = 0; i < len; i++)
		{
			String temp = cateArr[i];
			if(mdaResult.contains(cateArr[i])){
				sb.append(temp).append(",");
			}
		}
		sb = trimSuffix(sb, ",");
		categoryInfo = sb.toString();
		return categoryInfo;
	}
	
	/**
	 * Works in three passes. It takes the series names from the MDA rows, keeps those also listed
	 * in graphInfo/seryInfo, and then outputs the kept names in MDA row order. For example, MDA
	 * "A,1,2;B,3,4;C,5,6" with XML "C,A,Z" keeps "C,A" and returns "A,C".
	 */
	private static String getSeryInfo(Element graphInfoElement,JSONObject jo) throws Exception
	{
		JSONObject seryJSONObj = jo.getJSONObject("seryJSON");
		String seryInfo = seryJSONObj.getString("sery");
		// 临时存MDA返回的系列名称
		String finalSeryInfo = "";
		StringBuffer sb1 = new StringBuffer();
		if(seryInfo.indexOf(";") != -1){
			// The -1 limit keeps trailing empty pieces, so a sery string ending in ";" yields an
			// empty name as its last entry.
			String[] tempSeryArr = seryInfo.split(";",-1);
			int tempLen = tempSeryArr.length;
			for(int i = 0; i < tempLen; i++)
			{
				String temp = tempSeryArr[i];
				String tempSery = temp.split(",")[0];
				sb1.append(tempSery);
				if(i != tempLen -1)
				{
					sb1.append(",");
				}
			}
		}else{
			String tempSery = seryInfo.split(",")[0];
			sb1.append(tempSery);
		}
		
		finalSeryInfo = sb1.toString();
		
		/*保留XML中定义且MDA返回结果中存在的系列*/
		String seryInfoXML = graphInfoElement.getChildText("seryInfo");
		StringBuffer sb2 = new StringBuffer();
		List<String> mdaResult = Arrays.asList(finalSeryInfo.split(","));
		String[] seryArr = seryInfoXML.split(",");
		int len = seryArr.length;
		for(int i = 0; i < len;i++)
		{
			String temp = seryArr[i];
			if(mdaResult.contains(seryArr[i])){
				sb2.append(temp).append(",");
			}
		}
		
		sb2 = trimSuffix(sb2, ",");
		
		finalSeryInfo = sb2.toString();
		// When none of the XML names survive, the raw MDA sery string becomes the filter list for
		// the last pass.
		if("".equals(finalSeryInfo))//如果移动或删除数值
		{
			finalSeryInfo = seryJSONObj.getString("sery");
		}
		/*按MDA返回的系列顺序输出选定的系列*/
		mdaResult = Arrays.asList(finalSeryInfo.split(",")); 
		StringBuffer seryBuf = new StringBuffer();
		if(seryInfo.indexOf(";") != -1)
		{
			String[] tempSeryArr = seryInfo.split(";",-1);
			int tempLen = tempSeryArr.length;
			for(int i = 0; i < tempLen; i++)
			{
				String temp = tempSeryArr[i];
				String tempSery = temp.split(",")[0];
				if(mdaResult.contains(tempSery))
				{
					seryBuf.append(tempSery).append(",");
				}
			}
		}
		else
		{
			String tempSery = seryInfo.split(",")[0];
			if(mdaResult.contains(tempSery))
			{
				seryBuf.append(tempSery).append(",");
			}
		}
		
		return trimSuffix(seryBuf, ",").toString();
	}
	/*去掉末尾的分隔符*/
	private static StringBuffer trimSuffix(StringBuffer sb,String symbol)
	{
		if(sb != null)
		{
			if(sb.toString().endsWith(symbol))
			{
				return new StringBuffer(sb.toString().substring(0, sb.toString().length() - symbol.length()));
			}
			return sb;
		}
		return sb;
	}
	/**
	 * 如果MDA返回的序列别名中包含XML中定义的序列列名，则类目和系列不需要颠倒，否则需要颠倒
	 * @param xmlDoc
	 * @param jo
	 * @return
	 * @throws JSONException
	 */
	private static boolean isSeryChanged(Document xmlDoc,JSONObject jo) throws JSONException
	{
		boolean rlt = false;
		Element graphInfoElement = xmlDoc.getRootElement().getChild("graphInfo");
		String seryColumn = graphInfoElement.getChildText("seryColumn");//XML中定义的序列列名
		String currentSeryName = jo.getString("seryAlias");//MDA的json中当前的序列
		if(currentSeryName.indexOf(seryColumn) == -1)
		{
			rlt = true;
		}
		return rlt;
	}
	
	/**
	 * 根据已经确定的Category名称和Sery名称根据MDA的json返回系列以及对应的类目的数值
	 * @param jo
	 * @param categoryInfo
	 * @param seryInfo
	 * @param changeFlag
	 * @return
	 * @throws JSONException
	 */
	private static String buildGraphValues(JSONObject jo,String categoryInfo,String seryInfo,boolean changeFlag) throws JSONException
	{
		String rlt = "";
		String seryStr = jo.getJSONObject("seryJSON").getString("sery");
		String categoryStr = jo.getJSONObject("categoryJSON").getString("category");
		String[] seryArray = seryStr.split(";");
		String[] cateArray = categoryStr.split(",");
		String[] seryNameArray = seryInfo.split(",");
		String[] categoryNameArray = categoryInfo.split(",");

		if(changeFlag){//如果类目与系列颠倒
			for(int j = 0; j < categoryNameArray.length; j++){
				for(int i = 0; i < seryNameArray.length; i ++){
					rlt += lookupValue(seryArray,cateArray,seryNameArray[i], categoryNameArray[j]) + ",";
				}
			}
		}else{//如果类目与系列没颠倒
			for(int i = 0; i < categoryNameArray.length; i ++){
				for(int j = 0; j < seryNameArray.length; j++){
					rlt += lookupValue(seryArray,cateArray,categoryNameArray[i], seryNameArray[j]) + ",";
				}
			}
		}
		
		if(rlt.endsWith(","))
		{
			rlt = rlt.substring(0, rlt.length() - 1);
		}
		
		return rlt;
	}
	
	/**
	 * Finds the series row, finds the category's position, and returns the field after it; row
	 * "B,3,4" with category Q2 at index 1 gives field 2, "4".
	 */
	private static String lookupValue(String[] seryValueArray,String[] categoryNameArray,String categoryName,String seryName)
	{
		String rlt = "";
		String seryStr = findSeryRow(seryValueArray,seryName);
		int index = indexOfName(categoryNameArray,categoryName);
		rlt = seryStr.split(",")[index+1];
		return rlt;
	}
	
	/**
	 * Returns the first matching position, and 0 when the name is absent, which is the same as a
	 * match at the first position.
	 */
	private static int indexOfName(String[] src,String name)
	{
		int rlt = 0;
		for(int i = 0; i < src.length; i++)
		{
			if(name.equals(src[i]))
			{
				rlt = i;
				break;
			}
		}
		return rlt;
	}
	
	/**
	 * Matches by prefix and takes the first row that starts with the name, so "A" also matches a
	 * row "AB,5,6" listed before "A,...". It returns "" when no row matches.
	 */
	private static String findSeryRow(String[] seryValueArray,String seryName)
	{
		String rlt = "";
		for(int i = 0; i < seryValueArray.length; i++)
		{
			if(seryValueArray[i].startsWith(seryName))
			{
				rlt = seryValueArray[i];
				break;
			}
		}
		return rlt;
	}
	
	/**
	 * 根据类目个数和系列个数从MDA的json返回系列以及对应的类目的数值
	 * @param jo
	 * @param categoryNum
	 * @param seryNum
	 * @param changeFlag
	 * @return
	 * @throws JSONException
	 */
	private static String buildDefineValues(JSONObject jo,int categoryNum,int seryNum,boolean changeFlag) throws JSONException
	{
		String rlt = "";
		String seryStr = jo.getJSONObject("seryJSON").getString("sery");
		String[] seryArray = seryStr.split(";");
		if(seryArray.length < 3){
			seryNum = seryArray.length;
		}
		if(changeFlag){//如果类目与系列颠倒
			for(int i = 0; i < seryNum; i ++){
				for(int j = 0; j < categoryNum; j++){
					rlt += seryArray[i].split(",")[j + 1] + ",";
				}
			}
		}else{//如果类目与系列没颠倒
			for(int i = 0; i < categoryNum; i ++){
				for(int j = 0; j < seryNum; j++){
					int k = 0;
					if(k < categoryNum)
					{
						rlt += seryArray[j].split(",")[i + 1] + ",";
					}
				}
			}
		}
		
		if(rlt.endsWith(","))
		{
			rlt = rlt.substring(0, rlt.length() - 1);
		}
		return rlt;
	}
	
	/**
	 * Returns the first seryNum series names under the same cap as buildDefineValues; for example,
	 * "A,1,2;B,3,4" with seryNum 5 has only 2 rows, so it gives "A,B".
	 */
	private static String buildDefineSeryNames(JSONObject jo,int seryNum) throws JSONException
	{
		String rlt = "";
		String seryStr = jo.getJSONObject("seryJSON").getString("sery");
		String[] seryArray = seryStr.split(";");
		
		if(seryArray.length < 3){
			seryNum = seryArray.length;
		}
		
		for(int i = 0; i < seryNum; i ++){
			rlt += seryArray[i].split(",")[0];
			if(i != seryNum - 1)
			{
				rlt += ",";
			}
		}
		return rlt;
	}
	
	/**
	 * Wraps the request under the key "request", the form that cache managers here receive as
	 * their custom map.
	 */
	public static Map<String,Object> getRequest(final HttpServletRequest request)
	{
		Map<String,Object> requestMap = new HashMap<String,Object>();
		requestMap.put("request", request);
		return requestMap;
	}
	
	/**
	 * Writes jsonStr as UTF-8 to "<reportPath><separator><raqName>_arg.json", the file that
	 * loadArgJson and its fast and pivot variants later copy into <commonJson>. Write failures are
	 * only printed.
	 */
	public static void saveJSONString(String reportPath,String raqName,String jsonStr)
	{
		String jsonPath = reportPath + File.separator + raqName + "_arg.json";
		Writer out = null;
		OutputStream os = null;
		IDataWriter writer = null;
		try{
			writer = IOManagerUtils.getWriter();
			os = writer.getOutputStream(jsonPath);
			os.write(jsonStr.getBytes("UTF-8"));
		}catch(IOException ex){
			ex.printStackTrace();
		}finally{
			try{
				if(out != null)
					out.close();
				if(os != null)
					os.close();
				writer.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
}
