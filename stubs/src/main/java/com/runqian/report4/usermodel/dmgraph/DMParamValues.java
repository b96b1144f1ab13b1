/** 报表引擎库的替身（stand-in）：统计图参数，名称 → 表达式文本（"带引号的串"、数、true/false 或 [..] 列表）。 */
package com.runqian.report4.usermodel.dmgraph;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class DMParamValues implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	/** 后放的覆盖先放的 */
	public void put(String name, String exp) { values.put(name, exp); }
	public String get(String name) { return values.get(name); }
}
