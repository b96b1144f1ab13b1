/*
 * Serializable rule for one field alarm: a condition expression, which style to apply such as font
 * or background color, the style's value, and whether the whole line is affected. Every member is
 * a string kept exactly as given, without checks.
 */
package com.ixrotor.fastreport.vo;

import java.io.Serializable;

public class FastReportFieldAlarm implements Serializable{

	private static final long serialVersionUID = 1L;

	private String exp = "";//预警/着色条件
	
	private String style = "";//触发格式内容,fgcolor 字体颜色， bgcolor 背景颜色

	private String styleValue = "";//格式内容值

	/**
	 * Stored as a text flag that defaults to "no"; the four-argument constructor replaces it with
	 * whatever it is passed, including null.
	 */
	private String wholeLine = "no";//是否整行预警/着色

	public FastReportFieldAlarm(String exp, String style,
			String styleValue, String wholeLine) {
		this.exp = exp;
		this.style = style;
		this.styleValue = styleValue;
		this.wholeLine = wholeLine;
	}

	public FastReportFieldAlarm() {
	}
	
	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getStyleValue() {
		return styleValue;
	}

	public void setStyleValue(String styleValue) {
		this.styleValue = styleValue;
	}

	public String getWholeLine() {
		return wholeLine;
	}

	public void setWholeLine(String wholeLine) {
		this.wholeLine = wholeLine;
	}
	
}
