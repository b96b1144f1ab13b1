/*
 * Serializable holder for one report column's settings: its name and value, title, data type,
 * ordering, width, display and statistics expressions and formats, a data filter, a list of alarm
 * or coloring rules, and link settings for jumping from a cell. The class only stores values and
 * performs no checks. The two field-filling constructors cover different subsets, while href,
 * param, exp, skipMode, table and dispDatasetsAlias can only be set through their setters after
 * construction.
 */
package com.ixrotor.fastreport.vo;

import java.io.Serializable;
import java.util.List;

public class FastReportField implements Serializable{
	/**
	 * Fixed at 1L, so changing it makes instances serialized earlier fail to deserialize with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private String name ="";//字段名

	private String value = "";//字段值

	private String title = "";//标题

	/**
	 * Has no initializer, so it is 0 until a constructor or setDataType assigns it.
	 */
	private int dataType;//数据类型

	private boolean isCompute = false;//标识字段是否为计算字段;
	
	private String order = "";//排序

	/**
	 * The default of 99 only survives the no-argument constructor, because both other constructors
	 * overwrite it.
	 */
	private float width = 99;//宽度

	private String dispFormat = "";//显示格式

	private String dispExp = "";//显示表达式

	private String dataFilter = "";//数据过滤条件

	private String dispDatasets = "";//表达式引用的数据集列表

	private String dispDatasetsAlias = "";//表达式引用的数据集列表的中文表名
	
	private String statExp = "";//统计表达式

	private String statFormat = "";//统计值格式

	/**
	 * Starts as null rather than an empty list, and both the no-argument and the shorter
	 * constructor leave it null, so readers of getAlarms must handle null.
	 */
	private List<FastReportFieldAlarm> alarms = null;//预警/着色项
	
	private String href="";//单元格的链接
	
	private String param="";//链接参数
	
	private String exp = "";//针对param是表达式计算的

	private String skipMode = "";  //跳转方式(同窗口,新窗口,模式对话框,模态对话框)	
	
	private String table="";//参数的表名，主要用于上钻链接传递参数时， 和param配合使用分辨不同表中的字段
	
	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	/**
	 * Parameter order differs from declaration order: alarms, dataFilter and isCompute come last.
	 * The list argument is stored as the same reference, so later changes to it by the caller show
	 * up here.
	 */
	public FastReportField(String name,String value, String title, int dataType,
			String order, float width, String dispFormat,
			String dispExp, String dispDatasets, String statExp,
			String statFormat, List<FastReportFieldAlarm> alarms,
			String dataFilter,boolean isCompute) {
		this.name = name;
		this.value = value;
		this.title = title;
		this.dataType = dataType;
		this.order = order;
		this.width = width;
		this.dispFormat = dispFormat;
		this.dispExp = dispExp;
		this.dispDatasets = dispDatasets;
		this.statExp = statExp;
		this.statFormat = statFormat;
		this.alarms = alarms;
		this.dataFilter = dataFilter;
		this.isCompute = isCompute;
	}

	/**
	 * Omits statExp, statFormat and alarms, which keep their declared defaults of "", "" and null.
	 */
	public FastReportField(String name,String value, String title, int dataType,
			String order, float width, String dispFormat,
			String dispExp, String dispDatasets, 
			String dataFilter,boolean isCompute) {
		this.name = name;
		this.value = value;
		this.title = title;
		this.dataType = dataType;
		this.order = order;
		this.width = width;
		this.dispFormat = dispFormat;
		this.dispExp = dispExp;
		this.dispDatasets = dispDatasets;
		this.dataFilter = dataFilter;
		this.isCompute = isCompute;
	}
	
	/**
	 * Keeps every declared default, for callers that fill the object through setters.
	 */
	public FastReportField() {
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public String getDispFormat() {
		return dispFormat;
	}

	public void setDispFormat(String dispFormat) {
		this.dispFormat = dispFormat;
	}

	public String getDispExp() {
		return dispExp;
	}

	public void setDispExp(String dispExp) {
		this.dispExp = dispExp;
	}

	public String getDispDatasets() {
		return dispDatasets;
	}

	public void setDispDatasets(String dispDatasets) {
		this.dispDatasets = dispDatasets;
	}

	public String getStatExp() {
		return statExp;
	}

	public void setStatExp(String statExp) {
		this.statExp = statExp;
	}

	public String getStatFormat() {
		return statFormat;
	}

	public void setStatFormat(String statFormat) {
		this.statFormat = statFormat;
	}

	public List<FastReportFieldAlarm> getAlarms() {
		return alarms;
	}

	public void setAlarms(List<FastReportFieldAlarm> alarms) {
		this.alarms = alarms;
	}

	public String getDataFilter() {
		return dataFilter;
	}

	public void setDataFilter(String dataFilter) {
		this.dataFilter = dataFilter;
	}

	/**
	 * @return the isCompute
	 */
	public boolean isCompute() {
		// Because the getter uses the is prefix on a boolean and is paired with setCompute, bean
		// introspection sees this as a property named compute, not isCompute.
		return isCompute;
	}

	/**
	 * @param isCompute the isCompute to set
	 */
	public void setCompute(boolean isCompute) {
		this.isCompute = isCompute;
	}

	/**
	 * @return the dispDatasetsAlias
	 */
	public String getDispDatasetsAlias() {
		return dispDatasetsAlias;
	}

	/**
	 * @param dispDatasetsAlias the dispDatasetsAlias to set
	 */
	public void setDispDatasetsAlias(String dispDatasetsAlias) {
		this.dispDatasetsAlias = dispDatasetsAlias;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getSkipMode() {
		return skipMode;
	}

	/**
	 * The value is stored as given, with no check that it is one of the window modes listed on the
	 * field.
	 */
	public void setSkipMode(String skipMode) {
		this.skipMode = skipMode;
	}
	
	
	
}
