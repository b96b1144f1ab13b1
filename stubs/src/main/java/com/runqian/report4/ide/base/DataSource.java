/**
 * 报表引擎库的替身（stand-in）：JDBC 数据源。保存的口令是 PwdUtils.encrypt 加密后的，连接时解密；
 * 因此取得数据源后照调用方的惯例先 setPassword(PwdUtils.encrypt(getPassword())) 再连接。
 */
package com.runqian.report4.ide.base;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.runqian.base4.util.PwdUtils;
import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.report4.remote.DataSourceDefine;

public class DataSource extends DataSourceDefine {
	private final List<Connection> connections = new ArrayList<Connection>();
	private boolean closed;

	/** 按定义建立（定义中的口令已加密） */
	public DataSource(DataSourceDefine def) {
		setName(def.getName());
		setDriver(def.getDriver());
		setUrl(def.getUrl());
		setUser(def.getUser());
		setPassword(def.getPassword());
		setDBType(def.getDBType());
	}

	/**
	 * 按设置文件中的 datasource.&lt;name&gt;.driver/url/user/password/dbType 建立；口令为设置中的明文。
	 */
	public DataSource(String name) {
		String key = "datasource." + name + ".";
		Properties conf = ReadConfInfo.load();
		setName(name);
		setDriver(conf.getProperty(key + "driver"));
		setUrl(conf.getProperty(key + "url"));
		setUser(conf.getProperty(key + "user"));
		setPassword(conf.getProperty(key + "password"));
		String dbType = conf.getProperty(key + "dbType");
		setDBType(dbType == null ? 0 : Integer.parseInt(dbType.trim()));
	}

	/** 新的 JDBC 连接（由调用方关闭；disConnect 时关闭所有未关闭的） */
	public Connection getConnection() {
		try {
			if (getDriver() != null) {
				Class.forName(getDriver());
			}
			Connection con = DriverManager.getConnection(getUrl(), getUser(), PwdUtils.decrypt(getPassword()));
			connections.add(con);
			return con;
		} catch (ClassNotFoundException | SQLException e) {
			throw new IllegalStateException("连接数据源 " + getName() + " 失败：" + e.getMessage(), e);
		}
	}

	/** 取连接的对象，就是数据源本身 */
	public DataSource getARQConnect() {
		return this;
	}

	/** 关闭由本数据源给出、尚未关闭的连接 */
	public void disConnect() {
		for (Connection con : connections) {
			try {
				con.close();
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		connections.clear();
	}

	public void close() {
		disConnect();
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}
}
