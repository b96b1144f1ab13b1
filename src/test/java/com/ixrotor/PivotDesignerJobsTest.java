/*
 * Tests the pivot designer over HTTP on the sample data set, checking styles, title and foot,
 * common queries, static and alarm checks, drill-through templates and the parameter panel. Most
 * tests build a pivot with newPivot, which must run before any other action on that id, and then
 * send numbered actions through the pivot and param helpers. ROWS, COLS and REST are shared XML
 * fragments, so changing them changes many expected replies. savedPivotWithParams and drill write
 * files under the web root and read them back. Every id starts with pdj.
 */
package com.ixrotor;

import static com.ixrotor.WebAppServer.b64;
import static com.ixrotor.WebAppServer.pivot;
import static com.ixrotor.WebAppServer.post;
import static com.ixrotor.WebAppServer.selectSample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrotor.appalone.impl.CustomShowNoDataForPivot;
import com.ixrotor.appalone.utils.PivotShowManagerUtils;

import java.io.File;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 交叉报表设计器（PivotServlet、GetPivotParamServlet）的样式、标题表尾、常用查询、校验、钻取成快速报表模板与参数面板，
 * 在样本数据集 demo.sales 上经 HTTP 调用。
 */
class PivotDesignerJobsTest {
	/**
	 * Web paths keep their leading slash; callers strip it with substring(1) before appending to
	 * WebAppServer.start(), so that result must end with a separator.
	 */
	private static final String SNAPSHOT = "/mis2/reportcenter/res/pivot/snapshot/";
	private static final String FAST_PATH = "/mis2/reportcenter/res/fastReport/jsbb/reportFiles/";
	/**
	 * Two row dimensions (region, then province) with totals;
	 * staticCheckPassesWithOneColumnDimension relies on COLS holding a single column dimension.
	 */
	private static final String ROWS = "<rowDims showTotal=\"yes\">" + dim("大区", "REGION", "11", "sum") + dim("省份", "PROVINCE", "11", "sum") + "</rowDims>";
	private static final String COLS = "<colDims showTotal=\"yes\">" + dim("年份", "SALE_YEAR", "1", "count") + "</colDims>";
	/**
	 * Appended after every layout by newPivot; initBasicReadsTitleStyleAndSizes expects exactly
	 * style_default, 25 and 99 from here.
	 */
	private static final String REST = "<stats>" + dim("销售额", "AMOUNT", "7", "sum") + "</stats><style>style_default</style>"
			+ "<rowHeight unit=\"0\">25</rowHeight><colWidth unit=\"0\">99</colWidth><units>0</units>"
			+ "<pageConfig style=\"2\" rowNum=\"20\" paper=\"9\" orientation=\"0\" paperWidth=\"210\" paperHeight=\"297\" zoomModel=\"1\" PT=\"25\" PB=\"25\" PL=\"25\" PR=\"25\"/>";

	/**
	 * Arguments are pasted into attribute values without escaping, so they must not contain quotes
	 * or angle brackets.
	 */
	private static String dim(String alias, String field, String type, String stat) {
		return "<dim field=\"" + alias + "\" fieldValue=\"" + field + "\" dataTypeNum=\"" + type + "\" statExp=\"" + stat
				+ "\" dispExp=\"\" format=\"\" href=\"\" exp=\"\" order=\"\" nullValue=\"\" width=\"99\" alarmExp=\"\"/>";
	}

	/** 为交叉报表 id 选样本数据集并应用布局：layout（行、列维等）加上统计 销售额合计、样式、行高列宽与页面设置 */
	private static void newPivot(String id, String layout) throws Exception {
		// The sample must be selected before the layout is applied; applying first would leave the
		// id without a data set.
		selectSample(id, "14");
		pivot(id, "3", "data", b64(layout + REST));
	}

	/**
	 * The id goes in Base64 as reportDefineId; any further name/value pairs in more are passed on
	 * unchanged.
	 */
	private static String param(String id, String action, String... more) throws Exception {
		return post("GetPivotParamServlet", new String[] { "action", action, "reportDefineId", b64(id) }, more);
	}

