/*
 * Builds the ROWS field-list XML for a dataset chosen in the report designer. Both getChooseFields
 * overloads find a dataset definition and pass its root to genFieldsXml. One overload reads it
 * from a "source.set" file name; the other reads it from a file or from the realDataset text
 * cached in the report configuration. genFieldsXml collects name, type and table for each column,
 * then adds aliases from an IAliasManager and the sort order from the dataset SQL. The second
 * overload also records the first chosen dataset in the cached configuration, under the element
 * names that FastReportUtils.setFastReportInfo reads.
 */
package com.ixrotor.appalone.impl;

import com.ixrotor.appalone.interfaces.AGetDataset;
import com.ixrotor.ngr.alias.AliasManagerUtils;
import com.ixrotor.ngr.alias.IAliasManager;
import com.ixrotor.ngr.data.managers.DataSetTools;
import com.ixrotor.show.domain.ReportConfigManager;
import com.ixrotor.tools.XMLTools;
import com.ixrotor.utils.ConfigDocUtils;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.usermodel.Types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;

/**
 * 分组报表的数据集字段选择：给出数据集的字段清单（前台字段选择器用），格式同 PivotReportUtils.buildDataSetMetaXml：
 * &lt;ROWS&gt;&lt;dataSetAlias&gt;数据集别名&lt;/dataSetAlias&gt;&lt;COLNAME&gt;&lt;COL alias="" width="" order="asc|desc" [table=""]&gt;字段名&lt;/COL&gt;…&lt;/COLNAME&gt;
 * &lt;COLTYPE&gt;&lt;COL&gt;类型码&lt;/COL&gt;…&lt;/COLTYPE&gt;&lt;/ROWS&gt;。table 只在专题数据集的字段上。
 */
public class FastGetDataset extends AGetDataset {

