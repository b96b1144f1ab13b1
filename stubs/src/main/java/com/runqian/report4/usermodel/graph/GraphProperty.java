/** 报表引擎库的替身（stand-in）：统计图格的图形定义。 */
package com.runqian.report4.usermodel.graph;

import java.io.Serializable;

public class GraphProperty implements Serializable {
	private static final long serialVersionUID = 1L;
	private byte type, legendLocation, imageFormat;
	private GraphCategory[] categories;

	public void setType(byte type) { this.type = type; }
	public void setLegendLocation(byte legendLocation) { this.legendLocation = legendLocation; }
	public void setImageFormat(byte imageFormat) { this.imageFormat = imageFormat; }
	public void setCategories(GraphCategory[] categories) { this.categories = categories; }
}
