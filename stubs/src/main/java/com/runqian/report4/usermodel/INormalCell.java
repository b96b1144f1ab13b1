/**
 * 报表引擎库的替身（stand-in）：报表单元格。颜色为 ARGB 整数；单元格类型 -61 统计图、-62 图像字节、-63 图片；
 * 水平对齐 -48/-47/-46（左/中/右），垂直对齐 -32/-31/-30（上/中/下）。
 */
package com.runqian.report4.usermodel;

import com.runqian.report4.usermodel.dmgraph.DMGraphProperty;
import com.runqian.report4.usermodel.graph.GraphProperty;

public interface INormalCell {
	Object getValue();
	void setValue(Object value);
	String getDispValue();
	void setDispValue(String dispValue);
	String getFormat();
	void setFormat(String format);
	byte getCellType();
	void setCellType(byte cellType);
	/** 属性表达式表，没有时为 null */
	IByteMap getExpMap();
	void setExpMap(IByteMap expMap);
	boolean isVisible();
	void setVisible(boolean visible);
	boolean getRowHidden();
	void setRowHidden(boolean rowHidden);
	boolean getColHidden();
	void setColHidden(boolean colHidden);
	int getForeColor();
	void setForeColor(int color);
	int getBackColor();
	void setBackColor(int color);
	byte getAdjustSizeMode();
	void setAdjustSizeMode(byte mode);
	boolean getTextWrap();
	void setTextWrap(boolean textWrap);
	byte getHAlign();
	void setHAlign(byte hAlign);
	byte getVAlign();
	void setVAlign(byte vAlign);
	float getIndent();
	void setIndent(float indent);
	String getFontName();
	void setFontName(String fontName);
	short getFontSize();
	void setFontSize(short fontSize);
	boolean isBold();
	void setBold(boolean bold);
	boolean isItalic();
	void setItalic(boolean italic);
	boolean isUnderline();
	void setUnderline(boolean underline);
	byte getExtendMode();
	void setExtendMode(byte mode);
	String getLeftHead();
	void setLeftHead(String leftHead);
	String getTopHead();
	void setTopHead(String topHead);
	String getHyperlink();
	void setHyperlink(String hyperlink);
	String getHyperlinkWindow();
	void setHyperlinkWindow(String window);
	boolean isStretchWhenPaged();
	void setStretchWhenPaged(boolean stretch);
	boolean getBreakPageAfterCol();
	void setBreakPageAfterCol(boolean breakPage);
	boolean getBreakPageAfterRow();
	void setBreakPageAfterRow(boolean breakPage);
	boolean canSplitted();
	void setSplitted(boolean splitted);
	String getVarName();
	void setVarName(String varName);
	String getHTMLEvent();
	void setHTMLEvent(String event);
	String getTip();
	void setTip(String tip);
	String getNotes();
	void setNotes(String notes);
	boolean getModified();
	void setModified(boolean modified);
	/** 覆盖本格的合并区域，不在合并区域内时为 null */
	Area getMergedArea();
	/** 与 ReportUtils.mergeReport 相同：区域内每一格都标为合并；null 只清本格的标记 */
	void setMergedArea(Area area);
	boolean isMerged();
	int getLBColor();
	void setLBColor(int color);
	byte getLBStyle();
	void setLBStyle(byte style);
	float getLBWidth();
	void setLBWidth(float width);
	int getTBColor();
	void setTBColor(int color);
	byte getTBStyle();
	void setTBStyle(byte style);
	float getTBWidth();
	void setTBWidth(float width);
	int getRBColor();
	void setRBColor(int color);
	byte getRBStyle();
	void setRBStyle(byte style);
	float getRBWidth();
	void setRBWidth(float width);
	int getBBColor();
	void setBBColor(int color);
	byte getBBStyle();
	void setBBStyle(byte style);
	float getBBWidth();
	void setBBWidth(float width);
	int getDiagonalColor();
	void setDiagonalColor(int color);
	byte getDiagonalStyle();
	void setDiagonalStyle(byte style);
	float getDiagonalWidth();
	void setDiagonalWidth(float width);
	void setGraphProperty(GraphProperty graphProperty);
	/** 统计图参数（图形模板报表的 (1,1) 格），没有时为 null */
	DMGraphProperty getDMGraphProperty();
	void setDMGraphProperty(DMGraphProperty property);
}
