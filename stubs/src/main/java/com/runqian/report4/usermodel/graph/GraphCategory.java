/** 报表引擎库的替身（stand-in）：统计图的分类及其系列。 */
package com.runqian.report4.usermodel.graph;

import java.io.Serializable;

public class GraphCategory implements Serializable {
	private static final long serialVersionUID = 1L;
	private String category;
	private GraphSery[] series;

	public void setCategory(String category) { this.category = category; }
	public void setSeries(GraphSery[] series) { this.series = series; }
}
