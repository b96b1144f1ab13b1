/** 报表引擎库的替身（stand-in）：以 byte 为键的属性表达式表（读接口）。 */
package com.runqian.report4.usermodel;

public interface IByteMap {
	/** 键对应的表达式文本，没有时为 null */
	Object get(byte key);
}
