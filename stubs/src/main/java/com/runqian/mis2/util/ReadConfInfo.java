/** 报表引擎库的替身（stand-in）：读应用物理路径（系统属性 app.phyPath）下的 WEB-INF/sysconfig.properties（UTF-8）。 */
package com.runqian.mis2.util;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class ReadConfInfo {
	/** 键对应的值，其中的 {root} 换成应用物理路径；没有这个键时为 null */
	public static String getPropery(String key) {
		return load().getProperty(key);
	}

	/** 每次调用都重新读整个设置文件（不缓存），各值中的 {root} 已换成应用物理路径；要取多个键时用它只读一次 */
	public static Properties load() {
		String root = System.getProperty("app.phyPath");
		Properties props = new Properties();
		try (Reader in = Files.newBufferedReader(Paths.get(root + "WEB-INF/sysconfig.properties"), StandardCharsets.UTF_8)) {
			props.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("读设置文件失败：" + e.getMessage(), e);
		}
		for (String k : props.stringPropertyNames()) {
			props.setProperty(k, props.getProperty(k).replace("{root}", root));
		}
		return props;
	}
}
