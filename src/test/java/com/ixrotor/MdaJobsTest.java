/*
 * Tests the multidimensional processors in two ways. The HTTP tests apply a layout through
 * fastApply or pivotApply, sometimes save it, then request grid pages and expand or collapse
 * commands. They parse the "-_-"-separated replies with va and sizes. The direct tests build
 * MDAProcessor instances from ProcessorFactory with an inline data set XML, run a select command
 * on an H2 in-memory database seeded from demo.sql, then read pages, sizes and states from the
 * JSON that process returns. String constants and the builders dim, fastLayout and f assemble
 * every XML layout.
 */
package com.ixrotor;

import static com.ixrotor.WebAppServer.b64;
import static com.ixrotor.WebAppServer.fast;
import static com.ixrotor.WebAppServer.pivot;
import static com.ixrotor.WebAppServer.selectSample;
import static com.ixrotor.WebAppServer.va;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrotor.mda.processor.ProcessorFactory;
import com.ixrotor.mda.processor.interfaces.MDAProcessor;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 多维分析处理器：应用设计（FastReportServlet 3、PivotServlet 3），取表格页与展开、折叠（FastReportServlet 21、35、36，PivotServlet 27、42、43），无数据的提示，经 HTTP；
 * 分组与合计、分页边界、排序优先级、取数状态，经 ProcessorFactory 在 H2 内存库的样本数据上。
 * 期望值出自 demo.SALES，如 SELECT REGION, SUM(AMOUNT), SUM(QUANTITY) FROM SALES WHERE SALE_YEAR >= 2022 GROUP BY REGION。
 */
class MdaJobsTest {
	/**
	 * Save folder for fast reports, sent Base64-encoded as filePath or reportPath; md5 reads the
	 * saved file at start() plus this path.
	 */
	private static final String RAQ = "/mis2/reportcenter/res/fastReport/jsbb/reportFiles";
	/**
	 * Pivot snapshot folder, used the same way for PivotServlet saves and md5.
	 */
	private static final String SNAPSHOT = "/mis2/reportcenter/res/pivot/snapshot";
	/**
	 * Paging window sent with every page request: hp and vp 0, 20 rows and 10 columns; page puts
	 * these pairs before any extras.
	 */
	private static final String[] PAGE = { "hp", "0", "vp", "0", "rowcount", "20", "colcount", "10" };
	/**
	 * Shared closing tail for fast-report field elements: empty formats, display expression and
	 * order.
	 */
	private static final String FA = " dispFormat=\"\" dispExp=\"\" statFormat=\"\" order=\"\"/>";
	/**
	 * Shared closing tail for pivot dim elements.
	 */
	private static final String PA = " format=\"\" dispExp=\"\" href=\"\" exp=\"\" alarmExp=\"\" styleString=\"\"/>";
	private static final String AMOUNT = "<field name=\"AMOUNT\" title=\"销售额\" dataType=\"7\" statExp=\"sum\"" + FA;
	private static final String REGION = "<field name=\"REGION\" title=\"大区\" dataType=\"11\"" + FA;
	private static final String PROVINCE = "<field name=\"PROVINCE\" title=\"省份\" dataType=\"11\"" + FA;
	/**
	 * Only the opening tag: callers append dims and close it with "</rowDims>" themselves.
	 */
	private static final String ROWS = "<rowDims showStat=\"yes\" statPosition=\"bottom\" showTotal=\"yes\" rowTotalPosition=\"2\">";
	/**
	 * Complete column dimension on SALE_YEAR, with the total shown and the subtotal not shown.
	 */
	private static final String COLS = "<colDims showStat=\"no\" showTotal=\"yes\" colTotalPosition=\"2\">" + dim("年份", "SALE_YEAR", "") + "</colDims>";

	/**
	 * The alias goes into field and the column into fieldValue, and dataTypeNum is always 11. For
	 * example, dim("大区", "REGION", "") gives <dim field="大区" fieldValue="REGION" statExp=""
	 * dataTypeNum="11" format="" .../>. Filtrate elements refer to the alias, not the column.
	 */
	private static String dim(String alias, String field, String stat) {
		return "<dim field=\"" + alias + "\" fieldValue=\"" + field + "\" statExp=\"" + stat + "\" dataTypeNum=\"11\"" + PA;
	}

