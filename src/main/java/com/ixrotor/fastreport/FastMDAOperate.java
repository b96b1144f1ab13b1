/*
 * Drives a multidimensional processor cached in the session for a fast report, and turns its
 * output into grid JSON for the browser. Each public exec method gets a processor through
 * getProcessor and sends it semicolon-separated text commands such as sele, show and
 * metadata;size. A fresh MDAToFast then formats the reply with the style document named in the
 * configuration. execApply runs the selection and stores its result under MDA_SELECT_STATE in the
 * session; execScope, execExpaOrCol and execExport read that state, so they expect an apply to
 * have run earlier in the same session. Processors live in a session map keyed by the FastRID
 * value and are shared across requests.
 */
package com.ixrotor.fastreport;

import com.ixrotor.DataSourceTools;
import com.ixrotor.MDAOperate;
import com.ixrotor.appalone.AloneUtils;
import com.ixrotor.appalone.utils.MD5Util;
import com.ixrotor.appalone.utils.MDAToFast;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.mda.processor.ProcessorFactory;
import com.ixrotor.mda.processor.interfaces.MDAProcessor;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.tools.XMLTools;
import com.ixrotor.utils.FastPivotReportService;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.dom4j.DocumentException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.json.JSONObject;

public class FastMDAOperate extends MDAOperate {

	private HttpServletRequest request = null;
	
	/**
	 * Report configuration used to build a processor when none is cached and to find the style
	 * name; the two-argument constructor stores a clone, so later edits to the caller's document
	 * do not reach it.
	 */
	private Document configDoc;
	
	/**设计器配置文件*/
	private String configXml = null;
	
	/**
	 * Set only by execExport, and genDefaultStyle reads it, so a default style can only be
	 * produced after an export on the same instance.
	 */
	private MDAToFast mdaToFast = null;

	/**
	 * 使用给定配置文档的副本构造
	 * @param req
	 * @param doc
	 * @throws Exception
	 */
	public FastMDAOperate(HttpServletRequest req, Document doc) throws Exception {
		super();
		this.request = req;
		this.configDoc = (Document) doc.clone();
	}
	
	/**
	 * 从报表配置管理器中读取配置文档构造
	 * @param req
	 * @throws Exception
	 */
	public FastMDAOperate(HttpServletRequest req) throws Exception{
		super();
		this.request = req;
		Base64Util.Base64Decode("FastRID", request);
		// The cast assumes the manager holds a FastReportConfig for this request.
		FastReportConfig fastConfig = (FastReportConfig) FastPivotReportService.getReportConfigFromManager(request);
		this.configDoc = fastConfig.getDoc();
	}

