/**
 * 报表引擎库的替身（stand-in）：报表定义网格。行 int、列 short，均从 1 起；getCell 在网格内从不为 null，
 * 单元格是活对象；插入行列时单元格和合并区域一起移动。
 */
package com.runqian.report4.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.ExportConfig;
import com.runqian.report4.usermodel.IColCell;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.IRowCell;
import com.runqian.report4.usermodel.PrintSetup;

public abstract class ReportDefine implements IReport, Serializable {
	private static final long serialVersionUID = 1L;
	private final List<List<NormalCell>> cells = new ArrayList<List<NormalCell>>();
	private final List<LineCell> rowCells = new ArrayList<LineCell>();
	private final List<LineCell> colCells = new ArrayList<LineCell>();
	/** 0 像素，1 毫米，2 英寸 */
	private byte unit;
	private PrintSetup printSetup;
	private ExportConfig exportConfig;

	protected ReportDefine(int rows, int cols) {
		addCol((short) cols);
		addRow(rows);
	}

	public int getRowCount() { return rowCells.size(); }
	public short getColCount() { return (short) colCells.size(); }
	public INormalCell getCell(int row, short col) { return cells.get(row - 1).get(col - 1); }
	public IRowCell getRowCell(int row) { return rowCells.get(row - 1); }
	public IColCell getColCell(short col) { return colCells.get(col - 1); }
	public byte getUnit() { return unit; }
	public void setUnit(byte unit) { this.unit = unit; }
	public void setPrintSetup(PrintSetup printSetup) { this.printSetup = printSetup; }
	public void setExportConfig(ExportConfig exportConfig) { this.exportConfig = exportConfig; }

	/** 把格换成 cell（本报表的格）；null 换成一个空格 */
	public void setCell(int row, short col, INormalCell cell) {
		cells.get(row - 1).set(col - 1, cell == null ? new NormalCell(this) : (NormalCell) cell);
	}

	public void addRow() { insertRow(getRowCount() + 1); }
	public void addRow(int n) { insertRow(getRowCount() + 1, n); }
	public void addCol() { addCol((short) 1); }
	public void addCol(short n) { insertCol((short) (getColCount() + 1), n); }

	/** 在第 row 行前插入一个空行 */
	public void insertRow(int row) { insertRow(row, 1); }

	/** 在第 row 行前插入 n 个空行 */
	private void insertRow(int row, int n) {
		for (int i = 0; i < n; i++) {
			List<NormalCell> line = new ArrayList<NormalCell>();
			for (int c = 0; c < colCells.size(); c++) {
				line.add(new NormalCell(this));
			}
			cells.add(row - 1, line);
			rowCells.add(row - 1, new LineCell(25));
		}
		shiftMerges(true, row, n);
	}

	/** 在第 col 列前插入 n 个空列 */
	public void insertCol(short col, short n) {
		for (int i = 0; i < n; i++) {
			colCells.add(col - 1, new LineCell(80));
			for (List<NormalCell> line : cells) {
				line.add(col - 1, new NormalCell(this));
			}
		}
		shiftMerges(false, col, n);
	}

	/** 插入后把位于 at 及其后的合并区域边界移动 n；跨过插入处的区域把新格也标上 */
	private void shiftMerges(boolean rows, int at, int n) {
		Map<Area, Area> moved = new IdentityHashMap<Area, Area>();
		for (List<NormalCell> line : cells) {
			for (NormalCell c : line) {
				if (c.area != null) {
					Area a = c.area;
					Area m = moved.get(a);
					if (m == null) {
						m = rows
								? new Area(shift(a.getBeginRow(), at, n), a.getBeginCol(), shift(a.getEndRow(), at, n), a.getEndCol())
								: new Area(a.getBeginRow(), (short) shift(a.getBeginCol(), at, n), a.getEndRow(), (short) shift(a.getEndCol(), at, n));
						moved.put(a, m);
					}
					c.area = m;
				}
			}
		}
		for (Area a : moved.values()) {
			merge(a);
		}
	}

	private static int shift(int v, int at, int n) {
		return v >= at ? v + n : v;
	}

	/** 把区域内每一格标为合并；先拆掉与它重叠的旧合并。end < begin 的区域不含任何格，什么也不做 */
	void merge(Area a) {
		List<NormalCell> in = covered(a);
		for (NormalCell c : in) {
			Area old = c.area;
			if (old != null && old != a) {
				for (NormalCell o : covered(old)) {
					if (o.area == old) {
						o.area = null;
					}
				}
			}
		}
		for (NormalCell c : in) {
			c.area = a;
		}
	}

	private List<NormalCell> covered(Area a) {
		List<NormalCell> in = new ArrayList<NormalCell>();
		for (int r = Math.max(1, a.getBeginRow()); r <= Math.min(a.getEndRow(), getRowCount()); r++) {
			for (int c = Math.max(1, a.getBeginCol()); c <= Math.min(a.getEndCol(), getColCount()); c++) {
				in.add(cells.get(r - 1).get(c - 1));
			}
		}
		return in;
	}
}