	/**
	 * Wraps the select and group fields with an empty fieldTitleMap, the given statPosition and
	 * the default style.
	 */
	private static String fastLayout(String selects, String groups, String statPosition) {
		return "<selectFields>" + selects + "</selectFields><groupFields>" + groups + "</groupFields><fieldTitleMap/><statPosition>"
				+ statPosition + "</statPosition><style>style_default</style>";
	}

	/** 以 FastRID/pivotId 与 reportDefineId（都为 id 的 Base64）调用 */
	private static String call(String servlet, String id, String action, String... more) throws Exception {
		// Dispatches on the servlet name: any name not starting with "Fast" goes to the pivot
		// helper.
		return servlet.startsWith("Fast") ? fast(id, action, more) : pivot(id, action, more);
	}

	/** FastReportServlet 3：creatDataSet 时按名从数据集目录建数据集（此 id 尚无配置） */
	private static String fastApply(String id, String dataSet, String layout) throws Exception {
		return call("FastReportServlet", id, "3", "creatDataSet", "true", "dataSrcName", b64("demo"), "dataSetName", b64(dataSet),
				"data", URLEncoder.encode(layout, "UTF-8"));
	}

	private static String pivotApply(String id, String layout) throws Exception {
		// The sample data set is selected first with resType 14; the layout is then sent
		// Base64-encoded, unlike the URL-encoded fast path.
		selectSample(id, "14");
		return call("PivotServlet", id, "3", "data", b64(layout + "<style>style_default</style>"));
	}

	private static String page(String servlet, String id, String action, String... more) throws Exception {
		// A mutable copy, because Arrays.asList(PAGE) is fixed-size and cannot take addAll.
		List<String> all = new ArrayList<String>(Arrays.asList(PAGE));
		all.addAll(Arrays.asList(more));
		return call(servlet, id, action, all.toArray(new String[0]));
	}

	/** 回复末尾的 xsize,ysize,列表头行数,行表头列数,MD5 */
	private static String sizes(String reply) {
		// The -1 limit keeps a trailing empty field. A no-data reply ending in
		// "-_-0-_-0-_-0-_-0-_-" therefore gives "0,0,0,0," with an empty MD5.
		String[] p = reply.split("-_-", -1);
		return String.join(",", Arrays.copyOfRange(p, p.length - 5, p.length));
	}

	private static String md5(String webPath) throws Exception {
		byte[] b = Files.readAllBytes(Paths.get(WebAppServer.start() + webPath));
		// BigInteger with signum 1 reads the digest as non-negative, and %032x restores the
		// leading zeros, giving 32 hex digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
	}

	@Test
	void fastApplyThenPageGivesTheRegionSums() throws Exception {
		String quantity = "<field name=\"QUANTITY\" title=\"数量\" dataType=\"1\" statExp=\"sum\"" + FA;
		String config = fastApply("mdajF1", "sales", fastLayout(AMOUNT + quantity, REGION, "2"));
		assertTrue(config.startsWith("<?xml") && config.contains("<mainDatasetName>sales</mainDatasetName>"), config);
		// Saved with action 5 before paging, so the MD5 in the reply can be compared with the
		// saved file.
		call("FastReportServlet", "mdajF1", "5", "filePath", b64(RAQ), "fileName", b64("mdajF1"), "flagStr", "1");
		String reply = page("FastReportServlet", "mdajF1", "21", "reportPath", b64(RAQ));
		// Fields used below: g[1] column headers, g[2] row headers, g[3] cell values, g[4] style
		// list.
		String[] g = reply.split("-_-");
		assertEquals(Arrays.asList("销售额", "数量"), va(g[1]));
		assertEquals(Arrays.asList("华东", "华北", "华南", " 总计"), va(g[2]));
		// Values come row by row, sum then quantity per region, and the last pair is the grand
		// total; 529500 + 503000 + 538200 = 1570700.
		assertEquals(Arrays.asList("529500.00", "157", "503000.00", "142", "538200.00", "155", "1570700.00", "454"), va(g[3]));
		// 数值单元格带自定义样式 add_numbersn（右对齐），样式表列出它
		assertTrue(g[3].contains("\"sN\":\"update_Data1,add_numbersn") && g[4].contains("{\"name\":\"add_numbersn\",\"hA\":\"-46\"}"), reply);
		// Four rows (three regions plus the total), two value columns, one column-header row, one
		// row-header column, then the saved file's MD5.
		assertEquals("4,2,1,1," + md5(RAQ + "/mdajF1.xml"), sizes(reply));
	}

