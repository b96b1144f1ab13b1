/** 报表引擎库的替身（stand-in）：打印（页面）设置，随报表保存。 */
package com.runqian.report4.usermodel;

import java.io.Serializable;

public class PrintSetup implements Serializable {
	private static final long serialVersionUID = 1L;
	private byte pagerStyle, zoomMode, orientation;
	private int rowNumPerPage;
	private float topMargin, bottomMargin, leftMargin, rightMargin, paperWidth, paperHeight;
	/** 纸张代码，9 = A4 */
	private short paper = 9;

	public void setPagerStyle(byte pagerStyle) { this.pagerStyle = pagerStyle; }
	public void setRowNumPerPage(int rowNumPerPage) { this.rowNumPerPage = rowNumPerPage; }
	public void setTopMargin(float topMargin) { this.topMargin = topMargin; }
	public void setBottomMargin(float bottomMargin) { this.bottomMargin = bottomMargin; }
	public void setLeftMargin(float leftMargin) { this.leftMargin = leftMargin; }
	public void setRightMargin(float rightMargin) { this.rightMargin = rightMargin; }
	public void setZoomMode(byte zoomMode) { this.zoomMode = zoomMode; }
	public void setOrientation(byte orientation) { this.orientation = orientation; }
	public void setPaperWidth(float paperWidth) { this.paperWidth = paperWidth; }
	public void setPaperHeight(float paperHeight) { this.paperHeight = paperHeight; }
	public void setPaper(short paper) { this.paper = paper; }
}
