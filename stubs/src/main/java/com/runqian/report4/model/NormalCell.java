/** 报表引擎库的替身（stand-in）：报表定义里的单元格，属性原样保存；合并标记由所属报表维护。 */
package com.runqian.report4.model;

import java.io.Serializable;

import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.IByteMap;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.dmgraph.DMGraphProperty;
import com.runqian.report4.usermodel.graph.GraphProperty;

class NormalCell implements INormalCell, Serializable {
	private static final long serialVersionUID = 1L;
	private final ReportDefine owner;
	/** 覆盖本格的合并区域（由 ReportDefine 设置） */
	Area area;
	private Object value;
	private String dispValue, format, fontName = "Dialog", leftHead, topHead, hyperlink, hyperlinkWindow, varName, htmlEvent, tip, notes;
	private byte cellType, adjustSizeMode, hAlign = -48, vAlign = -31, extendMode, lbStyle, tbStyle, rbStyle, bbStyle, diagonalStyle;
	private boolean visible = true, rowHidden, colHidden, textWrap, bold, italic, underline, stretchWhenPaged, breakPageAfterCol, breakPageAfterRow, splitted, modified;
	private int foreColor = 0xFF000000, backColor = 0xFFFFFFFF, lbColor = 0xFF000000, tbColor = 0xFF000000, rbColor = 0xFF000000, bbColor = 0xFF000000, diagonalColor = 0xFF000000;
	private float indent, lbWidth = 1, tbWidth = 1, rbWidth = 1, bbWidth = 1, diagonalWidth = 1;
	private short fontSize = 12;
	private IByteMap expMap;
	private GraphProperty graphProperty;
	private DMGraphProperty dmGraphProperty;

	NormalCell(ReportDefine owner) {
		this.owner = owner;
	}

	public Area getMergedArea() { return area; }
	public boolean isMerged() { return area != null; }
	public void setMergedArea(Area a) {
		if (a == null) {
			area = null;
		} else {
			owner.merge(a);
		}
	}

