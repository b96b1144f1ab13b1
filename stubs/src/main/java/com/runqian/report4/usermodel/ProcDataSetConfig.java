/** 报表引擎库的替身（stand-in）：存储过程数据集定义（SQL 为过程调用，如 {call p(?)} 或 p(?)）；只有输入参数，按 ? 的顺序取 Context 的同名参数。 */
package com.runqian.report4.usermodel;

public class ProcDataSetConfig extends AbstractSQLDataSetConfig {
	private static final long serialVersionUID = 1L;

	/** 登记一个输入参数（名称可带前导 @，type 同 SQLDataSetConfig.addParam）；方向和第四个参数不用。 */
	public void addParam(String name, byte type, byte mode, String value) {
		add(name, type);
	}
}