	/**
	 * 处理【布局】的首次请求内容
	 */
	@Override
	public String execScope() throws Exception {
		String FastRID = Base64Util.Base64Decode("FastRID", request);	
		int yBegin = 0;
		int xBegin = 0;
		// The hp value sets yBegin and vp sets xBegin; either may be absent and then stays 0, but
		// a non-numeric value throws NumberFormatException.
		String yBeginStr = request.getParameter("hp");
		String xBegingStr = request.getParameter("vp");
		if(yBeginStr != null){
			yBegin = Integer.parseInt(yBeginStr);
		}		
		if(xBegingStr != null){
			xBegin = Integer.parseInt(xBegingStr);
		}
		
		// rowcount and colcount are required, since parseInt throws on a missing value.
		int rowCount = Integer.parseInt(request.getParameter("rowcount"));
		int colCount = Integer.parseInt(request.getParameter("colcount"));
		// Both layout flags are fixed at 2 here and in every other method of this class.
		int isShowDegreeValueCell = 2;
		int moreDegreeOrder = 2;
		MDAToFast mdatf = new MDAToFast();
		String result = "";
		MDAProcessor mpdp = null;
		// A null document means reuse the processor cached for this FastRID, building one from
		// configDoc only if none is cached.
		mpdp = this.getProcessor(null);
		
		// Set by selectData during execApply; if it is absent, getShowData has no state to read.
		JSONObject joSelect = (JSONObject) request.getSession().getAttribute("MDA_SELECT_STATE");
		JSONObject joSize = this.getSize(mpdp);
		JSONObject joShow = this.getShowData(mpdp, joSelect, joSize, xBegin,
				yBegin, rowCount, colCount);

		// 样式
		Document styleDoc = AloneUtils.getPlatDoc(NGRPathUtils.getFastStyleXMLFilePath(), configDoc.getRootElement().getChildText("style"));
				
		String mdaResult = mdatf.genTableGridJSON(joShow.toString(), configDoc, styleDoc, moreDegreeOrder, isShowDegreeValueCell, yBegin);


		StringBuffer sb = new StringBuffer(mdaResult);
		// The reply is the grid JSON followed by five fields, each preceded by -_-: xsize, ysize,
		// header row count, header column count and the report file MD5, e.g.
		// {...}-_-120-_-8-_-2-_-1-_-<md5>. An empty MD5 leaves the string ending in -_-.
		sb.append("-_-").append(joSize.getInt("xsize"))
				.append("-_-").append(joSize.getInt("ysize"))
				.append("-_-").append(mdatf.getColHeaderRowNum())
				.append("-_-").append(mdatf.getRowHeaderColNum());
		
		sb.append("-_-").append(getReportFileMD5(FastRID));
		
		result = sb.toString();
		// Caches the processor and the full reply for this report in the session.
		request.getSession().setAttribute("mdap", mpdp);
		request.getSession().setAttribute(FastRID + "_resultData", result);
		return result;
	}

	/**
	 * 处理【应用】的请求
	 */
	@Override
	public String execApply() throws Exception {
		String FastRID = Base64Util.Base64Decode("FastRID", request);
		// Passing configDoc forces a new processor that replaces the cached one, so an apply
		// always starts from the current configuration.
		MDAProcessor mpdp = this.getProcessor(configDoc);
		selectData(mpdp);
		
		// The reply is the configuration XML, not grid data, and the same text is stored under
		// both FastRID_resultData and FastRIDvalue.
		String tempResult = new XMLOutputter().outputString(configDoc);
		
		request.getSession().setAttribute("mdap", mpdp);
		request.getSession().setAttribute(FastRID + "_resultData", tempResult);
		request.getSession().setAttribute(FastRID + "value", tempResult);
		
		return tempResult;
	}
	
	/**
	 * 处理单元格和表头的折叠请求
	 */
	@Override
	public String execExpaOrCol() throws Exception {
		String FastRID = Base64Util.Base64Decode("FastRID", request);
		
		int yBegin = 0;
		int xBegin = 0;
		String yBeginStr = request.getParameter("hp");
		String xBegingStr = request.getParameter("vp");
		if(yBeginStr != null){
			yBegin = Integer.parseInt(yBeginStr);
		}		
		if(xBegingStr != null){
			xBegin = Integer.parseInt(xBegingStr);
		}
		int rowCount = Integer.parseInt(request.getParameter("rowcount"));
		int colCount = Integer.parseInt(request.getParameter("colcount"));
		int isShowDegreeValueCell = 2;
		int moreDegreeOrder = 2;
		MDAToFast mdatf = new MDAToFast();
		
		MDAProcessor mpdp = this.getProcessor(null);

		// The decoded command runs on the cached processor before the size is read, so the size
		// and the window reflect the new expanded or collapsed state.
		this.executeCommand(mpdp);

		JSONObject joSelect = (JSONObject)request.getSession().getAttribute("MDA_SELECT_STATE");
		JSONObject joSize = this.getSize(mpdp);
		JSONObject joShow = this.getShowData(mpdp, joSelect, joSize, xBegin,
				yBegin, rowCount, colCount);
		// 样式
		Document styleDoc = AloneUtils.getPlatDoc(NGRPathUtils.getFastStyleXMLFilePath(), configDoc.getRootElement().getChildText("style"));
				
		String mdaResult = mdatf.genTableGridJSON(joShow.toString(), 
				configDoc, styleDoc, moreDegreeOrder, isShowDegreeValueCell, yBegin);

		StringBuffer sb = new StringBuffer(mdaResult);
		sb.append("-_-").append(joSize.getInt("xsize"))
				.append("-_-").append(joSize.getInt("ysize"))
				.append("-_-").append(mdatf.getColHeaderRowNum())
				.append("-_-").append(mdatf.getRowHeaderColNum());
		
		sb.append("-_-").append(getReportFileMD5(FastRID));

		// Same reply layout as execScope, but nothing is stored in the session.
		return sb.toString();

	}
	
