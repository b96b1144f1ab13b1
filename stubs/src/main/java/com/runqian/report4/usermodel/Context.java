/** 报表引擎库的替身（stand-in）：运算环境，保存参数、宏和按名称登记的数据源。 */
package com.runqian.report4.usermodel;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.runqian.report4.ide.base.DataSource;

public class Context {
	private final Map<String, Object> params = new HashMap<String, Object>();
	private Map<String, String> macros;
	private final Map<String, DataSource> factories = new HashMap<String, DataSource>();
	private final Map<String, DataSourceConfig> dsConfigs = new HashMap<String, DataSourceConfig>();

	/** 报表文件目录：应用物理路径（系统属性 app.phyPath）下的 WEB-INF/reportFiles，没有时创建；不带结尾的 /。 */
	public static String getMainDir() {
		String dir = System.getProperty("app.phyPath") + "WEB-INF/reportFiles";
		new File(dir).mkdirs();
		return dir;
	}

	/** @param name 参数名，不带前导 @ */
	public void setParamValue(String name, Object value) {
		params.put(name, value);
	}

	public Object getParamValue(String name) {
		return params.get(name);
	}

	public boolean hasParam(String name) {
		return params.containsKey(name);
	}

	public void setMacroValue(String name, String value) {
		getMacroMap(true).put(name, value);
	}

	/** 宏名到宏值的表；create 为 false 且没有宏时返回 null。 */
	public Map<String, String> getMacroMap(boolean create) {
		if (macros == null && create) {
			macros = new LinkedHashMap<String, String>();
		}
		return macros;
	}

	public void setConnectionFactory(String name, DataSource ds) {
		factories.put(name, ds);
	}

	public DataSource getConnectionFactory(String name) {
		return factories.get(name);
	}

	public void setDataSourceConfig(String name, DataSourceConfig cfg) {
		dsConfigs.put(name, cfg);
	}
}