	/** 存成交叉报表文件（快照目录，含常用查询）并写入两个参数，之后按文件名打开 */
	private static String savedPivotWithParams(String id) throws Exception {
		// The designer works on id+"Src", and action 4 saves it to SNAPSHOT under the plain id, so
		// later calls with id open the saved file by name.
		newPivot(id + "Src", ROWS + COLS);
		pivot(id + "Src", "9");
		post("PivotServlet", new String[] { "action", "4", "pivotId", b64(id), "reportDefineId", b64(id + "Src"), "filePath", b64(SNAPSHOT), "flagStr", "1" });
		Path file = Paths.get(WebAppServer.start() + SNAPSHOT.substring(1) + id + ".xml");
		// Relies on the server writing an empty self-closing "<params />"; any other spelling
		// makes this replace a no-op and the parameter assertions fail. @year has paramType 0 and
		// area has paramType 1, which lets parameterListShowsTheReportParametersOfType0 tell them
		// apart.
		Files.writeString(file, Files.readString(file).replace("<params />", "<params><param name=\"@year\" type=\"1\" paramType=\"0\" "
				+ "desc=\"起始年份\" value=\"2023\" defaultValue=\"2022\" /><param name=\"area\" type=\"11\" paramType=\"1\" desc=\"大区\" value=\"华东\" defaultValue=\"\" /></params>"));
		return id;
	}

	private static String drill(String id, String name, String dimAndValues, String filter) throws Exception {
		// dimAndValues holds name:value pairs separated by semicolons. The statistic is fixed to
		// AMOUNT, and action 31 must answer exactly "ok" before the template is read from
		// FAST_PATH + name + ".xml".
		assertEquals("ok", pivot(id, "31", "configName", b64(name), "reportPath", b64(FAST_PATH), "dimAndValues", b64(dimAndValues),
				"degreeValue", b64("AMOUNT"), "filterString", b64(filter)));
		return Files.readString(Paths.get(WebAppServer.start() + FAST_PATH.substring(1) + name + ".xml"));
	}

	private static String attr(String xml, String element, String name, String attr) {
		// Matches the first tag with this element and name that carries attr later in the same
		// tag, preceded by a space. Only name is regex-quoted. For example, attr(t, "field",
		// "REGION", "dataFilter") on <field name="REGION" ... dataFilter="华东"> gives 华东.
		Matcher m = Pattern.compile("<" + element + " name=\"" + Pattern.quote(name) + "\"[^>]* " + attr + "=\"([^\"]*)\"").matcher(xml);
		assertTrue(m.find(), name);
		return m.group(1);
	}

	private static String editorArg(String json) throws Exception {
		// Reads groups[0].filters[0].editorArg and throws if any level is missing.
		return new JSONObject(json).getJSONArray("groups").getJSONObject(0).getJSONArray("filters").getJSONObject(0).getString("editorArg");
	}

	@Test
	void styleListNamesThePivotStyleFiles() throws Exception {
		String[] files = new File(WebAppServer.start() + "mis2/reportcenter/res/pivot/style/").list();
		// list() returns null if the style folder is absent, which would throw here. The reply
		// must list the names in sorted order, extensions included.
		Arrays.sort(files);
		assertEquals(String.join(",", files), WebAppServer.post("PivotServlet", "action", "8"));
	}

	@Test
	void reportStyleComesFromThePivotStyleFile() throws Exception {
		newPivot("pdjStyle", ROWS + COLS);
		String def = pivot("pdjStyle", "29");
		// Checks literal JSON prefixes, so a change in key order or colour case in the style file
		// breaks this.
		assertTrue(def.contains("{\"name\":\"update_Data2\",\"fC\":\"000000\",\"bC\":\"f5f5f5\""), def);
		assertTrue(def.contains("{\"name\":\"update_SumHeader\",\"fC\":\"000000\",\"bC\":\"f2dcdb\""), def);
	}

	@Test
	void titleAndFootDefaultToTheStyleAndEnterTheConfig() throws Exception {
		newPivot("pdjTitle", ROWS + COLS);
		// The reply is split on "-_-" into title XML, foot XML, title text and foot text.
		String[] parts = pivot("pdjTitle", "28").split("-_-");
		assertTrue(parts[0].startsWith("<Title headContent=\"交叉报表\""), parts[0]);
		assertTrue(parts[1].startsWith("<Foot color=\"#333333\""), parts[1]);
		assertEquals("交叉报表", parts[2]);
		assertEquals("制表：", parts[3]);
		// Action 2 returns the stored config, which must already hold the default title and foot
		// after action 28.
		String config = pivot("pdjTitle", "2");
		assertTrue(config.contains("<title>交叉报表</title>") && config.contains("<buttomTitle>制表：</buttomTitle>"), config);
	}

	@Test
	void commonQueryComesFromTheDataSetParameters() throws Exception {
		newPivot("pdjQuery", ROWS + COLS);
		JSONObject filter = new JSONObject(pivot("pdjQuery", "9")).getJSONArray("groups").getJSONObject(0).getJSONArray("filters").getJSONObject(0);
		assertEquals("@year", filter.getString("name"));
		assertEquals("起始年份", filter.getString("title"));
		assertEquals("2022", filter.getString("editorArg"));
	}

