/*
 * Serves three request kinds selected by the integer request parameter "action", answering each
 * with a fixed text written through writeResponse; GET requests are handled exactly as POST.
 * Action 0 decodes the report name and loads the report definition, action 1 returns the string
 * from getListData, and action 2 decodes a pushed report and its name and logs them.
 */
package com.ixrotor.utils;

import com.ixrotor.appalone.AloneUtils;
import com.ixrotor.common.util.Base64Util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CustomerServlet extends HttpServlet 
{
	private static final long serialVersionUID = 1L;
	
	private static final int ACTION_PUSH_DATA = 0;   //获取推送所用的报表定义
	private static final int ACTION_LIST_DATA = 1;   //获取二次开发所用的数据
	private static final int ACTION_PUSH = 2;        //处理推送请求
	
	public void doPost( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
		// The charset must be set before getWriter is called in writeResponse, or the reply text
		// is not encoded as UTF-8.
		resp.setContentType("text/html;charset=UTF-8");
		// A missing or non-numeric action makes parseInt throw NumberFormatException before
		// anything is written.
		int action = Integer.parseInt(req.getParameter("action"));
		String reportID = AloneUtils.getUniqueID(req, "reportID");
		System.out.println("reportID=" + reportID);
		if(action == ACTION_PUSH_DATA){
			/*
			 * 此处为CustomerServlet修改示例，此方法应该返回给定 reportID 对应报表的相关内容;
			 * 这个报表在前台会被推送出去;
			 */
			String reportName = Base64Util.Base64Decode("reportName",req);
			try {
				AloneUtils.getReportDefine(req);
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("reportID=" + reportName);
			writeResponse(resp, "返回给推送界面使用的数据.");
		}else if(action == ACTION_LIST_DATA){
			/*
			 * 此处为CustomerServlet修改示例, 此方法应该返回单张报表相关的信息;
			 * 在排序、筛选等地方使用;
			 */
			writeResponse(resp, CustomerServlet.getListData());
		}else if(action == ACTION_PUSH){
			/*
			 * 此处为CustomerServlet修改示例, 此方法应该处理主动推送的相关业务
			 * 这边应该接收到了单张报表和这张报表的名称 按需处理即可;
			 * 这边应该返回给推送状态, 前台弹出推送状态结果;
			 */
			String pushReportStr = Base64Util.Base64Decode("pushReportStr",req);
			String reportName = Base64Util.Base64Decode("reportName",req);
			System.out.println("reportName=" + reportName);
			System.out.println("pushReportStr=" + pushReportStr);
			writeResponse(resp, "返回推送结果，前台将会直接弹出.");
		}else{
			// With assertions disabled, the JVM default, an unknown action writes nothing and the
			// response body is empty.
			assert(false);
		}
	}
	
	public static String getListData() {
		return "";
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}
	
	private void writeResponse( HttpServletResponse resp, String content ) throws IOException {
		PrintWriter out = resp.getWriter();
		out.print(content);
		out.flush();
		// Closing the writer commits the response, so any later output to the same response is
		// lost.
		out.close();
	}


}
