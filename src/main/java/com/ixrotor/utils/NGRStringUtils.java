/*
 * Trims a suffix from a string.
 */
package com.ixrotor.utils;

/**
 * 字符串工具
 */
public class NGRStringUtils {

	/**
	 * 去掉末尾的一个suffix；str为null时返回""
	 */
	public static String deleteLastLetter(String str, String suffix) {
		if (str == null) {
			return "";
		}
		// Removes only one occurrence, so deleteLastLetter("a,,", ",") gives "a,". An empty suffix
		// leaves str unchanged.
		return str.endsWith(suffix) ? str.substring(0, str.length() - suffix.length()) : str;
	}
}
