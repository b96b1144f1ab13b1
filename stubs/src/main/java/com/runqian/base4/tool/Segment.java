/** 报表引擎库的替身（stand-in）：键值段，toString 写成 key=value;key=value（按放入的顺序）。 */
package com.runqian.base4.tool;

import java.util.LinkedHashMap;
import java.util.Map;

public class Segment {
	private final Map<String, String> map = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		map.put(key, value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : map.entrySet()) {
			sb.append(sb.length() == 0 ? "" : ";").append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}
}
