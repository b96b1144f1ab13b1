/** 报表引擎库的替身（stand-in）：SQL 数据集（也用于 CSQLDataSetConfig），在 ctx 登记的数据源上执行查询。 */
package com.runqian.report4.dataset;

import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;

public class SQLDataSetFactory extends DataSetFactory {
	@Override
	public DataSet calc(Context ctx, DataSetConfig cfg) {
		SQLDataSetConfig c = (SQLDataSetConfig) cfg;
		return query(ctx, c, c.getSQL());
	}
}
