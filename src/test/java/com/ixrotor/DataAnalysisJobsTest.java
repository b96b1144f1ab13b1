/*
 * Runs each DataAnalysisServlet job over HTTP against the embedded web app and checks replies
 * against sums from the sample sales data. The da helper sends one report id under all four id
 * parameter names, plain for dataAnalyseId and Base64 for the rest, then appends the job's own
 * pairs. Most tests create the report with selectSample, apply a field configuration, and read the
 * rendered cells back through WebAppServer.grid. Every test uses its own id, so state the server
 * keeps per report does not leak between tests. Two tests touch dataset files on disk and put them
 * back afterwards, one by restoring saved bytes and one by deleting a copy.
 */
package com.ixrotor;

import static com.ixrotor.WebAppServer.b64;
import static com.ixrotor.WebAppServer.grid;
import static com.ixrotor.WebAppServer.selectSample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrotor.utils.FastPivotReportService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * DataAnalysisServlet 的各项作业（选数据集、应用、基本与打印设置、排序优先级、常用查询、字段过滤值、切换分析类型），
 * 在示例数据 demo.SALES 上经 HTTP 运行。报表 id 以 daj 开头。
 */
public class DataAnalysisJobsTest {

	/**
	 * Attribute tail shared by every field in FAST and every dim in PIVOT: empty display, format
	 * and expression settings, and ascending order.
	 */
	private static final String A = " dispFormat=\"\" dispExp=\"\" expType=\"\" statFormat=\"\" format=\"\" href=\"\" exp=\"\" nullValue=\"\" order=\"asc\"";

	/** 按大区分组、销售额求和 */
	private static final String FAST = "<fastreport><selectFields><field name=\"AMOUNT\" title=\"销售额\" dataType=\"7\" statExp=\"sum\" statPosition=\"1\"" + A
			+ "/></selectFields><groupFields showDetail=\"false\"><field name=\"REGION\" title=\"大区\" dataType=\"11\"" + A
			+ "/></groupFields><fieldTitleMap/><targetEntryMap/></fastreport>";

	/** 行：大区，列：年份，统计：销售额求和 */
	private static final String PIVOT = "<pivot><rowDims><dim field=\"大区\" fieldValue=\"REGION\" dataTypeNum=\"11\"" + A
			+ "/></rowDims><colDims><dim field=\"年份\" fieldValue=\"SALE_YEAR\" dataTypeNum=\"1\"" + A
			+ "/></colDims><stats><dim field=\"销售额\" fieldValue=\"AMOUNT\" dataTypeNum=\"7\" statExp=\"sum\" alarmExp=\"\" alarmForeColor=\"\" alarmBackColor=\"\"" + A
			+ "/></stats><filtrate/><expand/><fieldTitleMap/><targetEntryMap/></pivot>";

	/**
	 * Sent raw, not Base64, to savePrint; paperType, breakPageStyle, rowNum, paperHeight (420),
	 * zoomMode and PR (13) are the values read back in printSettingsRoundTrip.
	 */
	private static final String PRINT = "{\"breakPageStyle\":\"1\",\"rowNum\":\"30\",\"paperType\":\"8\",\"orientation\":\"1\",\"paperWidth\":\"297\","
			+ "\"paperHeight\":\"420\",\"zoomMode\":\"0\",\"PT\":\"10\",\"PB\":\"11\",\"PL\":\"12\",\"PR\":\"13\"}";

	/**
	 * Trims first because the URL-safe Base64 decoder throws on any character outside its
	 * alphabet, such as a trailing newline in a servlet reply.
	 */
	static String ub64(String s) {
		return new String(Base64.getUrlDecoder().decode(s.trim()), StandardCharsets.UTF_8);
	}

	/** DataAnalysisServlet：resType、报表 id（dataAnalyseId、reportDefineId、FastRID、pivotId）及其余参数 */
	static String da(String action, String resType, String id, String... more) throws Exception {
		// The arguments in more must come in name-value pairs; they are added after the fixed id
		// pairs, so the result is one flat name, value, name, value list.
		List<String> p = new ArrayList<String>(List.of("action", action, "resType", resType, "dataAnalyseId", id, "reportDefineId", b64(id),
				"FastRID", b64(id), "pivotId", b64(id)));
		p.addAll(List.of(more));
		return WebAppServer.post("DataAnalysisServlet", p.toArray(new String[0]));
	}

