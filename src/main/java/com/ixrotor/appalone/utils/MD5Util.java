/*
 * Computes an MD5 digest by reading the stream to its end in 8 KB chunks; the stream is left open
 * for the caller to close.
 */
package com.ixrotor.appalone.utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5工具
 */
public class MD5Util {

	/**
	 * 读完输入流，返回其内容的MD5（32位小写十六进制）
	 */
	public static String getFileMD5String(InputStream is) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		byte[] buf = new byte[8192];
		for (int n; (n = is.read(buf)) != -1;) {
			md.update(buf, 0, n);
		}
		// %032x restores leading zeros that BigInteger drops: a digest starting with byte 0x0f
		// gives "0f…", not "f…".
		return String.format("%032x", new BigInteger(1, md.digest()));
	}
}
