/** 报表引擎库的替身（stand-in）：内建数据集：文本值按各列的类型码转换（空文本为 null）。 */
package com.runqian.report4.dataset;

import com.runqian.report4.usermodel.BuiltinDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.Types;

public class BuiltinDataSetFactory extends DataSetFactory {
	@Override
	public DataSet calc(Context ctx, DataSetConfig cfg) {
		BuiltinDataSetConfig c = (BuiltinDataSetConfig) cfg;
		String[] names = c.getColNames();
		byte[] sqlTypes = new byte[names.length];
		for (int i = 0; i < names.length; i++) {
			sqlTypes[i] = (byte) Types.getSQLType(c.getColTypes()[i]);
		}
		DataSet ds = new DataSet(cfg.getName(), names, sqlTypes);
		if (c.getValues() != null) {
			for (String[] texts : c.getValues()) {
				Object[] row = new Object[names.length];
				for (int i = 0; i < row.length; i++) {
					row[i] = texts[i] == null || texts[i].isEmpty() ? null : Types.getProperData(c.getColTypes()[i], texts[i]);
				}
				ds.addRow(row);
			}
		}
		return ds;
	}
}
