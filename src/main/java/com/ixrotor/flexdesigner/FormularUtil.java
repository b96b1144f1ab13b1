/*
 * Builds designer function lists from the function definition file. Both public methods join the
 * application path and file name and call genFuncs, which keeps only function elements whose type
 * equals the module. It emits either one node per category with its functions beneath it, or a
 * flat list that carries the category as an attribute.
 */
package com.ixrotor.flexdesigner;

import com.ixrotor.tools.XMLTools;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * 设计器可用的函数列表，取自应用目录下的函数定义文件（functions.xml）。
 * 文件格式：&lt;functions&gt;&lt;function type="模块" category="分类" name="函数名" exp="表达式" desc="说明"/&gt;…&lt;/functions&gt;
 */
public class FormularUtil {
	/**
	 * 按分类组成的函数树：&lt;root&gt;&lt;node label="分类"&gt;&lt;node label="函数名" exp="" desc=""/&gt;…&lt;/node&gt;…&lt;/root&gt;
	 * @param module 模块（函数的 type）
	 * @param funcsFileName 函数定义文件名
	 * @param appPhysicalPath 应用物理路径（以分隔符结尾）
	 * @return XML 文本；文件读不到时为空串
	 */
	public static String getFuncsStr(String module, String funcsFileName, String appPhysicalPath) {
		return genFuncs(module, appPhysicalPath + funcsFileName, true);
	}

	/**
	 * 不分层的函数列表：&lt;root&gt;&lt;node label="函数名" exp="" desc="" category="分类"/&gt;…&lt;/root&gt;
	 * @param module 模块（函数的 type）
	 * @param funcsFileName 函数定义文件名
	 * @param appPhysicalPath 应用物理路径（以分隔符结尾）
	 * @return XML 文本；文件读不到时为空串
	 */
	public static String getFuncsStrByType2(String module, String funcsFileName, String appPhysicalPath) {
		return genFuncs(module, appPhysicalPath + funcsFileName, false);
	}

	@SuppressWarnings("unchecked")
	private static String genFuncs(String module, String filePath, boolean tree) {
		Document doc = XMLTools.getDoc(filePath);
		if (doc == null) {
			return "";
		}
		Element root = new Element("root");
		for (Element f : (List<Element>) doc.getRootElement().getChildren("function")) {
			// Functions without a type attribute never match, and a null module throws
			// NullPointerException.
			if (!module.equals(f.getAttributeValue("type"))) {
				continue;
			}
			// A function without a category is filed under a node labelled "" in tree mode.
			String category = f.getAttributeValue("category", "");
			Element node = new Element("node").setAttribute("label", f.getAttributeValue("name", ""))
					.setAttribute("exp", f.getAttributeValue("exp", "")).setAttribute("desc", f.getAttributeValue("desc", ""));
			Element parent = root;
			if (tree) {
				parent = null;
				// At most one node is created per label, so this loop finds either that node or
				// nothing. Categories therefore appear in order of first use, and functions keep
				// file order under each category.
				for (Element c : (List<Element>) root.getChildren("node")) {
					if (category.equals(c.getAttributeValue("label"))) {
						parent = c;
					}
				}
				if (parent == null) {
					parent = new Element("node").setAttribute("label", category);
					root.addContent(parent);
				}
			} else {
				node.setAttribute("category", category);
			}
			parent.addContent(node);
		}
		try {
			return XMLTools.doc2Strng(new Document(root));
		} catch (Exception e) {
			// A serialization error is printed and also yields "".
			e.printStackTrace();
			return "";
		}
	}
}
