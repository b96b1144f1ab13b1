/** 报表引擎库的替身（stand-in）：数据源的数据库类型信息。 */
package com.runqian.report4.usermodel;

public class DataSourceConfig {
	private int dbType;

	public int getDBType() {
		return dbType;
	}

	public void setDBType(int dbType) {
		this.dbType = dbType;
	}
}
