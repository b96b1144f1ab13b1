/*
 * Describes one statistic field of a cross table as a serializable value object: name, alias,
 * format, calculation and display expressions, the dataset those expressions use, data type code,
 * width, style text, and an alarm expression with its two colours. The constructor fills every
 * field except dispDatasetAlias, which keeps its empty default until setDispDatasetAlias is
 * called. The rest of the class is plain accessors.
 */
package com.ixrotor.pivot.vo;

import java.io.Serializable;

/*
 * 对应统计字段，在交叉表向导设计器上应该有三个属性：
 * 字段名，格式（指字段对应的格式化），
 * 计算表达式，用来表示计算公式，即对字段的操作
 */
public class StatField implements Serializable{
	/**
	 * 用来保存交叉表的统计字段的序列化类
	 */
	private static final long serialVersionUID = 1L;
	private String fieldName = "";
	private String format = "";
	private String statExp = "";//计算表达式
	private String alarmExp = "";//报警表达式
	/**
	 * Colours are held as hex strings with a 0x prefix; since the only constructor overwrites
	 * both, an instance never keeps these defaults unless the caller passes them again.
	 */
	private String alarmForeColor = "0xffffff";//报警前景色
	private String alarmBackColor = "0xff0000";//报警背景色
	private String dispDataset = "";//dispExp或者statExp对应的数据集的名字
	private String dispDatasetAlias = "";
	private String dispExp = "";
	private String dataTypeNum = "";
	private String fieldAlias = "";
	/**
	 * Also always replaced by the constructor's width argument; setWidth accepts any int,
	 * including zero or negative, without checking.
	 */
	private int width = 100;
	private String styleString = "";
	
	/**
	 * Parameter order differs from field order: dispExp comes before dispDataset, so swapped
	 * arguments, both Strings, still compile and are stored in the wrong fields.
	 */
	public StatField(String fieldName, String format, String statExp, String alarmExp,String alarmForeColor,String alarmBackColor,
			String dispExp, String dispDataset,String dataTypeNum,String fieldAlias,int width,String styleString) {
		this.fieldName = fieldName;
		this.format = format;
		this.statExp = statExp;
		this.alarmExp =alarmExp;
		this.alarmForeColor = alarmForeColor;
		this.alarmBackColor = alarmBackColor;
		this.dataTypeNum = dataTypeNum;
		this.dispDataset = dispDataset;
		this.dispExp = dispExp;
		this.fieldAlias = fieldAlias;
		this.width = width;
		this.styleString = styleString;
	}
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public String getStatExp() {
		return statExp;
	}
	public void setStatExp(String statExp) {
		this.statExp = statExp;
	}
	public String getAlarmExp()
	{
		return alarmExp;
	}
	public void setAlarmExp(String alarmExp)
	{
		this.alarmExp = alarmExp;
	}
	public String getAlarmForeColor()
	{
		return alarmForeColor;
	}
	public void setAlarmForeColor(String alarmForeColor)
	{
		this.alarmForeColor = alarmForeColor;
	}
	public String getAlarmBackColor()
	{
		return alarmBackColor;
	}
	public void setAlarmBackColor(String alarmBackColor)
	{
		this.alarmBackColor = alarmBackColor;
	}
	
	public String getDispDataset()
	{
		return dispDataset;
	}
	public void setDispDataset(String dispDataset)
	{
		this.dispDataset = dispDataset;
	}
	
	public String getDispExp()
	{
		return dispExp;
	}
	public void setDispExp(String dispExp)
	{
		this.dispExp = dispExp;
	}
	public String getDataTypeNum() {
		return dataTypeNum;
	}
	public void setDataTypeNum(String dataTypeNum) {
		this.dataTypeNum = dataTypeNum;
	}
	public String getFieldAlias() {
		return fieldAlias;
	}
	public void setFieldAlias(String fieldAlias) {
		this.fieldAlias = fieldAlias;
	}
	
	public int getWidth(){
		return width;
	}
	
	public void setWidth(int width){
		this.width = width;
	}
	public String getDispDatasetAlias()
	{
		return dispDatasetAlias;
	}
	public void setDispDatasetAlias(String dispDatasetAlias)
	{
		this.dispDatasetAlias = dispDatasetAlias;
	}
	
	/**
	 * Returned exactly as stored; this class does not parse the style text.
	 */
	public String getStyleString(){
		return styleString;
	}
	public void setStyleString(String styleString){
		this.styleString = styleString;
	}
	
}
