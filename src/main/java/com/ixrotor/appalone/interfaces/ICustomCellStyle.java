package com.ixrotor.appalone.interfaces;

/**
 * Implementations take a cell's JSON data and its original style and return the style to use.
 */
public interface ICustomCellStyle {
	/**
	 * 自定义单元格样式接口
	 * 
	 * @param json
	 *            单元格json数据
	 * @param style
	 *            原始样式
	 */
	Object setCustomStyle(String json, String style);
}