	/** 本会话中还没有处理器的报表（按保存的名称打开）：FastReportServlet 21 由其配置建处理器，回复表格 */
	@Test
	void fastPageOfAReportWithoutAProcessor() throws Exception {
		fastApply("mdajF3", "sales", fastLayout(AMOUNT, REGION, "2"));
		// Saves mdajF3 under the new id mdajF3s, so the page request below is for a report that
		// has no processor in this session.
		WebAppServer.post("FastReportServlet", "action", "5", "FastRID", b64("mdajF3s"), "reportDefineId", b64("mdajF3"), "filePath", b64(RAQ), "flagStr", "1");
		String reply = page("FastReportServlet", "mdajF3s", "21", "reportPath", b64(RAQ));
		// Only the shape is checked: the JSON start and more than five separated fields.
		assertTrue(reply.startsWith("{\"vs\"") && reply.split("-_-").length > 5, reply);
	}

	/** complexsql 数据集 demo.sales_macro 的宏同字段过滤：.json 的 REGION = '华东'、定义的 SALE_YEAR = 2023，QUANTITY >= 15（江苏的电视、手机） */
	@Test
	void fastApplyFillsTheDataSetMacros() throws Exception {
		String product = "<field name=\"PRODUCT\" title=\"产品\" dataType=\"11\"" + FA;
		fastApply("mdajM", "sales_macro", fastLayout(AMOUNT + "<field name=\"QUANTITY\" title=\"数量\" dataType=\"1\" statExp=\"sum\"" + FA, product, "2"));
		// No reportPath is passed; the processor built by fastApply serves the page.
		String[] g = page("FastReportServlet", "mdajM", "21").split("-_-");
		assertEquals(Arrays.asList("手机", "电视", " 总计"), va(g[2]));
		assertEquals(Arrays.asList("40000.00", "16", "64000.00", "20", "104000.00", "36"), va(g[3]));
	}

	@Test
	void fastRowsCollapseOneByOneAndAll() throws Exception {
		fastApply("mdajF2", "sales", fastLayout(AMOUNT, REGION + PROVINCE, "2"));
		// Ten rows and two row-header columns once grouping is by both REGION and PROVINCE.
		assertTrue(sizes(page("FastReportServlet", "mdajF2", "21")).startsWith("10,1,1,2,"));
		// 第2行第1列为"华东"（第1行是列表头）：折叠后该组只剩一行
		String one = page("FastReportServlet", "mdajF2", "35", "command", b64("collapse;row;2,1"));
		// The collapsed region shows 529500.00 twice, followed by the next region's provinces:
		// 217200 + 285800 = 503000.
		assertEquals(Arrays.asList("529500.00", "529500.00", "217200.00", "285800.00"), va(one.split("-_-")[3]).subList(0, 4));
		assertTrue(sizes(one).startsWith("9,1,"), one);
		// Collapsing every level-1 group leaves each region sum twice and then the grand total.
		String all = page("FastReportServlet", "mdajF2", "36", "command", b64("collapse;row;all;1"));
		assertEquals(Arrays.asList("529500.00", "529500.00", "503000.00", "503000.00", "538200.00", "538200.00", "1570700.00"), va(all.split("-_-")[3]));
		// Expanding all brings the row count back to ten.
		assertTrue(sizes(page("FastReportServlet", "mdajF2", "36", "command", b64("expand;row;all"))).startsWith("10,1,"));
	}

	@Test
	void pivotApplyThenPageGivesRegionByYear() throws Exception {
		String config = pivotApply("mdajP1", ROWS + dim("大区", "REGION", "") + "</rowDims>" + COLS + "<stats>" + dim("销售额", "AMOUNT", "sum") + "</stats>");
		assertTrue(config.contains("<pivot><rowDims") && config.contains("<mainDatasetName>sales</mainDatasetName>"), config);
		// PivotServlet 4 saves into the snapshot folder, whose file MD5 is checked at the end.
		call("PivotServlet", "mdajP1", "4", "filePath", b64(SNAPSHOT), "flagStr", "1");
		String reply = page("PivotServlet", "mdajP1", "27", "filePath", b64(SNAPSHOT));
		String[] g = reply.split("-_-");
		assertEquals(Arrays.asList("2022", "2023", "2024", " 总计"), va(g[1]));
		// Each region gives three years and its total, for example 159900 + 202000 + 167600 =
		// 529500; the last four values are the year totals.
		assertEquals(Arrays.asList("159900.00", "202000.00", "167600.00", "529500.00", "139400.00", "187800.00", "175800.00", "503000.00",
				"204400.00", "145700.00", "188100.00", "538200.00", "503700.00", "535500.00", "531500.00", "1570700.00"), va(g[3]));
		assertTrue(g[3].contains("\"sN\":\"update_Data1,add_numbersn") && g[4].contains("{\"name\":\"add_numbersn\",\"hA\":\"-46\"}"), reply);
		assertEquals("4,4,1,2," + md5(SNAPSHOT + "/mdajP1.xml"), sizes(reply));
	}

