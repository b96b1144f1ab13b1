/** 报表引擎库的替身（stand-in）：内建数据集定义：列名、列的数据类型码（见 Types）和文本值。 */
package com.runqian.report4.usermodel;

public class BuiltinDataSetConfig extends DataSetConfig {
	private static final long serialVersionUID = 1L;
	private String[] colNames;
	private byte[] colTypes;
	private String[][] values;

	public String[] getColNames() {
		return colNames;
	}

	public void setColNames(String[] colNames) {
		this.colNames = colNames;
	}

	public byte[] getColTypes() {
		return colTypes;
	}

	public void setColTypes(byte[] colTypes) {
		this.colTypes = colTypes;
	}

	public String[][] getValues() {
		return values;
	}

	public void setValues(String[][] values) {
		this.values = values;
	}
}
