/** 报表引擎库的替身（stand-in）：自定义数据集：按定义中的类名创建用户写的 DataSetFactory 子类，由它运算。 */
package com.runqian.report4.dataset;

import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;

public class CustomDataSetFactory extends DataSetFactory {
	@Override
	public DataSet calc(Context ctx, DataSetConfig cfg) {
		String cls = ((CustomDataSetConfig) cfg).getFactoryClass();
		try {
			return ((DataSetFactory) Class.forName(cls).getDeclaredConstructor().newInstance()).calc(ctx, cfg);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("不能创建自定义数据集工厂：" + cls, e);
		}
	}
}
