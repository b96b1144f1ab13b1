/*
 * Reads a pivot table's settings on demand from a JDOM document whose root is pivot. Every getter
 * walks the current document, so changes made to the shared document appear on the next call.
 * Dimension and stat lists all come from getDims. It maps each dim's fieldValue to its field alias
 * in document order and leaves out the Pivot_data entry.
 */
package com.ixrotor.show.domain.pivot;

import com.ixrotor.show.domain.ReportConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * 透视表的配置，根元素&lt;pivot&gt;。维度、统计字段等按需从（当前的）文档读出：
 * rowDims/colDims/stats下的dim，fieldValue为字段名，field为别名
 */
public class PivotReportConfig extends ReportConfig {

	/**
	 * 新透视表的配置（缺省文档；基本设置直接读取rowDims、colDims、stats）
	 */
	public PivotReportConfig(Map<String, Object> customMap) {
		// Passes the pivot root and the rowDims, colDims, stats and querys child names to newDoc,
		// so the getters below have their sections to read.
		this(newDoc(new Element("pivot"), "rowDims", "colDims", "stats", "querys"), customMap);
	}

	/**
	 * 以给定文档（引用，不复制）为配置
	 */
	public PivotReportConfig(Document doc, Map<String, Object> customMap) {
		this.doc = doc;
	}

	/**
	 * 行维的字段名（不含数据字段Pivot_data）
	 */
	public List<String> getRowDims() {
		// The key order comes from the LinkedHashMap in getDims, so the list follows document
		// order. A missing rowDims section gives an empty list.
		return new ArrayList<String>(getDims("rowDims").keySet());
	}

	/**
	 * 列维的字段名（不含数据字段Pivot_data）
	 */
	public List<String> getColDims() {
		return new ArrayList<String>(getDims("colDims").keySet());
	}

	/**
	 * 统计字段：字段名 → 别名
	 */
	public Map<String, String> getStatMap() {
		return getDims("stats");
	}

	/**
	 * 行维、列维、统计字段：字段名 → 别名
	 */
	public Map<String, String> getFieldAliasMap() {
		// getDims builds a new map on each call, so adding to it changes no other caller. A field
		// name that appears in more than one section keeps its first position but takes the later
		// alias, and stats is applied last.
		Map<String, String> map = getDims("rowDims");
		map.putAll(getDims("colDims"));
		map.putAll(getDims("stats"));
		return map;
	}

	public String getColWidth() {
		// getChildText gives null when the element is absent, so callers must handle a missing
		// colWidth.
		return doc.getRootElement().getChildText("colWidth");
	}

	public String getRowHeight() {
		return doc.getRootElement().getChildText("rowHeight");
	}

	/**
	 * 所用样式的名称（样式文件名不含.xml）
	 */
	public String getStyle() {
		return doc.getRootElement().getChildText("style");
	}

	/**
	 * 文档中name元素下依次各dim：字段名 → 别名，跳过数据字段Pivot_data
	 */
	private Map<String, String> getDims(String name) {
		// A LinkedHashMap keeps the dims in document order. A repeated fieldValue keeps its first
		// position and takes the last alias.
		Map<String, String> dims = new LinkedHashMap<String, String>();
		Element parent = doc.getRootElement().getChild(name);
		// A missing section yields an empty map, never null.
		if (parent != null) {
			for (Object o : parent.getChildren("dim")) {
				Element dim = (Element) o;
				if (!"Pivot_data".equals(dim.getAttributeValue("field"))) {
					dims.put(dim.getAttributeValue("fieldValue"), dim.getAttributeValue("field"));
				}
			}
		}
		return dims;
	}
}
