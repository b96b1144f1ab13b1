/*
 * Holds one dataset parameter as five string properties with plain getters and setters and no
 * validation. FastReportUtils.setFastReportInfo fills it from the report's params/param
 * attributes. CommonQueryTools reads its name, description and data type into query filters. Type
 * codes stay strings, so callers must parse them when they need numbers.
 */
package com.ixrotor.flexdesigner.vo;

import java.io.Serializable;

/**
 * 数据集参数：数据集定义 parameters/parameter 的名称（文本）、描述(desc)、数据类型码(type)、
 * 参数类型(paramType：1 表达式，2 会话属性，其它为默认值)和值(defaultValue)
 */
public class Param implements Serializable {

	private static final long serialVersionUID = 1L;

	private String paramName;
	private String description;
	private String value;
	private String dataType;
	private String paramType;

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getParamType() {
		return paramType;
	}

	public void setParamType(String paramType) {
		this.paramType = paramType;
	}
}
