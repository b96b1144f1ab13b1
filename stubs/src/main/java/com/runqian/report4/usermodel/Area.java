/** 报表引擎库的替身（stand-in）：矩形区域，起止行列均含在内、从 1 起。 */
package com.runqian.report4.usermodel;

import java.io.Serializable;

public class Area implements Serializable {
	private static final long serialVersionUID = 1L;
	private final int beginRow, endRow;
	private final short beginCol, endCol;

	public Area(int beginRow, short beginCol, int endRow, short endCol) {
		this.beginRow = beginRow;
		this.beginCol = beginCol;
		this.endRow = endRow;
		this.endCol = endCol;
	}

	public int getBeginRow() { return beginRow; }
	public short getBeginCol() { return beginCol; }
	public int getEndRow() { return endRow; }
	public short getEndCol() { return endCol; }
}
