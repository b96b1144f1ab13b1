/** 报表引擎库的替身（stand-in）：可新建的报表定义。 */
package com.runqian.report4.model;

public class ReportDefine2 extends ReportDefine {
	private static final long serialVersionUID = 1L;

	/** rows 行 cols 列的空网格 */
	public ReportDefine2(int rows, int cols) {
		super(rows, cols);
	}
}
