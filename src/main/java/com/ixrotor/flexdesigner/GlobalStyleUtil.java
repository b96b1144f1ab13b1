package com.ixrotor.flexdesigner;

import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/**
 * 样式文档转 CSS
 */
public class GlobalStyleUtil {
	/**
	 * 把 root/style 下的每个样式元素转成一条 CSS 规则“.元素名{属性:值;…}”。
	 * 属性名与样式文件相同（color、backgroundColor、fontSize…），转成 CSS 的连字符写法；
	 * fontSize 与 indent（转为 text-indent）为数字时补上 px。
	 * @param doc 形如 &lt;root&gt;&lt;style&gt;&lt;X color="#000000" …/&gt;&lt;/style&gt;&lt;/root&gt; 的文档
	 * @return CSS 文本
	 * @throws Exception 文档缺少 style 元素
	 */
	@SuppressWarnings("unchecked")
	public static String transformDocToCss(Document doc) throws Exception {
		StringBuilder css = new StringBuilder();
		// A document without a style element throws NullPointerException here.
		for (Element e : (List<Element>) doc.getRootElement().getChild("style").getChildren()) {
			css.append('.').append(e.getName()).append('{');
			for (Attribute a : (List<Attribute>) e.getAttributes()) {
				// backgroundColor becomes background-color; indent maps to text-indent.
				String name = "indent".equals(a.getName()) ? "text-indent" : a.getName().replaceAll("([A-Z])", "-$1").toLowerCase();
				String value = a.getValue();
				// Only a bare number gets px: "12" becomes 12px, while "12pt" stays.
				if (("font-size".equals(name) || "text-indent".equals(name)) && value.matches("\\d+(\\.\\d+)?")) {
					value += "px";
				}
				css.append(name).append(':').append(value).append(';');
			}
			css.append('}');
		}
		return css.toString();
	}
}
