/*
 * Turns a dataset's XML definition into a report-engine definition, evaluates its parameters and
 * computes it. Definitions come from ConfigDocUtils by data source and dataset name, or from XML
 * text; buildConfig picks the definition class from the type attribute,
 * DataSetConfigContextManager builds the Context with the data source, parameters and macros, and
 * the private getDataSet chooses the matching factory and calls calcDataSet. getParams and getName
 * are shared with the context builder, so parameter names in the definition and in the Context
 * stay aligned.
 */
package com.ixrotor.ngr.data.managers;

import com.ixrotor.appalone.AloneUtils;
import com.ixrotor.flexdesigner.vo.Param;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.tools.XMLTools;
import com.ixrotor.utils.ConfigDocUtils;
import com.runqian.report4.dataset.CustomDataSetFactory;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.DataSetFactory;
import com.runqian.report4.dataset.ProcDataSetFactory;
import com.runqian.report4.dataset.SQLDataSetFactory;
import com.runqian.report4.dataset.TxtDataSetFactory;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.ProcDataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.runqian.report4.usermodel.TxtDataSetConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * 数据集工具：由数据集定义文件 &lt;DataSetXMLFilePath&gt;&lt;数据源&gt;.&lt;数据集&gt;.xml 建数据集定义、求参数值并运算数据集。
 * 支持的类型：sql（SQL 由 AloneUtils.getSql 生成）、complexsql(sql)、proc(procedure)、custom(custom_class)、txt(file)
 */
public class DataSetTools {

	public static DataSetConfig getDataSetConfig(String dataSourceName, String datasetName) throws Exception {
		// Builds only the definition; nothing is computed and no context is created.
		return buildConfig(ConfigDocUtils.getDatasetDoc(dataSourceName, datasetName).getRootElement());
	}

	/**
	 * 运算数据集，参数按数据集定义求值（会话属性取自 req）
	 * @param from 从 0 起的起始行，为 -1 时取全部行
	 * @param to 截止行（不含）
	 */
	public static DataSet getDataSet(String dataSourceName, String datasetName, HttpServletRequest req, boolean b,
			String from, String to) throws Exception {
		// The full dataset is always computed first; the range only limits which rows are copied
		// out.
		DataSet ds = getDataSet(ConfigDocUtils.getDatasetDoc(dataSourceName, datasetName), req);
		int begin = Integer.parseInt(from);
		if (begin < 0) {
			// A negative start, such as "-1", returns the computed dataset unchanged and skips the
			// column copy below.
			return ds;
		}
		// Names and types are copied from positions 1 through the column count into new arrays for
		// the result.
		String[] names = Arrays.copyOfRange(ds.getColNames(), 1, ds.getColCount() + 1);
		DataSet rlt = new DataSet(ds.getDataSetName(), names, Arrays.copyOfRange(ds.getColType(), 1, names.length + 1));
		// Rows are taken from 1, so the zero-based range [from, to) maps to rows from+1 through
		// to: from "2" and to "5" copy rows 3, 4 and 5, capped at the row count.
		for (int i = begin + 1, end = Math.min(Integer.parseInt(to), ds.getRowCount()); i <= end; i++) {
			rlt.addRow(ds.getRowData(i));
		}
		return rlt;
	}

	/** 由数据集定义的 XML 文本运算数据集 */
	public static DataSet getDataSet(String datasetXml, HttpServletRequest req, boolean b) throws Exception {
		// The text is parsed into a JDOM document and computed just as a stored definition would
		// be.
		return getDataSet(XMLTools.string2Doc(datasetXml), req);
	}

	private static DataSet getDataSet(Document datasetDoc, HttpServletRequest req) throws Exception {
		DataSetConfig cfg = buildConfig(datasetDoc.getRootElement());
		// CSQLDataSetConfig is an SQLDataSetConfig, so complexsql also uses the SQL factory;
		// buildConfig only yields these four kinds, which leaves txt as the last case.
		DataSetFactory dsf = cfg instanceof SQLDataSetConfig ? new SQLDataSetFactory()
				: cfg instanceof ProcDataSetConfig ? new ProcDataSetFactory()
				: cfg instanceof CustomDataSetConfig ? new CustomDataSetFactory() : new TxtDataSetFactory();
		// The context is built from the same document, so parameter and macro values match the
		// definition used for cfg.
		return calcDataSet(DataSetConfigContextManager.getContext(datasetDoc, req), cfg, dsf, true);
	}

