package com.ixrotor.ngr.data;

import com.runqian.report4.ide.base.DataSource;

/**
 * 数据库管理器，实现类由 WEB-INF/GlobalServer.xml 的 dataManager/databaseManager 指定
 */
public interface IDBManager {

	/**
	 * 按名称取数据源，每次都是新对象，口令为明文（调用方先 setPassword(PwdUtils.encrypt(getPassword())) 再用）
	 */
	DataSource getDataSource(String dataSourceName);

	/** 释放管理器占用的资源 */
	void release();
}
