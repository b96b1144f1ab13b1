package com.ixrotor.fastreport;

/**
 * 保存报表定义和通用查询定义的监听器
 *
 */
public abstract class FastSaveListener {
	/**
	 * 报表模板定义
	 */
	protected String fastReport = null;
	
	/**
	 * 通用查询定义
	 */
	protected String commonQuery = null;
	
	/**
	 * Null until setReportName is called. The callbacks take no arguments, so subclasses read this
	 * and the other fields.
	 */
	protected String reportName = null;
	
	/**
	 * 设置报表定义
	 * @param value
	 */
	public void setFastReport(String value){
		fastReport = value;
	}
	
	/**
	 * 获取报表定义
	 * @return
	 */
	public String getFastReport(){
		return fastReport;
	}
	
	/**
	 * 设置通用查询设置
	 * @param value
	 */
	public void setCommonQuery(String value){
		commonQuery = value;
	}
	
	/**
	 * 获取通用查询设置
	 * @return
	 */
	public String getCommonQuery(){
		return commonQuery;
	}
	
	/**
	 * 获取报表名称
	 * 
	 * @return String 当前保存的报表文件名
	 */	 
	public String getReportName() {
		return reportName;
	}

	/**
	 * 设置报表名称
	 * @param reportName 报表文件名
	 */
	
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	
	/**
	 * 保存报表定义和通用查询设置之前的回调函数
	 */
	public abstract void beforeSave();
	
	/**
	 * 保存报表定义和通用查询设置之后的回调函数
	 */
	public abstract void afterSave();
}