	/**
	 * 计算EXCEL数据
	 * @return
	 * @throws Exception
	 */
	@Override
	public Object[] execExport()throws Exception {
		int isShowDegreeValueCell = 2;
		int moreDegreeOrder = 2;
		
		JSONObject joSelect = (JSONObject)request.getSession().getAttribute("MDA_SELECT_STATE");
		MDAProcessor mpdp = this.getProcessor(null);
		JSONObject joSize = this.getSize(mpdp);
		// Asks for the whole grid rather than a window, so the export covers every row and column.
		JSONObject joShow = this.getAllShowData(mpdp, joSelect, joSize);
		
		mdaToFast = new MDAToFast();
		Document styleDoc = AloneUtils.getPlatDoc(NGRPathUtils.getFastStyleXMLFilePath(), configDoc.getRootElement().getChildText("style"));
		return mdaToFast.genTableGridJsonArr(
				joShow.toString(),  configDoc, 
				styleDoc,moreDegreeOrder, isShowDegreeValueCell);
	}

	public int getRowCount()throws Exception{
		MDAProcessor mpdp = this.getProcessor(null);
		JSONObject joSize = this.getSize(mpdp);
		return joSize.getInt("xsize");
	}
	
	@Override
	public JSONObject execStatistics( String selectCommand,String seryColumn,String statColumn,String categorySelectAll)throws Exception{
		Base64Util.Base64Decode("FastRID", request);	
		FastReportConfig fastConfig = (FastReportConfig) FastPivotReportService.getReportConfigFromManager(request);
		// Reads a fresh configuration from the manager instead of the configDoc field;
		// getProcessor with this document replaces the session's cached processor.
		Document configDoc = fastConfig.getDoc();

		Element datasetElement = configDoc.getRootElement().getChild("datasets").getChild("dataset");
		String datasourceName = datasetElement.getAttributeValue("datasource");
		DataSourceTools dst = null;

		Connection conn = null;
		JSONObject jo = null;
		
		try{
			// A data source named 其他数据源 gets no connection, so the processor receives null.
			if(!"其他数据源".equals(datasourceName)){
				dst = new DataSourceTools(datasourceName);
				conn = dst.getConnection();
			}

			MDAProcessor mpdp = this.getProcessor(configDoc);
			String sortPriorityStr = Base64Util.Base64Decode("sortPriorityStr", request);
			int moreDegreeOrder = 2;
			int isShowDegreeValueCell = 2;					
			// isShowDegreeValueCell is 2, so mdaOrder is always 3 here.
			int mdaOrder = isShowDegreeValueCell == 1 ?moreDegreeOrder:3;

			// Example: selectCommand sele and sort priority s1 give sele;z;x;y;t;3;s1.
			String seleCommand = selectCommand + ";z;x;y;t;" + mdaOrder + ";"+ sortPriorityStr;
			jo = mpdp.process(seleCommand,conn,AloneUtils.getRequest(request));
			// Dashes become commas, e.g. a-b-c becomes a,b,c. The statistics command is
			// statistics;<seryColumn>;;<statColumn> with an empty middle field, and its result
			// replaces the selection reply.
			statColumn = statColumn.replace("-", ",");
			jo = mpdp.process("statistics;"+ seryColumn + ";" + "" + ";" + statColumn  ,conn);
		}catch(Exception e){
			e.printStackTrace();
			// Any failure is rethrown as a plain Exception carrying only the message; the finally
			// block still closes the data source.
			throw new Exception(e.getMessage());
		}finally{
			if (dst != null) {
				dst.close();
			}
		}
		return jo;
	}
	
	@Override
	public String genDefaultStyle() {
		return mdaToFast.genDefaultStyle();
	}

