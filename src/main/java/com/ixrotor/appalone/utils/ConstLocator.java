/*
 * Shared constants: a language name, the xml/rat/raq file extensions, regex patterns for ORDER BY,
 * WHERE and ${...} macros, and integer codes for the position of statistic rows, the paging mode
 * and page orientation.
 */
package com.ixrotor.appalone.utils;

public class ConstLocator {
	/**
	 * 汉语
	 */
	public static final String LANG = "简体中文";

	/*** 文件类的结尾 ***/
	// xml文件
	public static final String XML_FILE_EXTENSION_NAME = ".xml";

	// rat文件
	public static final String RAT_FILE_EXTENSION_NAME = ".rat";

	// raq文件
	public static final String RAQ_FILE_EXTENSION_NAME = ".raq";

	/** 匹配ORDER BY的正则表达式 */
	public static final String REGORDER1 = "^.*[Oo][Rr][Dd][Ee][Rr]\\ *[Bb][Yy].*$";
	/**
	 * REGORDER1 matches a whole string that contains the keywords anywhere, while REGORDER2
	 * matches only the keywords themselves. The "\\ *" allows zero or more spaces, so "ORDERBY"
	 * also matches.
	 */
	public static final String REGORDER2 = "[Oo][Rr][Dd][Ee][Rr]\\ *[Bb][Yy]";

	/** 匹配WHERE的正则表达式 */
	public static final String REGWHERE1 = "^.*[Ww][Hh][Ee][Rr][Ee].*$";
	/**
	 * The WHERE patterns follow the same pairing, with no word-boundary check, so a word such as
	 * "somewhere" also matches.
	 */
	public static final String REGWHERE2 = "[Ww][Hh][Ee][Rr][Ee]";

	/** 宏正则表达式 */
	public static final String REGMACRO = "\\$\\{\\S+\\}";

	/** 状态项显示位置 */
	// 不显示
	public static final int STAT_POSITION_NONE = 0;
	// 表头
	public static final int STAT_POSITION_TOP = 1;
	// 表尾
	public static final int STAT_POSITION_BOTTOM = 2;

	/** 分页方式 */
	// 不分页
	public static final int PAGER_NONE = 0;
	// 按行分页
	public static final int PAGER_ROW = 1;
	// 按尺寸分页
	public static final int PAGER_SIZE = 2;

	/** 报表(文件)版面 */
	// 为横向
	public static final int LANDSCAPE = 0;
	// 为纵向
	public static final int PORTRAIT = 1;

}