	@Test
	void savedCommonQueryIsAnsweredNext() throws Exception {
		newPivot("pdjSaveQuery", ROWS + COLS);
		// Replaces every quoted "2022" in the common query before saving it with action 10. The
		// next action 9 must answer the saved 2023, not the data set default.
		String json = pivot("pdjSaveQuery", "9").replace("\"2022\"", "\"2023\"");
		assertEquals("{\"result\":\"success\"}", pivot("pdjSaveQuery", "10", "jsonStr", b64(json)));
		assertEquals("2023", editorArg(pivot("pdjSaveQuery", "9")));
	}

	@Test
	void deletedCommonQueryIsEmptyInTheSavedFileAndRebuilt() throws Exception {
		newPivot("pdjDelQuery", ROWS + COLS);
		pivot("pdjDelQuery", "10", "jsonStr", b64(pivot("pdjDelQuery", "9").replace("\"2022\"", "\"2023\"")));
		// The saved file must hold exactly one querys element, and it must be empty. The split
		// count equals the number of occurrences: one "<querys" gives two pieces, so 1. Action 9
		// afterwards falls back to the data set default 2022.
		assertEquals("1", pivot("pdjDelQuery", "50", "reportPath", b64(SNAPSHOT)));
		String saved = Files.readString(Paths.get(WebAppServer.start() + SNAPSHOT.substring(1) + "pdjDelQuery.xml"));
		assertEquals(1, saved.split("<querys").length - 1, saved);
		assertTrue(saved.contains("<querys></querys>"), saved);
		assertEquals("2022", editorArg(pivot("pdjDelQuery", "9")));
	}

	@Test
	void savedFileOpenedByNameAnswersItsCommonQueryAndPage() throws Exception {
		newPivot("pdjNoQuerySrc", ROWS + COLS);
		post("PivotServlet", new String[] { "action", "4", "pivotId", b64("pdjNoQuery"), "reportDefineId", b64("pdjNoQuerySrc"), "filePath", b64(SNAPSHOT), "flagStr", "1" });
		Path file = Paths.get(WebAppServer.start() + SNAPSHOT.substring(1) + "pdjNoQuery.xml");
		// Removes self-closing or text-only querys elements; a querys that has child elements
		// stays in the file.
		Files.writeString(file, Files.readString(file).replaceAll("<querys\\s*/>|<querys>[^<]*</querys>", ""));
		// 没有 querys 时取数据集的常用查询；本会话未应用过它时，翻页按它的配置新建处理器
		assertEquals("2022", editorArg(pivot("pdjNoQuery", "9")));
		assertFalse(pivot("pdjNoQuery", "27", "rowcount", "20", "colcount", "20").contains("\"state\":500"));
	}

	@Test
	void reapplyingTheConfigKeepsOneDataSet() throws Exception {
		newPivot("pdjReapply", ROWS + COLS);
		String config = pivot("pdjReapply", "2");
		// Reapplies the inner text of <pivot>, where 7 is the length of "<pivot>". Reapplying must
		// not add a second dataset element.
		pivot("pdjReapply", "3", "data", b64(config.substring(config.indexOf("<pivot>") + 7, config.lastIndexOf("</pivot>"))));
		assertEquals(1, pivot("pdjReapply", "2").split("<dataset ").length - 1);
	}

	@Test
	void staticCheckPassesWithOneColumnDimension() throws Exception {
		newPivot("pdjCheck", ROWS + COLS);
		assertEquals("success", pivot("pdjCheck", "38"));
	}

	@Test
	void staticCheckRuleComparesTheFirstRowAndColumnStatistics() throws Exception {
		String cols = "<colDims>" + dim("年份", "SALE_YEAR", "1", "sum") + dim("类别", "CATEGORY", "11", "sum") + "</colDims>";
		// With two column dimensions both using sum, the check passes. replaceFirst changes only
		// the year dimension's statistic to count, which no longer matches the row side's sum, so
		// the check fails.
		newPivot("pdjCheckRule", ROWS + cols);
		assertEquals("success", pivot("pdjCheckRule", "38"));
		newPivot("pdjCheckRule", ROWS + cols.replaceFirst("\"sum\"", "\"count\""));
		assertEquals("failure", pivot("pdjCheckRule", "38"));
	}

