/*
 * Stores and reads multidimensional-analysis definitions as one UTF-8 JSON text per id, and lists
 * field labels from the platform alias table. Both file methods go through the shared file store
 * in IOManagerUtils and build the same path through defineFile, so the text saved for an id is
 * what readMDADefine later returns for it. The label query runs under the default alias scheme
 * taken from AliasManager.
 */
package com.ixrotor.mdajava.dao;

import com.fendavik.exception.FendavikException;
import com.ixrotor.ngr.alias.AliasManager;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.MDAPathUtils;
import com.runqian.mis2.util.DBAccess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 多维分析的定义文件与维表标签
 */
public class MDAUtils {

	/**
	 * mda的配置文件按id保存：MDAPathUtils.getMDADefineFilePath()+id+".json"（UTF-8）
	 */
	public static void saveMDADefine(String id, String configJson) throws FendavikException {
		IDataWriter writer = IOManagerUtils.getWriter();
		try {
			// The writer creates missing parent folders before opening the stream, and any
			// existing file for the id is overwritten.
			OutputStream os = writer.getOutputStream(defineFile(id));
			try {
				os.write(configJson.getBytes("UTF-8"));
			} finally {
				// Closing in an inner finally releases the stream even when the write fails; the
				// IOException then reaches the outer catch.
				os.close();
			}
		} catch (IOException e) {
			// Only the message text is kept in the wrapped exception.
			throw new FendavikException("保存多维分析定义失败：" + e.getMessage());
		} finally {
			writer.close();
		}
	}

	/**
	 * 读出id的mda配置文件（UTF-8）的内容，没有该文件时为null
	 */
	public static String readMDADefine(String id) throws IOException {
		IDataReader reader = IOManagerUtils.getReader();
		try {
			InputStream is = reader.getInputStream(defineFile(id));
			// A null stream from the reader means there is no file for the id, and
			// ReportConfigManager takes that null as "not an analysis definition".
			return is == null ? null : new String(is.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			reader.close();
		}
	}

	private static String defineFile(String id) {
		return MDAPathUtils.getMDADefineFilePath() + id + ".json";
	}

	/**
	 * 获取维表的标签：平台库 rt_ngr_alias 中默认别名方案下的字段别名，
	 * 每项为 {dataSourceName, dataSetName, fieldName, label}
	 */
	public static List getFieldLabelData() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		DBAccess db = null;
		try {
			db = new DBAccess();
			// Rows with an empty field name hold dataset aliases, so they are excluded; the result
			// is ordered by data source, then dataset, then field.
			ResultSet rs = db.executeQuery("SELECT DataSource_Name, DataSet_Name, DSField_Name, Alias_Name FROM rt_ngr_alias"
					+ " WHERE Alias_Lang = ? AND DSField_Name <> '' ORDER BY DataSource_Name, DataSet_Name, DSField_Name",
					Arrays.asList(AliasManager.getInstance().getDefAlias()));
			while (rs.next()) {
				Map<String, String> m = new HashMap<String, String>();
				m.put("dataSourceName", rs.getString(1));
				m.put("dataSetName", rs.getString(2));
				m.put("fieldName", rs.getString(3));
				m.put("label", rs.getString(4));
				list.add(m);
			}
		} catch (Exception e) {
			// Any failure, including reading the default alias, is only printed, so callers get
			// the rows read so far or an empty list, never an exception.
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return list;
	}
}
