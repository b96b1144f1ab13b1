// 报表引擎库的替身（stand-in），只有调用方用到的成员；见 README。
package com.runqian.mis2.util;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/** 报表引擎库的替身（stand-in）：读应用物理路径（系统属性 app.phyPath）下的 WEB-INF/sysconfig.properties（UTF-8）。 */
public class ReadConfInfo {
	/** 键对应的值，其中的 {root} 换成应用物理路径；没有这个键时为 null */
	public static String getPropery(String key) {
		String root = System.getProperty("app.phyPath");
		Properties props = new Properties();
		try (Reader in = Files.newBufferedReader(Paths.get(root + "WEB-INF/sysconfig.properties"), StandardCharsets.UTF_8)) {
			props.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("读设置文件失败：" + e.getMessage(), e);
		}
		String value = props.getProperty(key);
		return value == null ? null : value.replace("{root}", root);
	}
}
