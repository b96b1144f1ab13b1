/** 报表引擎库的替身（stand-in）：数据集定义的基类，保存数据集名和数据源名。 */
package com.runqian.report4.usermodel;

import java.io.Serializable;

public abstract class DataSetConfig implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String dataSourceName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}
}