	/**
	 * 数据集参数的值：按参数（即 SQL 中 ? 的）顺序，每个参数一个 {参数 -> 值}
	 * @param calc 为 true 时按参数类型求值，否则取默认值
	 */
	public static List<Map<Param, Object>> getDataSetParams(String dataSourceName, String datasetName, boolean calc,
			HttpServletRequest req) {
		try {
			Document doc = ConfigDocUtils.getDatasetDoc(dataSourceName, datasetName);
			// Building the context registers the data source and evaluates every parameter even
			// when calc is false.
			Context ctx = DataSetConfigContextManager.getContext(doc, req);
			List<Map<Param, Object>> rlt = new ArrayList<Map<Param, Object>>();
			for (Param p : getParams(doc.getRootElement())) {
				Map<Param, Object> m = new HashMap<Param, Object>();
				// Each map holds a single entry; with calc set, the value is read back from the
				// context under the name without its leading @.
				m.put(p, calc ? ctx.getParamValue(getName(p)) : p.getValue());
				rlt.add(m);
			}
			return rlt;
		} catch (Exception e) {
			// Any checked failure comes out as an IllegalStateException that keeps the cause.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** 用数据集工厂在 ctx 中运算 cfg（调用处都传 true） */
	public static DataSet calcDataSet(Context ctx, DataSetConfig cfg, DataSetFactory dsf, boolean b) {
		// Delegates straight to the factory, and any engine error propagates unchanged.
		return dsf.calc(ctx, cfg);
	}

	/**
	 * 数据集的结构（维度）信息：数据集定义中的 structure 元素（子元素 fieldStructure@field@alias@dataType）的 XML 文本，
	 * 没有时为 ""
	 */
	public static String getDataSetStructure(String dataSourceName, String datasetName) {
		try {
			Element structure = ConfigDocUtils.getDatasetDoc(dataSourceName, datasetName).getRootElement().getChild("structure");
			// An absent structure element and any failure both give "", so callers cannot tell
			// them apart.
			return structure == null ? "" : new XMLOutputter().outputString(structure);
		} catch (Exception e) {
			return "";
		}
	}

	/** 由数据集定义的根元素建数据集定义 */
	static DataSetConfig buildConfig(Element root) throws Exception {
		String type = root.getAttributeValue("type");
		DataSetConfig cfg;
		// sql and complexsql share the same setup; only the concrete class differs.
		if ("sql".equals(type) || "complexsql".equals(type)) {
			SQLDataSetConfig c = "sql".equals(type) ? new SQLDataSetConfig() : new CSQLDataSetConfig();
			c.setSQL(getSql(root));
			for (Param p : getParams(root)) {
				// Each parameter is added by its raw name, including any leading @, with type code
				// 0.
				c.addParam(p.getParamName(), (byte) 0);
			}
			cfg = c;
		} else if ("proc".equals(type)) {
			ProcDataSetConfig c = new ProcDataSetConfig();
			c.setSQL(root.getChildText("procedure"));
			for (Param p : getParams(root)) {
				// Procedure parameters get zero for both byte codes and an empty string for the
				// last argument.
				c.addParam(p.getParamName(), (byte) 0, (byte) 0, "");
			}
			cfg = c;
		} else if ("custom".equals(type)) {
			CustomDataSetConfig c = new CustomDataSetConfig();
			c.setFactoryClass(root.getChildText("custom_class"));
			cfg = c;
		} else if ("txt".equals(type)) {
			TxtDataSetConfig c = new TxtDataSetConfig();
			// The file path is taken relative to the application physical path, which ends with
			// '/'.
			c.setFileName(PathUtils.getAppPhyPath() + root.getChildText("file"));
			cfg = c;
		} else {
			// xml, builtIn, and any missing or unknown type end here.
			throw new IllegalArgumentException("不支持的数据集类型：" + type);
		}
		// Name and data source are set after the type branch so that they apply to every kind.
		cfg.setName(root.getAttributeValue("name"));
		cfg.setDataSourceName(root.getAttributeValue("datasource"));
		return cfg;
	}

	/** 数据集的 SQL：sql 类型由 AloneUtils.getSql 生成（去掉 # 及其后的宏），complexsql 为 sql 元素，其它类型为 null */
	public static String getSql(Element root) throws Exception {
		String type = root.getAttributeValue("type");
		// Only the text before the first '#' is kept: "select a from t #m1" becomes "select a from
		// t ".
		return "sql".equals(type) ? AloneUtils.getSql(root).split("#")[0] : "complexsql".equals(type) ? root.getChildText("sql") : null;
	}

	/** 数据集定义的参数 parameters/parameter（文本为参数名） */
	@SuppressWarnings("unchecked")
	public static List<Param> getParams(Element root) {
		List<Param> rlt = new ArrayList<Param>();
		Element params = root.getChild("parameters");
		// A missing parameters element yields an empty list rather than an error.
		for (Element e : params == null ? new ArrayList<Element>() : (List<Element>) params.getChildren("parameter")) {
			Param p = new Param();
			p.setParamName(e.getText());
			p.setDescription(e.getAttributeValue("desc"));
			p.setDataType(e.getAttributeValue("type"));
			p.setParamType(e.getAttributeValue("paramType"));
			// Absent attributes leave the matching property null; the default value is kept as
			// text.
			p.setValue(e.getAttributeValue("defaultValue"));
			rlt.add(p);
		}
		return rlt;
	}

	/** Context 中的参数名：去掉前导 @ */
	public static String getName(Param p) {
		String name = p.getParamName();
		// "@year" becomes "year", and a name without @ is returned as it is.
		return name.startsWith("@") ? name.substring(1) : name;
	}

	/** 参数值：参数类型 1 为在 ctx 中计算的表达式，2 为会话属性（无请求时为 null），其它为默认值 */
	public static Object getValue(Param p, Context ctx, HttpServletRequest req) {
		if ("1".equals(p.getParamType())) {
			// The default value is treated as an expression in ctx, and its result is converted to
			// a plain value.
			return Variant2.getValue(new Expression(ctx, p.getValue()).calculate(ctx, false), false, false);
		}
		if ("2".equals(p.getParamType())) {
			// getSession() creates a session when none exists; without a request the value is
			// null.
			return req == null ? null : req.getSession().getAttribute(getName(p));
		}
		// Any other or missing parameter type uses the default text.
		return p.getValue();
	}
}
