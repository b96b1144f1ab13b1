/** 报表引擎库的替身（stand-in）：行首格与列首格，属性都放在一个 PropertyMap 里。 */
package com.runqian.report4.model;

import java.io.Serializable;

import com.runqian.report4.usermodel.ByteMap;
import com.runqian.report4.usermodel.IByteMap;
import com.runqian.report4.usermodel.IColCell;
import com.runqian.report4.usermodel.IRowCell;

class LineCell implements IRowCell, IColCell, Serializable {
	private static final long serialVersionUID = 1L;
	private PropertyMap p;

	LineCell(float size) {
		p = new PropertyMap(size);
	}

	public float getRowHeight() { return p.size; }
	public void setRowHeight(float height) { p.size = height; }
	public float getColWidth() { return p.size; }
	public void setColWidth(float width) { p.size = width; }
	public boolean getRowVisible() { return p.visible; }
	public void setRowVisible(boolean visible) { p.visible = visible; }
	public boolean getColVisible() { return p.visible; }
	public void setColVisible(boolean visible) { p.visible = visible; }
	public byte getRowType() { return p.type; }
	public byte getColType() { return p.type; }
	public boolean getBreakPage() { return p.breakPage; }
	public int getGroupHeaderLevel() { return p.groupHeaderLevel; }
	public PropertyMap getPropertyMap() { return p.copy(); }
	public void setPropertyMap(PropertyMap map) { p = map.copy(); }

	public IByteMap getExpMap(boolean create) {
		if (p.expMap == null && create) {
			p.expMap = new ByteMap();
		}
		return p.expMap;
	}
}
