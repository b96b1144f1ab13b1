/**
 * 报表引擎库的替身（stand-in）：数据源定义。连接用到驱动、URL、用户、口令（PwdUtils.encrypt 加密后的）和名称；
 * 字符集、类型和各开关只作保存。
 */
package com.runqian.report4.remote;

import com.runqian.report4.usermodel.DataSourceConfig;

public class DataSourceDefine extends DataSourceConfig {
	private String name;
	private String driver;
	private String url;
	private String user;
	private String password;
	private byte dsType;
	private String clientCharset;
	private String dbCharset;
	private String extend;
	private boolean needTranSentence;
	private boolean needTranContent;
	private boolean caseSentence;
	private boolean useSchema;
	private boolean isAddTilde;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setDSType(byte dsType) {
		this.dsType = dsType;
	}

	public void setClientCharset(String clientCharset) {
		this.clientCharset = clientCharset;
	}

	public void setDBCharset(String dbCharset) {
		this.dbCharset = dbCharset;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}

	public void setNeedTranSentence(boolean needTranSentence) {
		this.needTranSentence = needTranSentence;
	}

	public void setNeedTranContent(boolean needTranContent) {
		this.needTranContent = needTranContent;
	}

	public void setCaseSentence(boolean caseSentence) {
		this.caseSentence = caseSentence;
	}

	public void setUseSchema(boolean useSchema) {
		this.useSchema = useSchema;
	}

	public void setIsAddTilde(boolean isAddTilde) {
		this.isAddTilde = isAddTilde;
	}
}
