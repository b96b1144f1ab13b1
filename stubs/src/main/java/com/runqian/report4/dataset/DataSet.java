/**
 * 报表引擎库的替身（stand-in）：数据集运算结果。
 * 行号、列号从 1 起；getRowData 返回从 0 起的行数组；getColNames/getColType 的数组下标即列号（下标 0 不用）；getColInfo 从 0 起。
 */
package com.runqian.report4.dataset;

import java.util.ArrayList;
import java.util.List;

public class DataSet {
	private final String name;
	private final ColInfoBase[] cols;
	private final List<Object[]> rows = new ArrayList<Object[]>();

	/**
	 * @param name 数据集名
	 * @param colNames 列名，从 0 起
	 * @param colTypes 各列的 java.sql.Types 码，从 0 起；为 null 时都按 VARCHAR
	 */
	public DataSet(String name, String[] colNames, byte[] colTypes) {
		this.name = name;
		cols = new ColInfoBase[colNames.length];
		for (int i = 0; i < cols.length; i++) {
			cols[i] = new ColInfoBase();
			cols[i].setColName(colNames[i]);
			cols[i].setDataType(colTypes == null ? java.sql.Types.VARCHAR : colTypes[i]);
		}
	}

	/** 追加一行（从 0 起的各列值） */
	public void addRow(Object[] row) {
		rows.add(row);
	}

	public String getDataSetName() {
		return name;
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColCount() {
		return cols.length;
	}

	/** 第 row 行（从 1 起）的值，数组从 0 起 */
	public Object[] getRowData(int row) {
		return rows.get(row - 1);
	}

	/** 第 row 行、第 col 列（都从 1 起）的值 */
	public Object getData(int row, int col) {
		return rows.get(row - 1)[col - 1];
	}

	/** 第 col 列（从 1 起）的列名；col 为 0 时返回 "" */
	public String getColName(int col) {
		return col == 0 ? "" : cols[col - 1].getColName();
	}

	/** 长度为列数 + 1，下标为列号，下标 0 为 null */
	public String[] getColNames() {
		String[] names = new String[cols.length + 1];
		for (int i = 0; i < cols.length; i++) {
			names[i + 1] = cols[i].getColName();
		}
		return names;
	}

	/** 长度为列数 + 1，下标为列号，值为 java.sql.Types 码 */
	public byte[] getColType() {
		byte[] types = new byte[cols.length + 1];
		for (int i = 0; i < cols.length; i++) {
			types[i + 1] = cols[i].getDataType();
		}
		return types;
	}

	/** 第 i 列（从 0 起）的列信息，越界时为 null */
	public ColInfoBase getColInfo(int i) {
		return i >= 0 && i < cols.length ? cols[i] : null;
	}

	/** 列名（不分大小写）对应的列号（从 1 起），没有时为 0 */
	public int getColNo(String colName) {
		for (int i = 0; i < cols.length; i++) {
			if (cols[i].getColName().equalsIgnoreCase(colName)) {
				return i + 1;
			}
		}
		return 0;
	}
}
