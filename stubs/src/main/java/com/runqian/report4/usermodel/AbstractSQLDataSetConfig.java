/** 报表引擎库的替身（stand-in）：SQL 与存储过程数据集定义的共同部分：语句和按 ? 的顺序登记的参数（名称、数据类型码）。 */
package com.runqian.report4.usermodel;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSQLDataSetConfig extends DataSetConfig {
	private static final long serialVersionUID = 1L;
	private String sql;
	private final ArrayList<String> paramNames = new ArrayList<String>();
	private final ArrayList<Byte> paramTypes = new ArrayList<Byte>();

	public String getSQL() {
		return sql;
	}

	public void setSQL(String sql) {
		this.sql = sql;
	}

	protected void add(String name, byte type) {
		paramNames.add(name);
		paramTypes.add(type);
	}

	public List<String> getParamNames() {
		return paramNames;
	}

	public List<Byte> getParamTypes() {
		return paramTypes;
	}
}
