/** 报表引擎库的替身（stand-in）：平台库（设置文件中的数据源 platform）的带参数 JDBC 访问；每次查询用新的 PreparedStatement，close 时全部关闭。 */
package com.runqian.mis2.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.runqian.base4.util.PwdUtils;
import com.runqian.report4.ide.base.DataSource;

public class DBAccess {
	private final Connection con;
	private final List<PreparedStatement> statements = new ArrayList<PreparedStatement>();

	public DBAccess() {
		DataSource ds = new DataSource("platform");
		ds.setPassword(PwdUtils.encrypt(ds.getPassword()));
		con = ds.getConnection();
	}

	/** 当前登录用户能否使用该功能：本程序没有登录，一律不能 */
	public static boolean checkFunction(byte funcID) {
		return false;
	}

	/** 按顺序把 params 绑定到 sql 的 ? 后执行查询；结果集由调用方关闭 */
	public ResultSet executeQuery(String sql, List<?> params) {
		try {
			return prepare(sql, params).executeQuery();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** 按顺序把 params 绑定到 sql 的 ? 后执行更新，返回影响的行数 */
	public int executeUpdate(String sql, List<?> params) {
		try {
			return prepare(sql, params).executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private PreparedStatement prepare(String sql, List<?> params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		statements.add(ps);
		for (int i = 0; params != null && i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
		return ps;
	}

	/** 关闭全部语句和连接 */
	public void close() {
		try {
			for (PreparedStatement ps : statements) {
				ps.close();
			}
			con.close();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
