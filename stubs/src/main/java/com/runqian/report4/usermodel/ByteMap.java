/** 报表引擎库的替身（stand-in）：以 byte 为键的属性表达式表。 */
package com.runqian.report4.usermodel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ByteMap implements IByteMap, Serializable {
	private static final long serialVersionUID = 1L;
	private final Map<Byte, Object> map = new HashMap<Byte, Object>();

	public void put(byte key, Object value) { map.put(key, value); }
	public Object get(byte key) { return map.get(key); }
}
