/*
 * Reads, rebuilds and saves pivot (cross-tab) report definitions for a reporting engine, and
 * produces the XML and SQL fragments the pivot pages use. A saved definition is parsed into a
 * PivotInfo (genPivotInfoFromInputStream, then setFieldSetInfo), and savePivotDefine writes a
 * PivotInfo back in the same element layout. For each dataset type, a build method turns a
 * dataset-definition element into a DataSetConfig. Only for the main dataset does it run the query
 * and write a temporary XML file of column names, types and rows, keyed by pivot id. The write
 * methods also read and replace the PivotInfo held in the HTTP session under that pivot id, and
 * the build methods append parameters to the PivotInfo's shared parameter list. Other helpers list
 * distinct field values for filtering, substitute macros and ? placeholders, convert report models
 * and lay out a single-graph report.
 */
package com.ixrotor.pivot;

import com.fendavik.exception.FendavikException;
import com.runqian.base4.util.PwdUtils;
import com.runqian.base4.util.SQLParser;
import com.runqian.report4.dataset.BuiltinDataSetFactory;
import com.runqian.report4.dataset.ColInfoBase;
import com.runqian.report4.dataset.CustomDataSetFactory;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.ProcDataSetFactory;
import com.runqian.report4.dataset.SQLDataSetFactory;
import com.runqian.report4.dataset.TxtDataSetFactory;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.ReportDefine2;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.BuiltinDataSetConfig;
import com.runqian.report4.usermodel.ByteMap;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.DataSourceConfig;
import com.runqian.report4.usermodel.IColCell;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.IRowCell;
import com.runqian.report4.usermodel.ProcDataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.runqian.report4.usermodel.TxtDataSetConfig;
import com.runqian.report4.usermodel.Types;
import com.runqian.report4.usermodel.XMLDataSetConfig;
import com.runqian.report4.usermodel.graph.GraphCategory;
import com.runqian.report4.usermodel.graph.GraphProperty;
import com.runqian.report4.usermodel.graph.GraphSery;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.AReportService;
import com.ixrotor.appalone.AloneUtils;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.fastreport.FastFieldFilterData;
import com.ixrotor.fastreport.FastReportUtils;
import com.ixrotor.flexdesigner.vo.Param;
import com.ixrotor.ngr.alias.AliasManager;
import com.ixrotor.ngr.alias.AliasManagerUtils;
import com.ixrotor.ngr.alias.IAliasManager;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.DataSetInfo;
import com.ixrotor.ngr.data.DataSetType;
import com.ixrotor.ngr.data.IDBManager;
import com.ixrotor.ngr.data.IDataSetManager;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.ngr.data.managers.DataSetTools;
import com.ixrotor.pivot.vo.DimField;
import com.ixrotor.pivot.vo.PivotInfo;
import com.ixrotor.pivot.vo.StatDimInfo;
import com.ixrotor.pivot.vo.StatField;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.utils.NGRStringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.json.JSONException;
import org.xml.sax.InputSource;

/**
 * Holds only static members, so every call passes its state in explicitly through PivotInfo, the
 * request/session, readers and writers.
 */
public class PivotReportUtils {

	private static final long serialVersionUID = 1L;

