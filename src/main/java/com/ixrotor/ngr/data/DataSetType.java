package com.ixrotor.ngr.data;

import java.util.Arrays;

/**
 * 数据集类型码：下标即类型码，值为数据集定义文件中 type 属性的写法
 */
public class DataSetType {

	private static final String[] NAMES = { null, "sql", "complexsql", "custom", "xml", "proc", "builtIn", "txt" };

	/** 数据集定义文件 type 属性 -> 类型码（不认识的为 -1） */
	public static byte getByteByName(String name) {
		// indexOf(null) finds slot 0, so a missing attribute gives 0. For example, "custom" gives
		// 3 and "xyz" gives -1.
		return (byte) Arrays.asList(NAMES).indexOf(name);
	}

	/** 类型码 -> 交叉表信息中的类型名；复杂SQL为 complex_sql，其余同数据集定义文件 */
	public static String getBStringByByte(byte type) {
		// type must lie within 0..7, and 0 yields null.
		return type == 2 ? "complex_sql" : NAMES[type];
	}
}
