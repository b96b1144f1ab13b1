/** 报表引擎库的替身（stand-in）：SQL 数据集定义；参数按 SQL 中 ? 的顺序登记，取值来自 Context 的同名参数。 */
package com.runqian.report4.usermodel;

public class SQLDataSetConfig extends AbstractSQLDataSetConfig {
	private static final long serialVersionUID = 1L;

	/** @param name 参数名（可带前导 @）；@param type 数据类型码（0 为不转换） */
	public void addParam(String name, byte type) {
		add(name, type);
	}
}