	@Test
	void pivotExpandKeepsTheMeasuresInRows() throws Exception {
		pivotApply("mdajP2", ROWS + dim("大区", "REGION", "") + dim("省份", "PROVINCE", "") + "</rowDims>" + COLS + "<stats>"
				+ dim("销售额", "AMOUNT", "sum") + dim("数量", "QUANTITY", "sum") + "</stats>");
		String scope = page("PivotServlet", "mdajP2", "27");
		// The first province's AMOUNT by year with its total (95500 + 98000 + 72400 = 265900),
		// then its QUANTITY (34 + 22 + 27 = 83): the measures sit in rows.
		assertEquals(Arrays.asList("95500.00", "98000.00", "72400.00", "265900.00", "34", "22", "27", "83"), va(scope.split("-_-")[3]).subList(0, 8));
		// 展开全部（无变化）与 PivotServlet 27 的表格相同：度量在行
		assertEquals(scope, page("PivotServlet", "mdajP2", "42", "command", b64("expand;row;all")));
		String one = page("PivotServlet", "mdajP2", "42", "command", b64("collapse;row;2,1"));
		// After the collapse, the first region shows its region-level sums for both measures; 48 +
		// 58 + 51 = 157 matches the fast report's quantity.
		assertEquals(Arrays.asList("159900.00", "202000.00", "167600.00", "529500.00", "48", "58", "51", "157"), va(one.split("-_-")[3]).subList(0, 8));
		// 18 rows, 4 columns, one column-header row and three row-header columns after the single
		// collapse.
		assertTrue(sizes(one).startsWith("18,4,1,3,"), sizes(one));
		// Action 43 collapses every group at level 1, leaving 14 rows.
		assertTrue(sizes(page("PivotServlet", "mdajP2", "43", "command", b64("collapse;row;all;1"))).startsWith("14,4,"));
	}

	@Test
	void noDataComesBackAsAWarning() throws Exception {
		// Filters REGION to a value that, as the assertion below shows, matches no sales row, so
		// the grid is empty.
		fastApply("mdajW1", "sales", fastLayout(AMOUNT, REGION.replace("/>", " dataFilter=\"东北\"/>"), "2"));
		String none = page("FastReportServlet", "mdajW1", "21");
		assertEquals(Arrays.asList("无记录"), va(none));
		// All four size numbers are 0 and the MD5 field is empty.
		assertTrue(none.endsWith("-_-0-_-0-_-0-_-0-_-"), none);
		// 交叉表无数据（大区只留东北）：两个行维度的表头各占一列
		pivotApply("mdajW2", ROWS + dim("大区", "REGION", "") + dim("省份", "PROVINCE", "") + "</rowDims>" + COLS + "<stats>" + dim("销售额", "AMOUNT", "sum")
				+ "</stats><filtrate><dim field=\"大区\">东北</dim></filtrate>");
		// Even with no data, each row dimension's header gets its own column position, cP 1 and cP
		// 2.
		String rows = page("PivotServlet", "mdajW2", "27").split("-_-")[2];
		assertTrue(rows.contains("\"cP\":\"1\",\"rS\":\"1\",\"cS\":\"1\",\"t\":\"大区\"") && rows.contains("\"cP\":\"2\",\"rS\":\"1\",\"cS\":\"1\",\"t\":\"省份\""), rows);
	}

