/** 报表引擎库的替身（stand-in）：单元格上的统计图属性（图形模板报表的 (1,1) 格），带统计图参数。 */
package com.runqian.report4.usermodel.dmgraph;

import java.io.Serializable;

public class DMGraphProperty implements Serializable {
	private static final long serialVersionUID = 1L;
	private final DMParamValues paramValues;

	public DMGraphProperty(DMParamValues paramValues) {
		this.paramValues = paramValues;
	}

	public DMParamValues getParamValues() { return paramValues; }
}