	public Object getValue() { return value; }
	public void setValue(Object value) { this.value = value; }
	public String getDispValue() { return dispValue; }
	public void setDispValue(String dispValue) { this.dispValue = dispValue; }
	public String getFormat() { return format; }
	public void setFormat(String format) { this.format = format; }
	public byte getCellType() { return cellType; }
	public void setCellType(byte cellType) { this.cellType = cellType; }
	public IByteMap getExpMap() { return expMap; }
	public void setExpMap(IByteMap expMap) { this.expMap = expMap; }
	public boolean isVisible() { return visible; }
	public void setVisible(boolean visible) { this.visible = visible; }
	public boolean getRowHidden() { return rowHidden; }
	public void setRowHidden(boolean rowHidden) { this.rowHidden = rowHidden; }
	public boolean getColHidden() { return colHidden; }
	public void setColHidden(boolean colHidden) { this.colHidden = colHidden; }
	public int getForeColor() { return foreColor; }
	public void setForeColor(int color) { foreColor = color; }
	public int getBackColor() { return backColor; }
	public void setBackColor(int color) { backColor = color; }
	public byte getAdjustSizeMode() { return adjustSizeMode; }
	public void setAdjustSizeMode(byte mode) { adjustSizeMode = mode; }
	public boolean getTextWrap() { return textWrap; }
	public void setTextWrap(boolean textWrap) { this.textWrap = textWrap; }
	public byte getHAlign() { return hAlign; }
	public void setHAlign(byte hAlign) { this.hAlign = hAlign; }
	public byte getVAlign() { return vAlign; }
	public void setVAlign(byte vAlign) { this.vAlign = vAlign; }
	public float getIndent() { return indent; }
	public void setIndent(float indent) { this.indent = indent; }
	public String getFontName() { return fontName; }
	public void setFontName(String fontName) { this.fontName = fontName; }
	public short getFontSize() { return fontSize; }
	public void setFontSize(short fontSize) { this.fontSize = fontSize; }
	public boolean isBold() { return bold; }
	public void setBold(boolean bold) { this.bold = bold; }
	public boolean isItalic() { return italic; }
	public void setItalic(boolean italic) { this.italic = italic; }
	public boolean isUnderline() { return underline; }
	public void setUnderline(boolean underline) { this.underline = underline; }
	public byte getExtendMode() { return extendMode; }
	public void setExtendMode(byte mode) { extendMode = mode; }
	public String getLeftHead() { return leftHead; }
	public void setLeftHead(String leftHead) { this.leftHead = leftHead; }
	public String getTopHead() { return topHead; }
	public void setTopHead(String topHead) { this.topHead = topHead; }
	public String getHyperlink() { return hyperlink; }
	public void setHyperlink(String hyperlink) { this.hyperlink = hyperlink; }
	public String getHyperlinkWindow() { return hyperlinkWindow; }
	public void setHyperlinkWindow(String window) { hyperlinkWindow = window; }
	public boolean isStretchWhenPaged() { return stretchWhenPaged; }
	public void setStretchWhenPaged(boolean stretch) { stretchWhenPaged = stretch; }
	public boolean getBreakPageAfterCol() { return breakPageAfterCol; }
	public void setBreakPageAfterCol(boolean breakPage) { breakPageAfterCol = breakPage; }
	public boolean getBreakPageAfterRow() { return breakPageAfterRow; }
	public void setBreakPageAfterRow(boolean breakPage) { breakPageAfterRow = breakPage; }
	public boolean canSplitted() { return splitted; }
	public void setSplitted(boolean splitted) { this.splitted = splitted; }
	public String getVarName() { return varName; }
	public void setVarName(String varName) { this.varName = varName; }
	public String getHTMLEvent() { return htmlEvent; }
	public void setHTMLEvent(String event) { htmlEvent = event; }
	public String getTip() { return tip; }
	public void setTip(String tip) { this.tip = tip; }
	public String getNotes() { return notes; }
	public void setNotes(String notes) { this.notes = notes; }
	public boolean getModified() { return modified; }
	public void setModified(boolean modified) { this.modified = modified; }
	public int getLBColor() { return lbColor; }
	public void setLBColor(int color) { lbColor = color; }
	public byte getLBStyle() { return lbStyle; }
	public void setLBStyle(byte style) { lbStyle = style; }
	public float getLBWidth() { return lbWidth; }
	public void setLBWidth(float width) { lbWidth = width; }
	public int getTBColor() { return tbColor; }
	public void setTBColor(int color) { tbColor = color; }
	public byte getTBStyle() { return tbStyle; }
	public void setTBStyle(byte style) { tbStyle = style; }
	public float getTBWidth() { return tbWidth; }
	public void setTBWidth(float width) { tbWidth = width; }
	public int getRBColor() { return rbColor; }
	public void setRBColor(int color) { rbColor = color; }
	public byte getRBStyle() { return rbStyle; }
	public void setRBStyle(byte style) { rbStyle = style; }
	public float getRBWidth() { return rbWidth; }
	public void setRBWidth(float width) { rbWidth = width; }
	public int getBBColor() { return bbColor; }
	public void setBBColor(int color) { bbColor = color; }
	public byte getBBStyle() { return bbStyle; }
	public void setBBStyle(byte style) { bbStyle = style; }
	public float getBBWidth() { return bbWidth; }
	public void setBBWidth(float width) { bbWidth = width; }
	public int getDiagonalColor() { return diagonalColor; }
	public void setDiagonalColor(int color) { diagonalColor = color; }
	public byte getDiagonalStyle() { return diagonalStyle; }
	public void setDiagonalStyle(byte style) { diagonalStyle = style; }
	public float getDiagonalWidth() { return diagonalWidth; }
	public void setDiagonalWidth(float width) { diagonalWidth = width; }
	public void setGraphProperty(GraphProperty graphProperty) { this.graphProperty = graphProperty; }
	public DMGraphProperty getDMGraphProperty() { return dmGraphProperty; }
	public void setDMGraphProperty(DMGraphProperty property) { dmGraphProperty = property; }
}