	/** 显示表达式代入带 $ 的分组值：FastReportServlet 38 建的 complexsql 数据集按价位分档（$30k+、under $30k），快报（FastReportServlet 21）与交叉表（PivotServlet 27）都显示“档” */
	@Test
	void displayExpressionTakesValuesWithDollarSigns() throws Exception {
		// The < is written as &lt; because the SQL is embedded in the data set XML; the CASE
		// labels contain '$'.
		String sql = "select CASE WHEN AMOUNT &lt; 30000 THEN 'under $30k' ELSE '$30k+' END AS TIER, AMOUNT from SALES";
		// Action 38 creates the complexsql data set mdajTier under the demo data source from the
		// Base64 definition.
		fast("mdajD", "38", "dataSourceName", b64("demo"), "dataSetName", b64("mdajTier"), "content",
				b64("<dataset name=\"mdajTier\" datasource=\"demo\" type=\"complexsql\"><sql>" + sql + "</sql></dataset>"));
		// The display expression appends the literal 档 to the group value; "$30k+" must come
		// through unchanged as "$30k+档".
		String tier = "<field name=\"TIER\" title=\"档次\" dataType=\"11\" dispExp=\"{'exp':'`当前值`+`档`'}\" expType=\"2\" dispFormat=\"\" statFormat=\"\" order=\"\"/>";
		fastApply("mdajD", "mdajTier", fastLayout(AMOUNT, tier, "2"));
		String rows = page("FastReportServlet", "mdajD", "21").split("-_-")[2];
		assertTrue(rows.contains("\"dp\":\"$30k+档\"") && rows.contains("\"dp\":\"under $30k档\""), rows);
		// pivotApply is not used because it selects the sample data set; this call picks mdajTier
		// for the pivot id instead.
		WebAppServer.post("DataAnalysisServlet", "action", "getSelectDataSet", "resType", "14", "pivotId", b64("mdajDP"), "reportDefineId", b64("mdajDP"),
				"dataAnalyseId", "mdajDP", "dataSetJson", b64("{\"resID\":\"1\",\"resServerPath\":\"demo.mdajTier.xml\"}"));
		// Here 当前值 has no backticks, unlike the fast field's expression, yet both must render the
		// same labels.
		call("PivotServlet", "mdajDP", "3", "data", b64("<rowDims>" + dim("档次", "TIER", "").replace("dispExp=\"\"", "dispExp=\"{'exp':'当前值+`档`'}\" expType=\"2\"")
				+ "</rowDims><colDims/><stats>" + dim("销售额", "AMOUNT", "sum") + "</stats><style>style_default</style>"));
		rows = page("PivotServlet", "mdajDP", "27").split("-_-")[2];
		assertTrue(rows.contains("\"dp\":\"$30k+档\"") && rows.contains("\"dp\":\"under $30k档\""), rows);
	}

	// ---- GridProcessor（经 ProcessorFactory），样本数据在 H2 内存库 ----

	private static Connection demo() throws Exception {
		// 处理器在应用目录下读数据集的 .json：先启动应用（与测试方法的先后无关）
		WebAppServer.start();
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database after its connection closes, and H2
		// runs the INIT script each time a connection opens.
		return DriverManager.getConnection("jdbc:h2:mem:mdajobs;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'src/main/webapp/WEB-INF/sql/demo.sql'");
	}

	/** 以样本数据集（dataset 为 null 时）或给定数据集建处理器并取数 */
	private static MDAProcessor select(String root, String body, String dataset, String command) throws Exception {
		// A null dataset means the sales data set XML is read from the web app folder.
		String ds = dataset != null ? dataset
				: new String(Files.readAllBytes(Paths.get("src/main/webapp/mis2/reportcenter/res/dataManager/dataset/demo.sales.xml")), StandardCharsets.UTF_8);
		// The data set goes into realDataset as CDATA, so its XML needs no escaping; root is
		// "fastreport" or "pivot".
		MDAProcessor p = ProcessorFactory.newInstance("<" + root + "><realDataset><![CDATA[" + ds + "]]></realDataset>" + body + "</" + root + ">");
		try (Connection c = demo()) {
			// The connection is needed only for the select, and it is closed afterwards; STATE
			// must be 200.
			assertEquals(200, p.process(command, c).getInt("STATE"));
		}
		return p;
	}

	private static String data(MDAProcessor p, String show, int series) throws Exception {
		// Show commands run with a null connection and read the data the processor kept from
		// select; series picks the entry in the data array.
		return p.process(show, null).getJSONArray("data").getJSONObject(series).getString("Values");
	}

	private static String size(MDAProcessor p) throws Exception {
		JSONObject s = p.process("metadata;size", null).getJSONObject("size");
		// For example, "10x3" means xsize 10 and ysize 3.
		return s.getInt("xsize") + "x" + s.getInt("ysize");
	}

