/** 报表引擎库的替身（stand-in）：运算后的报表（Engine.calc 的结果），持有定义的一份副本。 */
package com.runqian.report4.model.engine;

import java.io.Serializable;

import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.usermodel.IColCell;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.IRowCell;

public class ExtCellSet implements IReport, Serializable {
	private static final long serialVersionUID = 1L;
	private final ReportDefine grid;

	public ExtCellSet(ReportDefine grid) {
		this.grid = grid;
	}

	public int getRowCount() { return grid.getRowCount(); }
	public short getColCount() { return grid.getColCount(); }
	public INormalCell getCell(int row, short col) { return grid.getCell(row, col); }
	public IRowCell getRowCell(int row) { return grid.getRowCell(row); }
	public IColCell getColCell(short col) { return grid.getColCell(col); }
	public byte getUnit() { return grid.getUnit(); }
}
