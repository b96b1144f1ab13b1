/**
 * 报表引擎库的替身（stand-in）：数据类型码与取值转换。
 * 类型码：0 默认,1 整数,2 长整数,3 短整数,4 大整数,5 浮点数,6 双精度数,7 数值,8 日期,9 时间,10 时间日期,11 字符串,12 布尔值。
 */
package com.runqian.report4.usermodel;

import java.math.BigDecimal;
import java.math.BigInteger;

public class Types {
	/** 下标为类型码，值为对应的 java.sql.Types 码 */
	private static final int[] SQL_TYPES = { 12, 4, -5, 5, 2, 7, 8, 3, 91, 92, 93, 12, 16 };

	/** 把文本转成类型码对应的值；其他类型码原样返回文本；文本不合类型时抛出运行时异常。 */
	public static Object getProperData(byte type, String text) {
		if (text == null) {
			return null;
		}
		String t = text.trim();
		switch (type) {
		case 1: return Integer.valueOf(t);
		case 2: return Long.valueOf(t);
		case 3: return Short.valueOf(t);
		case 4: return new BigInteger(t);
		case 5: return Float.valueOf(t);
		case 6: return Double.valueOf(t);
		case 7: return new BigDecimal(t);
		case 8: return t.length() > 10 ? new java.sql.Date(java.sql.Timestamp.valueOf(t).getTime()) : java.sql.Date.valueOf(t);
		case 9: return java.sql.Time.valueOf(t);
		case 10: return java.sql.Timestamp.valueOf(t);
		case 12: return Boolean.valueOf(t);
		default: return text;
		}
	}

	/** java.sql.Types 码 → 类型码（不认识的为 0） */
	public static byte getTypeBySQLType(int sqlType) {
		switch (sqlType) {
		case -6: case 5: return 3;
		case 4: return 1;
		case -5: return 2;
		case 2: case 3: return 7;
		case 6: case 8: return 6;
		case 7: return 5;
		case 91: return 8;
		case 92: return 9;
		case 93: return 10;
		case 16: case -7: return 12;
		case 1: case 12: case -1: case -9: case -15: case -16: return 11;
		default: return 0;
		}
	}

	/** 类型码 → java.sql.Types 码（不认识的为 VARCHAR） */
	public static int getSQLType(byte type) {
		return type >= 0 && type < SQL_TYPES.length ? SQL_TYPES[type] : 12;
	}
}
