/** 报表引擎库的替身（stand-in）：存储过程数据集：调用过程（不带 {call ..} 时补上），读它返回的第一个结果集。 */
package com.runqian.report4.dataset;

import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.ProcDataSetConfig;

public class ProcDataSetFactory extends DataSetFactory {
	@Override
	public DataSet calc(Context ctx, DataSetConfig cfg) {
		ProcDataSetConfig c = (ProcDataSetConfig) cfg;
		String call = c.getSQL().trim();
		return query(ctx, c, call.startsWith("{") ? call : "{call " + call + "}");
	}
}
