/*
 * Helpers for grouped reports. genTableRelation turns JDBC foreign-key metadata into a join
 * condition over a set of tables, using indexOf for case-insensitive name matching.
 * setFastReportInfo copies a parsed report configuration into a FastReportInfo. It uses text for
 * element values with defaults and toField for each field element, and many absent elements fall
 * back to the object's current values. It also loads the configs of the listed datasets and the
 * macros of the stored realDataset.
 */
package com.ixrotor.fastreport;

import com.ixrotor.DataSourceTools;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.fastreport.vo.FastReportField;
import com.ixrotor.fastreport.vo.FastReportInfo;
import com.ixrotor.fastreport.vo.FastReportPageInfo;
import com.ixrotor.flexdesigner.vo.Param;
import com.ixrotor.ngr.data.managers.DataSetTools;
import com.ixrotor.pivot.PivotReportUtils;
import com.ixrotor.tools.XMLTools;

import java.io.InputStream;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * 分组报表工具
 */
public class FastReportUtils {
	/**
	 * 由数据库的外键信息生成表之间的关联条件，形如“A.x=B.y and B.z=C.w”（可直接并入 where 子句）。
	 * 只取两端都在 tables 中（或为主表）的外键，主表的外键排在最前。
	 * @param tables 表名
	 * @param dataSourceName 数据源名称
	 * @param schemaName 模式名，空时不限
	 * @param mainTable 主表
	 * @return 关联条件；没有关联或取不到元数据时为空串
	 */
	public static String genTableRelation(String[] tables, String dataSourceName, String schemaName, String mainTable) {
		List<String> names = new ArrayList<String>();
		// The main table goes first and duplicates are dropped case-insensitively. With main
		// "orders" and tables {"ORDERS","customer"} the list is [orders, customer]. Keys are read
		// table by table in this order, which is why the main table's keys lead.
		names.add(mainTable);
		for (String t : tables) {
			if (indexOf(names, t) < 0) {
				names.add(t);
			}
		}
		StringBuilder rel = new StringBuilder();
		DataSourceTools dst = null;
		try {
			dst = new DataSourceTools(dataSourceName);
			DatabaseMetaData md = dst.getConnection().getMetaData();
			// A blank schema becomes null, which JDBC treats as no schema filter; the catalog is
			// null too, so it does not narrow the search either.
			String schema = schemaName == null || "".equals(schemaName) ? null : schemaName;
			for (String t : names) {
				// getImportedKeys lists t's foreign-key columns together with the primary-key
				// table and column each one points to.
				ResultSet rs = md.getImportedKeys(null, schema, t);
				try {
					while (rs.next()) {
						int pk = indexOf(names, rs.getString("PKTABLE_NAME"));
						// Keys pointing at tables outside the list are skipped. For example,
						// orders.cust_id referencing customer.id yields
						// "orders.cust_id=customer.id", and a second pair is joined with " and ".
						// Both table names keep the spelling from names, not the database's
						// spelling.
						if (pk >= 0) {
							rel.append(rel.length() > 0 ? " and " : "").append(t).append('.').append(rs.getString("FKCOLUMN_NAME"))
									.append('=').append(names.get(pk)).append('.').append(rs.getString("PKCOLUMN_NAME"));
						}
					}
				} finally {
					rs.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dst != null) {
				dst.close();
			}
		}
		return rel.toString();
	}

	/**
	 * This is a linear, case-insensitive search; a null name never matches and gives -1, so a key
	 * without a table name is skipped.
	 */
	private static int indexOf(List<String> names, String name) {
		for (int i = 0; i < names.size(); i++) {
			if (names.get(i).equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 解析 XML 流，返回（仍属于其文档的）根元素；转调 PivotReportUtils.getRootElementByDatasetDefine
	 * @param is XML 流（UTF-8）
	 * @return 根元素，解析失败时为 null
	 */
	public static Element getRootElementByInputStream(InputStream is) {
		return PivotReportUtils.getRootElementByDatasetDefine(is);
	}

	/**
	 * 用分组报表配置文档的内容填充报表信息对象（与 PivotReportUtils.genPivotInfoFromInputStream 对交叉报表的做法相同）
	 * @param info 报表信息对象
	 * @param root 配置文档的根元素（fastreport）
	 * @return info
	 */
	@SuppressWarnings("unchecked")
	public static FastReportInfo setFastReportInfo(FastReportInfo info, Element root) {
		// getChildText returns null for a missing element, so title and foot become null rather
		// than keeping their earlier values.
		info.setTitle(root.getChildText("title"));
		info.setFoot(root.getChildText("foot"));
		info.setStyle(text(root, "style", info.getStyle()));
		// Numeric settings pass the current value through a string as their default, so an absent
		// element keeps it. Text that is not a number throws NumberFormatException out of this
		// method.
		info.setRowHeight(Float.parseFloat(text(root, "rowHeight", "" + info.getRowHeight())));
		if (root.getChild("rowHeight") != null && root.getChild("rowHeight").getAttributeValue("unit") != null) {
			info.setRowHeightUnit(root.getChild("rowHeight").getAttributeValue("unit"));
		}
		info.setColWidth(Float.parseFloat(text(root, "colWidth", "" + info.getColWidth())));
		// These string settings default to "" instead of to the current value.
		info.setColWidthArrayString(text(root, "colWidthArrayString", ""));
		info.setGroupStyle(Integer.parseInt(text(root, "groupStyle", "" + info.getGroupStyle())));
		info.setStatPosition(Integer.parseInt(text(root, "statPosition", "" + info.getStatPosition())));
		info.setSortPriorityStr(text(root, "sortPriorityStr", ""));
		// querys is stored Base64-encoded in the URL alphabet; an absent element decodes to "".
		info.setQuerys(Base64Util.Base64Decode(text(root, "querys", "")));
		// mainDataset is the older element name and is used only when mainDatasetName is missing
		// or blank; FastGetDataset writes both.
		info.setMainDatasetName(text(root, "mainDatasetName", text(root, "mainDataset", "")));
		info.setMainDataSourceName(text(root, "mainDataSourceName", ""));
		info.setDatasetType(text(root, "datasetType", ""));
		info.setCanPick(text(root, "canPick", info.getCanPick()));
		info.setCanFilter(text(root, "canFilter", info.getCanFilter()));
		info.setCanAggregate(text(root, "canAggregate", info.getCanAggregate()));
		info.setDbType(text(root, "dbType", info.getDbType()));
		info.setRealDataset(text(root, "realDataset", ""));
		info.setDauc(text(root, "DAUC", ""));

		Element page = root.getChild("pageConfig");
		if (page != null) {
			FastReportPageInfo pi = info.getPageConfig();
			// Each page attribute defaults to the current value. Paper width and height are set
			// only when their attribute is present.
			pi.setStyle(Integer.parseInt(page.getAttributeValue("style", "" + pi.getStyle())));
			pi.setRowNum(Integer.parseInt(page.getAttributeValue("rowNum", "" + pi.getRowNum())));
			pi.setPaper(Short.parseShort(page.getAttributeValue("paper", "" + pi.getPaper())));
			pi.setOrientation(Integer.parseInt(page.getAttributeValue("orientation", "" + pi.getOrientation())));
			pi.setZoomModel(Byte.parseByte(page.getAttributeValue("zoomModel", "" + pi.getZoomModel())));
			if (page.getAttributeValue("paperWidth") != null) {
				pi.setPaperWidth(Float.valueOf(page.getAttributeValue("paperWidth")));
			}
			if (page.getAttributeValue("paperHeight") != null) {
				pi.setPaperHeigth(Float.valueOf(page.getAttributeValue("paperHeight")));
			}
			pi.setPT(Float.parseFloat(page.getAttributeValue("PT", "" + pi.getPT())));
			pi.setPB(Float.parseFloat(page.getAttributeValue("PB", "" + pi.getPB())));
			pi.setPL(Float.parseFloat(page.getAttributeValue("PL", "" + pi.getPL())));
			pi.setPR(Float.parseFloat(page.getAttributeValue("PR", "" + pi.getPR())));
		}
		Element recode = root.getChild("recodeConfig");
		if (recode != null) {
			// Both attributes keep the current value when absent.
			info.setRecordPosition(recode.getAttributeValue("recodePosition", info.getRecordPosition()));
			info.setIsPrintRecord(recode.getAttributeValue("isPrintRecod", info.getIsPrintRecord()));
		}

		Element selectFields = root.getChild("selectFields");
		if (selectFields != null) {
			for (Element e : (List<Element>) selectFields.getChildren()) {
				// A folder contributes its field children, and any other child element counts as a
				// field itself, so fields may be grouped or flat.
				List<Element> fields = "folder".equals(e.getName()) ? (List<Element>) e.getChildren("field") : Collections.singletonList(e);
				for (Element f : fields) {
					FastReportField field = toField(f);
					info.getSelectFields().add(field);
					// The three name-keyed maps hold the title, the data type as text and the
					// display expression. A repeated name keeps both entries in the list but only
					// its last values in the maps.
					info.getFieldTitleEntry().put(field.getName(), field.getTitle());
					info.getFieldDataTypeEntry().put(field.getName(), "" + field.getDataType());
					info.getFieldDispValueEntry().put(field.getName(), field.getDispExp());
				}
			}
		}
		Element groupFields = root.getChild("groupFields");
		if (groupFields != null) {
			// showDetail keeps its current value when the attribute is absent; group fields are
			// read the same way as selected fields.
			info.setShowDetail(groupFields.getAttributeValue("showDetail", info.getShowDetail()));
			for (Element f : (List<Element>) groupFields.getChildren("field")) {
				info.getGroupFields().add(toField(f));
			}
		}

		Element params = root.getChild("params");
		if (params != null) {
			for (Element p : (List<Element>) params.getChildren("param")) {
				Param param = new Param();
				// Attributes map onto Param as name, value, paramType, type for the data type and
				// desc for the description; missing ones stay null.
				param.setParamName(p.getAttributeValue("name"));
				param.setValue(p.getAttributeValue("value"));
				param.setParamType(p.getAttributeValue("paramType"));
				param.setDataType(p.getAttributeValue("type"));
				param.setDescription(p.getAttributeValue("desc"));
				info.getParams().add(param);
			}
		}

		Element datasets = root.getChild("datasets");
		if (datasets != null) {
			for (Element ds : (List<Element>) datasets.getChildren("dataset")) {
				try {
					// A dataset whose config cannot be loaded is printed and skipped, so the
					// others still load. Entries are keyed by name, so a repeated name keeps the
					// last one.
					info.getDataSets().put(ds.getAttributeValue("name"), DataSetTools.getDataSetConfig(ds.getAttributeValue("datasource"), ds.getAttributeValue("name")));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (!"".equals(info.getRealDataset())) {
			try {
				Element macros = XMLTools.string2Doc(info.getRealDataset()).getRootElement().getChild("macros");
				if (macros != null) {
					for (Element m : (List<Element>) macros.getChildren("macro")) {
						// Each macro maps its trimmed text to defaultValue and macroType joined by
						// "-_-": default "10" and type "1" give "10-_-1". A missing attribute
						// shows up as "null".
						info.getMacroMap().put(m.getTextTrim(), m.getAttributeValue("defaultValue") + "-_-" + m.getAttributeValue("macroType"));
					}
				}
			} catch (Exception e) {
				// A realDataset that does not parse leaves the macro map unchanged, and info is
				// still returned.
				e.printStackTrace();
			}
		}
		return info;
	}

	/** 子元素的文本（去首尾空白），没有或为空时取默认值 */
	private static String text(Element root, String name, String def) {
		// getChildTextTrim gives null for a missing element and "" for a whitespace-only one, and
		// both fall back to def.
		String t = root.getChildTextTrim(name);
		return t == null || "".equals(t) ? def : t;
	}

	/** 由 selectFields/groupFields 中的 field 元素生成字段对象 */
	private static FastReportField toField(Element f) {
		FastReportField field = new FastReportField();
		field.setName(f.getAttributeValue("name", ""));
		field.setTitle(f.getAttributeValue("title", ""));
		String dataType = f.getAttributeValue("dataType", "");
		// Only whole numbers such as "12" or "-1" set the data type; any other text leaves the
		// field's default.
		if (dataType.matches("-?\\d+")) {
			field.setDataType(Integer.parseInt(dataType));
		}
		field.setOrder(f.getAttributeValue("order", ""));
		String width = f.getAttributeValue("width", "");
		// Width accepts only non-negative decimals like "99" or "99.5"; values such as "-5" or
		// "1e3" are ignored.
		if (width.matches("\\d+(\\.\\d+)?")) {
			field.setWidth(Float.parseFloat(width));
		}
		field.setDispFormat(f.getAttributeValue("dispFormat", ""));
		field.setDispExp(f.getAttributeValue("dispExp", ""));
		field.setDispDatasets(f.getAttributeValue("dispDatasets", ""));
		field.setDispDatasetsAlias(f.getAttributeValue("dispDatasetsAlias", ""));
		// Only the exact text "true" marks a computed field; "TRUE" or a missing attribute gives
		// false.
		field.setCompute("true".equals(f.getAttributeValue("isCompute")));
		field.setStatExp(f.getAttributeValue("statExp", ""));
		field.setStatFormat(f.getAttributeValue("statFormat", ""));
		field.setDataFilter(f.getAttributeValue("dataFilter", ""));
		field.setHref(f.getAttributeValue("href", ""));
		field.setParam(f.getAttributeValue("param", ""));
		field.setExp(f.getAttributeValue("exp", ""));
		field.setSkipMode(f.getAttributeValue("skipMode", ""));
		field.setTable(f.getAttributeValue("table", ""));
		return field;
	}
}
