/** 报表引擎库的替身（stand-in）：报表网格（定义或运算结果）的公共接口，行 int、列 short，均从 1 起。 */
package com.runqian.report4.usermodel;

public interface IReport {
	int getRowCount();
	short getColCount();
	INormalCell getCell(int row, short col);
	IRowCell getRowCell(int row);
	IColCell getColCell(short col);
}
