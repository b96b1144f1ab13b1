package com.ixrotor.stylemanager;

import com.ixrotor.tools.XMLTools;

import org.jdom.Document;

/**
 * 样式文件工具
 */
public class StyleFileUtils {
	/**
	 * 把样式 XML 文本解析成文档（转调 XMLTools.string2Doc）
	 * @param xml 样式 XML 文本
	 * @return 文档
	 * @throws Exception 文本不是合法的 XML
	 */
	public static Document string2Doc(String xml) throws Exception {
		// Passes straight through to XMLTools.string2Doc; any exception from it reaches the caller
		// unchanged.
		return XMLTools.string2Doc(xml);
	}
}
