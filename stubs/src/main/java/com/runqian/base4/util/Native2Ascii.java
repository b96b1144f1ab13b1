/** 报表引擎库的替身（stand-in）：把非 ASCII 字符写成 \\uXXXX 转义。 */
package com.runqian.base4.util;

public class Native2Ascii {
	public static String encode(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c < 128) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
}