	/**
	 * 获得报表的MD5
	 * @param fileName
	 * @return MD5
	 * @throws IOException
	 */
	private String getReportFileMD5(String fileName) throws IOException {
		String rlt = "";
		String filePath = Base64Util.Base64Decode("reportPath", request);
		String newDefineName = fileName;
		// Drops the text from the last .raq onward, e.g. sales.raq becomes sales and the file read
		// is <reportPath>/sales.xml.
		if(newDefineName.indexOf(".raq")!=-1){
			newDefineName = newDefineName.substring(0, newDefineName.lastIndexOf(".raq"));
		}
		IDataReader reader = null;
		InputStream is = null;
		IDataWriter writer  = null;
		try{
			writer = IOManagerUtils.getWriter();
			String path = filePath+ File.separator + newDefineName+".xml";
			// A missing file, a null stream or any exception yields an empty string rather than an
			// error.
			if(writer.fileExists(path)){
				reader = IOManagerUtils.getReader();
				is = reader.getInputStream(path);
				
				if(is != null){
					rlt = MD5Util.getFileMD5String(is);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			return rlt;
		}finally{
			// Closes the stream, writer and reader in turn; an IOException from these closes still
			// propagates to the caller.
			if(is!=null){
				is.close();
			}
			if(writer !=null){
				writer.close();
			}
			if(reader != null){
				reader.close();
			}
		}
		return rlt;
	}
	
	
	/**
	 * 处理【计算】的逻辑
	 */
	private JSONObject selectData(MDAProcessor mpdp) throws Exception {
		String sortPriorityStr = Base64Util.Base64Decode("sortPriorityStr", request);

		Base64Util.Base64Decode("FastRID", request);
		int moreDegreeOrder = 2;
		int isShowDegreeValueCell = 2;					
		// The fixed flags make mdaOrder 3, so the default command is sele;z;x;y;t;3; followed by
		// the sort priority.
		int mdaOrder = isShowDegreeValueCell == 1 ?moreDegreeOrder:3;

		String seleCommand = "sele;z;x;y;t;" + mdaOrder + ";"+ sortPriorityStr;

		String command = Base64Util.Base64Decode("command", request);
		// A non-empty command value from the request replaces the default select command entirely.
		if(command != null && !"".equals(command)){
			seleCommand = command;
		}
		
		FastReportConfig fastConfig = (FastReportConfig) FastPivotReportService.getReportConfigFromManager(request);
		Document doc = fastConfig.getDoc();
		
		// The datasource name comes from the first dataset element under datasets in the manager's
		// configuration.
		Element datasetElement = doc.getRootElement().getChild("datasets").getChild("dataset");
		String datasourceName = datasetElement.getAttributeValue("datasource");
		DataSourceTools dst = new DataSourceTools(datasourceName);
		Connection conn = null;

		
		// With 其他数据源 the processor runs with a null connection.
		if(!"其他数据源".equals(datasourceName)){
			conn = dst.getConnection();
		}

		JSONObject jo = mpdp.process(seleCommand, conn,getRequest(request));
		
		// This stored selection state is what execScope, execExpaOrCol and execExport later read
		// for STATE and WARNING.
		request.getSession().setAttribute("MDA_SELECT_STATE", jo);
		if(dst != null){
			dst.close();
		}
		return jo;
	}

	/**
	 * 执行请求中的命令
	 * @param mpdp
	 */
    private void executeCommand(MDAProcessor mpdp) throws Exception {
		String command = Base64Util.Base64Decode("command", request);
		// Passes a null connection, so the command works only on data the processor already holds.
		mpdp.process(command, null,getRequest(request));		
	}
	
	/**
	 * 获取【布局】的大小
	 * @param mpdp
	 * @return
	 * @throws Exception
	 */
	private JSONObject getSize(MDAProcessor mpdp) throws Exception {
		// The size object carries xsize, used as the row extent, and ysize, used as the column
		// extent.
		JSONObject jt = mpdp.process("metadata;" + "size",null,getRequest(request));
		JSONObject size = jt.getJSONObject("size");
		return size;
	}
	
	/**
	 * 获取显示数据
	 * @param mpdp
	 * @param joSelect
	 * @param joSize
	 * @param xBegin
	 * @param yBegin
	 * @param rowCount
	 * @param colCount
	 * @return
	 * @throws Exception
	 */
	private JSONObject getShowData(MDAProcessor mpdp,JSONObject joSelect, JSONObject joSize, 
			int xBegin, int yBegin, int rowCount, int colCount)	throws Exception {
		JSONObject joShow = null;
		int xsize = joSize.getInt("xsize");
		int ysize = joSize.getInt("ysize");
		// Clamps the window to the grid, e.g. rowcount 50 with xsize 30 asks for 30 rows; the
		// start offsets are passed unchecked.
		colCount = (colCount > ysize) ? ysize : colCount;
		rowCount = (rowCount > xsize) ? xsize : rowCount;

		// STATE 200 fetches the window as show;x,y,rows,cols; STATE 201 returns only the WARNING
		// value; any other state returns null.
		if (joSelect.getInt("STATE") == 200) {
			joShow = mpdp.process("show;" + xBegin + "," + yBegin + ","
					+ rowCount + "," + colCount,null,getRequest(request));
		} else if (joSelect.getInt("STATE") == 201) {
			JSONObject newjo = new JSONObject();
			newjo.put("WARNING", joSelect.getInt("WARNING"));
			joShow = newjo;
		}

		return joShow;
	}
	
	/**
	 * 获取所有显示数据
	 * @param mpdp
	 * @param joSelect
	 * @param joSize
	 * @return
	 * @throws Exception
	 */
	private JSONObject getAllShowData(MDAProcessor mpdp,JSONObject joSelect, JSONObject joSize)
		throws Exception {
		JSONObject joShow = null;
		int xsize = joSize.getInt("xsize");
		int ysize = joSize.getInt("ysize");

		if (joSelect.getInt("STATE") == 200) {
			// Requests the whole grid from the origin as show;0,0,xsize,ysize.
			joShow = mpdp.process("show;0,0," + xsize + "," + ysize,null,getRequest(request));
		} else if (joSelect.getInt("STATE") == 201) {
			JSONObject newjo = new JSONObject();
			newjo.put("WARNING", joSelect.getInt("WARNING"));
			joShow = newjo;
		}

		return joShow;
	}


	
	private MDAProcessor getProcessor(Document configDoc) throws Exception {
		String FastRID = Base64Util.Base64Decode("FastRID", request);	
		
		return getOrCreateProcessor(FastRID, configDoc);
	}
	/**
	 * 获取在session中缓存的处理器对象，传入配置文档时重新创建。
	 * 
	 * @param FastID
	 * @param configDoc
	 * 
	 * @return 处理器对象
	 * @throws Exception
	 */
	private MDAProcessor getOrCreateProcessor(String FastID, Document configDoc) throws Exception {

		// 要返回的处理器
		MDAProcessor mpdp = null;

		// 获取页面session
		HttpSession session = request.getSession(true);

		// 尝试获取处理器列表，没有则新建
		Map<String, MDAProcessor> processors = (HashMap<String, MDAProcessor>) session
				.getAttribute("processors");
		// The map is created once per session and shared by every report opened in it.
		if (processors == null) {
			processors = new HashMap<String, MDAProcessor>();
			session.setAttribute("processors", processors);
		}

		// 根据当前操作决定是否创建新的处理器
		try {
			if(configDoc!=null){
				// configXml keeps the XML of the document the latest processor was built from.
				configXml = XMLTools.doc2Strng(configDoc);
				mpdp = ProcessorFactory.newInstance(configXml);
				// 将新建的处理器重新放入session
				processors.put(FastID, mpdp);
			}else{
				mpdp = processors.get(FastID);
				if (mpdp == null) {
					configXml = XMLTools.doc2Strng(this.configDoc);
					mpdp = ProcessorFactory.newInstance(configXml);
	
					// 将新建的处理器重新放入session
					processors.put(FastID, mpdp);
				}
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return mpdp;
	}
}