	/**
	 * For resTypes 12 and 14 the initBasic reply is JSON whose result field holds Base64 of a
	 * second JSON object, so the reply is parsed, decoded and parsed again; basicMda reads resType
	 * 10012 replies without that wrapping.
	 */
	static JSONObject basic(String resType, String id) throws Exception {
		return new JSONObject(ub64(new JSONObject(da("initBasic", resType, id)).getString("result")));
	}

	/**
	 * Only reorders the arguments for selectSample, which takes the id first.
	 */
	static void newReport(String resType, String id) throws Exception {
		selectSample(id, resType);
	}

	@Test
	public void chooseDataSetListsItsFields() throws Exception {
		// 12 is a fast report and 14 a pivot; for both, getAlreadySelectDataSet must return
		// exactly the field list that selectSample returned, plus a config XML whose root matches
		// the type.
		for (String t : new String[] { "12", "14" }) {
			String fields = ub64(selectSample("daj-c" + t, t));
			assertTrue(fields.contains("<dataSetAlias>销售数据</dataSetAlias>") && fields.contains(">AMOUNT</COL>"), fields);
			JSONObject again = new JSONObject(da("getAlreadySelectDataSet", t, "daj-c" + t));
			assertEquals(fields, ub64(again.getString("dataSet")));
			String config = ub64(again.getString("reportConfig"));
			assertTrue(config.startsWith("<?xml") && config.contains(t.equals("12") ? "<fastreport" : "<pivot>")
					&& config.contains("<mainDatasetName>sales</mainDatasetName>"), config);
		}
		// A multidimensional (10012) getSelectDataSet replies with the text null, and an unknown
		// resType such as 99 makes initBasic answer state 500.
		assertEquals("null", da("getSelectDataSet", "10012", "daj-c12"));
		assertEquals(500, new JSONObject(da("initBasic", "99", "daj-c12")).getInt("state"));
	}

	@Test
	public void fieldChooserPayload() throws Exception {
		// resID 2 selects the subject resource instead of a plain dataset.
		da("getSelectDataSet", "12", "daj-s", "dataSetJson", b64("{\"resID\":\"2\"}"));
		// 专题（资源 2）：字段取自 subject_demo.sales_subject.xml 的 node，带表名
		String subject = ub64(new JSONObject(da("getAlreadySelectDataSet", "10011", "daj-s")).getString("dataSet"));
		// Splitting and subtracting one counts the matches, 8 here; this works only while the text
		// does not end in a match, because split drops trailing empty strings.
		assertEquals(8, subject.split("table=\"SALES\"").length - 1, subject);
		// 只列给出的字段，按数据集中的顺序，带别名与类型码
		String some = new FastPivotReportService().getDatasets(new String[] { "14", "demo.sales", "AMOUNT", "REGION" });
		assertTrue(some.matches("(?s).*<COL alias=\"大区\" width=\"99\" order=\"asc\">REGION</COL>\\s*"
				+ "<COL alias=\"销售额\" width=\"99\" order=\"asc\">AMOUNT</COL>\\s*</COLNAME>\\s*<COLTYPE>\\s*<COL>11</COL>\\s*<COL>7</COL>\\s*</COLTYPE>.*"), some);
	}

	@Test
	public void applyFastComputesGroupSums() throws Exception {
		newReport("12", "daj-f");
		// The apply reply is the stored config XML, so finding mainDatasetName shows the dataset
		// chosen by newReport was kept.
		assertTrue(da("apply", "12", "daj-f", "fieldConfig", b64(FAST)).contains("<mainDatasetName>sales</mainDatasetName>"));
		// 华东：159900 + 202000 + 167600
		assertEquals(List.of("REGION", "销售额", "华东", "华北", "华南", " 总计", "529500.00", "503000.00", "538200.00", "1570700.00"), grid(false, "daj-f"));
	}

	@Test
	public void applyPivotComputesCrossTab() throws Exception {
		newReport("14", "daj-p");
		basic("14", "daj-p");
		// 行不显示小计（rowStatPosition 0），不要列总计
		da("saveBasic", "14", "daj-p", "basicInfo", b64("{\"title\":\"透视\",\"bottomBar\":\"\",\"selectStyle\":\"style_default\",\"rowHeight\":\"25\","
				+ "\"colWidth\":\"99\",\"selectUnit\":\"1\",\"statsPosition\":\"1\",\"rowStatPosition\":\"0\",\"rowTotalPosition\":\"2\","
				+ "\"colStatPosition\":\"0\",\"colTotalPosition\":\"0\"}"));
		assertTrue(da("apply", "14", "daj-p", "fieldConfig", b64(PIVOT)).startsWith("<?xml"));
		// grid(true) starts with the column headers 2022 to 2024, then the first row label. The
		// last 12 cells are three regions by three years plus the total row; no total column is
		// asked for. For example, the 2022 total is 159900 + 139400 + 204400 = 503700.
		List<String> g = grid(true, "daj-p");
		assertEquals(List.of("2022", "2023", "2024", "华东"), g.subList(0, 4));
		// 华东 2022..2024，华北……，总计行
		assertEquals(List.of("159900.00", "202000.00", "167600.00", "139400.00", "187800.00", "175800.00", "204400.00", "145700.00", "188100.00",
				"503700.00", "535500.00", "531500.00"), g.subList(g.size() - 12, g.size()));
	}

