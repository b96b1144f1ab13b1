/*
 * Checks the numbered actions of FastReportServlet and PivotServlet that read from the demo data
 * source: field filter values, field links, display-value sets, dataset helpers, macro and
 * parameter handling in filter SQL, column lookup in a text dataset, and an unknown source. Before
 * all tests, reports creates two shared reports: dataJobsF (a fast report with filters on REGION
 * and SALE_YEAR) and dataJobsP (a pivot whose filtrate keeps 华北 and 华南). Tests that need more
 * create their own ids. Filter-value replies are a datas list in which filter="false" marks the
 * values chosen in the field's filter. Dataset definitions written with action 38, and the text
 * file, stay in the web root.
 */
package com.ixrotor;

import static com.ixrotor.WebAppServer.b64;
import static com.ixrotor.WebAppServer.selectSample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrotor.fastreport.FastFieldFilterData;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 数据源、数据集与示例库上的作业：字段过滤值（FastReportServlet 12、PivotServlet 12）、字段链接与显示值（FastReportServlet 16、17，PivotServlet 17、20）、
 * 数据集助手（FastReportServlet 37、38、39，PivotServlet 26），
 * 以及字段过滤的 SQL 构造（宏、? 参数、列号）和未知数据源。示例数据见 WEB-INF/sql/demo.sql。
 */
public class DataJobsTest {

	/**
	 * Posts to FastReportServlet; params are name-value pairs.
	 */
	private static String fast(String... params) throws Exception {
		return WebAppServer.post("FastReportServlet", params);
	}

	/** 以数据集 src.set 应用分组报表 id，data 为选择字段（selectFields），不分组 */
	private static String applyFast(String id, String src, String set, String data) throws Exception {
		// Action 3 with creatDataSet true. The field XML is URL-encoded rather than Base64, and an
		// empty groupFields with showDetail 1 is appended, so the report has no grouping.
		return fast("action", "3", "FastRID", b64(id), "reportDefineId", b64(id), "creatDataSet", "true",
				"dataSrcName", b64(src), "dataSetName", b64(set), "sortPriorityStr", "", "colWidthArrayString", "",
				"data", URLEncoder.encode(data + "<groupFields showDetail=\"1\"/>", "UTF-8"));
	}

	private static String filterValues(String id, String field) throws Exception {
		// fieldName goes plain for action 12, while actions 16 and 17 in fieldLinks take it
		// Base64.
		return fast("action", "12", "FastRID", b64(id), "reportDefineId", b64(id), "fieldName", field);
	}

	@BeforeAll
	static void reports() throws Exception {
		// REGION keeps 华北 and 华东 and SALE_YEAR keeps 2023. These are the filter="false" values
		// fastFieldFilterValues expects.
		applyFast("dataJobsF", "demo", "sales", "<selectFields><field name=\"REGION\" title=\"大区\" dataType=\"11\" dataFilter=\"华北,华东\"/>"
				+ "<field name=\"AMOUNT\" title=\"销售额\" dataType=\"7\"/><field name=\"SALE_YEAR\" title=\"年份\" dataType=\"4\" dataFilter=\"2023\"/></selectFields>");
		// The pivot needs its dataset chosen before PivotServlet action 3. Its data parameter is
		// Base64, unlike the URL-encoded fast version.
		selectSample("dataJobsP", "14");
		WebAppServer.post("PivotServlet", "action", "3", "pivotId", b64("dataJobsP"), "reportDefineId", b64("dataJobsP"),
				"sortPriorityStr", "", "data", b64("<rowDims><dim field=\"大区\" fieldValue=\"REGION\" dataTypeNum=\"11\"/></rowDims>"
						+ "<colDims><dim field=\"年份\" fieldValue=\"SALE_YEAR\" dataTypeNum=\"1\"/></colDims>"
						+ "<stats><dim field=\"销售额\" fieldValue=\"AMOUNT\" dataTypeNum=\"7\" statExp=\"sum\"/></stats>"
						+ "<filtrate><dim field=\"大区\">华北,华南</dim></filtrate>"));
	}

