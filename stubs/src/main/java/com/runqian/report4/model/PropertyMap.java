/** 报表引擎库的替身（stand-in）：行首格/列首格的全部属性，getPropertyMap/setPropertyMap 用它整体复制。 */
package com.runqian.report4.model;

import java.io.Serializable;

import com.runqian.report4.usermodel.ByteMap;

public final class PropertyMap implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	/** 行高或列宽（报表单位） */
	float size;
	boolean visible = true, breakPage;
	byte type;
	int groupHeaderLevel;
	ByteMap expMap;

	PropertyMap(float size) {
		this.size = size;
	}

	PropertyMap copy() {
		try {
			return (PropertyMap) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
