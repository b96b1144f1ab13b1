/** 报表引擎库的替身（stand-in）：OLAP 数据源连接串（Segment）中各项的键。 */
package com.runqian.report4.ide.base;

public class OLAPSessionFactoryIde {
	public static final String ESSBASE_IP = "ip";
	public static final String ESSBASE_DOMAIN = "domain";
	public static final String ESSBASE_ORBPLUGINTYPE = "orbPluginType";
	public static final String ESSBASE_PORT = "port";
	public static final String ESSBASE_SVRNAME = "svrName";
	public static final String ESSBASE_USER = "user";
	public static final String ESSBASE_PASSWORD = "password";
}