	/** FastReportServlet 12：三个大区，报表已过滤的华北、华东标 filter=false */
	@Test
	void fastFieldFilterValues() throws Exception {
		String xml = filterValues("dataJobsF", "REGION");
		// Splitting on the data tag and subtracting one counts the entries: three regions.
		assertEquals(3, xml.split("<data ").length - 1, xml);
		assertTrue(xml.contains("<data filter=\"false\">华北</data>") && xml.contains("<data filter=\"false\">华东</data>")
				&& xml.contains("<data filter=\"true\">华南</data>"), xml);
		// PROVINCE has no dataFilter, so all six of its values are marked true.
		assertEquals(6, filterValues("dataJobsF", "PROVINCE").split("filter=\"true\"").length - 1);
		// 数值字段：按值的文本与过滤项比较
		assertEquals("<datas><data filter=\"true\">2022</data><data filter=\"false\">2023</data><data filter=\"true\">2024</data></datas>",
				filterValues("dataJobsF", "SALE_YEAR"));
	}

	/** FastReportServlet 12 在目录之后的字段上、按给定字段名取值（getFieldDataXml(FastRID, fieldName)）：华东已过滤 */
	@Test
	void fastFieldFilterValuesOfAFieldAfterAFolder() throws Exception {
		// A folder element precedes REGION, so the lookup must find a field nested after a folder,
		// not just by position among top-level children.
		applyFast("dataJobsD", "demo", "sales", "<selectFields><folder name=\"f\"><field name=\"AMOUNT\" title=\"销售额\" dataType=\"7\"/></folder>"
				+ "<field name=\"REGION\" title=\"大区\" dataType=\"11\" dataFilter=\"华东\"/></selectFields>");
		String xml = "<datas><data filter=\"false\">华东</data><data filter=\"true\">华北</data><data filter=\"true\">华南</data></datas>";
		assertEquals(xml, filterValues("dataJobsD", "REGION"));
		// The direct call takes the plain id both in the request map and as its argument, where
		// the servlet gets it Base64; both paths must give the same XML.
		assertEquals(xml, new FastFieldFilterData(WebAppServer.request(Map.of("reportDefineId", "dataJobsD"), new HashMap<String, Object>()))
				.getFieldDataXml("dataJobsD", "REGION"));
		// 经 DataAnalysisServlet 应用后字段下有样式子元素，仍找到该字段
		selectSample("dataJobsDS", "12");
		// The styleName attribute matches what DataAnalysisServlet writes; the field must still be
		// found.
		WebAppServer.post("DataAnalysisServlet", "action", "apply", "resType", "12", "dataAnalyseId", "dataJobsDS", "reportDefineId", b64("dataJobsDS"),
				"FastRID", b64("dataJobsDS"), "fieldConfig", b64("<fastreport><selectFields><field name=\"REGION\" title=\"大区\" dataType=\"11\""
						+ " dataFilter=\"华东\" styleName=\"\"/></selectFields><groupFields/><fieldTitleMap/></fastreport>"));
		assertEquals(xml, filterValues("dataJobsDS", "REGION"));
	}

