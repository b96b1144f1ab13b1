/*
 * Entry servlet for the fast report designer: GET and POST both read an integer action parameter,
 * hand the request to a new FastReportService through a switch on that code, and print the
 * returned string as a UTF-8 response. The codes match the ACTION_ constants, and an unknown code
 * yields a message from CommonUtils rather than an exception. Failures inside a service call come
 * back as a JSON body with state 500. Failures outside dispatch, such as a missing or non-numeric
 * action, end in an HTTP 500 status instead.
 */
package com.ixrotor.fastreport;

import com.ixrotor.common.servlet.AbstractGezServlet;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.show.utils.CommonUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class FastReportServlet extends AbstractGezServlet {

	private static final long serialVersionUID = 1L;
	
	//总计展开/折叠
	private static final int ACTION_TOTLE_EXPA_OR_COLL = 36;
	//单元格展开/折叠
    private static final int ACTION_SINGLE_EXPA_OR_COL = 35 ;
    //切换系列和系列值
    private static final int ACTION_CHANGE_SERY_AND_SERY_VALUE = 31;
	/**
	 * Code 27, dispatched to saveGraph.
	 */
	private static final int ACTION_SAVE_GRAPH = 27;
	/**
	 * Code 26, dispatched to previewGraph.
	 */
	private static final int ACTION_PREVIEW_GRAPH = 26;
	//读取设计器所需数据
	private static final int ACTION_READ_CONFIG = 2;	
	//应用
	private static final int ACTION_APPLY_REPORT = 3;
	//保存CQT配置文件
	private static final int ACTION_SAVE_COMMON_QUERY = 4;
	//保存Define 
	private static final int ACTION_SAVE_DEFINE = 5;
	//保存RAQ
	private static final int ACTION_SAVE_RAQ = 6;
	//读取样式列表
	private static final int ACTION_GET_STYLE_LIST = 8;	
	//获取字段过滤数据
	private static final int ACTION_GET_FIELD_FILTER_DATA = 12;	
	//读取通用查询信息
	private static final int ACTION_GET_COMMON_QUERY_INFO = 14;
	//获取字段关联信息
	private static final int ACTION_GET_FIELD_LINK= 16;
	//获取字段显示值信息
	private static final int ACTION_GET_DISP_VALUE_SET= 17;
	//获取标题和脚注信息
	private static final int ACTION_GET_TITLE_AND_FOOT = 18;
	//读编码进行静态安全检查
	private static final int ACTION_STATIC_CHECK = 19;
	//把字符串变成ASCII编码
	private static final int ACTION_GET_ASCII = 20;
	//获取区域内的所有数据
	private static final int ACTION_GET_SCOPE_DATA = 21;
	//设置标题和脚注信息
	private static final int ACTION_SET_TITLE_AND_FOOT = 22;
	//获取报表样式信息
	private static final int ACTION_GET_REPORT_STYLE = 23;
	//获取图形数据
	private static final int ACTION_GET_GRAPH_DATA = 24;
	/**
	 * Code 25, dispatched to checkExp.
	 */
	private static final int ACTION_CHECK_EXP = 25;
	/**
	 * Code 28, dispatched to graphExist.
	 */
	private static final int ACTION_GRAPH_EXIST = 28;
	/**
	 * Code 29, dispatched to deleteGraph.
	 */
	private static final int ACTION_DELETE_GRAPH= 29;
	/**
	 * Code 30, dispatched to getGraphImagePath.
	 */
	private static final int ACTION_GET_GRAPH_IMAGE_PATH= 30;
	/**
	 * Code 32, dispatched to getGraphConfig.
	 */
	private static final int ACTION_GET_GRAPH_CONFIG=32;
	//获取报表的MD5信息
	private static final int ACTION_CHECK_GRAPH_MD5=33;
	//根据define创建图形
	private static final int ACTION_CREATE_GRAPH_BY_DEFINE = 34;
	//获取cqt配置信息
	private static final int ACTION_GET_SUBJECT_CONFIG = 37;
	//创建数据集配置
	private static final int ACTION_CREATE_DATA_SET_CONFIG=38;
	/**
	 * Code 39, dispatched to getTableRelation.
	 */
	private static final int ACTION_GET_TABLE_RELATION=39;
	//根据define创建图形快照,制作预览图
	private static final int ACTION_CREATE_GRAPH_IMAGE_BY_DEFINE=40;
	//预览flash图形
	private static final int ACTION_PREVIEW_FLASH_GRAPH = 41;
	
	//删除通用查询
	private static final int ACTION_DELETE_COMMON_QUERY = 50;
	
	/**
	 * Code 61, answered from the resID value alone rather than from the request.
	 */
	private static final int ACTION_GET_SELECT_CONDITION = 61;

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// GET is served exactly like POST, so every action is reachable by either method.
		doPost(req, resp);
	}
	

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		try {
			// A missing action parameter makes parseInt throw, and the catch below turns that into
			// an HTTP 500.
			int action = Integer.parseInt(request.getParameter("action"));
			// The encoding is set before getWriter is first called, as the servlet API requires
			// for it to take effect.
			response.setCharacterEncoding("UTF-8");
			String result = dispatch(action, request, response);
			response.getWriter().print(result);
		} catch (Throwable e) {
			e.printStackTrace();
			// sendError is only attempted while the response is uncommitted, since it throws
			// IllegalStateException once output has been committed.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	
	}
	
	private String dispatch(int action,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		String result = "";
		// A new service is created per request, so no service state carries across requests.
		FastReportService service = new FastReportService();
		try{
			// Each case only stores the service's string reply; doPost writes it to the response.
			switch (action) {
				case ACTION_APPLY_REPORT://应用
					result = service.applyReport(request, response);
					break;
				case ACTION_READ_CONFIG://读取设计器所需数据
					result = service.readConfig(request, response);
					break;
				case ACTION_SAVE_COMMON_QUERY://保存CQT配置文件
					result = service.saveCommonQuery(request, response);
					break;
				case ACTION_SAVE_DEFINE:	//保存Define
					result = service.saveDefine(request, response);
					break;
				case ACTION_SAVE_RAQ:	//保存RAQ
					result = service.saveRaq(request, response);
					break;		
				case ACTION_GET_STYLE_LIST://读取样式列表
					result = service.getStyleList(request, response);
					break;
				case ACTION_GET_FIELD_FILTER_DATA://获取字段过滤数据
					result = service.getFieldFiterData(request, response);
					break;	
				case ACTION_GET_COMMON_QUERY_INFO://读取通用查询信息
					result = service.getCommonQueryInfo(request, response);
					break;
				case ACTION_GET_FIELD_LINK://获取字段关联信息
					result = service.getFieldLink(request, response);
					break;
				case ACTION_GET_DISP_VALUE_SET://获取字段显示值信息
					result = service.getDispValueSet(request, response);
					break;
				case ACTION_GET_TITLE_AND_FOOT://获取字段标题和脚注信息
					result = service.getTitleAndFoot(request, response);
					break;
				case ACTION_STATIC_CHECK://读编码进行静态安全检查
					result = service.staticCheck(request, response);
					break;
				case ACTION_GET_ASCII://把字符串变成ASCII码
					result = service.getASCII(request, response);
					break;
				case ACTION_GET_SCOPE_DATA:
					result = service.getScopeData(request, response);
					break;
				case ACTION_SET_TITLE_AND_FOOT:
					result = service.setTitleAndFoot(request, response);
					break;
				case ACTION_GET_REPORT_STYLE:
					result = service.getReportStyle(request, response);
					break;
				case ACTION_GET_GRAPH_DATA:
					result = service.getGraphData(request, response);
					break;
				case ACTION_CHECK_EXP:
					result = service.checkExp(request, response);
					break;
				case ACTION_PREVIEW_GRAPH:
					result = service.previewGraph(request, response);
					break;
				case ACTION_SAVE_GRAPH:
					result = service.saveGraph(request, response);
					break;
				case ACTION_GRAPH_EXIST:
					result = service.graphExist(request, response);
					break;
				case ACTION_DELETE_GRAPH:
					result = service.deleteGraph(request, response);
					break;
				case ACTION_GET_GRAPH_IMAGE_PATH:
					result = service.getGraphImagePath(request,response);
					break;
				case ACTION_CHANGE_SERY_AND_SERY_VALUE:
					result = service.changeSeryAndSeryValue(request, response);
					break;
				case ACTION_GET_GRAPH_CONFIG:
					result = service.getGraphConfig(request, response);
					break;
				case ACTION_CHECK_GRAPH_MD5:
					result = service.checkGraphMD5(request,response);
					break;
				case ACTION_CREATE_GRAPH_BY_DEFINE:
					result = service.createGraphByDefine(request,response);
					break;
				case ACTION_SINGLE_EXPA_OR_COL:
					result = service.singleExpaOrCol(request, response);
					break;
				case ACTION_TOTLE_EXPA_OR_COLL:
					result = service.totleExpaOrColl(request, response);
					break;
				case ACTION_GET_SUBJECT_CONFIG:
					result = service.getSubjectConfig(request,response);
					break;
				case ACTION_CREATE_DATA_SET_CONFIG:
					result = service.createDataSetConfig(request,response);
					
					break;
				case ACTION_DELETE_COMMON_QUERY:
					result = service.deleteCommonQuery(request,response);
					break;
				case ACTION_GET_TABLE_RELATION:
					result = service.getTableRelation(request,response);
					break;
					
				case ACTION_CREATE_GRAPH_IMAGE_BY_DEFINE:
					result = service.createGraphImageByDefine(request,response);
					break;
				case ACTION_PREVIEW_FLASH_GRAPH:
					
					result = service.previewFlashGraph(request, response);
					break;	
					
				case ACTION_GET_SELECT_CONDITION:
					// This is the only action whose parameter is decoded here: the resID value is
					// passed to getSelectCondition without the request or response.
					String resId = Base64Util.Base64Decode("resID", request);
					result = service.getSelectCondition(resId);
					break;	
				default:
					// Unknown codes still return normally, with the message built by CommonUtils
					// and the flag true.
					result = CommonUtils.getRespMess(true, "无效的动作标记");
					break;
			}			
			return result;
		}catch(Throwable e){
			e.printStackTrace();
			JSONObject jo = new JSONObject();
			jo.put("state",500);
			jo.put("message",e.getClass().getName()+":"+e.getMessage());
			return jo.toString();
		}
	}
	
	
}