	@Test
	public void applyPivotWithDefaultBasicSettings() throws Exception {
		newReport("14", "daj-p0");
		// No initBasic or saveBasic here, so the default basic settings apply, and those include a
		// grand total as the last cell: 529500 + 503000 + 538200 = 1570700.
		assertTrue(da("apply", "14", "daj-p0", "fieldConfig", b64(PIVOT)).startsWith("<?xml"));
		List<String> g = grid(true, "daj-p0");
		assertEquals("1570700.00", g.get(g.size() - 1));
	}

	@Test
	public void applySubjectRebuildsDataSet() throws Exception {
		String dir = "mis2/reportcenter/res/dataManager/dataset/";
		Path ds = Paths.get(WebAppServer.start(), dir + "demo.sales_subject.xml");
		// apply rewrites the subject dataset file, so its bytes are kept and written back in
		// finally even when an assertion fails.
		byte[] keep = Files.readAllBytes(ds);
		try {
			da("getSelectDataSet", "12", "daj-s2", "dataSetJson", b64("{\"resID\":\"2\"}"));
			da("switchAnalySis", "12", "daj-s2", "targetResType", "10011");
			// QUANTITY and PRODUCT take the places of AMOUNT and REGION, and each field is tagged
			// with table SALES because subject fields carry their table.
			da("apply", "10011", "daj-s2", "fieldConfig", b64(FAST.replace("AMOUNT", "QUANTITY").replace("REGION", "PRODUCT").replace("<field ", "<field table=\"SALES\" ")));
			String rebuilt = Files.readString(ds);
			// The rebuilt definition names the field as table.column and no longer holds the
			// AMOUNT field from the earlier config.
			assertTrue(rebuilt.contains("field=\"SALES.QUANTITY\"") && !rebuilt.contains("field=\"AMOUNT\""), rebuilt);
			// 示例数据集 demo.sales.xml 不被改写
			assertEquals(Files.readString(Paths.get("src/main/webapp", dir, "demo.sales.xml")), Files.readString(Paths.get(WebAppServer.start(), dir + "demo.sales.xml")));
			// 冰箱：12+5+6+16+9+10+13+14+7
			assertEquals(List.of("冰箱", "手机", "电视", "笔记本", " 总计", "92", "139", "118", "105", "454"), grid(false, "daj-s2").subList(2, 12));
		} finally {
			Files.write(ds, keep);
		}
	}

	@Test
	public void applyMdaStoresDefinition() throws Exception {
		newReport("12", "daj-m");
		da("switchAnalySis", "12", "daj-m", "targetResType", "10012");
		// For the multidimensional type, apply replies with the text null. saveBasic without
		// basicInfo then returns the stored definition, and its dataSourceName demo comes from the
		// selected dataset.
		assertEquals("null", da("apply", "10012", "daj-m", "fieldConfig", b64("{\"tableName\":\"SALES\",\"preDefineName\":\"销售\"}")));
		JSONObject define = new JSONObject(da("saveBasic", "10012", "daj-m"));
		assertEquals("SALES", define.getString("tableName"));
		assertEquals("demo", define.getString("dataSourceName"));
	}

