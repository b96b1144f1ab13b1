/*
 * Serves UI tip texts from a fixed map. getTips returns one shared Tips, and its query wraps the
 * key in a Tip that looks up the text on each getContent call.
 */
package com.ixrotor.tip;

import java.util.HashMap;
import java.util.Map;

/**
 * 提示信息工厂：按名称给出界面上的提示文字
 */
public class TipFactory {
	private static final Map<String, String> CONTENTS = new HashMap<String, String>();
	static {
		CONTENTS.put("分组交叉最大单元格警告信息", "报表的单元格数超过了允许的最大数目，请减少字段或增加过滤条件后再试。");
		CONTENTS.put("分组交叉临时报表提示信息", "尚未选择数据集，请先选择数据集并设计报表。");
	}

	private static final Tips TIPS = new Tips() {
		public Tip query(final String key) {
			return new Tip() {
				public String getContent() {
					// An unknown key yields null content.
					return CONTENTS.get(key);
				}
			};
		}
	};

	/**
	 * @return 提示信息库
	 */
	public static Tips getTips() {
		return TIPS;
	}
}
