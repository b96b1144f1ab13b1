/*
 * Database manager that builds a new DataSource by name on each request and keeps no state of its
 * own between calls.
 */
package com.ixrotor.ngr.data.managers;

import com.ixrotor.ngr.data.IDBManager;
import com.runqian.report4.ide.base.DataSource;

/**
 * 数据库管理器：数据源取自设置文件的 datasource.&lt;名称&gt;.driver/url/user/password/dbType
 */
public class DBManager implements IDBManager {

	public DataSource getDataSource(String dataSourceName) {
		return new DataSource(dataSourceName);
	}

	/** 不占用资源：每个数据源由取得它的调用方关闭 */
	public void release() {
	}
}
