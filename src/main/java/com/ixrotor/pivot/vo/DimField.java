/*
 * Holds the settings of one dimension field of a cross table as a serializable value object: field
 * name, alias, format, statistic and display expressions, display dataset, sort order, data type
 * code, empty-value text, link, parameter and width. Instances are built through the constructor
 * and then adjusted with setters. Only getNullValue and getDataTypeNum can return something other
 * than the stored value.
 */
package com.ixrotor.pivot.vo;

import java.io.Serializable;

public class DimField implements Serializable
{
	/**
	 * 用来保存交叉表的字段的序列化类
	 */
	private static final long serialVersionUID = 1L;
	
	private String fieldName = "";
	private String fieldAlias = "";
	private String format = "";
	private String statExp = "";
	private String dispDataset = "";
	/**
	 * dispDatasetAlias, href, param, exp and skipMode are not constructor arguments, so they stay
	 * empty until their setters are called.
	 */
	private String dispDatasetAlias = "";
	private String dispExp = "";
	private String order = "";
	private String dataTypeNum = "";
	/**
	 * This default never survives construction, because the constructor overwrites it; a null or
	 * empty argument is still shown as the same text by getNullValue.
	 */
	private String nullValue = "未知";
	private String href = "";
	private String param = "";
	private String exp = "";
	private String skipMode = "";
	
	private int width=25;
	
	public DimField(String fieldName, String fieldAlias, String format, String statExp, String dispDataset, String dispExp, String order, String dataTypeNum, String nullValue,int width) {
		this.fieldName = fieldName;
		
		this.format = format;
		
		this.statExp = statExp;
		this.dispDataset = dispDataset;
		this.dispExp = dispExp;
		this.order = order;
		this.dataTypeNum = dataTypeNum;
		this.nullValue = nullValue;
		this.fieldAlias = fieldAlias;
		this.width=width;
	}
	
	public int getWidth(){
		return width;
	}
	public void setWidth(int width){
		this.width=width;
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
	public String getDispDataset() {
		return dispDataset;
	}
	public void setDispDataset(String dispDataset) {
		this.dispDataset = dispDataset;
	}
	public String getDispExp() {
		return dispExp;
	}
	public void setDispExp(String dispExp) {
		this.dispExp = dispExp;
	}
	public String getOrder() {
		return order;
	}
	public void setOrder(String order) {
		this.order = order;
	}
	
	public String getNullValue() 
	{
		// Null and empty are both treated as unset: a field built with nullValue "" reads back as
		// "未知", so this getter never returns null or an empty string.
		if(nullValue != null && ! "".equals(nullValue))
		{
			return nullValue;
		}else
		{
			return "未知";
		}
	}
	public void setNullValue(String nullValue) {
		this.nullValue = nullValue;
	}
	public String getDataTypeNum() {
		// Only the literal "undefined" is mapped to "11"; null, "" and all other values pass
		// through unchanged, and the stored field is not rewritten.
		if("undefined".equals(dataTypeNum))
		{
			return "11";
		}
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
	
	
	public String getDispDatasetAlias()
	{
		return dispDatasetAlias;
	}
	public void setDispDatasetAlias(String dispDatasetAlias)
	{
		this.dispDatasetAlias = dispDatasetAlias;
	}
	public String getHref()
	{
		return href;
	}
	public void setHref(String href)
	{
		this.href = href;
	}
	public String getParam()
	{
		return param;
	}
	public void setParam(String param)
	{
		this.param = param;
	}
	public String getExp()
	{
		return exp;
	}
	public void setExp(String exp)
	{
		this.exp = exp;
	}
	public String getSkipMode()
	{
		return skipMode;
	}
	public void setSkipMode(String skipMode)
	{
		this.skipMode = skipMode;
	}
	
	
	
}
