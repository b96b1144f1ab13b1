/*
 * Holds the three summary settings of one cross table dimension as free-form strings that the
 * constructor sets and the setters replace without checking.
 */
package com.ixrotor.pivot.vo;

import java.io.Serializable;

/*
 * 定义维的合计或汇总等相关信息
 */
public class StatDimInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private String showTotal = "";//汇总行或列的总计
	private String showStat= "";//显示统计项字段的统计
	private String statPosition = "";//统计项放置位置
	
	/**
	 * Arguments are stored as given, so a null argument replaces the empty-string default with
	 * null.
	 */
	public StatDimInfo(String showTotal, String showStat, String statPosition){
		
		this.showTotal = showTotal;
		this.showStat = showStat;
		this.statPosition = statPosition;
	}

	public String getShowTotal() {
		return showTotal;
	}

	public void setShowTotal(String showTotal) {
		this.showTotal = showTotal;
	}

	public String getShowStat() {
		return showStat;
	}

	public void setShowStat(String showStat) {
		this.showStat = showStat;
	}

	public String getStatPosition() {
		return statPosition;
	}

	public void setStatPosition(String statPosition) {
		this.statPosition = statPosition;
	}
	
}