	/**
	 * @param realFields [0] 报表类型（12 分组，14 交叉），[1] 数据集文件名“数据源.数据集”，其后可有若干字段名：给出时只列这些字段
	 * @return 字段清单；出错时为空串
	 */
	public String getChooseFields(String[] realFields) {
		try {
			// The split is at the last dot: "sales.orders.daily" gives source "sales.orders" and
			// set "daily". A name without a dot makes substring throw, and the catch turns that
			// into "".
			int p = realFields[1].lastIndexOf('.');
			Element root = ConfigDocUtils.getDatasetDoc(realFields[1].substring(0, p), realFields[1].substring(p + 1)).getRootElement();
			// Names after index 1 become the filter list. With only two elements there is no
			// filter and every column is listed. No request is passed, so an executed dataset
			// receives null.
			return genFieldsXml(root, false, realFields.length > 2 ? Arrays.asList(realFields).subList(2, realFields.length) : null, null);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 字段清单。fileType 为 1（数据集）或 3（专题数据集，datasetInfo 为“subject_数据源.数据集”）时读数据集文件
	 * &lt;DataSetXMLFilePath&gt;&lt;datasetInfo&gt;.xml；报表配置中还没有数据集（新选数据集）时，把数据源名（不带 subject_）、
	 * 数据集名（mainDatasetName，与 switchAnalySis 一样也记作交叉表旧读取方所读的 mainDataset）和数据集文档（realDataset）记入缓存的报表配置。fileType 为 2 时取报表配置中的 realDataset。
	 * @param req 请求（运算数据集取参数用）
	 * @param fileType 文件类型
	 * @param dataAnalyseId 数据分析 id（不用）
	 * @param reportDefineId 缓存的报表配置的 id
	 * @param datasetName 数据集（与 datasetInfo 相同）
	 * @param datasetInfo 数据集文件名（不带 .xml）
	 * @return 字段清单
	 * @throws Exception 读数据集或运算数据集出错
	 */
	public String getChooseFields(HttpServletRequest req, int fileType, String dataAnalyseId, String reportDefineId,
			String datasetName, String datasetInfo) throws Exception {
		Document doc = ReportConfigManager.getInstance().getReportConfig(reportDefineId).getDoc();
		Element root;
		if (fileType == FILE_TYPE_CONFIG) {
			// realDataset holds the whole dataset XML as text, as written by the else branch
			// below.
			root = XMLTools.string2Doc(doc.getRootElement().getChildText("realDataset")).getRootElement();
		} else {
			int p = datasetInfo.lastIndexOf('.');
			String src = datasetInfo.substring(0, p), set = datasetInfo.substring(p + 1);
			root = ConfigDocUtils.getDatasetDoc(src, set).getRootElement();
			// The dataset is recorded only once. When realDataset already exists, a later choice
			// of another dataset is still read, but the cached configuration keeps the first one.
			if (doc.getRootElement().getChild("realDataset") == null) {
				// This strips the eight-character "subject_" prefix, so "subject_sales" is stored
				// as "sales".
				ConfigDocUtils.addToDocument(doc, "mainDataSourceName", src.startsWith("subject_") ? src.substring(8) : src);
				ConfigDocUtils.addToDocument(doc, "mainDatasetName", set);
				ConfigDocUtils.addToDocument(doc, "mainDataset", set);
				ConfigDocUtils.addToDocument(doc, "realDataset", XMLTools.doc2Strng(root.getDocument()));
			}
		}
		return genFieldsXml(root, fileType == FILE_TYPE_SUBJECT, null, req);
	}

	/**
	 * 由数据集定义生成字段清单。字段取自：专题数据集的 node 元素；有结构信息时取结构信息；否则运算数据集取列名与类型。
	 * 排序方式取自数据集 SQL 的 order by，别名取自别名管理器（没有时为字段名）。
	 */
	@SuppressWarnings("unchecked")
	private String genFieldsXml(Element root, boolean subject, List<String> only, HttpServletRequest req) throws Exception {
		// Subject datasets name their source in dataSourceName, ordinary ones in datasource.
		String src = root.getAttributeValue(subject ? "dataSourceName" : "datasource");
		String set = root.getAttributeValue("name");
		List<String[]> cols = new ArrayList<String[]>(); // 字段名、类型、表名
		// Structure info is looked up only for ordinary datasets; an empty string means there is
		// none.
		String structure = subject ? "" : DataSetTools.getDataSetStructure(src, set);
		if (subject) {
			// "//node" matches node elements at any depth in the document, not only direct
			// children of root.
			for (Element n : (List<Element>) XPath.selectNodes(root, "//node")) {
				cols.add(new String[] { n.getAttributeValue("realName"), n.getAttributeValue("dataType"), n.getAttributeValue("tableName") });
			}
		} else if (!"".equals(structure)) {
			for (Element f : (List<Element>) XMLTools.string2Doc(structure).getRootElement().getChildren("fieldStructure")) {
				cols.add(new String[] { f.getAttributeValue("field"), f.getAttributeValue("dataType"), null });
			}
		} else {
			// Without structure info the dataset is executed with req to learn its columns, which
			// are numbered from 1.
			DataSet ds = DataSetTools.getDataSet(XMLTools.doc2Strng(root), req, true);
			for (int c = 1; c <= ds.getColCount(); c++) {
				cols.add(new String[] { ds.getColName(c), "" + Types.getTypeBySQLType(ds.getColType()[c]), null });
			}
		}
		// A null sql makes every column's order "asc".
		String sql = subject ? null : DataSetTools.getSql(root);

		String lang = getLang();
		IAliasManager am = AliasManagerUtils.newAliasManager();
		try {
			Element rows = new Element("ROWS");
			String setAlias = am.getDataSetAlias(src, set, lang);
			// An empty alias falls back to the dataset name; the same rule applies to field
			// aliases below.
			rows.addContent(new Element("dataSetAlias").setText("".equals(setAlias) ? set : setAlias));
			Element colName = new Element("COLNAME");
			Element colType = new Element("COLTYPE");
			for (String[] col : cols) {
				// The filter matches names exactly and keeps dataset column order. A requested
				// name that the dataset lacks is simply absent.
				if (only != null && !only.contains(col[0])) {
					continue;
				}
				String alias = am.getDSFieldAlias(lang, src, set, col[0]);
				Element e = new Element("COL").setAttribute("alias", "".equals(alias) ? col[0] : alias).setAttribute("width", "99")
						.setAttribute("order", sql == null ? "asc" : parseFieldOrder(col[0], sql)).setText(col[0]);
				if (col[2] != null) {
					e.setAttribute("table", col[2]);
				}
				colName.addContent(e);
				// Each COLTYPE entry is added together with its COLNAME entry, so the i-th of each
				// list describe the same column.
				colType.addContent(new Element("COL").setText(col[1]));
			}
			rows.addContent(colName);
			rows.addContent(colType);
			return XMLTools.doc2Strng(new Document(rows));
		} finally {
			// The alias manager is released even when building the XML fails.
			am.release();
		}
	}
}