	@Test
	void alarmExpressionCheck() throws Exception {
		newPivot("pdjExp", ROWS + COLS);
		// Action 30 answers one exact message for a valid expression and another for a syntax
		// error.
		assertEquals("表达式语法未检查出错误", pivot("pdjExp", "30", "exp", b64("当前值>100 并且 当前值<1000 或者 当前值==5")));
		assertEquals("警戒值表达式语法有误!", pivot("pdjExp", "30", "exp", b64("当前值>>(")));
	}

	@Test
	void drillTemplateOpensAsFastReportOverTheDrilledRows() throws Exception {
		newPivot("pdjDrill", ROWS + COLS);
		String template = drill("pdjDrill", "pdjDrillFast", "大区:华东;年份:2023", "<filtrate><dim field=\"省份\">上海,江苏,</dim></filtrate>");
		// The template must name the data set as plain "sales", without a "demo" qualifier.
		assertTrue(template.contains("<mainDatasetName>sales</mainDatasetName>") && !template.contains("<mainDatasetName>demo"), template);
		String fr = b64("pdjDrillFast");
		// The template name serves both as FastRID and as reportDefineId, with fileType 2.
		String config = post("FastReportServlet", new String[] { "action", "2", "fileType", "2", "FastRID", fr, "reportDefineId", fr });
		assertTrue(config.contains("<fastreport>") && config.contains("<groupFields showDetail=\"yes\""), config);
		// DOTALL lets the match span lines; the greedy .* runs to the last </selectFields>.
		Matcher fields = Pattern.compile("<selectFields>.*</selectFields>", Pattern.DOTALL).matcher(config);
		assertTrue(fields.find());
		String layout = fields.group() + "<groupFields showDetail=\"yes\"/><fieldTitleMap/><style>style_default</style><statPosition>2</statPosition>";
		String[] ids = { "FastRID", fr, "reportDefineId", fr };
		// This layout is sent URL-encoded, not Base64.
		post("FastReportServlet", ids, "action", "3", "data", URLEncoder.encode(layout, "UTF-8"));
		String grid = post("FastReportServlet", ids, "action", "21", "rowcount", "40", "colcount", "20");
		// Only cells with exactly two decimals count as amount rows.
		Matcher amounts = Pattern.compile("\"va\":\"(\\d+\\.\\d\\d)\"").matcher(grid);
		BigDecimal sum = BigDecimal.ZERO;
		int rows = 0;
		for (; amounts.find(); rows++) {
			sum = sum.add(new BigDecimal(amounts.group(1)));
		}
		// 华东 2023：上海 72800+25200，江苏 64000+40000
		assertEquals(4, rows, grid);
		// BigDecimal.equals compares scale, so the expected value must be written as 202000.00,
		// not 202000.
		assertEquals(new BigDecimal("202000.00"), sum);
	}

	@Test
	void drillTemplateFiltersAndParameters() throws Exception {
		String id = savedPivotWithParams("pdjDrillSaved");
		// The filtrate asks for region 华北, but the drilled value 华东 is what ends up in REGION's
		// dataFilter.
		String t = drill(id, "pdjDrillFilters", "大区:华东", "<filtrate><dim field=\"大区\">华北,</dim><dim field=\"省份\">上海,江苏,</dim></filtrate>");
		assertEquals("华东", attr(t, "field", "REGION", "dataFilter"));
		// The trailing comma in "上海,江苏," is dropped. Undrilled SALE_YEAR becomes ALLDATA.
		assertEquals("上海,江苏", attr(t, "field", "PROVINCE", "dataFilter"));
		assertEquals("ALLDATA", attr(t, "field", "SALE_YEAR", "dataFilter"));
		// Wrapping the list in commas makes 47500.00 match a whole item, not part of a longer
		// number.
		assertTrue(("," + attr(t, "field", "AMOUNT", "dataFilter") + ",").contains(",47500.00,"), t);
		// 参数：常用查询的值成为 value，原 value 成为 defaultValue，描述清空
		assertEquals("2022", attr(t, "param", "@year", "value"));
		assertEquals("2023", attr(t, "param", "@year", "defaultValue"));
		assertEquals("", attr(t, "param", "@year", "desc"));
		assertEquals("华东", attr(t, "param", "area", "defaultValue"));
	}

