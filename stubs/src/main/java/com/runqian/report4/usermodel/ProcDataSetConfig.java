// 报表引擎库的替身（stand-in），只有调用方用到的成员；见 README。
package com.runqian.report4.usermodel;

import java.util.ArrayList;
import java.util.List;

/** 报表引擎库的替身（stand-in）：存储过程数据集定义；只有输入参数，按 ? 的顺序取 Context 的同名参数。 */
public class ProcDataSetConfig extends DataSetConfig {
	private static final long serialVersionUID = 1L;
	private String sql;
	private final ArrayList<String> paramNames = new ArrayList<String>();
	private final ArrayList<Byte> paramTypes = new ArrayList<Byte>();

	public String getSQL() {
		return sql;
	}

	/** @param sql 过程调用，如 {call p(?)} 或 p(?) */
	public void setSQL(String sql) {
		this.sql = sql;
	}

	/** 登记一个输入参数（名称可带前导 @，type 同 SQLDataSetConfig.addParam）；方向和第四个参数不用。 */
	public void addParam(String name, byte type, byte mode, String value) {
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