	private static String f(String name, String stat, String order) {
		// The title repeats the name and no dataType is given.
		return "<field name=\"" + name + "\" title=\"" + name + "\" statExp=\"" + stat + "\" order=\"" + order + "\"/>";
	}

	@Test
	void groupsCarrySubtotalsAndTotalsWherePlaced() throws Exception {
		// QUANTITY appears twice, as count and avg, which gives three columns.
		String selects = "<selectFields>" + f("AMOUNT", "sum", "") + f("QUANTITY", "count", "") + f("QUANTITY", "avg", "") + "</selectFields>";
		String groups = "<groupFields>" + f("REGION", "", "") + f("PROVINCE", "", "") + "</groupFields>";
		// 合计、总计在前：总计、华东 合计、上海、江苏、华北 合计…
		MDAProcessor p = select("fastreport", selects + groups + "<statPosition>1</statPosition>", null, "sele;z;x;y;t;3;");
		assertEquals("10x3", size(p));
		// The grand total comes first: 1570700.00, 36 records and an average of 454/36 = 12.6111.
		// Next is the first region's subtotal, 529500.00, 12 and 157/12 = 13.0833, then its first
		// province.
		assertTrue(data(p, "show;0,0,0,0", 0).startsWith("1570700.00,36,12.61111111111111,529500.00,12,13.08333333333333,265900.00,6,"));
		p = select("fastreport", selects + groups + "<statPosition>0</statPosition>", null, "sele;z;x;y;t;3;");
		// With statPosition 0 there are no subtotal or total rows, only the six provinces; 83/6 =
		// 13.8333 for the first.
		assertEquals("6x3", size(p));
		assertTrue(data(p, "show;0,0,0,0", 0).startsWith("265900.00,6,13.83333333333333,263600.00,6,"));
		// 交叉表：列 类别、年份 带小计（在左）与总计（在右），行 大区 的总计在前；只留华北
		String pivot = "<rowDims showTotal=\"yes\" rowTotalPosition=\"1\">" + dim("大区", "REGION", "") + "</rowDims>"
				+ "<colDims showStat=\"yes\" statPosition=\"left\" showTotal=\"yes\" colTotalPosition=\"2\">" + dim("类别", "CATEGORY", "") + dim("年份", "SALE_YEAR", "")
				+ "</colDims><stats>" + dim("销售额", "AMOUNT", "sum") + "</stats><filtrate><dim field=\"大区\">华北</dim></filtrate>";
		p = select("pivot", pivot, null, "sele;z;x;y;t;3;");
		// The total row (placed first) and 华北 hold the same values because the filter keeps only
		// 华北, which gives two identical rows.
		assertEquals("2x9", size(p));
		// Category subtotals come before their years: 49600 + 105600 + 55600 = 210800, and 210800
		// + 292200 = 503000 as the grand total on the right.
		String huabei = "210800.00,49600.00,105600.00,55600.00,292200.00,89800.00,82200.00,120200.00,503000.00";
		assertEquals(huabei + "," + huabei, data(p, "show;0,0,0,0", 0));
	}

	@Test
	void pagesStopAtTheGridBounds() throws Exception {
		MDAProcessor p = select("fastreport", "<selectFields>" + f("AMOUNT", "sum", "") + "</selectFields><groupFields>" + f("REGION", "", "")
				+ "</groupFields><statPosition>2</statPosition>", null, "sele;z;x;y;t;3;");
		assertEquals("4x1", size(p));
		// The window starts at row 2 and asks for more than remains, so only the last region and
		// the total come back; the first row header keeps rowIndex 2.
		JSONObject last = p.process("show;2,0,10,5", null);
		assertEquals("538200.00,1570700.00", last.getJSONArray("data").getJSONObject(0).getString("Values"));
		assertEquals(2, last.getJSONArray("rowheader").getJSONObject(0).getJSONArray("Values").getJSONObject(0).getInt("rowIndex"));
		// A start row at the grid's end returns empty values and no row headers.
		assertEquals("", data(p, "show;4,0,3,1", 0));
		assertEquals(0, p.process("show;4,0,3,1", null).getJSONArray("rowheader").length());
		// 交叉表度量在行（2个）：行数补足为度量个数的倍数，每个度量一个系列
		p = select("pivot", "<rowDims>" + dim("大区", "REGION", "") + "</rowDims><colDims>" + dim("年份", "SALE_YEAR", "") + "</colDims><stats>"
				+ dim("销售额", "AMOUNT", "sum") + dim("数量", "QUANTITY", "sum") + "</stats>", null, "sele;z;x;y;t;1;");
		// Three regions times two measures give six rows, over three year columns.
		assertEquals("6x3", size(p));
		assertEquals("159900.00,202000.00,139400.00,187800.00", data(p, "show;0,0,3,2", 0));
		// Series 1 holds the second measure, QUANTITY, for the same cells.
		assertEquals("48,58,43,53", data(p, "show;0,0,3,2", 1));
	}