	/** PivotServlet 12：filtrate 中大区（REGION）的华北、华南标 filter=false */
	@Test
	void pivotFieldFilterValues() throws Exception {
		String xml = WebAppServer.post("PivotServlet", "action", "12", "pivotId", b64("dataJobsP"), "reportDefineId", b64("dataJobsP"),
				"fieldName", "REGION", "sort", "asc");
		assertTrue(xml.contains("<data filter=\"true\">华东</data>") && xml.contains("<data filter=\"false\">华北</data>")
				&& xml.contains("<data filter=\"false\">华南</data>"), xml);
		// 经 DataAnalysisServlet 应用后各 dim 下有样式子元素；第二个行维 省份 的已过滤值上海标 filter=false
		String d = " dataTypeNum=\"11\" statExp=\"sum\" width=\"99\" styleName=\"\"/>";
		selectSample("dataJobsPS", "14");
		// The filtrate value ends with a comma, leaving an empty entry after 上海.
		WebAppServer.post("DataAnalysisServlet", "action", "apply", "resType", "14", "dataAnalyseId", "dataJobsPS", "reportDefineId", b64("dataJobsPS"),
				"fieldConfig", b64("<pivot><rowDims><dim field=\"大区\" fieldValue=\"REGION\"" + d + "<dim field=\"省份\" fieldValue=\"PROVINCE\"" + d
						+ "</rowDims><colDims><dim field=\"年份\" fieldValue=\"SALE_YEAR\" dataTypeNum=\"1\" statExp=\"count\" styleName=\"\"/></colDims>"
						+ "<stats><dim field=\"销售额\" fieldValue=\"AMOUNT\" dataTypeNum=\"7\" statExp=\"sum\"/></stats><filtrate><dim field=\"省份\">上海,</dim></filtrate>"
						+ "<style>style_default</style></pivot>"));
		xml = WebAppServer.post("PivotServlet", "action", "12", "pivotId", b64("dataJobsPS"), "reportDefineId", b64("dataJobsPS"),
				"fieldName", "PROVINCE", "sort", "asc");
		assertTrue(xml.contains("<data filter=\"false\">上海</data>") && xml.contains("<data filter=\"true\">北京</data>"), xml);
	}

	/** FastReportServlet 16、PivotServlet 17：PROVINCE 的字段链接（rt_ngr_dsfieldlink + rt_ngr_link），REGION 没有 */
	@Test
	void fieldLinks() throws Exception {
		// Expected JSON link list; PROVINCE has one link and REGION none, so REGION answers with
		// an empty array.
		String link = "[{\"href\":\"/salesDetail\",\"name\":\"省份销售明细\",\"param\":\"province\",\"exp\":\"value()\","
				+ "\"desc\":\"/mis2/reportcenter/salesDetail.jsp\"}]";
		assertEquals(link, fast("action", "16", "FastRID", b64("dataJobsF"), "reportDefineId", b64("dataJobsF"), "fieldName", b64("PROVINCE")));
		assertEquals("[]", fast("action", "16", "FastRID", b64("dataJobsF"), "reportDefineId", b64("dataJobsF"), "fieldName", b64("REGION")));
		assertEquals(link, WebAppServer.post("PivotServlet", "action", "17", "pivotId", b64("dataJobsP"), "reportDefineId", b64("dataJobsP"),
				"fieldName", b64("PROVINCE")));
	}

	/** FastReportServlet 17、PivotServlet 20：CATEGORY 的显示值取自码表 category_dict；没有设定的字段为空 */
	@Test
	void dispValueSets() throws Exception {
		// The reply is a leading 1, the @@ separator, then the JSON that names the code table and
		// its columns. It is looked up by dataset and column name, with no report id.
		String disp = "1@@{\"dataset\":\"category_dict\",\"codeCol\":\"CODE\",\"displayCol\":\"NAME\",\"exp\":\"\",\"format\":\"\"}";
		assertEquals(disp, fast("action", "17", "dsName", "sales", "colName", "CATEGORY"));
		assertEquals(disp, WebAppServer.post("PivotServlet", "action", "20", "dsName", "sales", "colName", "CATEGORY"));
		// A column with no display set yields an empty string.
		assertEquals("", fast("action", "17", "dsName", "sales", "colName", "REGION"));
	}

