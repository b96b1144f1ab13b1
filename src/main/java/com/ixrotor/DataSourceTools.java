/*
 * Wraps one named business data source, which is fetched from IDBManager on first use and cached
 * for the life of the instance. getConnection and getDBType both go through getDataSource, and
 * close acts only if the source was fetched.
 */
package com.ixrotor;

import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.IDBManager;
import com.runqian.base4.util.PwdUtils;
import com.runqian.report4.ide.base.DataSource;

import java.sql.Connection;

/**
 * 按名称使用业务数据源：数据源在第一次用到时经 IDBManager 取得，所以构造时不连接（"其他数据源"也可以构造）
 */
public class DataSourceTools {

	private final String dataSourceName;
	private DataSource dataSource;

	public DataSourceTools(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	/**
	 * 数据源（口令已照调用惯例用 PwdUtils.encrypt 加密，可直接连接或登记到 Context）
	 */
	public DataSource getDataSource() throws Exception {
		if (dataSource == null) {
			IDBManager idb = DataManagerUtils.newDBManager();
			dataSource = idb.getDataSource(dataSourceName);
			// The manager is released as soon as the lookup is done; only the DataSource is kept.
			idb.release();
			// Because of the cache this runs once per instance, so later calls never encrypt the
			// password a second time.
			dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		}
		return dataSource;
	}

	/** 新的 JDBC 连接；close 时关闭所有未关闭的连接 */
	public Connection getConnection() throws Exception {
		return getDataSource().getConnection();
	}

	/** 数据库类型（设置项 datasource.&lt;名称&gt;.dbType） */
	public int getDBType() throws Exception {
		return getDataSource().getDBType();
	}

	public void close() {
		if (dataSource != null) {
			dataSource.close();
		}
	}
}