	@Test
	public void basicSettingsRoundTrip() throws Exception {
		newReport("12", "daj-b");
		JSONObject b = basic("12", "daj-b");
		assertEquals("分组报表", b.getString("title"));
		assertEquals("style_default", b.getString("selectStyle"));
		// 交叉报表列出交叉报表样式目录中的样式
		newReport("14", "daj-b14");
		// The styles list for a pivot holds exactly one entry.
		assertEquals("[\"style_default\"]", basic("14", "daj-b14").getJSONArray("styles").toString());
		// 空的 printInfo 不妨碍保存
		String saved = da("saveBasic", "12", "daj-b", "printInfo", "", "basicInfo", b64("{\"title\":\"销售汇总\",\"bottomBar\":\"制表：甲\",\"selectStyle\":\"style_blue\","
				+ "\"rowHeight\":\"30\",\"colWidth\":\"120\",\"selectUnit\":\"1\",\"groupStyle\":\"1\",\"statPosition\":\"1\"}"));
		assertTrue(saved.startsWith("{\"title\":\"销售汇总\""), saved);
		b = basic("12", "daj-b");
		assertEquals("销售汇总|制表：甲|style_blue|30|120|1|1", String.join("|", b.getString("title"), b.getString("bottomBar"),
				b.getString("selectStyle"), b.getString("rowHeight"), b.getString("colWidth"), b.getString("groupStyle"), b.getString("statPosition")));
		// 多维：新配置的默认标题可读出，保存后读回
		da("switchAnalySis", "12", "daj-b", "targetResType", "10012");
		assertEquals("信息系统|多维分析", basicMda("daj-b"));
		// For resType 10012 basicInfo is sent as plain JSON, while types 12 and 14 send it Base64.
		da("saveBasic", "10012", "daj-b", "basicInfo", "{\"title\":\"多维销售\",\"bottomBar\":\"底栏\"}");
		assertEquals("多维销售|底栏", basicMda("daj-b"));
	}

	/**
	 * The 10012 initBasic reply is read directly as JSON, with no Base64 result wrapper.
	 */
	private static String basicMda(String id) throws Exception {
		JSONObject b = new JSONObject(da("initBasic", "10012", id));
		return b.getString("title") + "|" + b.getString("bottomBar");
	}

	@Test
	public void printSettingsRoundTrip() throws Exception {
		for (String t : new String[] { "12", "14", "10012" }) {
			// A multidimensional report cannot be created directly here: it is made as a fast
			// report and switched to 10012 below.
			newReport(t.equals("14") ? "14" : "12", "daj-r" + t);
			if (t.equals("10012")) {
				da("switchAnalySis", "12", "daj-r" + t, "targetResType", t);
			}
			// The default size is checked under a different key for the multidimensional type
			// (paperWidth) than for the others (paperHeight); both start at 297.
			assertEquals("297", new JSONObject(da("initPrint", t, "daj-r" + t)).get(t.equals("10012") ? "paperWidth" : "paperHeight").toString());
			da("savePrint", t, "daj-r" + t, "printInfo", PRINT);
			JSONObject p = new JSONObject(da("initPrint", t, "daj-r" + t));
			assertEquals("8|1|30|420|0|13", p.get("paperType") + "|" + p.get("breakPageStyle") + "|" + p.get("rowNum") + "|" + p.get("paperHeight") + "|"
					+ p.get("zoomMode") + "|" + p.get("PR"), t);
		}
	}

	@Test
	public void sortPriorityIsStoredAndRead() throws Exception {
		for (String t : new String[] { "12", "14" }) {
			newReport(t, "daj-o" + t);
			da("setSortPriority", t, "daj-o" + t, "sortPriority", "AMOUNT:desc");
			// The priority is sent as plain text but comes back Base64.
			assertEquals("AMOUNT:desc", ub64(da("getSortPriority", t, "daj-o" + t)));
		}
	}

	@Test
	public void commonQueryIsSavedAndUsedByApply() throws Exception {
		newReport("12", "daj-q");
		da("apply", "12", "daj-q", "fieldConfig", b64(FAST));
		JSONObject q = new JSONObject(da("getCommonQueryInfo", "12", "daj-q"));
		// The first filter of the first query group is the @year parameter with default 2022.
		JSONObject year = q.getJSONArray("groups").getJSONObject(0).getJSONArray("filters").getJSONObject(0);
		assertEquals("@year|2022", year.getString("name") + "|" + year.getString("editorArg"));
		year.put("editorArg", "2024");
		assertEquals("{\"result\":\"success\"}", da("saveCommonQuery", "12", "daj-q", "jsonStr", b64(q.toString())));
		assertTrue(da("getCommonQueryInfo", "12", "daj-q").contains("\"editorArg\":\"2024\""));
		// Saving the query changes only the stored config; apply runs again so the grid uses year
		// 2024. Cells 6 to 9 are the three region sums and their total: 167600 + 175800 + 188100 =
		// 531500.
		da("apply", "12", "daj-q", "fieldConfig", b64(FAST));
		// 只有 2024 年：华东 22400+50000+39200+56000
		assertEquals(List.of("167600.00", "175800.00", "188100.00", "531500.00"), grid(false, "daj-q").subList(6, 10));
	}