	@Test
	void initBasicReadsTitleStyleAndSizes() throws Exception {
		newPivot("pdjBasic", ROWS + COLS);
		String[] files = new File(WebAppServer.start() + "mis2/reportcenter/res/pivot/style/").list();
		Arrays.sort(files);
		// Unlike the action 8 reply, style names here have ".xml" removed. The reply is compared
		// whole after trim.
		String styles = String.join(",", files).replace(".xml", "");
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root><node name=\"topTitle\">交叉报表</node><node name=\"buttomTitle\">制表：</node>"
				+ "<node name=\"styleCBX\" targetName=\"style_default\">" + styles + "</node><node name=\"rowHeightNS\">25</node>"
				+ "<node name=\"colWidthNS\">99</node><node name=\"unitsCBX\">0</node></root>", param("pdjBasic", "initBasic").trim());
	}

	@Test
	void saveBasicChangesTheConfig() throws Exception {
		newPivot("pdjSaveBasic", "<title></title><buttomTitle></buttomTitle>" + ROWS + COLS);
		String reply = param("pdjSaveBasic", "saveBasic", "topTitle", b64("销售交叉表"), "buttomTitle", b64("制表人：张三"),
				"styleName", b64("style_default"), "rowHeight", "30", "colWidth", "120", "units", "1");
		// A successful save answers only the XML declaration.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", reply.trim());
		String basic = param("pdjSaveBasic", "initBasic");
		assertTrue(basic.contains("<node name=\"topTitle\">销售交叉表</node><node name=\"buttomTitle\">制表人：张三</node>"), basic);
		assertTrue(basic.contains("<node name=\"rowHeightNS\">30</node><node name=\"colWidthNS\">120</node><node name=\"unitsCBX\">1</node>"), basic);
	}

	@Test
	void savePrintWritesThePageConfig() throws Exception {
		newPivot("pdjPrint", ROWS + COLS);
		// printInfo is sent as raw JSON, not Base64.
		param("pdjPrint", "savePrint", "printInfo", "{\"pageMode\":\"1\",\"pageRow\":\"30\",\"paper\":\"9\",\"orientation\":\"1\",\"paperWidth\":\"297\","
				+ "\"paperHeight\":\"210\",\"zoomModel\":\"2\",\"PT\":\"10\",\"PB\":\"10\",\"PL\":\"15\",\"PR\":\"15\"}");
		String config = pivot("pdjPrint", "2");
		// pageMode maps to style and pageRow to rowNum: pageMode 1 with pageRow 30 becomes
		// style="1" rowNum="30".
		assertTrue(config.contains("<pageConfig style=\"1\" rowNum=\"30\" paper=\"9\" orientation=\"1\" paperWidth=\"297\" paperHeight=\"210\" "
				+ "zoomModel=\"2\" PT=\"10\" PB=\"10\" PL=\"15\" PR=\"15\" />"), config);
	}

	@Test
	void parameterListShowsTheReportParametersOfType0() throws Exception {
		String id = savedPivotWithParams("pdjParams");
		String list = param(id, "list");
		// Only @year (paramType 0) is listed, with the "@" removed. paramType shows its type
		// attribute 1, and paramValue shows defaultValue 2022 rather than value 2023.
		assertTrue(list.contains("<pivotparams><node paramName=\"year\" paramDescription=\"起始年份\" paramType=\"1\" paramValue=\"2022\"/></pivotparams>"), list);
		newPivot("pdjNoParams", ROWS + COLS);
		assertTrue(param("pdjNoParams", "list").contains("<pivotparams/>"));
		// 没有该报表的配置时不答示例参数
		assertFalse(param("pdjNoSuchPivot", "list").contains("arg1"));
	}

	@Test
	void emptyDataAnswersTheNoDataViewOfThePlugIn() throws Exception {
		// The instanceof check expects the server start to have installed CustomShowNoDataForPivot
		// as the no-data view.
		WebAppServer.start();
		assertTrue(PivotShowManagerUtils.getPivotShowNoData() instanceof CustomShowNoDataForPivot);
		// The filter value 火星 selects no rows, so the grid is built from no data.
		newPivot("pdjNoData", ROWS + COLS + "<filtrate><dim field=\"大区\">火星</dim></filtrate>");
		String grid = pivot("pdjNoData", "27", "rowcount", "20", "colcount", "20");
		// Limit -1 keeps trailing empty fields, so indices 5 to 8 stay present.
		String[] parts = grid.split("-_-", -1);
		assertTrue(parts[1].contains("\"t\":\"年份\"") && parts[2].contains("\"t\":\"大区\"") && parts[2].contains("\"t\":\"省份\""), grid);
		// The no-data view still answers a first cell with value 0.
		assertTrue(parts[3].contains("\"cls\":[{\"va\":\"0\",\"dp\":\"0\""), grid);
		// 宽、高为 0；列表头 1 行（年份），行表头 2 列（大区、省份）
		assertEquals("0-_-0-_-1-_-2", String.join("-_-", Arrays.copyOfRange(parts, 5, 9)), grid);
		assertFalse(grid.contains("华东"));
	}
}
