/*
 * Converts strings to and from URL-alphabet Base64 over UTF-8 bytes. The request overload reads a
 * parameter first and then decodes it.
 */
package com.ixrotor.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

/**
 * Base64编解码（UTF-8）。使用URL及文件名安全的字母表（'-'、'_'，带'='补位），
 * 编码结果可直接用于文件名和URL参数，且与解码严格互逆。
 */
public class Base64Util {

	/**
	 * 解码请求参数，参数不存在时返回""
	 */
	public static String Base64Decode(String name, HttpServletRequest request) {
		return Base64Decode(request.getParameter(name));
	}

	/**
	 * 解码字符串，null时返回""；不是Base64时抛出IllegalArgumentException
	 */
	public static String Base64Decode(String str) {
		if (str == null) {
			return "";
		}
		// Input in the standard alphabet, which uses '+' or '/', is rejected with
		// IllegalArgumentException.
		return new String(Base64.getUrlDecoder().decode(str), StandardCharsets.UTF_8);
	}

	/**
	 * 编码字符串
	 */
	public static String Base64Encode(String str) {
		// A null string throws NullPointerException here, unlike Base64Decode.
		return Base64.getUrlEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
	}
}
