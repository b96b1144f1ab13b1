/** 报表引擎库的替身（stand-in）：复杂 SQL 数据集定义；分页行号与监听类名只作保存。 */
package com.runqian.report4.usermodel;

public class CSQLDataSetConfig extends SQLDataSetConfig {
	private static final long serialVersionUID = 1L;
	private String beginRow;
	private String endRow;
	private String listenerClass;

	public void setBeginRow(String beginRow) {
		this.beginRow = beginRow;
	}

	public void setEndRow(String endRow) {
		this.endRow = endRow;
	}

	public void setListenerClass(String listenerClass) {
		this.listenerClass = listenerClass;
	}
}
