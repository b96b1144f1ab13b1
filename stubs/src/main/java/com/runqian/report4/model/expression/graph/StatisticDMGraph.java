/**
 * 报表引擎库的替身（stand-in）：统计图。按分类和系列画柱图（线图、区域图类型画折线），标题取参数 title/htitle/numtitle。
 * 参数表：category 分类名、set 系列名、setvalue 数值（按分类逐个排，每个分类内按系列），settips 提示文字。
 */
package com.runqian.report4.model.expression.graph;

import java.util.Map;

import com.raq.dm.Sequence;
import com.runqian.report4.usermodel.dmgraph.DMImageValue;
import com.runqian.report4.usermodel.dmgraph.DMParamValues;

public class StatisticDMGraph {
	private final String type;
	private final Map params;
	private byte imageType;
	private DMParamValues paramValues;

	/** type 为图形类型代码（如 GT_COL、GT_LINE）或其中文名（如 柱图、线图） */
	public StatisticDMGraph(String type, Map params) {
		this.type = type;
		this.params = params;
	}

	public void setImageType(byte imageType) { this.imageType = imageType; }
	public void setParamValues(DMParamValues paramValues) { this.paramValues = paramValues; }

	public DMImageValue calc() {
		Object[] cats = ((Sequence) params.get("category")).toArray();
		Object[] sers = ((Sequence) params.get("set")).toArray();
		Object[] vals = ((Sequence) params.get("setvalue")).toArray();
		double[][] values = new double[cats.length][sers.length];
		for (int i = 0; i < vals.length && i < cats.length * sers.length; i++) {
			values[i / sers.length][i % sers.length] = ((Number) vals[i]).doubleValue();
		}
		String t = type.toUpperCase();
		boolean line = t.contains("LINE") || t.contains("AREA") || type.contains("线") || type.contains("区域");
		return new DMImageValue(line, text("title"), text("htitle"), text("numtitle"), cats, sers, values);
	}

	/** 参数的文字：去掉字符串常量的双引号，没有时为 "" */
	private String text(String name) {
		String exp = paramValues.get(name);
		if (exp == null) {
			return "";
		}
		return exp.length() >= 2 && exp.startsWith("\"") && exp.endsWith("\"") ? exp.substring(1, exp.length() - 1) : exp;
	}
}