	/** FastReportServlet 37 专题配置、38 写数据集定义、39 由外键得表关联，PivotServlet 26 数据集类型 */
	@Test
	void datasetHelpers() throws Exception {
		String subject = fast("action", "37", "dataSrcName", "demo", "dataSetName", "sales_subject");
		// Action 37 returns the subject XML, with 8 node elements for the sample.
		assertTrue(subject.startsWith("<?xml") && subject.split("<node ").length - 1 == 8, subject);
		String def = "<dataset name=\"dataJobsCopy\" datasource=\"demo\" type=\"sql\"/>";
		// Action 38 replies 1. It writes content as given to a file named after the data source
		// and the dataset, joined by a dot, in the dataset folder.
		assertEquals("1", fast("action", "38", "dataSourceName", b64("demo"), "dataSetName", b64("dataJobsCopy"), "content", b64(def)));
		assertEquals(def, new String(Files.readAllBytes(Paths.get(WebAppServer.start(),
				"mis2/reportcenter/res/dataManager/dataset/demo.dataJobsCopy.xml")), StandardCharsets.UTF_8));
		// Action 39 derives the join condition between the two tables from a foreign key.
		assertEquals("SALES.CATEGORY=CATEGORY_DICT.CODE", fast("action", "39", "dataSourceName", b64("demo"), "schemaName", b64("PUBLIC"),
				"mainTable", b64("CATEGORY_DICT"), "tables", b64("SALES")));
		assertEquals("sql", WebAppServer.post("PivotServlet", "action", "26", "pivotId", b64("dataJobsP"), "reportDefineId", b64("dataJobsP")));
	}

	/**
	 * 字段过滤的 SQL：complexsql 的条件宏取 .json 的默认值（REGION = '华东'），其它宏取定义中的默认值（SALE_YEAR = 2023），
	 * ? 取参数默认值（QUANTITY >= 15），通用查询"参数"组的值优先（@year = 2024）
	 */
	@Test
	void sqlMacrosAndParams() throws Exception {
		// The sales_macro dataset restricts rows by its macro defaults: PRODUCT has two values and
		// REGION only 华东.
		applyFast("dataJobsM", "demo", "sales_macro", "<selectFields><field name=\"PRODUCT\" title=\"产品\" dataType=\"11\"/></selectFields>");
		String products = filterValues("dataJobsM", "PRODUCT");
		assertTrue(products.split("<data ").length == 3 && products.contains(">手机<") && products.contains(">电视<"), products);
		assertEquals("<datas><data filter=\"true\">华东</data></datas>", filterValues("dataJobsM", "REGION"));

		applyFast("dataJobsQ", "demo", "sales", "<selectFields><field name=\"SALE_YEAR\" title=\"年份\" dataType=\"1\"/></selectFields>");
		// Before a parameter group is saved, all three years are listed.
		assertEquals(3, filterValues("dataJobsQ", "SALE_YEAR").split("<data ").length - 1);
		// Action 4 saves the common query. Its @year value 2024 then takes precedence, and only
		// that year remains.
		fast("action", "4", "FastRID", b64("dataJobsQ"), "reportDefineId", b64("dataJobsQ"), "raqID", b64("x"), "jsonStr",
				b64("{\"groups\":[{\"name\":\"参数\",\"filters\":[{\"name\":\"@year\",\"dataType\":\"1\",\"editorArg\":\"2024\"}]}]}"));
		assertEquals("<datas><data filter=\"true\">2024</data></datas>", filterValues("dataJobsQ", "SALE_YEAR"));
	}

	/** 交叉表字段过滤 PivotServlet 12：数组参数（字符串组 REGION in ?，默认 华东,华北）的各值加引号 */
	@Test
	void listParameterValues() throws Exception {
		// The dataset takes an array parameter @areas (type 61) whose default 华东,华北 fills REGION
		// in ?.
		fast("action", "38", "dataSourceName", b64("demo"), "dataSetName", b64("dataJobsIn"), "content", b64("<dataset name=\"dataJobsIn\" datasource=\"demo\" "
				+ "type=\"sql\"><table name=\"SALES\" macro=\"\"><select field=\"REGION\" alias=\"大区\" width=\"80\" dataType=\"11\"/><select field=\"PROVINCE\" "
				+ "alias=\"省份\" width=\"80\" dataType=\"11\"/></table><condition><and type=\"simple\" exp=\"REGION in ?\"/></condition><parameters>"
				+ "<parameter desc=\"大区\" type=\"61\" paramType=\"0\" defaultValue=\"华东,华北\">@areas</parameter></parameters></dataset>"));
		// These id pairs go ahead of each request's own pairs through the overload of post that
		// takes a fixed array first.
		String[] ids = { "pivotId", b64("dataJobsPI"), "reportDefineId", b64("dataJobsPI") };
		// 选数据集时替身的数据集运算不会绑定数组参数（回复 500），配置已记下
		WebAppServer.post("DataAnalysisServlet", ids, "action", "getSelectDataSet", "resType", "14", "dataAnalyseId", "dataJobsPI",
				"dataSetJson", b64("{\"resID\":\"1\",\"resServerPath\":\"demo.dataJobsIn.xml\"}"));
		// Only provinces of the two default regions appear, four in all, and none is filtered.
		String xml = WebAppServer.post("PivotServlet", ids, "action", "12", "fieldName", "PROVINCE", "sort", "asc");
		assertEquals("<datas><data filter=\"true\">上海</data><data filter=\"true\">北京</data><data filter=\"true\">江苏</data>"
				+ "<data filter=\"true\">河北</data></datas>", xml);
	}

