/** 报表引擎库的替身（stand-in）：各种数据集工厂的共同父类，按数据集定义在运算环境中算出数据集。 */
package com.runqian.report4.dataset;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.usermodel.AbstractSQLDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.Types;

public abstract class DataSetFactory {
	/** 按 cfg 在 ctx 中运算出数据集；出错时抛出运行时异常 */
	public abstract DataSet calc(Context ctx, DataSetConfig cfg);

	/**
	 * 在 ctx 中以 cfg 的数据源名登记的数据源上执行 sql（以 { 开头时作为过程调用），读回第一个结果集。
	 * sql 中的 ${宏名} 先换成 ctx 的宏值；依次把 ctx 中与 cfg 登记的参数同名者（去掉前导 @）绑定到 ?，类型码不为 0 的文本值先按类型转换。
	 * 列类型取 java.sql.Types 码，放不进 byte 的按 VARCHAR。
	 */
	protected static DataSet query(Context ctx, AbstractSQLDataSetConfig cfg, String sql) {
		DataSource src = ctx.getConnectionFactory(cfg.getDataSourceName());
		if (src == null) {
			throw new IllegalStateException("运算环境中没有数据源：" + cfg.getDataSourceName());
		}
		Map<String, String> macros = ctx.getMacroMap(false);
		if (macros != null) {
			for (Map.Entry<String, String> e : macros.entrySet()) {
				sql = sql.replace("${" + e.getKey() + "}", e.getValue());
			}
		}
		try (Connection con = src.getConnection();
				PreparedStatement ps = sql.startsWith("{") ? con.prepareCall(sql) : con.prepareStatement(sql)) {
			List<String> paramNames = cfg.getParamNames();
			List<Byte> paramTypes = cfg.getParamTypes();
			for (int i = 0; i < paramNames.size(); i++) {
				String n = paramNames.get(i);
				Object v = ctx.getParamValue(n.startsWith("@") ? n.substring(1) : n);
				if (v instanceof String && paramTypes.get(i) != 0) {
					v = Types.getProperData(paramTypes.get(i), (String) v);
				}
				ps.setObject(i + 1, v);
			}
			if (!ps.execute()) {
				throw new IllegalStateException("没有返回结果集：" + sql);
			}
			try (ResultSet rs = ps.getResultSet()) {
				ResultSetMetaData md = rs.getMetaData();
				int n = md.getColumnCount();
				String[] names = new String[n];
				byte[] types = new byte[n];
				for (int i = 0; i < n; i++) {
					names[i] = md.getColumnLabel(i + 1);
					int t = md.getColumnType(i + 1);
					types[i] = t == (byte) t ? (byte) t : java.sql.Types.VARCHAR;
				}
				DataSet ds = new DataSet(cfg.getName(), names, types);
				while (rs.next()) {
					Object[] row = new Object[n];
					for (int i = 0; i < n; i++) {
						row[i] = rs.getObject(i + 1);
					}
					ds.addRow(row);
				}
				return ds;
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
