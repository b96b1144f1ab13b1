/** 报表引擎库的替身（stand-in）：口令的可逆编码（UTF-8 字节逐个异或后写成十六进制），decrypt 还原 encrypt 的结果。 */
package com.runqian.base4.util;

import java.nio.charset.StandardCharsets;

public class PwdUtils {
	private static final int KEY = 0x5A;

	public static String encrypt(String pwd) {
		if (pwd == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : pwd.getBytes(StandardCharsets.UTF_8)) {
			sb.append(String.format("%02x", (b ^ KEY) & 0xff));
		}
		return sb.toString();
	}

	public static String decrypt(String code) {
		if (code == null) {
			return null;
		}
		byte[] bytes = new byte[code.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (Integer.parseInt(code.substring(2 * i, 2 * i + 2), 16) ^ KEY);
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
