/*
 * Splits one CSV line in a single left-to-right scan that tracks whether the current position is
 * inside quotes.
 */
package com.ixrotor.csv;

import java.util.ArrayList;
import java.util.List;

/**
 * CSV工具
 */
public class CSVUtils {

	/**
	 * 按逗号拆分一行CSV，双引号内的逗号不拆分；不含引号时与 split(",", -1) 结果相同。
	 * @param line CSV行
	 * @param unquote 为true时去掉值外层的双引号并把其中的""还原为"
	 */
	public static String[] splitCSV(String line, boolean unquote) {
		List<String> list = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			// A doubled quote inside quotes is an escaped quote: with unquote set, "a""b" gives
			// a"b.
			if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				sb.append(unquote ? "\"" : "\"\"");
				i++;
			} else if (c == '"') {
				quoted = !quoted;
				if (!unquote) {
					sb.append(c);
				}
			} else if (c == ',' && !quoted) {
				list.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		// The last field is always added, so an empty line gives one empty field and "a," gives
		// "a" and "".
		list.add(sb.toString());
		return list.toArray(new String[list.size()]);
	}
}
