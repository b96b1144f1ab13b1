/** 报表引擎库的替身（stand-in）：取值与格式化。 */
package com.runqian.report4.model.expression;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Variant2 {
	/** 表达式结果本身就是普通的 Java 值，原样返回 */
	public static Object getValue(Object value, boolean b1, boolean b2) {
		return value;
	}

	/** 日期按 SimpleDateFormat、数值按 DecimalFormat 的格式串格式化，其他值转成文本；格式串不合法时抛出运行时异常。 */
	public static String format(Object value, String pattern) {
		if (value instanceof Date) {
			return new SimpleDateFormat(pattern).format((Date) value);
		}
		if (value instanceof Number) {
			return new DecimalFormat(pattern).format(value);
		}
		return value == null ? null : value.toString();
	}
}