	@Test
	void sortPriorityOrdersRecordsAndGroups() throws Exception {
		String list = "<selectFields>" + f("REGION", "", "") + f("AMOUNT", "", "desc") + "</selectFields><statPosition>0</statPosition>";
		// The sort spec after the last ';' orders records; AMOUNT:desc puts the two largest sales
		// first.
		assertEquals("华南,106400.00,华北,95200.00", data(select("fastreport", list, null, "sele;z;x;y;t;3;AMOUNT:desc"), "show;0,0,2,2", 0));
		// Keys apply in order: REGION descending first, then AMOUNT ascending within it.
		assertEquals("华南,16800.00,华南,19600.00", data(select("fastreport", list, null, "sele;z;x;y;t;3;REGION:desc,AMOUNT:asc"), "show;0,0,2,2", 0));
		// 未写方向时取字段的 order：大区升序，其中销售额降序
		assertEquals("华东,72800.00,华东,64000.00", data(select("fastreport", list, null, "sele;z;x;y;t;3;REGION"), "show;0,0,2,2", 0));
		String grouped = "<selectFields>" + f("AMOUNT", "sum", "") + "</selectFields><groupFields>" + f("REGION", "", "") + "</groupFields><statPosition>2</statPosition>";
		// REGION:desc reorders the groups to 538200, 503000, 529500, and the total stays last.
		assertEquals("538200.00,503000.00,529500.00,1570700.00", data(select("fastreport", grouped, null, "sele;z;x;y;t;3;REGION:desc"), "show;0,0,0,0", 0));
	}

	private static String state(JSONObject jo) throws Exception {
		// optInt gives -1 when WARNING is absent, so a clean select reads "200/-1".
		return jo.getInt("STATE") + "/" + jo.optInt("WARNING", -1);
	}

	@Test
	void selectReportsErrorsAndTooMuchData() throws Exception {
		String body = "<selectFields>" + f("AMOUNT", "sum", "") + "</selectFields><groupFields>" + f("REGION", "", "") + "</groupFields><statPosition>2</statPosition>";
		// This realDataset is entity-escaped rather than wrapped in CDATA; selecting a missing
		// column gives STATE 201 with WARNING 0.
		MDAProcessor bad = ProcessorFactory.newInstance("<fastreport><realDataset>&lt;dataset type=\"sql\"&gt;&lt;sql&gt;SELECT NOPE FROM SALES&lt;/sql&gt;&lt;/dataset&gt;</realDataset>" + body + "</fastreport>");
		try (Connection c = demo()) {
			assertEquals("201/0", state(bad.process("sele;z;x;y;t;3;", c)));
			// 100001 rows, grouped by X mod 3, are enough to make the limited select below answer
			// 201 with WARNING 2.
			String big = "<dataset type=\"complexsql\"><sql>SELECT MOD(X, 3) AS REGION, X AS AMOUNT FROM SYSTEM_RANGE(1, 100001)</sql></dataset>";
			MDAProcessor p = ProcessorFactory.newInstance("<fastreport><realDataset><![CDATA[" + big + "]]></realDataset>" + body + "</fastreport>");
			assertEquals("201/2", state(p.process("sele;z;x;y;t;3;", c)));
			// sele_unlimited runs without that limit and succeeds with no warning.
			assertEquals("200/-1", state(p.process("sele_unlimited;z;x;y;t;3;", c)));
			// The groups are X mod 3 = 0, 1, 2, then the total. The multiples of 3 up to 99999 sum
			// to 3 × 33333 × 33334 / 2 = 1666683333, and the total is 100001 × 100002 / 2 =
			// 5000150001.
			assertEquals("1666683333,1666716667,1666750001,5000150001", data(p, "show;0,0,0,0", 0));
		}
	}
}
