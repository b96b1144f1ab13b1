/** 报表引擎库的替身（stand-in）：行首格（行的属性）。 */
package com.runqian.report4.usermodel;

import com.runqian.report4.model.PropertyMap;

public interface IRowCell {
	float getRowHeight();
	void setRowHeight(float height);
	boolean getRowVisible();
	void setRowVisible(boolean visible);
	byte getRowType();
	boolean getBreakPage();
	int getGroupHeaderLevel();
	/** 属性表达式表；create 为 true 时没有就新建 */
	IByteMap getExpMap(boolean create);
	/** 全部行属性的副本 */
	PropertyMap getPropertyMap();
	void setPropertyMap(PropertyMap map);
}
