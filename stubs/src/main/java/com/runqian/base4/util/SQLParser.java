/**
 * 报表引擎库的替身（stand-in）：取 SELECT 语句最外层的子句正文（不含关键字）。
 * 子句号：0 SELECT，1 FROM，2 WHERE，3 GROUP BY，4 HAVING，5 ORDER BY。
 */
package com.runqian.base4.util;

import java.util.Arrays;

public class SQLParser {
	private static final String[] KEYS = { "select", "from", "where", "group by", "having", "order by" };
	private final String sql;

	public SQLParser(String sql) {
		this.sql = sql.replaceAll("\\s+", " ");
	}

	/** 子句正文（空白合并为一个空格），语句中没有这个子句时为 null */
	public String getClause(int n) {
		int[] at = new int[KEYS.length];
		Arrays.fill(at, -1);
		int depth = 0;
		char quote = 0;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (quote != 0) {
				quote = c == quote ? 0 : quote;
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '(' || c == ')') {
				depth += c == '(' ? 1 : -1;
			} else if (depth == 0 && (i == 0 || !Character.isLetterOrDigit(sql.charAt(i - 1)) && sql.charAt(i - 1) != '_')) {
				for (int k = 0; k < KEYS.length; k++) {
					int end = i + KEYS[k].length();
					if (at[k] < 0 && sql.regionMatches(true, i, KEYS[k], 0, KEYS[k].length())
							&& (end == sql.length() || !Character.isLetterOrDigit(sql.charAt(end)) && sql.charAt(end) != '_')) {
						at[k] = i;
					}
				}
			}
		}
		if (n < 0 || n >= KEYS.length || at[n] < 0) {
			return null;
		}
		int start = at[n] + KEYS[n].length(), end = sql.length();
		for (int p : at) {
			if (p > at[n] && p < end) {
				end = p;
			}
		}
		return sql.substring(start, end).trim();
	}
}
