/*
 * Contract for alias lookups by scheme, data source, dataset and field.
 */
package com.ixrotor.ngr.alias;

import java.sql.SQLException;

/**
 * 别名管理器：按别名方案取数据集和字段的别名，没有时为 ""
 */
public interface IAliasManager {

	String getDSFieldAlias(String lang, String dataSourceName, String datasetName, String fieldName) throws SQLException;

	/**
	 * The scheme (lang) comes last here but first in getDSFieldAlias.
	 */
	String getDataSetAlias(String dataSourceName, String datasetName, String lang) throws SQLException;

	/** 释放管理器占用的资源 */
	void release();
}