	/**
	 * 获得报表配置文件中各个信息
	 * 
	 * @param name
	 * @return
	 */
	public static List getPivotDefineInfo(String name) {
		// The result is positional: index 0 is the title, 1 the layout, 2 the style, and
		// getChildText gives null for a missing child. The three adds run only after parsing
		// succeeds, so an IO or parse failure is printed and yields an empty list rather than a
		// partial one.
		List list = new ArrayList();
		IDataReader pdr = IOManagerUtils.getReader();
		try {
			// The definition is looked up as the pivot report directory plus the given name plus
			// ".xml".
			InputStream is = pdr.getInputStream(NGRPathUtils
					.getPivotReportXMLFilePath()
					+ name + ".xml");
			SAXBuilder builder = new SAXBuilder(false);
			// The stream is decoded as UTF-8 whatever the XML declaration says, and the builder is
			// non-validating.
			Document doc = builder.build(new InputStreamReader(is, "UTF-8"));
			Element pivotInfo = doc.getRootElement();
			String title = pivotInfo.getChildText("title");
			String layout = pivotInfo.getChildText("layout");
			String style = pivotInfo.getChildText("style");
			list.add(title);
			list.add(layout);
			list.add(style);
			is.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (JDOMException jdome) {
			jdome.printStackTrace();
		}
		// The reader is closed after the try block, whichever catch ran.
		pdr.close();
		return list;
	}

	/**
	 * Creates a fresh PivotInfo for a new pivot from the Base64-encoded request parameter
	 * fileName, which must read "source.dataset". The split uses the last dot, so
	 * "sales.db.orders" gives data source "sales.db" and dataset "orders". A value with no dot
	 * makes lastIndexOf return -1, and substring then throws.
	 */
	public static PivotInfo genPivotInfo(HttpServletRequest req)
			throws Exception {
		PivotInfo pi = new PivotInfo();
		String dataSetSelect = Base64Util.Base64Decode(req
				.getParameter("fileName"));
		String dataSrcName = dataSetSelect.substring(0, dataSetSelect
				.lastIndexOf('.'));
		String dataSetName = dataSetSelect.substring(dataSetSelect
				.lastIndexOf('.') + 1);
		IDataSetManager dsMgr = DataManagerUtils.newDSManager();
		DataSetInfo dsInfo = dsMgr.getDataSet(dataSrcName, dataSetName);
		DataSetConfig dsc = dsInfo.getConfig();
		// Only SQL datasets seed noDataFilterSql with their raw SQL; for other types it stays
		// unset, and getFieldDataXml later depends on it.
		if (dsc instanceof SQLDataSetConfig) {
			String sql = ((SQLDataSetConfig) dsc).getSQL();
			pi.setNoDataFilterSql(sql);
		}
		// The manager is released once the DataSetInfo has been fetched; the code after this point
		// only reads values already held in dsInfo.
		dsMgr.release();
		// The new pivot holds exactly one dataset, the main one, keyed by dataset name.
		Map<String, DataSetConfig> datasetMap = new HashMap<String, DataSetConfig>();
		datasetMap.put(dataSetName, dsInfo.getConfig());
		pi.setDataSets(datasetMap);
		pi.setMainDatasetName(dataSetName);
		pi.setDatasetType(DataSetType.getBStringByByte(dsInfo.getType()));
		pi.setMainDataSourceName(dataSrcName);
		pi.setExpand(new HashMap());
		pi.setStyle("style_default");
		List<Param> pms = dsInfo.getParams();
		// The list may already exist on the PivotInfo, so the copies below are appended to it
		// rather than replacing it.
		List<com.ixrotor.flexdesigner.vo.Param> pps = pi.getPivotParams();
		if (pps == null) {
			pps = new ArrayList<com.ixrotor.flexdesigner.vo.Param>();
		}
		// Each dataset parameter is copied into a new Param with description, data type, value and
		// name; paramType is not copied, so it stays at whatever Param defaults to.
		for (Param pm : pms) {
			com.ixrotor.flexdesigner.vo.Param pp = new com.ixrotor.flexdesigner.vo.Param();
			pp.setDescription(pm.getDescription());
			pp.setDataType(pm.getDataType());
			pp.setValue(pm.getValue());
			pp.setParamName(pm.getParamName());
			pps.add(pp);
		}

		pi.setPivotParams(pps);
		return pi;
	}

	/**
	 * Rebuilds a PivotInfo from a saved definition stream, the layout written by savePivotDefine.
	 * External general and parameter entities are turned off before parsing. Only JDOM, encoding
	 * and IO exceptions are caught: they are printed and a partly filled PivotInfo is returned.
	 * Other exceptions, such as a number parse failure, propagate.
	 */
	public static PivotInfo genPivotInfoFromInputStream(
			HttpServletRequest req, InputStream is) throws Exception {
		PivotInfo pi = new PivotInfo();
		try {
			SAXBuilder builder = new SAXBuilder(false);
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(new InputStreamReader(is, "UTF-8"));
			Element pivotInfo = doc.getRootElement();
			pi.setTitle(pivotInfo.getChildText("title"));
			pi.setButtomTitle(pivotInfo.getChildText("buttomTitle"));
			// rowHeight, colWidth and units are required: a missing element passes null to valueOf
			// and throws, and that is not one of the caught exceptions.
			pi.setRowHeight(Float.valueOf(pivotInfo.getChildText("rowHeight")));
			pi.setColWidth(Float.valueOf(pivotInfo.getChildText("colWidth")));
			pi.setUnit(Integer.valueOf(pivotInfo.getChildText("units")));

			pi.setMainDatasetName(pivotInfo.getChildText("mainDataset"));
			pi.setDatasetType(pivotInfo.getChildText("datasetType"));
			pi.setCanPick(pivotInfo.getChildText("canPick"));
			pi.setCanFilter(pivotInfo.getChildText("canFilter"));
			pi.setCanAggregate(pivotInfo.getChildText("canAggregate"));
			pi.setRealDataset(pivotInfo.getChildText("realDataset"));
			pi.setDbType(pivotInfo.getChildText("dbType"));
			pi.setDauc(pivotInfo.getChildText("DAUC"));

			// The main data source and dataset names must be set before the dataset loop below,
			// which uses them for every lookup.
			pi.setMainDataSourceName(pivotInfo.getChildText("mainDataSourceName"));
			pi.setStyle(pivotInfo.getChildText("style"));

			List<Param> pivotParamList = new ArrayList<Param>();
			// A params element is required, since getChild returns null when it is absent. Names
			// are stored as written, and savePivotDefine writes them without a leading @.
			Element paramsElement = pivotInfo.getChild("params");
			List<Element> paramsList = paramsElement.getChildren("param");
			for (int pl = 0; pl < paramsList.size(); pl++) {
				Param pivotParams = new Param();
				pivotParams.setParamName(paramsList.get(pl).getAttributeValue(
						"name"));
				pivotParams.setValue(paramsList.get(pl).getAttributeValue(
						"value"));
				pivotParams.setParamType(paramsList.get(pl).getAttributeValue(
						"paramType"));
				pivotParams.setDataType(paramsList.get(pl).getAttributeValue(
						"type"));
				pivotParamList.add(pivotParams);
			}

			pi.setPivotParams(pivotParamList);

			// The querys element holds the common-query configuration Base64-encoded
			// (savePivotDefine encodes it), and it is decoded before being stored.
			String commQueryConfig = Base64Util.Base64Decode(pivotInfo.getChild(
					"querys").getText().trim());
			pi.setCommQueryConfig(commQueryConfig);
			Map dataSets = new HashMap();

			// Every dataset element, whatever its name attribute, is mapped to the config looked
			// up by the main data source and main dataset names. A new dataset manager is opened
			// and released for each element.
			List datasetList = pivotInfo.getChildren("dataset");
			for (int i = 0; i < datasetList.size(); i++) {
				Element dataset = (Element) datasetList.get(i);
				String name = dataset.getAttributeValue("name");

				IDataSetManager dsMgr = DataManagerUtils.newDSManager();
				DataSetInfo info = dsMgr.getDataSet(pi.getMainDataSourceName(),
						pi.getMainDatasetName());
				dsMgr.release();
				dataSets.put(name, info.getConfig());
			}

			pi.setDataSets(dataSets);
			// This must come after setDataSets, because setFieldSetInfo reads the main dataset's
			// config back out of pivot.getDataSets().
			pi = setFieldSetInfo(pi, pivotInfo, req);
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return pi;

	}

	/**
	 * Function Desc: 构建TxtDataSetConfig配置信息
	 * 
	 * @param
	 * @return DataSetConfig
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	private static DataSetConfig buildTxtDataSetConfig(Element element,
			String PivotId, PivotInfo pInfo, IDataWriter dataWriter,
			String mainDatasetName, HttpServletRequest req) throws Exception {
		// Text-file dataset: the file child is resolved against the application's physical path.
		TxtDataSetConfig txtDataSetConfig = new TxtDataSetConfig();
		String datasetName = element.getAttributeValue("name");
		String dataSourceName = element.getAttributeValue("datasource");
		txtDataSetConfig.setDataSourceName(dataSourceName);
		txtDataSetConfig.setName(datasetName);
		String fileName = element.getChildText("file");
		txtDataSetConfig.setFileName(PathUtils.getAppPhyPath() + fileName);
		// Only the main dataset is computed and written to the temporary XML file under PivotId.
		// When setFieldSetInfo calls this with an empty PivotId and a null writer, the dataset is
		// never the main one, so the write is not reached.
		if (datasetName.equals(mainDatasetName)) {
			Context ctx = new Context();

			TxtDataSetFactory dsf = new TxtDataSetFactory();
			DataSet ds = DataSetTools.calcDataSet(ctx, txtDataSetConfig, dsf,
					true);
			writeColInfoXml(ds, PivotId, dataWriter, getCanUseDatasetField(
					dataSourceName, datasetName, req), dataSourceName, req);
		}
		return txtDataSetConfig;
	}

	/**
	 * Function Desc: 构建BuiltinDataSetConfig配置信息
	 * 
	 * @param
	 * @return DataSetConfig
	 * @throws Exception
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static DataSetConfig buildBuiltinDataSetConfig(Element element,
			String PivotId, PivotInfo pInfo, IDataWriter dataWriter,
			String mainDatasetName, HttpServletRequest req) throws Exception {
		// Builds an inline dataset from nested elements. The first employees element defines the
		// columns: each employee has a column name and a type text, which
		// AloneUtils.getDataTypeValue maps to a numeric string that is then narrowed to a byte.
		// Every later employees element holds rows whose children value0..valueN-1 match those
		// columns.
		BuiltinDataSetConfig builtinDataSetConfig = new BuiltinDataSetConfig();
		String datasetName = element.getAttributeValue("name");
		String dataSourceName = element.getAttributeValue("datasource");
		String[] colNames = null;
		byte[] colTypes = null;
		String[][] values = null;
		int colLength = 0;
		List<Element> employees = element.getChildren("employees");
		for (int i = 0; i < employees.size(); i++) {
			if (i == 0) {
				List<Element> employee = employees.get(i).getChildren(
						"employee");
				colLength = employee.size();
				colNames = new String[colLength];
				colTypes = new byte[colLength];
				for (int j = 0; j < colLength; j++) {
					colNames[j] = employee.get(j).getChild("column").getText();
					colTypes[j] = (byte) Integer.parseInt(AloneUtils
							.getDataTypeValue(employee.get(j).getChild("type")
									.getText()));
				}
			} else {
				List<Element> employee = employees.get(i).getChildren(
						"employee");
				// values is reallocated for each later employees block, so only the last block's
				// rows survive. With a single block, values stays null. For example, two columns
				// and a row with value0="A", value1="5" give values[0] = {"A","5"}.
				values = new String[employee.size()][colLength];
				for (int j = 0; j < employee.size(); j++) {
					for (int k = 0; k < colLength; k++) {
						values[j][k] = employee.get(j).getChild("value" + k)
								.getText();
					}
				}
			}
		}
		builtinDataSetConfig.setDataSourceName(dataSourceName);
		builtinDataSetConfig.setName(datasetName);
		builtinDataSetConfig.setColNames(colNames);
		builtinDataSetConfig.setColTypes(colTypes);
		builtinDataSetConfig.setValues(values);
		// The dataset is computed and written only for the main dataset; otherwise only the config
		// is returned.
		if (datasetName.equals(mainDatasetName)) {
			Context ctx = new Context();

			BuiltinDataSetFactory dsf = new BuiltinDataSetFactory();
			DataSet ds = DataSetTools.calcDataSet(ctx, builtinDataSetConfig,
					dsf, true);
			writeColInfoXml(ds, PivotId, dataWriter, getCanUseDatasetField(
					dataSourceName, datasetName, req), dataSourceName, req);
		}
		return builtinDataSetConfig;
	}

	/**
	 * Function Desc: 构建ComplexSqlDataSetConfig配置信息
	 * 
	 * @param
	 * @return DataSetConfig
	 * @throws Exception
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static DataSetConfig buildComplexSqlDataSetConfig(Element element,
			String PivotId, PivotInfo pInfo, IDataWriter dataWriter,
			String mainDatasetName, HttpServletRequest req) throws Exception {
		// The sql child is required, since getChild returns null when it is missing and getText is
		// then called on it.
		String sql = element.getChild("sql").getText();
		String datasetName = element.getAttributeValue("name");
		String dataSourceName = element.getAttributeValue("datasource");
		List<Param> paramsClassList = new ArrayList<Param>();
		CSQLDataSetConfig dscf = new CSQLDataSetConfig();
		// Begin row, end row and listener class are read only when a dataSetFactoryName attribute
		// is present; otherwise the config keeps its defaults.
		if (element.getAttribute("dataSetFactoryName") != null) {
			dscf.setBeginRow(element.getAttributeValue("beginRow"));
			dscf.setEndRow(element.getAttributeValue("endRow"));
			dscf.setListenerClass(element
					.getAttributeValue("dataSetFactoryName"));
		}
		dscf.setName(datasetName);
		dscf.setDataSourceName(dataSourceName);
		dscf.setSQL(sql);
		// Two contexts are used: ctx is the one the dataset is finally computed with, and ctx2
		// only evaluates expression-type parameter defaults against the data source.
		Context ctx = new Context();
		Context ctx2 = new Context();
		IDBManager idb = DataManagerUtils.newDBManager();
		DataSource dataSource = idb.getDataSource(dataSourceName);
		// The stored password is passed through PwdUtils.encrypt before the DataSource is
		// registered as a connection factory. The same step appears in every builder that
		// connects.
		dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		ctx2.setConnectionFactory(dataSourceName, dataSource);
		idb.release();
		// Parameters are appended to the PivotInfo's existing list, so repeated builds on the same
		// PivotInfo accumulate entries; the list is created only when none exists.
		paramsClassList = pInfo.getPivotParams();
		if (paramsClassList == null) {
			paramsClassList = new ArrayList<Param>();
		}
		if (element.getChild("parameters") != null) {
			Element params = element.getChild("parameters");
			List paramsList = params.getChildren("parameter");
			for (int f = 0; f < paramsList.size(); f++) {
				Element param = (Element) paramsList.get(f);
				String description = param.getAttributeValue("desc");
				String dataType = param.getAttributeValue("type");
				String paramType = param.getAttributeValue("paramType");
				String defaultValue = param.getAttributeValue("defaultValue");
				String paramName = param.getText();
				// Each parameter is registered on the config under its raw name with type byte 0.
				// The context uses the name with a leading @ removed, so "@year" is set as "year",
				// while the stored Param keeps "@year".
				dscf.addParam(paramName, (byte) 0);
				String newParamName = paramName;
				if (paramName.indexOf("@") == 0) {
					newParamName = paramName.substring(1, paramName.length());
				}

				String paramValue = defaultValue;

				Param paramVO = new Param();
				paramVO.setDescription(description);
				paramVO.setDataType(dataType);
				paramVO.setValue(defaultValue);
				paramVO.setParamName(paramName);
				paramVO.setParamType(paramType);
				paramsClassList.add(paramVO);
				// Unlike the other builders, a missing or empty paramType is not defaulted to 0
				// here: Integer.valueOf throws NumberFormatException, and it propagates.
				int paramType_int = Integer.valueOf(paramType);
				if (1 == paramType_int) {
					// paramType 1 evaluates the default value as an engine expression through ctx2
					// and stores its string form. paramType 2 takes the session attribute named
					// after the stripped name. Any other paramType uses the default text
					// unchanged.
					Expression paramTrueValue = new Expression(ctx2,
							defaultValue);
					Object result1 = Variant2.getValue(paramTrueValue
							.calculate(ctx2, false), false, false);
					ctx.setParamValue(newParamName, result1.toString());
				} else if (2 == paramType_int) {
					ctx.setParamValue(newParamName, req.getSession()
							.getAttribute(newParamName));
				} else {
					ctx.setParamValue(newParamName, paramValue);
				}
			}
			// The PivotInfo's list is reassigned only when a parameters element exists; otherwise
			// the list obtained above is left as it was.
			pInfo.setPivotParams(paramsClassList);
		}

		// The connection is registered on ctx only after all parameter values are set; the dataset
		// is then computed with that context.
		ctx.setConnectionFactory(dataSourceName, dataSource);
		if (datasetName.equals(mainDatasetName)) {
			SQLDataSetFactory dsf = new SQLDataSetFactory();
			DataSet ds = DataSetTools.calcDataSet(ctx, dscf, dsf, true);
			writeColTypeXml(ds, PivotId, dataWriter, getCanUseDatasetField(
					dataSourceName, datasetName, req), dataSourceName, req);
		}
		return dscf;
	}

	/**
	 * Function Desc: 构建SQLDataSetConfig配置信息
	 * 
	 * @param
	 * @return DataSetConfig
	 * @throws Exception
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static DataSetConfig buildSqlDataSetConfig(Element element,
			String PivotId, PivotInfo pivotInfo, IDataWriter dataWriter,
			String mainDatasetName, HttpServletRequest req) throws Exception {
		// Assembles a SELECT statement from table, select, compute and order elements. For
		// example, table t1 with macro m, fields a and b, and order a asc gives "select a,b from
		// t1 where 1=1  and ${m} order by a asc". Trailing commas are removed with
		// deleteLastLetter.
		SQLDataSetConfig dscf = new SQLDataSetConfig();
		String datasetName = element.getAttributeValue("name");
		String datasource = element.getAttributeValue("datasource");

		List tables = element.getChildren("table");
		String sqlSSelect = "select ";
		String sqlOrder = "";
		String sqlTable = " from ";
		String sqlWhere = " where 1=1 ";
		String sqlOr = "";
		String macroStr = "";
		List aliasList = new ArrayList();
		List widthList = new ArrayList();
		Map<String, String> macroMap = new HashMap<String, String>();

		for (int i = 0; i < tables.size(); i++) {
			Element table = (Element) tables.get(i);
			String tableName = table.getAttributeValue("name");
			String macroName = table.getAttributeValue("macro");
			// Every table's macro is first defaulted to "1 = 1", so an unresolved macro becomes a
			// condition that matches every row.
			macroMap.put(macroName, "1 = 1");
			macroStr += " and ${" + macroName + "}";
			sqlTable += tableName + ",";
			List selects = table.getChildren("select");
			for (int k = 0; k < selects.size(); k++) {
				Element field = (Element) selects.get(k);
				String fieldName = field.getAttributeValue("field");
				// An empty alias falls back to the field name and an empty width to "100".
				// aliasList and widthList are kept in the same order as the select list, because
				// the width list is later read by result column position.
				aliasList.add("".equals(field.getAttributeValue("alias")) ? fieldName
						: field.getAttributeValue("alias"));
				widthList.add("".equals(field.getAttributeValue("width")) ? "100"
						: field.getAttributeValue("width"));
				sqlSSelect += fieldName + ",";
			}
			if (table.getChild("compute") != null) {
				List computes = table.getChildren("compute");
				for (int f = 0; f < computes.size(); f++) {
					Element compute = (Element) computes.get(f);
					// Computed columns are emitted as "exp as alias", and their alias and width go
					// into the same positional lists.
					sqlSSelect += compute.getAttributeValue("exp") + " as "
							+ compute.getAttributeValue("alias") + ",";
					aliasList.add(compute.getAttributeValue("alias"));
					widthList
							.add("".equals(compute.getAttributeValue("width")) ? "100"
									: compute.getAttributeValue("width"));
				}
			}
			// sqlOrder is reset for every table that has order elements, so only the last such
			// table's ordering appears in the final SQL.
			if (table.getChild("order") != null) {
				sqlOrder = " order by ";
				List orders = table.getChildren("order");
				for (int f = 0; f < orders.size(); f++) {
					Element order = (Element) orders.get(f);
					sqlOrder += order.getAttributeValue("field") + " "
							+ order.getAttributeValue("mode") + ",";
				}
			}

		}
		macroMap = resolveMacroMap(macroMap);
		pivotInfo.setMacroMap(macroMap);
		if (element.getChild("condition") != null) {
			Element condition = element.getChild("condition");
			List ands = condition.getChildren("and");

			// A simple condition with a non-blank exp is ANDed directly. The or-terms of every
			// complex condition are gathered into one shared group.
			for (int i = 0; i < ands.size(); i++) {
				Element and = (Element) ands.get(i);
				if (and.getAttributeValue("type").equals("simple")) {
					if (!"".equals(and.getAttributeValue("exp").trim())) {
						sqlWhere += " and " + and.getAttributeValue("exp");
					}
				} else if (and.getAttributeValue("type").equals("complex")) {
					List ors = and.getChildren("or");
					for (int k = 0; k < ors.size(); k++) {
						Element or = (Element) ors.get(k);
						sqlOr += " " + or.getAttributeValue("exp") + " or";
					}
				}
			}
		}
		// The collected terms end in " or", and the last two characters are removed. For example,
		// " a=1 or b=2 or" becomes " a=1 or b=2 ", which is appended as " and (  a=1 or b=2  ) ".
		if (!"".equals(sqlOr.trim())) {
			if (sqlOr.lastIndexOf("or") > 0) {
				sqlOr = sqlOr.substring(0, sqlOr.length() - 2);
			}
			sqlWhere += " and ( " + sqlOr + " ) ";
		}

		Context ctx = new Context();
		Context ctx2 = new Context();
		IDBManager idb = DataManagerUtils.newDBManager();
		DataSource dataSource = idb.getDataSource(datasource);
		dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		ctx2.setConnectionFactory(datasource, dataSource);
		List<Param> paramsClassList = pivotInfo.getPivotParams();
		if (paramsClassList == null) {
			paramsClassList = new ArrayList<Param>();
		}
		if (element.getChild("parameters") != null) {
			Element params = element.getChild("parameters");
			List paramsList = params.getChildren("parameter");
			for (int f = 0; f < paramsList.size(); f++) {
				Element param = (Element) paramsList.get(f);
				String description = param.getAttributeValue("desc");
				String dataType = param.getAttributeValue("type");
				String defaultValue = param.getAttributeValue("defaultValue");
				String paramType = param.getAttributeValue("paramType");
				int paramTypeNum = 0;
				// A missing or empty paramType counts as 0, which selects the default-value branch
				// below.
				if (paramType != null && !"".equals(paramType)) {
					paramTypeNum = Integer.parseInt(paramType);
				}

				String paramName = param.getText();
				dscf.addParam(paramName, (byte) 0);
				String newParamName = paramName;
				if (paramName.indexOf("@") == 0) {
					newParamName = paramName.substring(1, paramName.length());
				}

				String paramValue = defaultValue;
				Param paramVO = new Param();
				paramVO.setDescription(description);
				paramVO.setDataType(dataType);
				paramVO.setValue(defaultValue);
				paramVO.setParamName(paramName);
				paramVO.setParamType(paramType);
				paramsClassList.add(paramVO);

				if (paramTypeNum == 1) {
					Expression paramTrueValue = new Expression(ctx2,
							defaultValue);
					Object result1 = Variant2.getValue(paramTrueValue
							.calculate(ctx2, false), false, false);
					ctx.setParamValue(newParamName, result1.toString());
				} else if (paramTypeNum == 2) {
					ctx.setParamValue(newParamName, req.getSession()
							.getAttribute(newParamName));
				} else {
					ctx.setParamValue(newParamName, paramValue);
				}
			}
		}

		pivotInfo.setPivotParams(paramsClassList);

		// Macro conditions follow the simple and complex conditions, so each ${macro} sits in the
		// WHERE clause as an ANDed term.
		if (!"".equals(macroStr)) {
			sqlWhere += macroStr;
		}

		sqlSSelect = NGRStringUtils.deleteLastLetter(sqlSSelect, ",");
		sqlOrder = NGRStringUtils.deleteLastLetter(sqlOrder, ",");
		sqlTable = NGRStringUtils.deleteLastLetter(sqlTable, ",");
		String sql = sqlSSelect + sqlTable + sqlWhere + sqlOrder;

		// oldSql is recorded only for the main dataset; it keeps the macro placeholders.
		if (datasetName.equals(mainDatasetName)) {
			pivotInfo.setOldSql(sql);
		}

		ctx.setConnectionFactory(datasource, dataSource);
		// Each macro value is registered on ctx, so the engine can substitute ${name} when it
		// computes the dataset.
		Iterator<String> it = macroMap.keySet().iterator();
		while (it.hasNext()) {
			String ketName = it.next();
			ctx.setMacroValue(ketName, macroMap.get(ketName));
		}
		dscf.setName(datasetName);
		dscf.setSQL(sql);
		dscf.setDataSourceName(datasource);

		if (datasetName.equals(mainDatasetName)) {
			SQLDataSetFactory dsf = new SQLDataSetFactory();
			DataSet ds = DataSetTools.calcDataSet(ctx, dscf, dsf, true);
			// writePivotDataXmlWithWidth reads widths by result column position, so the dataset's
			// columns must line up with the select and compute order used to fill widthList.
			writePivotDataXmlWithWidth(ds, PivotId, dataWriter, aliasList,
					widthList, getCanUseDatasetField(datasource, datasetName,
							req), datasource, req);
		}
		return dscf;
	}

	/**
	 * Function Desc: 构建CustomDataSetConfig配置信息
	 * 
	 * @param
	 * @return DataSetConfig
	 * @throws Exception
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static DataSetConfig buildCustomDataSetConfig(Element element,
			String PivotId, PivotInfo pivotInfo, IDataWriter dataWriter,
			String mainDatasetName, HttpServletRequest req) throws Exception {
		// Custom dataset: the factory class name comes from the custom_class child.
		CustomDataSetConfig dscf = new CustomDataSetConfig();
		String name = element.getAttributeValue("name");
		dscf.setName(name);
		String datasource = element.getAttributeValue("datasource");
		dscf.setDataSourceName(datasource);
		String fastoryClass = element.getChildText("custom_class");
		dscf.setFactoryClass(fastoryClass);

		Context ctx = new Context();
		Context ctx2 = new Context();
		IDBManager idb = DataManagerUtils.newDBManager();
		DataSource dataSource = idb.getDataSource(datasource);
		dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		ctx2.setConnectionFactory(datasource, dataSource); // 计算公式时使用
		idb.release();

		List<Param> paramsClassList = pivotInfo.getPivotParams();
		if (paramsClassList == null) {
			paramsClassList = new ArrayList<Param>();
		}
		if (element.getChild("parameters") != null) {
			Element params = element.getChild("parameters");
			List paramsList = params.getChildren("parameter");
			// Unlike the SQL builders, parameters here go only into the context and the PivotInfo
			// list; nothing is added to the config with addParam.
			for (int f = 0; f < paramsList.size(); f++) {
				Element param = (Element) paramsList.get(f);
				String description = param.getAttributeValue("desc");
				String dataType = param.getAttributeValue("type");
				String defaultValue = param.getAttributeValue("defaultValue");
				String paramType = param.getAttributeValue("paramType");
				int paramTypeNum = 0;
				if (paramType != null && !"".equals(paramType)) {
					paramTypeNum = Integer.parseInt(paramType);
				}
				String paramName = param.getText();

				String newParamName = paramName;
				if (paramName.indexOf("@") == 0) {
					newParamName = paramName.substring(1, paramName.length());
				}

				String paramValue = defaultValue;

				// 参数类型 1:表达式 2:会话属性 其它:默认值
				Param paramVO = new Param();
				paramVO.setDescription(description);
				paramVO.setDataType(dataType);
				paramVO.setValue(defaultValue);
				paramVO.setParamName(paramName);
				paramVO.setParamType(paramType);
				paramsClassList.add(paramVO);

				if (paramTypeNum == 1) {
					Expression paramTrueValue = new Expression(ctx2,
							defaultValue);
					Object result1 = Variant2.getValue(paramTrueValue
							.calculate(ctx2, false), false, false);
					ctx.setParamValue(newParamName, result1.toString());
				} else if (paramTypeNum == 2) {
					ctx.setParamValue(newParamName, req.getSession()
							.getAttribute(newParamName));
				} else {
					ctx.setParamValue(newParamName, paramValue);
				}
			}
		}
		pivotInfo.setPivotParams(paramsClassList);

		ctx.setConnectionFactory(datasource, dataSource);

		// Custom datasets are written through writeColTypeXml, which reads column types from
		// getColType.
		if (name.equals(mainDatasetName)) {

			CustomDataSetFactory dsf = new CustomDataSetFactory();
			DataSet ds = DataSetTools.calcDataSet(ctx, dscf, dsf, true);
			writeColTypeXml(ds, PivotId, dataWriter, getCanUseDatasetField(
					datasource, name, req), datasource, req);
		}
		return dscf;
	}

	/**
	 * Function Desc: 构建ProcDataSetConfig配置信息
	 * 
	 * @param
	 * @return DataSetConfig
	 * @throws Exception
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static DataSetConfig buildProcDataSetConfig(Element element,
			String PivotId, PivotInfo pivotInfo, IDataWriter dataWriter,
			String mainDatasetName, HttpServletRequest req) throws Exception {
		// Stored-procedure dataset: the procedure child becomes the config's SQL text.
		ProcDataSetConfig dscf = new ProcDataSetConfig();
		String datasetName = element.getAttributeValue("name");
		String datasource = element.getAttributeValue("datasource");
		dscf.setName(datasetName);
		dscf.setDataSourceName(datasource);
		String dec = element.getChildText("procedure");
		dscf.setSQL(dec);
		Context ctx = new Context();
		Context ctx2 = new Context();
		IDBManager idb = DataManagerUtils.newDBManager();
		DataSource dataSource = idb.getDataSource(datasource);
		dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		ctx2.setConnectionFactory(datasource, dataSource);
		idb.release();
		List<Param> paramsClassList = pivotInfo.getPivotParams();
		if (paramsClassList == null) {
			paramsClassList = new ArrayList<Param>();
		}
		if (element.getChild("parameters") != null) {
			Element params = element.getChild("parameters");
			List paramsList = params.getChildren("parameter");
			for (int f = 0; f < paramsList.size(); f++) {
				Element param = (Element) paramsList.get(f);
				String description = param.getAttributeValue("desc");
				String dataType = param.getAttributeValue("type");
				String defaultValue = param.getAttributeValue("defaultValue");
				String paramType = param.getAttributeValue("paramType");
				int paramTypeNum = 0;
				if (paramType != null && !"".equals(paramType)) {
					paramTypeNum = Integer.parseInt(paramType);
				}

				String paramName = param.getText();
				// Each parameter is registered on the procedure config through the four-argument
				// addParam, with byte 0 for both type arguments and an empty string.
				dscf.addParam(param.getText(), (byte) 0, (byte) 0, "");

				String newParamName = paramName;
				if (paramName.indexOf("@") == 0) {
					newParamName = paramName.substring(1, paramName.length());
				}

				Param paramVO = new Param();
				paramVO.setDescription(description);
				paramVO.setDataType(dataType);
				paramVO.setValue(defaultValue);
				paramVO.setParamName(paramName);
				paramVO.setParamType(paramType);

				paramsClassList.add(paramVO);
				if (paramTypeNum == 1) {
					Expression paramTrueValue = new Expression(ctx2,
							defaultValue);
					Object result1 = Variant2.getValue(paramTrueValue
							.calculate(ctx2, false), false, false);
					ctx.setParamValue(newParamName, result1.toString());
				} else if (paramTypeNum == 2) {
					ctx.setParamValue(newParamName, req.getSession()
							.getAttribute(newParamName));
				} else {
					ctx.setParamValue(newParamName, defaultValue);
				}
			}
		}
		pivotInfo.setPivotParams(paramsClassList);

		ctx.setConnectionFactory(datasource, dataSource);

		// Procedure datasets go through writePivotDataXml, which also records each column's
		// distinct values into the session's PivotInfo.
		if (datasetName.equals(mainDatasetName)) {

			ProcDataSetFactory dsf = new ProcDataSetFactory();
			DataSet ds = DataSetTools.calcDataSet(ctx, dscf, dsf, true);
			writePivotDataXml(ds, PivotId, dataWriter,
					getCanUseDatasetField(datasource, datasetName, req),
					datasource, req);
		}
		return dscf;
	}

	/**
	 * Function Desc: 构建XMLDataSetConfig配置信息
	 * 
	 * @return DataSetConfig
	 */
	@SuppressWarnings("rawtypes")
	private static DataSetConfig buildXmlDataSetConfig(Element element,
			String PivotId, IDataWriter dataWriter, String mainDatasetName,
			HttpServletRequest req) {
		// XML-file dataset: only the name, data source and the file path resolved against the
		// application's physical path are set. Nothing is computed or written, whether or not this
		// is the main dataset.
		XMLDataSetConfig dscf = new XMLDataSetConfig();
		String datasetName = element.getAttributeValue("name");
		String datasource = element.getAttributeValue("datasource");
		dscf.setName(datasetName);
		dscf.setDataSourceName(datasource);
		String fileName = element.getChildText("file");
		String path = PathUtils.getAppPhyPath() + fileName;

		dscf.setFileName(path);
		return dscf;
	}

	/**
	 * 将数据集字段信息和数据写成xml格式
	 * 
	 * @param ds
	 * @throws JSONException
	 */
	private static void writeColInfoXml(DataSet ds, String PivotId,
			IDataWriter dataWriter, List<String> FieldName,
			String dataSourceName, HttpServletRequest req) throws JSONException {
		// Builds the whole temporary document in memory, in the layout ROWS > COLNAME (COL
		// elements with alias and width 25) > COLTYPE > one ROW per data row. Dataset columns and
		// rows are 1-based in getColName and getData, while getColInfo is 0-based, hence the i - 1
		// offsets. Any exception is printed and swallowed, so a caller cannot tell that the file
		// was not written.
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sb.append("<ROWS>\n");
			sb.append("<COLNAME>\n");

			List<String> fieldNameList = new ArrayList<String>();

			{
				IAliasManager iam = AliasManagerUtils.newAliasManager();
				AliasManager am = AliasManager.getInstance();
				String lang = am.getDefAlias();
				for (int i = 1; i <= ds.getColCount(); i++) {
					// A column is listed in COLNAME if isFieldCanUse accepts it. An empty alias
					// from the alias manager falls back to the column name.
					boolean isCanUseField = AloneUtils.isFieldCanUse(FieldName,
							ds, i, req, dataSourceName);
					if (isCanUseField) {

						String alias = iam.getDSFieldAlias(lang,
								dataSourceName, ds.getDataSetName(), ds
										.getColName(i));
						sb.append(
								"<COL alias=\""
										+ (("".equals(alias)) ? ds.getColName(i)
												: alias) + "\" width=\"25\">")
								.append(ds.getColName(i)).append("</COL>");
					}
					fieldNameList.add(ds.getColName(i));
				}
			}

			sb.append("</COLNAME>\n");
			sb.append("<COLTYPE>\n");
			// canUseFieldMap assigns sequential keys 1..n to dataset column indexes, and only for
			// accepted columns that also appear in FieldName. For example, columns (id, name, amt)
			// with FieldName [name, amt] give {1→2, 2→3}, so each ROW holds name then amt. A
			// column accepted by isFieldCanUse but absent from FieldName appears in COLNAME and
			// COLTYPE but not in the rows.
			Map<Integer, Integer> canUseFieldMap = new HashMap<Integer, Integer>();
			for (int i = 1; i <= ds.getColCount(); i++) {
				boolean isCanUseField = AloneUtils.isFieldCanUse(FieldName, ds,
						i, req, dataSourceName);
				if (isCanUseField) {

					sb.append("<COL>").append(
							ds.getColInfo(i - 1).getDataType()).append("</COL>");
					for (int f = 0; f < FieldName.size(); f++) {

						if (ds.getColName(i).equals(FieldName.get(f))) {
							canUseFieldMap.put(canUseFieldMap.size() + 1, i);
						}
					}
				}
			}
			sb.append("</COLTYPE>\n");
			for (int k = 1; k <= ds.getRowCount(); k++) {
				sb.append("<ROW>\n");
				for (int f = 1; f <= canUseFieldMap.size(); f++) {

					int typeNum = ds.getColInfo(canUseFieldMap.get(f) - 1)
							.getDataType();
					Object value = ds.getData(k, canUseFieldMap.get(f));
					if (value == null) {
						// A null cell is replaced by a type-based placeholder from
						// getDefaultValueByType, so every COL element has text.
						value = getDefaultValueByType(typeNum);
					}
					String tempValue = replaceSpecialChar(value);
					sb.append("<COL>" + tempValue + "</COL>\n");
				}
				sb.append("</ROW>\n");
			}

			sb.append("</ROWS>");
			// The file is temp dataset directory + PivotId + ".xml", written once as UTF-8. The
			// caller's writer is closed afterwards, so each writer serves a single write.
			OutputStream os = dataWriter.getOutputStream(NGRPathUtils
					.getTempDataSetXMLFilePath()
					+ PivotId + ".xml");
			os.write(sb.toString().getBytes("UTF-8"));
			os.close();
			dataWriter.close();
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Escapes the five XML special characters for element text and attribute values. & is replaced
	 * first so that the entities added afterwards are not escaped again; for example, "a<b&c"
	 * becomes "a&lt;b&amp;c". A null value gives "".
	 */
	public static String replaceSpecialChar(Object value)
	{
		if (value == null) return "";
		String tempValue = value.toString();
		tempValue = tempValue.replaceAll("&", "&amp;");
		tempValue = tempValue.replaceAll("<", "&lt;");
		tempValue = tempValue.replaceAll(">", "&gt;");
		tempValue = tempValue.replaceAll("\"", "&quot;");
		tempValue = tempValue.replaceAll("'", "&apos;");
		return tempValue;
	}
	
	/**
	 * 将数据集字段信息和数据写成xml格式
	 * 
	 * @param ds
	 * @throws JSONException
	 */
	private static void writeColTypeXml(DataSet ds, String PivotId,
			IDataWriter dataWriter, List<String> FieldName,
			String dataSourceName, HttpServletRequest req) throws JSONException {
		// Same document layout as writeColInfoXml, but types come from getColType(), indexed by
		// the 1-based column number, instead of getColInfo.
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sb.append("<ROWS>\n");

			sb.append("<COLNAME>\n");
			AliasManager am = AliasManager.getInstance();
			String lang = am.getDefAlias();
			List<String> fieldNameList = new ArrayList<String>();

			{
				IAliasManager iam = AliasManagerUtils.newAliasManager();
				for (int i = 1; i <= ds.getColCount(); i++) {
					StringBuffer tempSb = new StringBuffer();
					boolean isCanUseField = AloneUtils.isFieldCanUse(FieldName,
							ds, i, req, dataSourceName);
					if (isCanUseField) {
						String alias = iam.getDSFieldAlias(lang,
								dataSourceName, ds.getDataSetName(), ds
										.getColName(i));
						tempSb
								.append(
										"<COL alias=\""
												+ (("".equals(alias)) ? ds
														.getColName(i) : alias)
												+ "\" width=\"25\">").append(
										ds.getColName(i)).append("</COL>");
					}
					sb.append(tempSb.toString());
					fieldNameList.add(ds.getColName(i));
				}
			}

			sb.append("</COLNAME>\n");
			sb.append("<COLTYPE>\n");
			Map<Integer, Integer> canUseFieldMap = new HashMap<Integer, Integer>();
			for (int i = 1; i <= ds.getColCount(); i++) {
				StringBuffer tempSb = new StringBuffer();
				boolean isCanUseField = AloneUtils.isFieldCanUse(FieldName, ds,
						i, req, dataSourceName);
				// Each accepted column is buffered in tempSb and appended whole, so a column that
				// is not accepted adds nothing to COLTYPE.
				if (isCanUseField) {
					tempSb.append("<COL>").append(ds.getColType()[i]).append(
							"</COL>");
					for (int f = 0; f < FieldName.size(); f++) {
						if (ds.getColName(i).equals(FieldName.get(f))) {
							canUseFieldMap.put(canUseFieldMap.size() + 1, i);
						}
					}
				}
				sb.append(tempSb.toString());
			}
			sb.append("</COLTYPE>\n");

			int flushPerLine = 1000;
			for (int k = 1; k <= ds.getRowCount(); k++) {
				sb.append("<ROW>\n");
				for (int f = 1; f <= canUseFieldMap.size(); f++) {

					int typeNum = ds.getColType()[canUseFieldMap.get(f)];
					Object value = ds.getData(k, canUseFieldMap.get(f));
					if (value == null) {
						value = getDefaultValueByType(typeNum);
					}
					String tempValue = replaceSpecialChar(value);
					sb.append("<COL>" + tempValue + "</COL>\n");
				}
				sb.append("</ROW>\n");
			}
			sb.append("</ROWS>");
			OutputStream os = dataWriter.getOutputStream(NGRPathUtils
					.getTempDataSetXMLFilePath()
					+ PivotId + ".xml");
			os.write(sb.toString().getBytes("UTF-8"));
			os.close();
			dataWriter.close();
		} catch (Exception ioe) {
			System.out.println("[Error:] 输出数据集临时文件出错！");
			ioe.printStackTrace();
		}
	}

	/**
	 * 写数据集数据成xml格式，并记录各字段的取值
	 * 
	 * @param ds
	 * @param PivotId
	 * @param dataWriter
	 * @param FieldName
	 * @throws JSONException
	 */
	private static void writePivotDataXml(DataSet ds, String PivotId,
			IDataWriter dataWriter, List<String> FieldName,
			String dataSourceName, HttpServletRequest req) throws JSONException {
		// Besides writing the temporary file, stores each column's distinct values into the
		// PivotInfo kept in the session under PivotId. If no PivotInfo is there, pi is null,
		// setExpand throws, and the exception is printed; no file is written and the session is
		// unchanged.
		try {
			PivotInfo pi = (PivotInfo) req.getSession().getAttribute(PivotId);
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sb.append("<ROWS>\n<COLNAME>\n");

			AliasManager am = AliasManager.getInstance();
			String lang = am.getDefAlias();
			List fieldNameList = new ArrayList<String>();

			{
				IAliasManager iam = AliasManagerUtils.newAliasManager();
				for (int i = 1; i <= ds.getColCount(); i++) {
					boolean isCanUseField = AloneUtils.isFieldCanUse(FieldName,
							ds, i, req, dataSourceName);
					if (isCanUseField) {
						String alias = iam.getDSFieldAlias(lang,
								dataSourceName, ds.getDataSetName(), ds
										.getColName(i));
						sb
								.append(
										"<COL alias=\""
												+ (("".equals(alias)) ? ds
														.getColName(i) : alias)
												+ "\" width=\"25\">").append(
										ds.getColName(i)).append("</COL>");
					}
					fieldNameList.add(ds.getColName(i));
				}
			}

			sb.append("</COLNAME>\n");
			sb.append("<COLTYPE>\n");
			Map<Integer, Integer> canUseFieldMap = new HashMap<Integer, Integer>();
			for (int i = 1; i <= ds.getColCount(); i++) {
				boolean isCanUseField = AloneUtils.isFieldCanUse(FieldName, ds,
						i, req, dataSourceName);
				if (isCanUseField) {
					sb.append("<COL>").append(ds.getColType()[i])
							.append("</COL>");
					for (int f = 0; f < FieldName.size(); f++) {
						if (ds.getColName(i).equals(FieldName.get(f))) {
							canUseFieldMap.put(canUseFieldMap.size() + 1, i);
						}
					}
				}
			}
			sb.append("</COLTYPE>\n");
			// For every dataset column, not just the accepted ones, the set of
			// String.valueOf(cell) is stored under the column name; nulls become the text "null".
			// For example, a region column with rows N, S, N yields {"N","S"}. This replaces any
			// expand map set earlier, for instance by setFieldSetInfo.
			Map setExpandMap = new HashMap<String, Set<String>>();
			for (int m = 1; m <= ds.getColCount(); m++) {
				Set<String> fieldValueSet = new HashSet<String>();
				for (int n = 1; n <= ds.getRowCount(); n++) {
					String str = String.valueOf(ds.getData(n, m));
					fieldValueSet.add(str);
				}
				setExpandMap.put(fieldNameList.get(m - 1), fieldValueSet);
			}
			pi.setExpand(setExpandMap);
			int flushPerLine = 1000;
			for (int k = 1; k <= ds.getRowCount(); k++) {
				sb.append("<ROW>\n");
				for (int f = 1; f <= canUseFieldMap.size(); f++) {

					int typeNum = ds.getColType()[canUseFieldMap.get(f)];
					Object value = ds.getData(k, canUseFieldMap.get(f));
					if (value == null) {
						value = getDefaultValueByType(typeNum);
					}
					String tempValue = replaceSpecialChar(value);
					sb.append("<COL>" + tempValue + "</COL>\n");
				}
				sb.append("</ROW>\n");
			}

			sb.append("</ROWS>");
			// The updated PivotInfo is put back into the session before the file is written, so
			// the expand data is saved even if the write then fails.
			req.getSession().setAttribute(PivotId, pi);
			OutputStream os = dataWriter.getOutputStream(NGRPathUtils
					.getTempDataSetXMLFilePath()
					+ PivotId + ".xml");
			os.write(sb.toString().getBytes("UTF-8"));
			os.close();
			dataWriter.close();
		} catch (Exception ioe) {

			System.out.println("[Error:] 输出数据集临时文件出错！");
			ioe.printStackTrace();
		}
	}

	/**
	 * 简单SQL交叉报表，写数据集数据成xml格式
	 * 
	 * @param ds
	 * @param PivotId
	 * @param dataWriter
	 * @param FieldName
	 * @throws JSONException
	 */
	private static void writePivotDataXmlWithWidth(DataSet ds, String PivotId,
			IDataWriter dataWriter, List aliasList, List widthList,
			List<String> FieldName, String dataSourceName,
			HttpServletRequest req) throws JSONException {
		// Used for SQL datasets assembled by buildSqlDataSetConfig. Each COL in COLNAME gets its
		// width from widthList at the column's position instead of the fixed 25, and it updates
		// the session PivotInfo's expand map the same way writePivotDataXml does.
		try {
			PivotInfo pi = (PivotInfo) req.getSession().getAttribute(PivotId);
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sb.append("<ROWS>\n<COLNAME>\n");

			AliasManager am = AliasManager.getInstance();
			String lang = am.getDefAlias();
			IAliasManager alMgr = AliasManagerUtils.newAliasManager();
			List fieldNameList = new ArrayList<String>();
			for (int i = 1; i <= ds.getColCount(); i++) {
				boolean isCanUseField = AloneUtils.isFieldCanUse(FieldName, ds,
						i, req, dataSourceName);
				if (isCanUseField) {
					String alias = alMgr.getDSFieldAlias(lang, dataSourceName, ds
							.getDataSetName(), ds.getColName(i));
					sb.append(
							"<COL alias=\""
									+ (("".equals(alias)) ? ds.getColName(i)
											: alias) + "\" width=\""
									+ widthList.get(i - 1) + "\">").append(
							ds.getColName(i)).append("</COL>");
				}
				fieldNameList.add(ds.getColName(i));
			}
			// The alias manager is released as soon as the header is built; the rest of the method
			// does not need it.
			alMgr.release();
			sb.append("</COLNAME>\n");
			sb.append("<COLTYPE>\n");
			Map<Integer, Integer> canUseFieldMap = new HashMap<Integer, Integer>();
			for (int i = 1; i <= ds.getColCount(); i++) {
				boolean isCanUseField = AloneUtils.isFieldCanUse(FieldName, ds,
						i, req, dataSourceName);
				if (isCanUseField) {
					sb.append("<COL>").append(ds.getColType()[i])
							.append("</COL>");
					for (int f = 0; f < FieldName.size(); f++) {
						if (ds.getColName(i).equals(FieldName.get(f))) {
							canUseFieldMap.put(canUseFieldMap.size() + 1, i);
						}
					}
				}
			}
			sb.append("</COLTYPE>\n");
			Map setExpandMap = new HashMap<String, Set<String>>();
			for (int m = 1; m <= ds.getColCount(); m++) {
				Set<String> fieldValueSet = new HashSet<String>();
				for (int n = 1; n <= ds.getRowCount(); n++) {
					String str = String.valueOf(ds.getData(n, m));
					fieldValueSet.add(str);
				}
				setExpandMap.put(fieldNameList.get(m - 1), fieldValueSet);
			}
			pi.setExpand(setExpandMap);
			int flushPerLine = 1000;
			for (int k = 1; k <= ds.getRowCount(); k++) {
				sb.append("<ROW>\n");
				for (int f = 1; f <= canUseFieldMap.size(); f++) {

					int typeNum = ds.getColType()[canUseFieldMap.get(f)];
					Object value = ds.getData(k, canUseFieldMap.get(f));
					if (value == null) {
						value = getDefaultValueByType(typeNum);
					}
					String tempValue = replaceSpecialChar(value);
					sb.append("<COL>" + tempValue + "</COL>\n");
				}
				sb.append("</ROW>\n");
			}
			sb.append("</ROWS>");
			req.getSession().setAttribute(PivotId, pi);
			OutputStream os = dataWriter.getOutputStream(NGRPathUtils
					.getTempDataSetXMLFilePath()
					+ PivotId + ".xml");
			os.write(sb.toString().getBytes("UTF-8"));
			os.close();
			dataWriter.close();
		} catch (Exception ioe) {
			System.out.println("[Error:] 输出数据集临时文件出错！");
			ioe.printStackTrace();
		}
	}

	/**
	 * 解析数据集定义文件，返回根节点
	 * 
	 * @param is
	 * @return
	 */
	public static Element getRootElementByDatasetDefine(InputStream is) {
		// Parses a dataset-definition stream as UTF-8 with a non-validating builder. Failures are
		// printed and return null, and the callers dereference the result directly.
		Element rootElement = null;
		try {
			SAXBuilder builder = new SAXBuilder(false);
			Document doc = builder.build(new InputStreamReader(is, "UTF-8"));
			rootElement = doc.getRootElement();
		} catch (UnsupportedEncodingException uee) {
			System.out.println("[Error:] 字符集转换出错！");
			uee.printStackTrace();
		} catch (JDOMException jdome) {
			System.out.println("[Error:] 解析XML文件出错！");
			jdome.printStackTrace();
		} catch (IOException jdome) {
			System.out.println("[Error:] 解析XML文件出错！");
			jdome.printStackTrace();
		}

		return rootElement;

	}

	/**
	 * 初始化交叉报表
	 * 
	 * @param pInfo
	 * @param infoRootElement
	 * @return
	 * @throws Exception
	 */
	public static PivotInfo modifyPivotInfo(PivotInfo pInfo,
			Element infoRootElement) throws Exception {
		// Fills the field title map, the field data-type map and the target field list from a
		// parsed definition. fieldTitleMap must be present, because parseFieldTitleMap
		// dereferences it; targetEntryMap may be absent.
		Object[] fieldInfoArray = parseFieldTitleMap(infoRootElement);

		pInfo.setFieldTitleEntry((Map<String, String>) fieldInfoArray[0]);
		pInfo.setFieldDataTypeEntry((Map<String, String>) fieldInfoArray[1]);
		pInfo.setTargetFields(parseTargetFields(infoRootElement));

		return pInfo;
	}

	/**
	 * 解析字段别名
	 * 
	 * @param infoRootElement
	 * @return
	 */
	private static Object[] parseFieldTitleMap(Element infoRootElement) {
		// Returns two maps keyed by field and packed as [0] field → title and [1] field →
		// dataType. When a field appears twice, the later entry wins in both maps.
		Object[] rlt = new Object[2];
		Map<String, String> fieldTitleMap = new HashMap<String, String>();
		Map<String, String> fieldDataTypeMap = new HashMap<String, String>();

		Element fieldTitlElement = infoRootElement.getChild("fieldTitleMap");
		List fieldTitleList = fieldTitlElement.getChildren("fieldTitleEntry");
		for (int i = 0; i < fieldTitleList.size(); i++) {
			Element fieldTitle = (Element) fieldTitleList.get(i);
			String field = fieldTitle.getAttributeValue("field");
			String title = fieldTitle.getAttributeValue("title");
			String dataType = fieldTitle.getAttributeValue("dataType");
			fieldTitleMap.put(field, title);
			fieldDataTypeMap.put(field, dataType);
		}

		rlt[0] = fieldTitleMap;
		rlt[1] = fieldDataTypeMap;
		return rlt;
	}

	/**
	 * 生成交叉报表配置文件目标字段信息
	 * 
	 * @param pivot
	 * @param sb
	 */
	private static void appendTargetEntries(PivotInfo pivot, StringBuffer sb) {

		// Writes each target as field, exp and dataType attributes, in list order;
		// parseTargetFields reads the same shape back. getTargetFields must not be null, because
		// the loop iterates it directly.
		sb.append("<targetEntryMap>\n");
		List<String[]> targetList = pivot.getTargetFields();
		for (String[] temp : targetList) {

			sb.append("<targetEntry field=\"" + temp[0] + "\" exp=\"" + temp[1]
					+ "\" dataType=\"" + temp[2] + "\"  />\n");
		}

		sb.append("</targetEntryMap>\n");
	}

	/**
	 * 设置交叉报表字段集合
	 * 
	 * @param pivot
	 * @param element
	 * @return
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static PivotInfo setFieldSetInfo(PivotInfo pivot, Element element,
			HttpServletRequest req) throws Exception {
		// set row dimension field
		Element rowDims = element.getChild("rowDims");
		// showTotal, showStat and statPosition are read as raw attribute strings; a missing
		// attribute is passed as null.
		if (rowDims != null) {
			StatDimInfo rowStats = new StatDimInfo(rowDims
					.getAttributeValue("showTotal"), rowDims
					.getAttributeValue("showStat"), rowDims
					.getAttributeValue("statPosition"));

			pivot.setRowStatdimInfo(rowStats);
		}

		// set col dimension field
		Element colDims = element.getChild("colDims");
		if (colDims != null) {
			StatDimInfo colStats = new StatDimInfo(colDims
					.getAttributeValue("showTotal"), colDims
					.getAttributeValue("showStat"), colDims
					.getAttributeValue("statPosition"));
			pivot.setColStatdimInfo(colStats);
		}

		String datasetAll = "";

		// existData ends up reflecting only the last row dimension, because each non-marker dim
		// resets it to false. In the column loop, a non-marker column dim clears the data-field
		// flag when existData is false. So a row-side Pivot_data marker survives only if it is the
		// last row dim, which is where savePivotDefine writes it.
		boolean existData = false;
		List rowDimList = new ArrayList();
		if (rowDims != null) {
			List rowList = rowDims.getChildren("dim");
			for (int i = 0; i < rowList.size(); i++) {

				Element row = (Element) rowList.get(i);
				// Pivot_data is a marker for the position of the data (statistic) fields, not a
				// real field: it sets the flag and the side, and creates no DimField.
				if (row.getAttributeValue("field").equals("Pivot_data")) {
					pivot.setExistDataField(true);
					pivot.setDataFieldPosition("row");
					existData = true;
				} else {
					existData = false;
					String fieldAlias = row.getAttributeValue("field");
					String fieldName = row.getAttributeValue("fieldValue");
					String widthStr = row.getAttributeValue("width");
					String dataTypeNum = row.getAttributeValue("dataTypeNum");
					String format = row.getAttributeValue("format");
					String statExp = row.getAttributeValue("statExp");
					String dispExp = row.getAttributeValue("dispExp");

					String dispDataset = row.getAttributeValue("dispDataset");
					// The trailing comma of the display-dataset list is removed, and non-empty
					// lists are accumulated into datasetAll, which later decides which extra
					// datasets to load.
					dispDataset = NGRStringUtils.deleteLastLetter(dispDataset,
							",");
					String dispDatasetAlias = row
							.getAttributeValue("dispDatasetAlias");
					dispDatasetAlias = NGRStringUtils.deleteLastLetter(
							dispDatasetAlias, ",");
					if (!"".equals(dispDataset)) {
						datasetAll += dispDataset + ",";
					}

					String order = row.getAttributeValue("order");
					// An empty order becomes "desc"; a missing attribute stays null. An empty or
					// missing nullValue becomes a fixed placeholder label.
					if ("".equals(order)) {
						order = "desc";
					}
					String nullValue = row.getAttributeValue("nullValue");
					if (nullValue == null || "".equals(nullValue)) {
						nullValue = "未知";
					}
					String href = row.getAttributeValue("href");
					String param = row.getAttributeValue("param");
					String exp = row.getAttributeValue("exp");
					String skipMode = row.getAttributeValue("skipMode");
					// Width defaults to 30. Empty text or the text "null" in any case counts as
					// absent; anything else must parse as an int, or NumberFormatException
					// propagates.
					int width = 30;
					if (widthStr != null && !"".equals(widthStr)
							&& !"null".equals(widthStr.toLowerCase())) {
						width = Integer.parseInt(widthStr);
					}
					DimField df = new DimField(fieldName, fieldAlias, format,
							statExp, dispDataset, dispExp, order, dataTypeNum,
							nullValue, width);
					df.setDispDatasetAlias(dispDatasetAlias);
					df.setHref(href);
					df.setParam(param);
					df.setExp(exp);
					df.setSkipMode(skipMode);
					rowDimList.add(df);
				}
			}
			pivot.setRowDimFields(rowDimList);
		}
		List colDimList = new ArrayList();
		if (colDims != null) {
			List colList = colDims.getChildren("dim");
			for (int i = 0; i < colList.size(); i++) {

				Element col = (Element) colList.get(i);
				// The same marker and field rules apply to column dimensions, with the data field
				// placed on the col side.
				if (col.getAttributeValue("field").equals("Pivot_data")) {
					pivot.setExistDataField(true);
					pivot.setDataFieldPosition("col");
				} else {
					if (!existData) {
						pivot.setExistDataField(false);
					}
					String fieldAlias = col.getAttributeValue("field");
					String fieldName = col.getAttributeValue("fieldValue");
					String widthStr = col.getAttributeValue("width");
					String dataTypeNum = col.getAttributeValue("dataTypeNum");
					String format = col.getAttributeValue("format");
					String statExp = col.getAttributeValue("statExp");
					String dispExp = col.getAttributeValue("dispExp");

					String dispDataset = col.getAttributeValue("dispDataset");
					dispDataset = NGRStringUtils.deleteLastLetter(dispDataset,
							",");
					String dispDatasetAlias = col
							.getAttributeValue("dispDatasetAlias");
					dispDatasetAlias = NGRStringUtils.deleteLastLetter(
							dispDatasetAlias, ",");
					if (!"".equals(dispDataset)) {
						datasetAll += dispDataset + ",";
					}

					String order = col.getAttributeValue("order");
					if ("".equals(order)) {
						order = "desc";
					}
					String nullValue = col.getAttributeValue("nullValue");

					if (nullValue == null || "".equals(nullValue)) {
						nullValue = "未知";
					}
					String href = col.getAttributeValue("href");
					String param = col.getAttributeValue("param");
					String exp = col.getAttributeValue("exp");
					String skipMode = col.getAttributeValue("skipMode");
					int width = 30;
					if (widthStr != null && !"".equals(widthStr)
							&& !"null".equals(widthStr.toLowerCase())) {
						width = Integer.parseInt(widthStr);
					}
					DimField df = new DimField(fieldName, fieldAlias, format,
							statExp, dispDataset, dispExp, order, dataTypeNum,
							nullValue, width);
					df.setDispDatasetAlias(dispDatasetAlias);
					df.setHref(href);
					df.setParam(param);
					df.setExp(exp);
					df.setSkipMode(skipMode);
					colDimList.add(df);
				}
			}
			pivot.setColDimFields(colDimList);
		}
		List statDimList = new ArrayList();
		Element stats = element.getChild("stats");
		if (stats != null) {
			List statsList = stats.getChildren("dim");
			for (int i = 0; i < statsList.size(); i++) {
				Element stat = (Element) statsList.get(i);
				String fieldName = stat.getAttributeValue("field");
				String fieldValue = stat.getAttributeValue("fieldValue");
				String widthStr = stat.getAttributeValue("width");
				String dataTypeNum = stat.getAttributeValue("dataTypeNum");
				String format = stat.getAttributeValue("format");
				String statExp = stat.getAttributeValue("statExp");
				String dispExp = stat.getAttributeValue("dispExp");

				String dispDataset = stat.getAttributeValue("dispDataset");
				dispDataset = NGRStringUtils
						.deleteLastLetter(dispDataset, ",");
				String dispDatasetAlias = stat
						.getAttributeValue("dispDatasetAlias");
				dispDatasetAlias = NGRStringUtils.deleteLastLetter(
						dispDatasetAlias, ",");
				if (!"".equals(dispDataset)) {
					datasetAll += dispDataset + ",";
				}
				String alarmExp = stat.getAttributeValue("alarmExp");
				String alarmForeColor = stat
						.getAttributeValue("alarmForeColor");
				String alarmBackColor = stat
						.getAttributeValue("alarmBackColor");
				String styleString = stat.getAttributeValue("styleString");
				// The 100 initial value is always overwritten: a valid width parses, and every
				// other case sets 30.
				int width = 100;
				if (widthStr != null && !"".equals(widthStr)
						&& !"null".equals(widthStr.toLowerCase())) {
					width = Integer.parseInt(widthStr);
				} else {
					width = 30;
				}
				StatField sf = new StatField(fieldValue, format, statExp,
						alarmExp, alarmForeColor, alarmBackColor, dispExp,
						dispDataset, dataTypeNum, fieldName, width, styleString);
				sf.setDispDatasetAlias(dispDatasetAlias);
				statDimList.add(sf);
			}
			pivot.setStatFields(statDimList);
		}
		// Filter values are copied into both the filter map and the expand map. An expand element
		// for the same field then overrides the copied filter value, because it is put later.
		Map expandMap = new HashMap();
		Map filtMap = new HashMap();
		Element filtrate = element.getChild("filtrate");
		if (filtrate != null) {

			if (filtrate.getChildren("dim") != null) {
				List filterList = filtrate.getChildren("dim");
				for (int i = 0; i < filterList.size(); i++) {
					Element dim = (Element) filterList.get(i);
					String field = dim.getAttributeValue("field");
					String filtValue = dim.getText();
					filtMap.put(field, filtValue);
					expandMap.put(field, filtValue);
				}
			}
			pivot.setFiltrate(filtMap);
		}

		if (element.getChild("expand") != null) {
			Element expands = element.getChild("expand");
			if (expands.getChildren("dim") != null) {
				List expandList = expands.getChildren("dim");
				for (int i = 0; i < expandList.size(); i++) {
					Element dim = (Element) expandList.get(i);
					String field = dim.getAttributeValue("field");
					String expandValue = dim.getText();
					expandMap.put(field, expandValue);
				}
			}
		}
		pivot.setExpand(expandMap);

		Map datasetMap = new HashMap();
		String mainDataSet = pivot.getMainDatasetName();
		// Display datasets are deduplicated with a set, and each one other than the main dataset
		// is loaded from the dataset directory with its name used directly as the file name. It is
		// then built by its type attribute with an empty pivot id and a null writer. An
		// unrecognised type stores a null config. The SQL, custom, procedure and complex-SQL
		// builders also append their parameters to the pivot.
		if (!"".equals(datasetAll)) {
			datasetAll = NGRStringUtils.deleteLastLetter(datasetAll, ",");
			String[] datasets = datasetAll.split(",");

			Set datasetSet = new HashSet();
			for (int i = 0; i < datasets.length; i++) {
				datasetSet.add(datasets[i]);
			}
			Iterator it = datasetSet.iterator();
			while (it.hasNext()) {
				String datasetName = String.valueOf(it.next());
				if (!datasetName.equals(mainDataSet)) {
					IDataReader pdr = IOManagerUtils.getReader();
					InputStream is = pdr.getInputStream(NGRPathUtils
							.getDataSetXMLFilePath()
							+ datasetName);
					pdr.close();
					Element rootElement = getRootElementByDatasetDefine(is);
					String type = rootElement.getAttributeValue("type");
					DataSetConfig dscf = null;
					if (type.equals("sql")) {
						dscf = buildSqlDataSetConfig(rootElement, "", pivot,
								null, mainDataSet, req);
					} else if ("custom".equals(type)) {
						dscf = buildCustomDataSetConfig(rootElement, "", pivot,
								null, mainDataSet, req);
					} else if ("xml".equals(type)) {
						dscf = buildXmlDataSetConfig(rootElement, "", null,
								mainDataSet, req);
					} else if ("proc".equals(type)) {
						dscf = buildProcDataSetConfig(rootElement, "", pivot,
								null, mainDataSet, req);
					} else if ("complexsql".equals(type)) {
						dscf = buildComplexSqlDataSetConfig(rootElement, "",
								pivot, null, mainDataSet, req);
					} else if ("builtIn".equals(type)) {
						dscf = buildBuiltinDataSetConfig(rootElement, "", pivot,
								null, mainDataSet, req);
					} else if ("txt".equals(type)) {
						dscf = buildTxtDataSetConfig(rootElement, "", pivot,
								null, mainDataSet, req);
					}
					datasetMap.put(datasetName, dscf);
				}
			}
		} else {
			// With no display datasets, the main dataset's config is cast to SQLDataSetConfig, so
			// this path requires the main dataset to be an SQL dataset.
			pivot.setNoDataFilterSql(((SQLDataSetConfig) pivot.getDataSets()
					.get(mainDataSet)).getSQL());
		}
		// The main config is copied across last, so the new map holds only the main dataset and
		// the display datasets; it replaces the old map entirely.
		datasetMap.put(mainDataSet, pivot.getDataSets().get(mainDataSet));
		pivot.setDataSets(datasetMap);

		return pivot;
	}

	/**
	 * save pivot info to target xml
	 * 
	 * @param pivot
	 * @param defineName
	 * @param filePath
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void savePivotDefine(PivotInfo pivot, String defineName,
			String filePath) {
		// Serializes a PivotInfo into the element layout that genPivotInfoFromInputStream and
		// setFieldSetInfo read. Most values are concatenated without escaping; replaceSpecialChar
		// is applied only to alarmExp, filter values and expand values.
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<pivot>\n");
		sb.append("<title>" + pivot.getTitle() + "</title>\n");
		sb
				.append("<buttomTitle>" + pivot.getButtomTitle()
						+ "</buttomTitle>\n");
		sb.append("<rowHeight>" + pivot.getRowHeight() + "</rowHeight>\n");
		sb.append("<colWidth>" + pivot.getColWidth() + "</colWidth>\n");
		sb.append("<units>" + pivot.getUnit() + "</units>\n");
		sb.append("<style>" + pivot.getStyle() + "</style>\n");

		sb.append("<mainDataset>" + pivot.getMainDatasetName()
				+ "</mainDataset>\n");
		sb.append("<datasetType>" + pivot.getDatasetType() + "</datasetType>\n");
		sb.append("<canPick>" + pivot.getCanPick() + "</canPick>\n");
		sb.append("<canFilter>" + pivot.getCanFilter() + "</canFilter>\n");
		sb.append("<canAggregate>" + pivot.getCanAggregate()
				+ "</canAggregate>\n");
		sb.append("<dbType>" + pivot.getDbType() + "</dbType>\n");
		sb.append("<realDataset>" + pivot.getRealDataset() + "</realDataset>\n");
		sb.append("<DAUC>" + pivot.getDauc() + "</DAUC>\n");

		// The main dataset must be in getDataSets(); its data source name is used for the file
		// lookup of every dataset below.
		DataSetConfig dsc = (DataSetConfig) pivot.getDataSets()
				.get(pivot.getMainDatasetName());
		String dataSourceName = dsc.getDataSourceName();
		sb.append("<mainDataSourceName>" + dataSourceName
				+ "</mainDataSourceName>\n");

		// 打印单元格配置
		sb.append("<pageConfig ");
		sb.append("style=\"" + pivot.getPrintStyle() + "\" ");
		sb.append("rowNum=\"" + pivot.getPrintRowNum() + "\" ");
		sb.append("zoomModel=\"" + pivot.getZoomModel() + "\" ");
		sb.append("PT=\"" + pivot.getPT() + "\" ");
		sb.append("PB=\"" + pivot.getPB() + "\" ");
		sb.append("PL=\"" + pivot.getPL() + "\" ");
		sb.append("PR=\"" + pivot.getPR() + "\" ");
		sb.append("paper=\"" + pivot.getPrintPaper() + "\" ");
		sb.append("paperWidth=\"" + pivot.getPrintPaperWidth() + "\" ");
		sb.append("paperHeight=\"" + pivot.getPrintPaperHeight() + "\" ");
		sb.append("orientation=\"" + pivot.getPrintOrientation() + "\" />\n");

		Map datasetmap = pivot.getDataSets();

		// Each dataset's definition file is inlined into the pivot document. Its first line is
		// dropped when it contains "encoding" (an XML declaration), so the output carries a single
		// declaration. A missing file prints an error, and that dataset is left out.
		Iterator itera = datasetmap.keySet().iterator();
		IDataReader pdr = IOManagerUtils.getReader();
		while (itera.hasNext()) {
			InputStream is = pdr.getInputStream(NGRPathUtils
					.getDataSetXMLFilePath()
					+ AloneUtils.getDataSetConfigName(dataSourceName, itera
							.next().toString()));
			if (is != null) {
				try {
					BufferedReader tBufferedReader = new BufferedReader(
							new InputStreamReader(is, "UTF-8"));
					StringBuffer tStringBuffer = new StringBuffer();
					String sTempOneLine = "";
					int m = 0;
					while ((sTempOneLine = tBufferedReader.readLine()) != null) {
						if (m == 0) {
							if (sTempOneLine.indexOf("encoding") == -1) {
								tStringBuffer.append(sTempOneLine);
							}
						} else {
							tStringBuffer.append(sTempOneLine);
						}
						tStringBuffer.append("\n");
						m++;
					}
					sb.append(new String(tStringBuffer.toString()) + "\n");
					tBufferedReader.close();
					is.close();
				} catch (IOException ioe) {
					System.out.println("[Error]: 读取数据集文件出错！");
					ioe.printStackTrace();
				}
			} else {
				System.out.println("[Error]: 读取数据集文件出错！");
			}
		}
		pdr.close();

		// param message
		sb.append("<querys>");
		// The common-query configuration is trimmed and Base64-encoded, matching the decode in
		// genPivotInfoFromInputStream. getCommQueryConfig must not be null.
		sb.append(Base64Util.Base64Encode(pivot.getCommQueryConfig().trim()));
		sb.append("</querys>\n");
		sb.append("<params>\n");
		List<Param> parmasList = pivot.getPivotParams();
		// Names are written with a leading @ removed, so "@year" is saved as "year", and a reload
		// returns the name without it.
		for (int pp = 0; parmasList != null && pp < parmasList.size(); pp++) {
			String pName = parmasList.get(pp).getParamName();
		
			if (pName.indexOf("@") == 0) {
				pName = pName.substring(1, pName.length());
			}
			sb.append("<param name=\"" + pName + "\" type=\""
					+ parmasList.get(pp).getDataType() + "\" value=\""
					+ parmasList.get(pp).getValue() + "\" paramType=\""
					+ parmasList.get(pp).getParamType() + "\" />\n");
		}

		sb.append("</params>\n");

		// save field title map info
		appendFieldTitleMap(pivot, sb);
		appendTargetEntries(pivot, sb);
		// save row dim info
		StatDimInfo rowsdf = pivot.getRowStatdimInfo();
		if (rowsdf != null) {
			sb.append("<rowDims showTotal=\"" + rowsdf.getShowTotal() + "\" "
					+ "showStat=\"" + rowsdf.getShowStat() + "\" "
					+ "statPosition=\"" + rowsdf.getStatPosition() + "\" >\n");

			List rowList = pivot.getRowDimFields();
			for (int i = 0; i < rowList.size(); i++) {
				DimField df = (DimField) rowList.get(i);
				sb.append("<dim field=\"" + df.getFieldAlias() + "\" "
						+ "fieldValue=\"" + df.getFieldName() + "\" " + "width=\""
						+ df.getWidth() + "\" " + "dataTypeNum=\""
						+ df.getDataTypeNum() + "\" " + "format=\""
						+ df.getFormat() + "\" " + "statExp=\""
						+ df.getStatExp() + "\" " + "dispExp=\""
						+ df.getDispExp() + "\" " + "dispDataset=\""
						+ df.getDispDataset() + "\" " + "dispDatasetAlias=\""
						+ df.getDispDatasetAlias() + "\" " + "order=\""
						+ df.getOrder() + "\" " + "nullValue=\""
						+ df.getNullValue() + "\" " + "href=\""
						+ df.getHref() + "\" " + "skipMode=\""
						+ df.getSkipMode() + "\" " + "param=\""
						+ df.getParam() + "\" " + "exp=\"" + df.getExp()
						+ "\" />\n");
			}

			// The Pivot_data marker is written after the real dims on the side named by
			// dataFieldPosition, which keeps the flag set when setFieldSetInfo reloads it.
			if (pivot.isExistDataField()) {
				if ("row".equals(pivot.getDataFieldPosition())) {
					sb.append("<dim field=\"Pivot_data\" />\n");
				}
			}

			sb.append("</rowDims>\n");
		}

		// save col dim info
		StatDimInfo colsdf = pivot.getColStatdimInfo();
		if (colsdf != null) {
			sb.append("<colDims showTotal=\"" + colsdf.getShowTotal() + "\" "
					+ "showStat=\"" + colsdf.getShowStat() + "\" "
					+ "statPosition=\"" + colsdf.getStatPosition() + "\" >\n");

			List colList = pivot.getColDimFields();
			for (int i = 0; i < colList.size(); i++) {
				DimField df = (DimField) colList.get(i);
				sb.append("<dim field=\"" + df.getFieldAlias() + "\" "
						+ "fieldValue=\"" + df.getFieldName() + "\" " + "width=\""
						+ df.getWidth() + "\" " + "dataTypeNum=\""
						+ df.getDataTypeNum() + "\" " + "format=\""
						+ df.getFormat() + "\" " + "statExp=\""
						+ df.getStatExp() + "\" " + "dispExp=\""
						+ df.getDispExp() + "\" " + "dispDataset=\""
						+ df.getDispDataset() + "\" " + "dispDatasetAlias=\""
						+ df.getDispDatasetAlias() + "\" " + "order=\""
						+ df.getOrder() + "\" " + "nullValue=\""
						+ df.getNullValue() + "\" " + "href=\""
						+ df.getHref() + "\" " + "skipMode=\""
						+ df.getSkipMode() + "\" " + "param=\""
						+ df.getParam() + "\" " + "exp=\"" + df.getExp()
						+ "\" />\n");
			}

			if (pivot.isExistDataField()) {
				if ("col".equals(pivot.getDataFieldPosition())) {
					sb.append("<dim field=\"Pivot_data\" />\n");
				}
			}

			sb.append("</colDims>\n");
		}

		// save stats field set
		List statsList = pivot.getStatFields();
		if (statsList != null) {
			sb.append("<stats>\n");
			for (int i = 0; i < statsList.size(); i++) {
				StatField sf = (StatField) statsList.get(i);
				// Among these attributes only alarmExp is escaped, because it holds an expression
				// that may contain <, > or &.
				sb.append("<dim field=\"" + sf.getFieldAlias() + "\" "
						+ "fieldValue=\"" + sf.getFieldName() + "\" " + "width=\""
						+ sf.getWidth() + "\" " + "dataTypeNum=\""
						+ sf.getDataTypeNum() + "\" " + "format=\""
						+ sf.getFormat() + "\" " + "statExp=\""
						+ sf.getStatExp() + "\" " + "dispExp=\""
						+ sf.getDispExp() + "\" " + "dispDataset=\""
						+ sf.getDispDataset() + "\" " + " dispDatasetAlias=\""
						+ sf.getDispDatasetAlias() + "\" " + "alarmExp=\""
						+ replaceSpecialChar(sf.getAlarmExp()) + "\""
						+ " alarmForeColor=\"" + sf.getAlarmForeColor() + "\" "
						+ " alarmBackColor=\"" + sf.getAlarmBackColor() + "\""
						+ " styleString=\"" + sf.getStyleString() + "\""
						+ "/>\n");
			}
			sb.append("</stats>\n");
		}

		Map filtMap = pivot.getFiltrate();
		if (filtMap != null) {
			sb.append("<filtrate>\n");
			Iterator it = filtMap.keySet().iterator();
			while (it.hasNext()) {
				String strKey = it.next().toString();
				sb.append("<dim field=\"" + strKey + "\">"
						+ replaceSpecialChar(filtMap.get(strKey)) + "</dim>\n");
			}
			sb.append("</filtrate>\n");
		}

		// save rows or col expand
		Map expandMap = pivot.getExpand();

		// Each expand value must be a String, because the cast throws otherwise. A trailing comma
		// is dropped before escaping, so "A,B," is written as "A,B".
		if (expandMap != null) {

			sb.append("<expand>\n");

			if (expandMap != null) {
				Iterator ite = expandMap.keySet().iterator();
				while (ite.hasNext()) {
					String key = String.valueOf(ite.next());
					String str = (String) expandMap.get(key);
					if (str.endsWith(",")) {
						str = str.substring(0,str.length()-1);
					}
					str = replaceSpecialChar(str);
					sb.append("<dim field=\"" + key + "\">" + str
							+ "</dim>\n");
				}
			}
			sb.append("</expand>\n");
		}
		sb.append("</pivot>");

		String queryStr = "";
		String queryInfo = sb.toString();
		if (!"".equals(queryInfo)) {
			// The assembled text is parsed with dom4j to find a root-level queryName with
			// isUse="true". A parse failure is only printed, and the file is still written below.
			org.dom4j.Document document = null;
			try {
				document = DocumentHelper.parseText(queryInfo);
				List nodes = document.getRootElement().elements("queryName");
				for (Iterator it = nodes.iterator(); it.hasNext();) {
					org.dom4j.Element queryNameElement = (org.dom4j.Element) it.next();
					if ("true".equals(queryNameElement.attributeValue("isUse"))) {
						queryStr = queryNameElement.element("query").asXML();
						break;
					}
				}
			} catch (DocumentException e) {
				e.printStackTrace();
			}
		}

		IDataWriter idw = IOManagerUtils.getWriter();
		OutputStream os = null;
		try {
			// The output goes to filePath/defineName.xml. The stream is closed in finally, and the
			// writer is closed even if opening or writing failed.
			os = idw.getOutputStream(filePath + "/" + defineName + ".xml");
			if (os != null) {
				os.write(sb.toString().getBytes("UTF-8"));
				os.flush();
			}
		} catch (Exception ioe) {
			System.out.println("[Error]: 输出配置文件出错！");
			ioe.printStackTrace();
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			idw.close();
		}
	}

	/**
	 * 解析出各字段
	 * 
	 * @param infoRootElement
	 * @return
	 */
	private static List<String[]> parseTargetFields(Element infoRootElement) {
		// Reverses appendTargetEntries: each targetEntry becomes {field, exp, dataType}, in
		// document order. An absent targetEntryMap gives an empty list.
		List<String[]> rlt = new ArrayList<String[]>();
		Element targetElement = infoRootElement.getChild("targetEntryMap");
		if (targetElement != null) {
			List targetValueList = targetElement.getChildren("targetEntry");

			for (int i = 0; i < targetValueList.size(); i++) {
				Element targetTitle = (Element) targetValueList.get(i);
				String field = targetTitle.getAttributeValue("field");
				String exp = targetTitle.getAttributeValue("exp");
				String dataType = targetTitle.getAttributeValue("dataType");
				rlt.add(new String[] { field, exp, dataType });
			}
		}

		return rlt;

	}

	/**
	 * 生成交叉报表配置文件字段别名信息
	 * 
	 * @param pivot
	 * @param sb
	 */
	private static void appendFieldTitleMap(PivotInfo pivot, StringBuffer sb) {
		// The block is written only when a title map exists. The data type is looked up in the
		// second map by the same key and is written as "null" when that key is missing.
		Map<String, String> titleMap = pivot.getFieldTitleEntry();
		Map<String, String> dataTypeMap = pivot.getFieldDataTypeEntry();
		if (titleMap != null) {

			sb.append("<fieldTitleMap>\n");

			for (Map.Entry<String, String> entry : titleMap.entrySet()) {
				sb.append("<fieldTitleEntry field=\"" + entry.getKey()
						+ "\" title=\"" + entry.getValue() + "\" dataType=\""
						+ dataTypeMap.get(entry.getKey()) + "\" />\n");
			}

			sb.append("</fieldTitleMap>\n");
		}
	}

	/**
	 * Fetch the dataset file and returns it's type sql,custom ,builtIn,xml..
	 * 
	 * @param fileName
	 * @param filePath
	 * @param sc
	 * @param req
	 * @param fileType
	 * @return
	 * @throws Exception
	 */
	public static String getDatasetFileType(String fileName, String filePath,
			ServletContext sc, HttpServletRequest req, int fileType)
			throws Exception {
		// Reads filePath/fileName.xml and throws when the reader returns no stream. The other
		// outcomes depend on fileType. FILE_TYPE_DATASET returns the root's type attribute.
		// FILE_TYPE_CONFIG returns the type of the dataset element whose name matches mainDataset,
		// and the last match wins. Any other fileType returns "". A parse failure leaves the root
		// null, and the dereference throws.
		String type = "";
		IDataReader pdr = IOManagerUtils.getReader();
		InputStream is = pdr.getInputStream(filePath + "/" + fileName + ".xml");
		pdr.close();
		if (is == null) {
			throw new Exception("交叉报表配置文件未找到,请确认是否已保存报表。");
		}

		Element rootElement = getRootElementByDatasetDefine(is);
		if (AReportService.FILE_TYPE_DATASET == fileType) {
			type = rootElement.getAttributeValue("type");
		} else if (AReportService.FILE_TYPE_CONFIG == fileType) {
			String mainDatasetName = rootElement.getChildText("mainDataset");
			List<Element> datasetList = rootElement.getChildren("dataset");
			for (int i = 0; i < datasetList.size(); i++) {
				Element datasetElement = datasetList.get(i);
				if (datasetElement.getAttributeValue("name").equals(
						mainDatasetName)) {
					type = datasetElement.getAttributeValue("type");
				}
			}
		}
		return type;
	}

	/**
	 * 返回xml格式的字段数据对象
	 * 
	 * @param fieldName
	 * @param req
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	public static String getFieldDataXml(PivotInfo pInfo, String fieldName,
			HttpServletRequest req, String sort, String fileName)
			throws Exception {
		// Produces a <datas> list of the distinct values of one field of the main dataset, for a
		// filter picker. It starts from the unfiltered SQL, resolves macros and ? placeholders,
		// then runs a GROUP BY query on that field.
		StringBuffer sb = new StringBuffer();
		Map<String, DataSetConfig> dataSetMap = pInfo.getDataSets();
		Context ctx = new Context();
		String mainDatasetName = pInfo.getMainDatasetName();
		DataSetConfig mainConfig = dataSetMap.get(mainDatasetName);
		String sql = pInfo.getNoDataFilterSql();
		Map<String,String> macros = pInfo.getMacroMap();
		if (macros != null) {
			Set<String> keys = macros.keySet();
			for (String key : keys) {
				// 值-_-类型；简单SQL数据集的宏只有值
				String[] valueAndType = macros.get(key).split("-_-", -1);
				String macroValue = valueAndType[0];
				String macroType = valueAndType.length > 1 ? valueAndType[1] : "";
				if ("1".equals(macroType)) {
					macroValue = "1=1";
				} 
				sql = sql.replace("${" + key + "}", macroValue);
				ctx.setMacroValue(key, "1=1");
			}
		}
		// Any ${...} still left becomes 1=1. The pattern is greedy, so on one line it spans from
		// the first ${ to the last }: "a ${p} and ${q}" becomes "a 1=1".
		sql = sql.replaceAll("\\$\\{.*\\}", "1=1");
		String dataSourceName = mainConfig.getDataSourceName();
		IDBManager idb = DataManagerUtils.newDBManager();
		DataSource dataSource = idb.getDataSource(dataSourceName);
		
		DataSourceConfig dataSourceConfig = new DataSourceConfig();
		dataSourceConfig.setDBType(dataSource.getDBType());
		dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));

		ctx.setDataSourceConfig(dataSourceName, dataSourceConfig);
		ctx.setConnectionFactory(dataSourceName, dataSource);

		List<Param> paramsList = pInfo.getPivotParams();
		List<Param> commonQueryParamList = new ArrayList<Param>();
		try {
			commonQueryParamList = AloneUtils
					.getPivotParamsValueByCommonqueryFile(fileName);
		} catch (JSONException e) {
			System.out.println("字段过滤解析通用查询配置文件出错!");
			e.printStackTrace();
		}

		SQLDataSetConfig ssc = new SQLDataSetConfig();

		// Values from the common-query file override pivot parameter values with the same name
		// when they are non-empty. This changes the PivotInfo's own Param objects. getPivotParams
		// must not be null.
		for (int i = 0; i < paramsList.size(); i++) {
			Param frp = paramsList.get(i);
			for (int j = 0; j < commonQueryParamList.size(); j++) {
				Param tfrp = commonQueryParamList.get(j);
				if (frp.getParamName().equals(tfrp.getParamName())) {
					String paramValue = tfrp.getValue();
					if (paramValue != null && !"".equals(paramValue)) {
						frp.setValue(paramValue);
					}
				}
			}
		}
		List dataSetParamList = DataSetTools.getDataSetParams(dataSourceName,
				pInfo.getMainDatasetName(), true, req);
		sql = replaceParamPlaceholders(sql, dataSetParamList, paramsList);
		List<Object> dataList = new ArrayList<Object>();
		try {
			List<String> usableFields = getCanUseDatasetField(dataSourceName,
					mainDatasetName, req);
			// The query runs only when fieldName is one of the dataset's usable fields; otherwise
			// dataList stays empty and the result is an empty <datas> element.
			if (usableFields.contains(fieldName)) {
				dataList = queryDistinctValues(fieldName, sql, dataSource);
			}
		} catch (Exception e) {
			System.out.println("字段过滤获得数据值出错!");
			e.printStackTrace();
		}

		// The data source is disconnected after the query and closed if it is still open; the DB
		// manager is released next.
		if (dataSource != null) {
			dataSource.disConnect();
			if (!dataSource.isClosed()) {
				dataSource.close();
			}
		}
		idb.release();
		// useData is the empty string here, so usedataList stays empty and every value goes
		// through the first branch, marked filter="false".
		String useData = "";
		List<String> usedataList = new ArrayList<String>();
		if (!"".equals(useData) && null != useData) {
			useData = NGRStringUtils.deleteLastLetter(useData, ",");
			String[] datas = useData.split(",");
			for (int n = 0; n < datas.length; n++) {
				usedataList.add(datas[n]);
			}
		}

		// write xml
		sb = new StringBuffer();
		sb.append("<datas>\n");
		if (dataList != null) {
			for (int mi = 0; mi < dataList.size(); mi++) {
				if (usedataList.size() == 0) {
					String tempValue = replaceSpecialChar(dataList.get(mi));
					sb.append("<data filter=\"false\">" + tempValue
							+ "</data>\n");
				} else {
					boolean hasExi = false;
					for (int ni = 0; ni < usedataList.size(); ni++) {
						if (dataList.get(mi) == null
								&& "null".equals(usedataList.get(ni))) {
							hasExi = true;
						}
						if (dataList.get(mi) != null
								&& usedataList.get(ni) != null
								&& dataList.get(mi).toString().equals(
										usedataList.get(ni).toString())) {
							hasExi = true;
						}
					}
					if (hasExi) {
						sb.append("<data filter=\"false\">");
					} else {
						sb.append("<data filter=\"true\">");
					}
					String tempValue = replaceSpecialChar(dataList.get(mi));
					sb.append(tempValue).append("</data>\n");
				}
			}
		} else {
			sb.append("<data filter=\"false\">没有数据</data>\n");
		}
		sb.append("</datas>\n");
		return sb.toString();
	}

	/**
	 * 获得数据
	 * 
	 * @param sql
	 * @param datasource
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
	private static List<Object> queryDistinctValues(String fieldName,
			String sql, DataSource datasource) throws Exception {
		// Wraps the query as a derived table and groups by the field. For example, field region
		// over "select * from t" becomes " SELECT region from (select * from t ) GROUP BY region".
		// Any exception is printed and swallowed, and the values read so far are returned.
		List dataList = new ArrayList();
		String newSql = " SELECT " + fieldName + " from (" + sql
				+ " ) GROUP BY " + fieldName;
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = datasource.getARQConnect().getConnection();
			ps = con.prepareStatement(newSql);
			rs = ps.executeQuery();
			while (rs.next()) {
				dataList.add(rs.getObject(fieldName));
			}

			if (ps != null) {
				ps.close();
			}
			if (rs != null) {
				rs.close();
			}
			if (con != null) {
				if (!con.isClosed()) {
					con.close();
				}
			}
		} catch (Exception e) {
			System.out.println("字段过滤连接关闭异常");
		} finally {
			// The finally block closes the connection again if it is still open, which covers the
			// exception path.
			if (con != null) {
				if (!con.isClosed()) {
					con.close();
				}
			}
		}
		return dataList;
	}

	/**
	 * 获得数据
	 * 
	 * @param sql
	 * @param datasource
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	private static List<Object> queryDistinctValuesWithContext(Context ctx,
			String fieldName, String sql, DataSource datasource)
			throws Exception {
		// Runs the same GROUP BY wrapper through the reporting engine under the temporary dataset
		// name "ds1", so macros and parameters set on ctx apply. It returns column 1 of each
		// result row.
		List<Object> dataList = new ArrayList<Object>();
		String newSql = "SELECT " + fieldName + " FROM (" + sql
				+ " ) GROUP BY " + fieldName;
		// SQL取数

		SQLDataSetFactory ssf = new SQLDataSetFactory();
		SQLDataSetConfig ssc = new SQLDataSetConfig();
		ssc.setName("ds1");
		ssc.setDataSourceName(datasource.getName());
		ssc.setSQL(newSql);
		DataSet ds = DataSetTools.calcDataSet(ctx, ssc, ssf, true);
		int rc = ds.getRowCount();
		for (int i = 1; i <= rc; i++) {
			Object o = ds.getData(i, 1);
			dataList.add(o);
		}
		return dataList;
	}

	/**
	 * 依次用参数值替换sql中的?占位符
	 * 
	 * @param sql
	 * @param paramsList
	 * @param pivotParams
	 * @return
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	private static String replaceParamPlaceholders(String sql,
			List paramsList, List pivotParams) {
		// The original sql is scanned only to count the ? marks. Each replacement looks for the
		// next ? at or after replaceFrom in the rewritten string, so a ? inside an inserted value
		// is never replaced. pivotParams needs at least as many entries as there are ? marks;
		// every ? counts, including one inside a string literal.
		String rlt = sql;
		int count = 0;
		int replaceFrom = 0;
		int index = sql.indexOf("?");
		while (index != -1) {
			index = sql.indexOf("?", index + 1);
			Param frp = (Param) pivotParams.get(count);
			// 交叉表参数（带通用查询的值）有值时用它，否则用数据集参数的值
			String value = frp.getValue() == null || "".equals(frp.getValue()) ? getParamValueSql(paramsList, count, Integer
					.parseInt(frp.getDataType())) : formatParamValue(Integer.parseInt(frp.getDataType()), frp.getValue());
			int pos = rlt.indexOf("?", replaceFrom);
			rlt = rlt.substring(0, pos) + value + rlt.substring(pos + 1);
			replaceFrom = pos + value.length();
			count++;
		}
		return rlt;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static String getParamValueSql(List paramsList, int index, int type) {
		String rlt = "";
		Map map = (Map) paramsList.get(index);
		Set set = map.keySet();
		Iterator iterator = set.iterator();
		if (iterator.hasNext()) {
			rlt = formatParamValue(type, map.get(iterator.next()).toString());
		}
		return rlt;
	}

	/**
	 * 加工参数值
	 * 
	 * @param type
	 *            参数类型值
	 * @param paramValue
	 *            参数值
	 * @return 加工处理过的参数值
	 */
	@SuppressWarnings("unused")
	private static String formatParamValue(int type, String paramValue) {
		// Types 1 to 7 insert a value that parses as a number bare and quote anything else. Types
		// 51 to 61 become a parenthesised list from FastFieldFilterData.formatListValue. Every
		// other type is quoted. Quoting doubles embedded quotes, so O'Brien becomes 'O''Brien'.
		String tempResult = "";
		if (type != 1 && type != 2 && type != 3 && type != 4 && type != 5
				&& type != 6 && type != 7) {
			if (type == 51 || type == 52 || type == 53 || type == 54
					|| type == 55 || type == 56 || type == 57 || type == 61
					|| type == 59 || type == 60 || type == 58) {
				tempResult = "(" + FastFieldFilterData.formatListValue(paramValue) + ")";
			} else {
				tempResult = "'" + paramValue.replace("'", "''") + "'";
			}
		} else {
			if (isNumericLiteral(paramValue)) {
				tempResult = paramValue;
			} else {
				tempResult = "'" + paramValue.replace("'", "''") + "'";
			}
		}
		return tempResult;
	}

	/**
	 * A value counts as numeric when it parses as a BigDecimal after trimming, so "1e3" and " 12 "
	 * both pass. A null value throws rather than returning false.
	 */
	static boolean isNumericLiteral(String value) {
		try {
			new java.math.BigDecimal(value.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 通过数据集的名称和数据源的名称得到该数据集的可用字段
	 * 
	 * @param sourceName
	 * @param setName
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public static List<String> getCanUseDatasetField(String sourceName,
			String setName, HttpServletRequest req) throws Exception {
		// Copies the dataset manager's field list for this request into a new list, then releases
		// the manager.
		List<String> fields = new ArrayList<String>();
		IDataSetManager dsMgr = DataManagerUtils.newDSManager();
		List<String> cols = dsMgr.getDSFields(req, sourceName, setName);
		for (String col : cols) {
			fields.add(col);
		}
		dsMgr.release();
		return fields;
	}

	/**
	 * Desc: 将rat报表报表信息转换为raq格式
	 * 
	 * @param ireport
	 * @return
	 */
	public static ReportDefine rat2Raq(IReport ireport) {
		// Copies a report into a new ReportDefine2 of the same size: row and column property maps
		// plus every cell's value, format, style, borders and link settings. Column cells are
		// copied once, during the pass over row 1. Row and column hidden flags are forced to
		// false. Rows and columns are 1-based, with columns passed as short.
		int rowCount = ireport.getRowCount();
		int colCount = ireport.getColCount();
		ReportDefine rd = new ReportDefine2(rowCount, colCount);
		// set row cell propertiesMap and cell properties
		for (int i = 1; i <= rowCount; i++) {
			IRowCell rowCell = ireport.getRowCell(i);
			IRowCell rowCell2 = rd.getRowCell(i);
			rowCell2.setPropertyMap(rowCell.getPropertyMap());
			for (int j = 1; j <= colCount; j++) {

				if (i == 1) {
					IColCell colCell = ireport.getColCell((short) j);
					IColCell colCell2 = rd.getColCell((short) j);
					colCell2.setPropertyMap(colCell.getPropertyMap());
				}
				INormalCell cell = ireport.getCell(i, (short) j);
				INormalCell cell2 = rd.getCell(i, (short) j);
				cell2.setValue(cell.getValue());
				cell2.setFormat(cell.getFormat());
				cell2.setDispValue(cell.getDispValue());
				cell2.setVisible(cell.isVisible());
				cell2.setRowHidden(false);
				cell2.setColHidden(false);
				cell2.setForeColor(cell.getForeColor());
				cell2.setBackColor(cell.getBackColor());
				cell2.setAdjustSizeMode(cell.getAdjustSizeMode());
				cell2.setTextWrap(cell.getTextWrap());
				cell2.setHAlign(cell.getHAlign());
				cell2.setVAlign(cell.getVAlign());
				cell2.setIndent(cell.getIndent());
				cell2.setFontName(cell.getFontName());
				cell2.setFontSize(cell.getFontSize());
				cell2.setBold(cell.isBold());
				cell2.setItalic(cell.isItalic());
				cell2.setUnderline(cell.isUnderline());
				cell2.setExtendMode(cell.getExtendMode());
				cell2.setLeftHead(cell.getLeftHead());
				cell2.setTopHead(cell.getTopHead());
				cell2.setHyperlink(cell.getHyperlink());
				cell2.setHyperlinkWindow(cell.getHyperlinkWindow());
				cell2.setStretchWhenPaged(cell.isStretchWhenPaged());
				cell2.setBreakPageAfterCol(cell.getBreakPageAfterCol());
				cell2.setBreakPageAfterRow(cell.getBreakPageAfterRow());
				cell2.setSplitted(cell.canSplitted());
				cell2.setVarName(cell.getVarName());
				cell2.setHTMLEvent(cell.getHTMLEvent());
				cell2.setTip(cell.getTip());
				cell2.setNotes(cell.getNotes());
				cell2.setModified(cell.getModified());
				cell2.setMergedArea(cell.getMergedArea());
				cell2.setLBColor(cell.getLBColor());
				cell2.setLBStyle(cell.getLBStyle());
				cell2.setLBWidth(cell.getLBWidth());
				cell2.setTBColor(cell.getTBColor());
				cell2.setTBStyle(cell.getTBStyle());
				cell2.setTBWidth(cell.getTBWidth());
				cell2.setRBColor(cell.getRBColor());
				cell2.setRBStyle(cell.getRBStyle());
				cell2.setRBWidth(cell.getRBWidth());
				cell2.setBBColor(cell.getBBColor());
				cell2.setBBStyle(cell.getBBStyle());
				cell2.setBBWidth(cell.getBBWidth());
			}
		}

		return rd;
	}

	/**
	 * get the used common-query config
	 * 
	 * @param querys
	 * @return String
	 */
	public static String getUseCommonQuery(String querys) {
		// Returns the <query> child of the queryName element marked isUse="true" as XML text, or
		// "" when there is none. The loop does not stop at the first match, so the last marked
		// entry wins. If parsing fails, doc stays null and getRootElement throws.
		String selectedConfig = "";
		StringReader sr = new StringReader(querys);
		InputSource is = new InputSource(sr);
		Document doc = null;
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = builder.build(is);
		} catch (Exception e) {
			System.out.println("[Error:] 通用查询数据出错！");
			e.printStackTrace();
		}

		Element rootElement = doc.getRootElement();
		List<Element> queryNameList = rootElement.getChildren("queryName");
		for (int i = 0; i < queryNameList.size(); i++) {
			Element queryNamElement = queryNameList.get(i);
			String isUse = queryNamElement.getAttributeValue("isUse");
			if ("true".equals(isUse)) {
				StringWriter out = null;
				try {
					XMLOutputter outputter = new XMLOutputter();
					out = new StringWriter();
					outputter.output(queryNameList.get(i).getChild("query"),
							out);
					selectedConfig = out.toString();
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return selectedConfig;
	}

	/***
	 * 解析宏名中的数据源、模式和表名
	 * 
	 * @param macroMap
	 * @return
	 * @throws Exception
	 */
	private static Map<String, String> resolveMacroMap(
			Map<String, String> macroMap) throws Exception {
		Iterator<String> it = macroMap.keySet().iterator();
		IDBManager idb = DataManagerUtils.newDBManager();
		while (it.hasNext()) {
			String keyValue = it.next();
			String filterName = keyValue.split("@")[1];
			String dataSourceName = filterName.split("\\.")[0];
			String schemaName = filterName.split("\\.")[1];
			String tableName = filterName.split("\\.")[2];
			String filterValue = "";
			if (!"".equals(filterValue.trim())) {
				macroMap.put(keyValue, filterValue);
			}
		}
		idb.release();
		return macroMap;
	}

	/***
	 * 生成图表数据
	 * 
	 * @param requestData
	 * @return
	 */
	public static String getGraphData(String requestData) {
		// The request has four ";"-separated parts (rows, cols, stats and data position), each
		// written as "label:v1,v2". The result is "name|cell" references grouped the same way. For
		// rows R1,R2, col C1, stat S1 and data col, it returns "R1|C2,R2|C3;C1|A4;S1|C4".
		if (requestData == null) {
			return null;
		}
		String responseData = "";
		// 请求内容依次为行、列、汇总和数据位置，以分号分隔，各部分以冒号分隔名称与值
		String[] requestArray = requestData.split(";");
		String rowStr = requestArray[0].split(":")[1];
		String[] rowStrArray = rowStr.split(",");
		int rowNum = rowStrArray.length;
		String colStr = requestArray[1].split(":")[1];
		String[] colStrArray = colStr.split(",");
		int colNum = colStrArray.length;
		String statStr = requestArray[2].split(":")[1];
		String[] statStrArray = statStr.split(",");
		int statNum = statStrArray.length;
		String dataStr = requestArray[3].split(":")[1];

		// 定义静态字符串对应的列字母
		if ("col".equals(dataStr)) {
			// For col mode, staticCol = 2 × colNum + 1 and staticRow = 2 × rowNum. Each statistic
			// after the first moves down one row.
			int staticCol = 2 * colNum + 1;
			String staticColStr = toColumnLetter(staticCol);
			// 从横向第2栏开始写行字段内容和字段名称
			for (int i = 1; i <= rowNum; i++) {
				String rowName = rowStrArray[i - 1];
				if (i < rowNum) {
					responseData += rowName + "|" + staticColStr + String.valueOf(2 * i)
							+ ",";
				} else {
					responseData += rowName + "|" + staticColStr
							+ String.valueOf(2 * i - 1) + ";";
				}
			}
			// 从纵向第2栏开始写列字段内容和字段名称
			int staticRow = 2 * rowNum;
			for (int i = 1; i <= colNum; i++) {
				String colName = colStrArray[i - 1];
				if (i < colNum) {
					responseData += colName + "|" + toColumnLetter(2 * i)
							+ staticRow + ",";
				} else {
					responseData += colName + "|" + toColumnLetter(2 * i - 1)
							+ staticRow + ";";
				}
			}
			// 统计字段名称
			for (int i = 1; i <= statNum; i++) {
				String sumField = statStrArray[i - 1];
				if (i < statNum) {
					responseData += sumField + "|" + staticColStr + staticRow
							+ ",";
					staticRow++;
				} else {
					responseData += sumField + "|" + staticColStr + staticRow;
				}
			}
		} else if ("row".equals(dataStr)) {
			// For row mode, staticCol = 2 × colNum and staticRow = 2 × rowNum + 1. Each statistic
			// moves one column right. The same inputs give "R1|B2,R2|B3;C1|A5;S1|B5". Any other
			// data value returns "".
			int staticCol = 2 * colNum;
			String staticColStr = toColumnLetter(staticCol);
			// 从横向第2栏开始写行字段内容和字段名称
			for (int i = 1; i <= rowNum; i++) {
				String rowName = rowStrArray[i - 1];
				if (i < rowNum) {
					responseData += rowName + "|" + staticColStr + String.valueOf(2 * i)
							+ ",";
				} else {
					responseData += rowName + "|" + staticColStr
							+ String.valueOf(2 * i - 1) + ";";
				}
			}

			// 从纵向第2栏开始写列字段内容和字段名称
			int staticRow = 2 * rowNum + 1;
			for (int i = 1; i <= colNum; i++) {
				String colName = colStrArray[i - 1];
				if (i < colNum) {
					responseData += colName + "|" + toColumnLetter(2 * i)
							+ staticRow + ",";
				} else {
					responseData += colName + "|" + toColumnLetter(2 * i - 1)
							+ staticRow + ";";
				}
			}
			// 统计字段名称
			for (int i = 1; i <= statNum; i++) {
				String statName = statStrArray[i - 1];
				if (i < statNum) {
					responseData += statName + "|"
							+ toColumnLetter(staticCol) + staticRow + ",";
					staticCol++;
				} else {
					responseData += statName + "|"
							+ toColumnLetter(staticCol) + staticRow;
				}
			}

		}

		return responseData;
	}

	/***
	 * 计算列代表的字符
	 * 
	 * @param num
	 * @return
	 */
	private static String toColumnLetter(int num) {
		// Maps 1..26 to A..Z; anything else returns null, which is appended to the output as the
		// text "null".
		if (num < 1 || num > 26) {
			return null;
		}
		String resultChar = "";
		String[] charArray = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
				"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
				"V", "W", "X", "Y", "Z" };
		resultChar = charArray[num - 1];

		return resultChar;
	}

	/**
	 * 生成图形报表
	 * 
	 * @param rd
	 * @param graphData
	 * @return
	 */
	public static ReportDefine genGraphReport(ReportDefine rd, String graphData) {
		// Builds a copy of rd that shows only a graph. The copy is made by writing the definition
		// to bytes and reading it back. If that fails, resultRD stays null and addRow throws.
		// graphData is ";"-separated as category, series name, series expression and graph type
		// number.
		if (rd == null || graphData == null) {
			return null;
		}
		ReportDefine resultRD = null;
		// 复制一份ReportDefine对象
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ReportUtils.write(baos, rd);
			byte[] buf = baos.toByteArray();
			ByteArrayInputStream inputStream = new ByteArrayInputStream(buf);
			resultRD = (ReportDefine) ReportUtils.read(inputStream);
			baos.close();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		resultRD.addRow(); // 增加图形显示行
		resultRD.addCol(); // 增加图形显示列
		// The counts are read after addRow and addCol, so rowNum and colNum index the new last row
		// and column, and the loops below stop just before them.
		int rowNum = resultRD.getRowCount();
		int colNum = resultRD.getColCount();
		// 除新增的行和列外全部设为不可见
		for (int i = 1; i < rowNum; i++) {
			IRowCell rowCell = resultRD.getRowCell(i);
			rowCell.setRowVisible(false);
		}
		for (int i = 1; i < colNum; i++) {
			IColCell colCell = resultRD.getColCell((short) i);
			colCell.setColVisible(false);
		}
		// Cells in the new column and the new row are cleared, except the corner cell that will
		// hold the graph.
		for (int row = 1; row < rowNum; row++) {
			resultRD.setCell(row, (short) colNum, null);
		}
		for (int col = 1; col < colNum; col++) {
			resultRD.setCell(rowNum, (short) col, null);
		}
		resultRD.setUnit((byte) 0);
		// 设置最后行和列的尺寸
		IColCell graphCol = resultRD.getColCell((short) colNum);
		// The sizes are divided by 0.25 after setUnit, giving 480 for the column width and 680 for
		// the row height.
		graphCol.setColWidth(120 / 0.25f);
		IRowCell grapRow = resultRD.getRowCell(rowNum);
		grapRow.setRowHeight(170 / 0.25f);
		String[] graphDataArray = graphData.split(";");

		// 图形所在单元格
		INormalCell graphCell = resultRD.getCell(rowNum, (short) colNum);
		// 创建信息类对象
		GraphProperty gproperty = new GraphProperty();
		gproperty.setType((byte) Integer.parseInt(graphDataArray[3]));// 设置图形类型

		gproperty.setLegendLocation((byte) 5);

		gproperty.setImageFormat((byte) 4);

		// The graph has exactly one category and one series, filled from the first three parts of
		// graphData.
		GraphCategory[] gc = new GraphCategory[1];

		// graphCategory数组
		for (int i = 0; i < gc.length; i++) {
			GraphCategory gCategory = new GraphCategory();
			gCategory.setCategory(graphDataArray[0]);

			gc[i] = gCategory;
			// grapgSery数组
			GraphSery[] sery = new GraphSery[1];
			for (int j = 0; j < sery.length; j++) {
				GraphSery gSery = new GraphSery();

				gSery.setName(graphDataArray[1]);
				gSery.setExp(graphDataArray[2]);

				sery[j] = gSery;
			}
			gc[i].setSeries(sery);
		}
		gproperty.setCategories(gc);

		// The corner cell receives the engine's graph expression entry, its cell type code and the
		// GraphProperty.
		ByteMap expMap = new ByteMap();
		expMap.put((byte) 40, "graph()");
		graphCell.setExpMap(expMap);
		graphCell.setCellType((byte) -61);
		graphCell.setGraphProperty(gproperty);
		return resultRD;
	}

	/**
	 * 解析字符串类型的配置文件
	 * 
	 * @param docStr
	 * @return
	 */
	private static Document parseDocString(String docStr) {
		// Parses a definition held in a string with a default SAXBuilder; parse and IO errors are
		// printed and return null.
		Document rlt = null;
		StringReader sr = new StringReader(docStr);
		InputSource is = new InputSource(sr);
		try {
			rlt = new SAXBuilder().build(is);
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return rlt;
	}

	/**
	 * 获取列信息列表
	 * 
	 * @param pivot
	 * @return
	 */
	private static List<ColInfoBase> getColInfoList(PivotInfo pivot,
			HttpServletRequest request) {
		// Column info comes from the stored structure XML when one exists: fieldStructure elements
		// give name, alias and data type as a byte. Otherwise the dataset is computed with the
		// row-range arguments "0" and "10", and each column's info is taken with its type from
		// getColType()[i + 1], which is 1-based. Any failure is printed and returns whatever was
		// gathered.
		String dataSetName = pivot.getMainDatasetName();
		String dataSourceName = pivot.getMainDataSourceName();
		List<ColInfoBase> rlt = new ArrayList<ColInfoBase>();
		try {
			String dataSetStructure = DataSetTools.getDataSetStructure(
					dataSourceName, dataSetName);
			Logger.debug("数据集结构信息：" + dataSetStructure);
			if (!"".equals(dataSetStructure)) {

				Document doc = parseDocString(dataSetStructure);
				Element root = doc.getRootElement();

				List fieldStructureList = root.getChildren("fieldStructure");
				if (fieldStructureList != null) {
					for (int i = 0; i < fieldStructureList.size(); i++) {
						Element fieldStructureElement = (Element) fieldStructureList
								.get(i);
						ColInfoBase base = new ColInfoBase();
						base.setColName(fieldStructureElement
								.getAttributeValue("field"));
						base.setColTitle(fieldStructureElement
								.getAttributeValue("alias"));
						base
								.setDataType(Byte
										.valueOf(fieldStructureElement
												.getAttributeValue("dataType")));

						rlt.add(base);
					}

				}

			} else {
				DataSet ds = null;
				ds = DataSetTools.getDataSet(dataSourceName, dataSetName,
						request, true, "0", "10");
				for (int i = 0; i < ds.getColNames().length; i++) {
					ColInfoBase cib = ds.getColInfo(i);
					if (cib != null) {
						if (ds.getColType() != null) {
							cib.setDataType(Byte.parseByte(""
									+ ds.getColType()[i + 1]));
						}
						rlt.add(cib);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return rlt;
	}

	/**
	 * 判断是否存在数据集结构信息
	 * 
	 * @param pivot
	 * @param request
	 * @return
	 */
	private static boolean hasDataSetStructure(PivotInfo pivot,
			HttpServletRequest request) {
		// Returns true when the dataset manager holds a non-empty structure string for the main
		// dataset.
		String dataSourceName = pivot.getMainDataSourceName();
		String dataSetName = pivot.getMainDatasetName();
		String dataSetStructure = DataSetTools.getDataSetStructure(
				dataSourceName, dataSetName);
		if (!"".equals(dataSetStructure)) {
			return true;
		}
		return false;
	}

	/**
	 * 构建数据集配置信息文件
	 * 
	 * @param pivot
	 * @param dataSetFileName
	 * @param fields
	 * @return
	 */
	private static String buildDataSetMetaXml(PivotInfo pivot,
			String dataSetFileName, List<String> fields,
			HttpServletRequest request) {
		// Builds header-only XML (dataset alias, COLNAME, COLTYPE) for the main dataset's columns
		// that appear in fields. For sql and complex_sql datasets each COL gets a sort order taken
		// from the SQL's ORDER BY. Types are written as stored when a structure exists, and
		// converted from SQL types with Types.getTypeBySQLType otherwise. On error the partial
		// text is still closed with </ROWS>.
		String result = "";
		if (pivot == null) {
			return result;
		}

		AliasManager am = AliasManager.getInstance();
		String lang = "";
		try {
			lang = am.getDefAlias();
		} catch (FendavikException e1) {
			e1.printStackTrace();
		}

		String dataSetName = pivot.getMainDatasetName();
		DataSetConfig dsc = (DataSetConfig) pivot.getDataSets().get(dataSetName);
		String dataSrcName = dsc.getDataSourceName();

		List<ColInfoBase> colList = getColInfoList(pivot, request);
		boolean contStructures = hasDataSetStructure(pivot, request);
		StringBuffer colNameBuf = new StringBuffer("<COLNAME>\n");
		StringBuffer colTypeBuf = new StringBuffer("<COLTYPE>\n");
		IAliasManager alMgr = null;

		// 生成文本
		StringBuffer sb = new StringBuffer();
		try {
			alMgr = AliasManagerUtils.newAliasManager();

			// gen colname and coltype
			for (int i = 0; i < colList.size(); i++) {
				ColInfoBase cib = colList.get(i);
				if (cib != null) {
					String colAlias = alMgr.getDSFieldAlias(lang, dataSrcName,
							dataSetName, cib.getColName());

					String order = "asc";
					if ("sql".equals(pivot.getDatasetType())) {
						order = getSortOrder(cib.getColName(),
								((SQLDataSetConfig) dsc).getSQL());

					} else if ("complex_sql".equals(pivot.getDatasetType())) {
						order = getSortOrder(cib.getColName(),
								((CSQLDataSetConfig) dsc).getSQL());
					}

					if (fields.contains(cib.getColName())) {
						colNameBuf.append("<COL alias=\"").append(colAlias)
								.append("\" ").append("width=\"25\" ").append(
										"order =\"").append(order + "\" >")
								.append(cib.getColName()).append("</COL>\n");
						colTypeBuf
								.append("<COL>")
								.append(
										contStructures ? cib.getDataType() : Types
												.getTypeBySQLType(cib.getDataType()))
								.append("</COL>\n");
					}
				}
			}

			/* 组装数据 */
			colNameBuf.append("</COLNAME>\n");

			colTypeBuf.append("</COLTYPE>\n");
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sb.append("<ROWS>");
			sb.append("<dataSetAlias>").append(
					alMgr.getDataSetAlias(pivot.getMainDataSourceName(),
							pivot.getMainDatasetName(), lang)).append(
					"</dataSetAlias>\n");

			// build col info
			sb.append(colNameBuf);
			sb.append(colTypeBuf);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (alMgr != null) {
				alMgr.release();
			}
		}

		sb.append("</ROWS>");
		result = sb.toString();
		return result;
	}

	/**
	 * 获得字段排序
	 * 
	 * @param fieldName
	 * @param sql
	 * @return
	 */
	private static String getSortOrder(String fieldName, String sql) {
		// Each ORDER BY item is split on ",". Any qualifier before the first dot is dropped, and
		// the rest is split on spaces into field and direction. "t.amount desc,name" gives amount
		// → desc and name → asc. An item with three or more words gives an empty order, and a
		// field that is not listed gives "asc".
		String order = "asc";
		SQLParser sp = new SQLParser(sql);
		// 取order by子句
		String odby = sp.getClause(5);
		if (odby != null) {
			String[] arr = odby.split(",");
			for (int i = 0; i < arr.length; i++) {
				String tempName = arr[i];
				int bp = tempName.indexOf(".");
				String temp = tempName.substring(bp + 1);
				String[] tempArr = temp.split(" ");
				String tempFieldName = "";
				String tempOrder = "";
				if (tempArr != null) {
					tempFieldName = tempArr[0];
					if (tempArr.length == 1) {
						tempOrder = "asc";
					} else if (tempArr.length == 2) {
						tempOrder = tempArr[1];
					}
				}
				if (fieldName.equals(tempFieldName)) {
					order = tempOrder;
					return order;
				}

			}
			return order;
		} else {
			return order;
		}
	}

	/**
	 * 生成配置文件
	 * 
	 * @param pivot
	 * @param dataSetFileName
	 * @param fields
	 * @param request
	 * @return
	 */
	public static String savePivotXML(PivotInfo pivot, String dataSetFileName,
			List<String> fields, HttpServletRequest request) {
		// Returns the metadata XML from buildDataSetMetaXml, or "" if it throws.
		String result = "";

		try {
			result = buildDataSetMetaXml(pivot, dataSetFileName, fields,
					request);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 获取预览数据集
	 * 
	 * @param pivot
	 * @param request
	 * @return
	 */
	private static DataSet getPreviewDataSet(PivotInfo pivot,
			HttpServletRequest request) {
		// Computes the main dataset with the row-range arguments "0" and "10"; on failure the
		// error is printed and null returned.
		DataSet ds = null;
		try {
			String datasetName = pivot.getMainDatasetName();
			String dataSourceName = pivot.getMainDataSourceName();
			ds = DataSetTools.getDataSet(dataSourceName, datasetName, request,
					true, "0", "10");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ds;
	}

	/**
	 * 创建上下文，环境
	 * 
	 * @param pivot
	 * @param dataSrcName
	 * @return
	 * @throws Exception
	 */
	private static Context buildContext(PivotInfo pivot, String dataSrcName,
			DataSetConfig dsc) throws Exception {
		// Registers the data source as both connection factory and data source config. Each pivot
		// parameter is then set, converted by Types.getProperData for its data type byte, with a
		// leading @ stripped. A value that fails conversion becomes null, but a data type that is
		// not a byte throws. Complex-SQL configs also get each parameter added.
		Context ctx = new Context();

		IDBManager dbMgr = DataManagerUtils.newDBManager();
		DataSource dataSrc = dbMgr.getDataSource(dataSrcName);

		dataSrc.setPassword(PwdUtils.encrypt(dataSrc.getPassword()));
		dbMgr.release();

		ctx.setConnectionFactory(dataSrcName, dataSrc);
		ctx.setDataSourceConfig(dataSrcName, dataSrc);

		List<Param> pms = pivot.getPivotParams();
		if (pms != null) {
			for (Param pm : pms) {
				String paramName = pm.getParamName();
				byte dataType = Byte.parseByte(pm.getDataType());
				String paramValueStr = pm.getValue();
				Object paramValue = null;
				try {
					paramValue = Types
							.getProperData(dataType, paramValueStr);
				} catch (Exception e) {
					paramValue = null;
				}
				if (paramName.startsWith("@")) {
					paramName = paramName.substring(1);
				}
				ctx.setParamValue(paramName, paramValue);
				if (dsc instanceof CSQLDataSetConfig) {
					((CSQLDataSetConfig) dsc).addParam(paramName, dataType);
				}

			}
		}
		return ctx;
	}

	/**
	 * 获取默认值
	 * 
	 * @param colType
	 * @return
	 */
	private static String getDefaultValueByType(int colType) {
		// Gives the placeholder for null cells written to the temporary XML: code 91 gets a date
		// string, 93 a date-time string, and every other code, listed or not, gets "-10101".
		String result = "";
		switch (colType) {
		case -5:
			result = "-10101";
			break;
		case 2:
			result = "-10101";
			break;
		case 3:
			result = "-10101";
			break;
		case 4:
			result = "-10101";
			break;
		case 6:
			result = "-10101";
			break;
		case 8:
			result = "-10101";
			break;
		case 91:
			result = "1000-01-01";
			break;
		case 93:
			result = "1000-01-01 00:00:00";
			break;
		default:
			result = "-10101";
			break;
		}
		return result;
	}
	
	
	/**
	 * Returns the type attribute of the first dataset element in filePath/defineName.xml, or "" on
	 * any error. The caller's reader is closed on success.
	 */
	public static String getMainDataSetTypeByDefineName(String defineName , String filePath ,IDataReader dataReader){
		InputStream is = null;
		String dataSetType = "";
		try{
			is = dataReader.getInputStream(filePath+"/"+defineName+".xml");
			Element rootElement = FastReportUtils.getRootElementByInputStream(is);
			is.close();
			dataReader.close();
			dataSetType = rootElement.getChild("dataset").getAttributeValue("type");
		}catch(Exception e){
			e.printStackTrace();
		}
		return dataSetType;
	}

	/**
	 * A standalone entry point that prints a constant; no other method here calls it.
	 */
	public static void main(String[] args) {
		int a = 2;
		System.out.println(a);
	}
	
	/**
	 * Adds a dataset's parameters and macros to a PivotInfo, reading the file source.dataset.xml
	 * in the dataset directory. Parameters are appended before macros are read, so a failure in
	 * the macro part keeps the added parameters. Errors are printed and the method returns, and
	 * the reader is always closed.
	 */
	public static void addDataSetParamToInfo (PivotInfo pivotInfo , String dataSourceName , String dataSetName){
		IDataReader reader = IOManagerUtils.getReader();
		Reader readerIS = null;
		try {
			InputStream is = reader.getInputStream(NGRPathUtils
					.getDataSetXMLFilePath()
					+ dataSourceName + "." + dataSetName + ".xml");
			readerIS = new InputStreamReader(is, "utf-8");
			SAXBuilder sax = new SAXBuilder();
			Document doc = sax.build(readerIS);
			Element root = doc.getRootElement();
			List<Param> paramList = parseParamsFromRoot(root);
			if (pivotInfo.getPivotParams() == null) {
				pivotInfo.setPivotParams(new ArrayList<Param>(paramList));
			} else {
				pivotInfo.getPivotParams().addAll(paramList);
			}
			
			
			// Macros are stored as "defaultValue-_-macroType", the format getFieldDataXml splits.
			// The PivotInfo's macro map must already exist when macros are present.
			Map<String,String> tableNames =  pivotInfo.getMacroMap();
			Element macros = root.getChild("macros");
			if (macros != null) {
				List<Element> macroList = macros.getChildren("macro");
				for (Element macro : macroList) {
					String macroName = macro.getTextTrim();
					String macroValue = macro.getAttributeValue("defaultValue");
					String macroType = macro.getAttributeValue("macroType");
					tableNames.put(macroName, macroValue + "-_-" + macroType);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return ;
		} finally {
			if (readerIS != null) {
				try {
					readerIS.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			reader.close();
		}
	}


	/**
	 * Only sql-type definitions produce parameters; every other type gives an empty list. Names
	 * keep their raw text, including any leading @.
	 */
	private static List<Param> parseParamsFromRoot(Element root) {
		List<Param> rlt = new ArrayList<Param>();
		String dataSetType = root.getAttributeValue("type");
		if ("sql".equals(dataSetType)) {
			Element paramCElement = root.getChild("parameters");
			if (paramCElement != null) {
				List paramList = paramCElement.getChildren("parameter");
				for (int i = 0; paramList != null && i < paramList.size(); i++) {
					Element paramElement = (Element) paramList.get(i);
					Param pivotParam = new Param();
					pivotParam.setParamName(paramElement.getText());
					pivotParam.setDescription(paramElement
							.getAttributeValue("desc"));
					pivotParam.setParamType(paramElement
							.getAttributeValue("paramType"));
					pivotParam.setDataType(paramElement
							.getAttributeValue("type"));
					pivotParam.setValue(paramElement
							.getAttributeValue("defaultValue"));
					rlt.add(pivotParam);
				}
			}
		}
		return rlt;
	}
	


}
