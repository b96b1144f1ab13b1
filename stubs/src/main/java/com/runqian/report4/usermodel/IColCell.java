/** 报表引擎库的替身（stand-in）：列首格（列的属性）。 */
package com.runqian.report4.usermodel;

import com.runqian.report4.model.PropertyMap;

public interface IColCell {
	float getColWidth();
	void setColWidth(float width);
	boolean getColVisible();
	void setColVisible(boolean visible);
	byte getColType();
	boolean getBreakPage();
	/** 属性表达式表；create 为 true 时没有就新建 */
	IByteMap getExpMap(boolean create);
	/** 全部列属性的副本 */
	PropertyMap getPropertyMap();
	void setPropertyMap(PropertyMap map);
}