	/** 非 SQL（文本）数据集按列号取值：第一列、末列都取对 */
	@Test
	void columnIndexOfNonSqlDataSet() throws Exception {
		// A header row and three data rows. REGION is the first column and QTY the last, so both
		// ends of the column-number lookup are tested.
		Files.write(Paths.get(WebAppServer.start(), "WEB-INF/dataJobs.txt"), "REGION,PRODUCT,QTY\n华北,电视,5\n华东,手机,3\n华北,冰箱,7\n"
				.getBytes(StandardCharsets.UTF_8));
		fast("action", "38", "dataSourceName", b64("demo"), "dataSetName", b64("dataJobsTxt"),
				"content", b64("<dataset name=\"dataJobsTxt\" datasource=\"demo\" type=\"txt\"><file>WEB-INF/dataJobs.txt</file></dataset>"));
		applyFast("dataJobsT", "demo", "dataJobsTxt", "<selectFields><field name=\"PRODUCT\" title=\"产品\" dataType=\"11\" dataFilter=\"冰箱\"/></selectFields>");
		// Values are distinct and in file order: 华北 appears twice but is listed once.
		assertEquals("<datas><data filter=\"true\">华北</data><data filter=\"true\">华东</data></datas>", filterValues("dataJobsT", "REGION"));
		assertEquals("<datas><data filter=\"true\">电视</data><data filter=\"true\">手机</data><data filter=\"false\">冰箱</data></datas>",
				filterValues("dataJobsT", "PRODUCT"));
		// QTY values come back as text in file order, with no summing.
		assertEquals("<datas><data filter=\"true\">5</data><data filter=\"true\">3</data><data filter=\"true\">7</data></datas>",
				filterValues("dataJobsT", "QTY"));
	}

	/** 未知数据源：应用报错并指明数据源，字段过滤为"没有数据"，表关联为空 */
	@Test
	void unknownDataSource() throws Exception {
		// A dataset definition that points at a data source no one has configured.
		fast("action", "38", "dataSourceName", b64("nosuch"), "dataSetName", b64("sales"),
				"content", b64("<dataset name=\"sales\" datasource=\"nosuch\" type=\"sql\"><table name=\"SALES\" macro=\"\">"
						+ "<select field=\"PRODUCT\" alias=\"产品\" width=\"80\" dataType=\"11\"/></table></dataset>"));
		String applied = applyFast("dataJobsU", "nosuch", "sales", "<selectFields><field name=\"PRODUCT\" title=\"产品\" dataType=\"11\"/></selectFields>");
		// The apply reply is JSON with state 500 and a message that names the source.
		assertTrue(applied.contains("\"state\":500") && applied.contains("连接数据源 nosuch 失败"), applied);
		// With no data, the filter list holds one placeholder entry marked false.
		assertEquals("<datas><data filter=\"false\">没有数据</data></datas>", filterValues("dataJobsU", "PRODUCT"));
		// The table join for an unknown source is an empty string.
		assertEquals("", fast("action", "39", "dataSourceName", b64("nosuch"), "schemaName", b64("PUBLIC"), "mainTable", b64("SALES"),
				"tables", b64("SALES")));
	}
}
