package com.ixrotor.fastreport.vo;

import java.io.Serializable;

/**
 * Page and print settings; all fields are primitives or Number, so the whole object serializes.
 */
public class FastReportPageInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;

	private int style = 2;//分页样式（单页 1  连续2  分栏）
	
	private int rowNum = 20;//每页内容

	/**
	 * 9 is the code given for A4 by the lookup that the comment cites.
	 */
	private short paper = 9;//纸张类型  A4 得到此值  com.runqian.report4.util.ConfigUtil.getCodePrintPaper("A4");

	/**
	 * Null means no custom width is set; read paperWidth and paperHeigth together with paper.
	 */
	private Number paperWidth = null;//纸张宽

	/**
	 * "Heigth" is the spelling in the field and in its accessor names; bean property lookups must
	 * use it.
	 */
	private Number paperHeigth = null;//纸张长

	private int orientation = 0;//固定页面尺寸 纵向（0） 横向（1）

	private byte zoomModel = 1; //不缩放（0） 按页面伸缩（1） 按照默认宽度（2）

	/**
	 * The four margins default to 25 each; the accessors use upper-case suffixes such as getPT, so
	 * their bean property names differ from the field names.
	 */
	private float pt = 25;//上边距离

	private float pb = 25;//下边距离

	private float pl = 25;//左边距离

	private float pr = 25;//右边距离

	/**
	 * @return the style
	 */
	public int getStyle() {
		return style;
	}

	/**
	 * @param style the style to set
	 */
	public void setStyle(int style) {
		this.style = style;
	}

	/**
	 * @return the rowNum
	 */
	public int getRowNum() {
		return rowNum;
	}

	/**
	 * @param rowNum the rowNum to set
	 */
	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	/**
	 * @return the paper
	 */
	public short getPaper() {
		return paper;
	}

	/**
	 * @param paper the paper to set
	 */
	public void setPaper(short paper) {
		this.paper = paper;
	}

	/**
	 * @return the paperWidth
	 */
	public Number getPaperWidth() {
		return paperWidth;
	}

	/**
	 * @param paperWidth the paperWidth to set
	 */
	public void setPaperWidth(Number paperWidth) {
		this.paperWidth = paperWidth;
	}

	/**
	 * @return the paperHeigth
	 */
	public Number getPaperHeigth() {
		return paperHeigth;
	}

	/**
	 * @param paperHeigth the paperHeigth to set
	 */
	public void setPaperHeigth(Number paperHeigth) {
		this.paperHeigth = paperHeigth;
	}

	/**
	 * @return the orientation
	 */
	public int getOrientation() {
		return orientation;
	}

	/**
	 * @param orientation the orientation to set
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	/**
	 * @return the zoomModel
	 */
	public byte getZoomModel() {
		return zoomModel;
	}

	/**
	 * @param zoomModel the zoomModel to set
	 */
	public void setZoomModel(byte zoomModel) {
		this.zoomModel = zoomModel;
	}

	/**
	 * @return the pt
	 */
	public float getPT() {
		return pt;
	}

	/**
	 * @param pt the pt to set
	 */
	public void setPT(float pt) {
		this.pt = pt;
	}

	/**
	 * @return the pb
	 */
	public float getPB() {
		return pb;
	}

	/**
	 * @param pb the pb to set
	 */
	public void setPB(float pb) {
		this.pb = pb;
	}

	/**
	 * @return the pl
	 */
	public float getPL() {
		return pl;
	}

	/**
	 * @param pl the pl to set
	 */
	public void setPL(float pl) {
		this.pl = pl;
	}

	/**
	 * @return the pr
	 */
	public float getPR() {
		return pr;
	}

	/**
	 * @param pr the pr to set
	 */
	public void setPR(float pr) {
		this.pr = pr;
	}

}
