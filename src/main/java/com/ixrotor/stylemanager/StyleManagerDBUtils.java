package com.ixrotor.stylemanager;

import com.runqian.mis2.util.DBAccess;

import java.sql.ResultSet;
import java.util.Arrays;

/**
 * 样式管理的数据库访问：预定义样式存放在平台库的 t_style 表中
 */
public class StyleManagerDBUtils {
	/**
	 * 取样式的内容：t_style.style_info，即样式文档中 style 元素里的 XML 片段
	 * @param styleType 样式类型，如 predefineStyle
	 * @param styleName 样式名称
	 * @return XML 片段；没有该样式时为空串
	 * @throws Exception 数据库访问出错
	 */
	public static String getStyleInfo(String styleType, String styleName) throws Exception {
		// The DBAccess is closed in the outer finally on every path, after the ResultSet is
		// closed.
		DBAccess dba = new DBAccess();
		try {
			// The name and type are bound as parameters, not joined into the SQL text.
			ResultSet rs = dba.executeQuery("select style_info from t_style where style_type = ? and style_name = ?", Arrays.asList(styleType, styleName));
			try {
				// Only the first row is read. An unknown style gives "", not null.
				return rs.next() ? rs.getString(1) : "";
			} finally {
				rs.close();
			}
		} finally {
			dba.close();
		}
	}
}