	@Test
	public void fieldFilterValues() throws Exception {
		newReport("12", "daj-v");
		// dataFilter on REGION keeps 华东 and 华南. In the values list below, those two are marked
		// filter="false" and the excluded 华北 is marked true.
		da("apply", "12", "daj-v", "fieldConfig", b64(FAST.replace("<field name=\"REGION\"", "<field dataFilter=\"华东,华南\" name=\"REGION\"")));
		// The action name is the number 12, as sent to da.
		assertEquals("<datas><data filter=\"false\">华东</data><data filter=\"true\">华北</data><data filter=\"false\">华南</data></datas>",
				da("12", "12", "daj-v", "fieldName", "REGION"));
		// The grid keeps only the two filtered regions: 529500 + 538200 = 1067700.
		assertEquals(List.of("华东", "华南", " 总计", "529500.00", "538200.00", "1067700.00"), grid(false, "daj-v").subList(2, 8));
		newReport("14", "daj-v2");
		// The pivot report gets a parameter group with @year 2023 and no field filter, so every
		// listed year is marked filter="true".
		da("saveCommonQuery", "14", "daj-v2", "jsonStr", b64("{\"groups\":[{\"name\":\"参数\",\"filters\":[{\"name\":\"@year\",\"editorArg\":\"2023\",\"dataType\":\"1\"}]}]}"));
		assertEquals("<datas><data filter=\"true\">2023</data><data filter=\"true\">2024</data></datas>",
				da("12", "14", "daj-v2", "fieldName", "SALE_YEAR", "sort", "asc"));
	}

	@Test
	public void switchAnalysisCachesTheNewConfig() throws Exception {
		newReport("14", "daj-w");
		// The reply is JSON naming the target folder and the numeric target type.
		assertEquals("{\"targetResPath\":\"/mis2/reportcenter/res/fastReport/jsbb/reportFiles/\",\"targetType\":12}",
				da("switchAnalySis", "14", "daj-w", "targetResType", "12"));
		// 切到快速报表后数据集仍在，可直接应用
		da("apply", "12", "daj-w", "fieldConfig", b64(FAST));
		// Index 9 is the grand total after four labels, the total label and three region sums, the
		// same layout as in applyFastComputesGroupSums.
		assertEquals("1570700.00", grid(false, "daj-w").get(9));
		da("switchAnalySis", "12", "daj-w", "targetResType", "14");
		assertTrue(ub64(new JSONObject(da("getAlreadySelectDataSet", "14", "daj-w")).getString("dataSet")).contains(">SALE_YEAR</COL>"));
		assertEquals("{\"targetResPath\":\"/mis2/reportcenter/res/mda/define/\",\"targetType\":10012}",
				da("switchAnalySis", "14", "daj-w", "targetResType", "10012"));
		assertEquals("信息系统|多维分析", basicMda("daj-w"));
		// 多维转交叉表：新配置存入缓存
		da("switchAnalySis", "10012", "daj-w", "targetResType", "14");
		// Switching from multidimensional back to pivot builds a fresh config whose default title
		// is read back through basic.
		assertEquals("交叉报表", basic("14", "daj-w").getString("title"));
	}

	@Test
	public void switchAnalysisReportsAMissingDataSet() throws Exception {
		// 报表的数据集在设计后从数据管理中删去：切换失败，回复 state 500 而不是目标路径
		Path dir = Paths.get(WebAppServer.start(), "mis2/reportcenter/res/dataManager/dataset");
		// A copy of the sample dataset is selected and then deleted, so the report points at a
		// dataset that no longer exists when switching.
		Files.copy(dir.resolve("demo.sales.xml"), dir.resolve("demo.sales_gone.xml"));
		WebAppServer.post("DataAnalysisServlet", "action", "getSelectDataSet", "resType", "12", "dataAnalyseId", "daj-g", "reportDefineId", b64("daj-g"),
				"dataSetJson", b64("{\"resID\":\"1\",\"resServerPath\":\"demo.sales_gone.xml\"}"));
		Files.delete(dir.resolve("demo.sales_gone.xml"));
		String reply = da("switchAnalySis", "12", "daj-g", "targetResType", "14");
		// optInt gives 0 when state is missing, so a reply without a state fails the assertion
		// instead of throwing.
		assertEquals(500, new JSONObject(reply).optInt("state"), reply);
	}
}
