package com.ixrotor.appalone.interfaces;

import org.jdom.Document;

/**
 * 透视分析结果为空时的替换结果显示接口，用于自定义显示要求
 */

public interface IShowNoDataForPivot {

	/**
	 * 替换原页面结果
	 * 
	 * @param doc
	 *            透视分析数据
	 * @param mdaJson
	 *            mda返回的json数据
	 * @return 替换后要求展示的结果样式
	 */
	public String genNoDataJson(Document doc,String mdaJson);
	
	/**
	 * @param doc
	 *            透视分析数据
	 * @param mdaJson
	 *            mda返回的json数据
	 * @return [colHeaders,rowHeaders,data,{String} message]
	 */
	public Object[] genNoDataObjectArr(Document doc,String mdaJson);
	
	/**
	 * 缺省的表列头行数
	 */
	public int getColHeaderRowNum();
	/**
	 * 缺省的表行头列数
	 */
	public int getRowHeaderColNum();

}
