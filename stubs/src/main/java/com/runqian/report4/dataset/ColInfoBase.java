/** 报表引擎库的替身（stand-in）：列信息：列名、标题和数据类型（来自 DataSet 时为 java.sql.Types 码）。 */
package com.runqian.report4.dataset;

public class ColInfoBase {
	private String colName;
	private String colTitle;
	private byte dataType;

	public String getColName() {
		return colName;
	}

	public void setColName(String colName) {
		this.colName = colName;
	}

	public void setColTitle(String colTitle) {
		this.colTitle = colTitle;
	}

	public byte getDataType() {
		return dataType;
	}

	public void setDataType(byte dataType) {
		this.dataType = dataType;
	}
}
