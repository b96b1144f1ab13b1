/*
 * Looks up alias names in rt_ngr_alias, reusing one lazily opened database connection across calls
 * until release.
 */
package com.ixrotor.ngr.alias;

import com.runqian.mis2.util.DBAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * 别名取自平台库 rt_ngr_alias；数据集的别名是字段名为空串的行
 */
public class DBAliasManager implements IAliasManager {

	private DBAccess dba;

	public String getDSFieldAlias(String lang, String dataSourceName, String datasetName, String fieldName) throws SQLException {
		// The connection is opened on the first lookup, not at construction, so a manager that is
		// never used holds nothing.
		if (dba == null) {
			dba = new DBAccess();
		}
		ResultSet rs = dba.executeQuery("select Alias_Name from rt_ngr_alias where Alias_Lang = ? and DataSource_Name = ?"
				+ " and DataSet_Name = ? and DSField_Name = ?", Arrays.asList(lang, dataSourceName, datasetName, fieldName));
		// No matching row yields "", never null.
		String alias = rs.next() ? rs.getString(1) : "";
		rs.close();
		return alias;
	}

	public String getDataSetAlias(String dataSourceName, String datasetName, String lang) throws SQLException {
		// Passes the empty field name that marks a dataset-level alias row.
		return getDSFieldAlias(lang, dataSourceName, datasetName, "");
	}

	public void release() {
		if (dba != null) {
			dba.close();
		}
	}
}
