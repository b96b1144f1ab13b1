/*
 * Declares the operations a report service must provide for report configuration, common queries,
 * field filters and linking, charts, and cell expand, collapse or summary checks. Every operation
 * takes the servlet request and response, returns a String and may throw Exception, so a caller
 * can route any of them the same way. Shared constants encode formula file kinds as the ints 0 to
 * 3, filter abilities as the strings "1", "2" and "4", and two link modes as "integrat" and
 * "alone". The class holds no state.
 */
package com.ixrotor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A concrete subclass must implement every abstract operation before it can be instantiated. The
 * constants are public static final, so they can be read without an instance. CANPICK, CANFILTER
 * and CANAGGREGATE are Strings rather than ints, so code comparing a request value with them needs
 * equals, not ==.
 */
public abstract class AReportService {
	
	//公式内嵌的内容
	public static final int FILE_TYPE_CONTENT = 0;
	
	//公式设置的数据集
	public static final int FILE_TYPE_DATASET = 1;
	
	//公式设置的配置
	public static final int FILE_TYPE_CONFIG = 2;
	
	//公式设置的主题
	public static final int FILE_TYPE_SUBJECT = 3;
	
	//报表筛选的数据可以提取
	public static final String CANPICK = "1";
	
	// 报表筛选的数据可以筛选
	public static final String CANFILTER = "2";
	
	// 报表自选汇总
	public static final String CANAGGREGATE = "4";
	
	//联动
	public static final String INTEGRAT = "integrat";
	
	//单设
	public static final String ALONE = "alone";
	
	//读取报表配置信息
	public abstract String readConfig(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//应用报表
	public abstract String applyReport(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//保存常用查询
	public abstract String saveCommonQuery(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//保存报表定制配置信息
	public abstract String saveDefine(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//保存报表配置信息
	public abstract String saveRaq(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//获取筛选框内的数据
	public abstract String getFieldFiterData(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//获取常用查询中的内容
	public abstract String getCommonQueryInfo(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//获取字段联动相关信息
	public abstract String getFieldLink(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//从日历及参数获取数据集合
	public abstract String getDispValueSet(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//静态检测
	public abstract String staticCheck(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//获取编码
	public abstract String getASCII(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//设置页眉页脚
	public abstract String setTitleAndFoot(HttpServletRequest request,HttpServletResponse response) throws Exception;

	//设置报表查询范围
	public abstract String getScopeData(HttpServletRequest request,HttpServletResponse response) throws Exception;
	

	//动态获取报表风格 
	public abstract String getReportStyle(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//获取图表初始化数据
	public abstract String getGraphData(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//检查公式
	public abstract String checkExp(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//预览图表在报表中的显示情况
	public abstract String previewGraph(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//保存图表配置
	public abstract String saveGraph(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//判断图表是否存在
	public abstract String graphExist(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//删除图表
	public abstract String deleteGraph(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//获取图表中png的完整路径
	public abstract String getGraphImagePath(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//获取图表的定义文件
	public abstract String getGraphConfig(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//判断图表md5是否存在
	public abstract String checkGraphMD5(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//根据定义生成图表
	public abstract String createGraphByDefine(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//根据定义生成图表图片
	public abstract String createGraphImageByDefine(HttpServletRequest request,HttpServletResponse response) throws Exception;

	//判断单元格是否允许扩展或折叠
	public abstract String singleExpaOrCol(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//判断单元格是否允许汇总或折叠
	public abstract String totleExpaOrColl(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	//删除常用查询信息
	public abstract String deleteCommonQuery(HttpServletRequest request,HttpServletResponse response) throws Exception;
	
}
