/** 报表引擎库的替身（stand-in）：统计图的一个系列（名称和取值表达式）。 */
package com.runqian.report4.usermodel.graph;

import java.io.Serializable;

public class GraphSery implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name, exp;

	public void setName(String name) { this.name = name; }
	public void setExp(String exp) { this.exp = exp; }
}
