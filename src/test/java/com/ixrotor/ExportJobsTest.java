/*
 * Builds fast and pivot reports on the sample data through DataAnalysisServlet, saves or exports
 * them through FastReportServlet and PivotServlet, and reads the written .raq and .rat files back
 * with ReportUtils.read. rows turns a report into one string per row, with merged areas marked, so
 * a whole layout compares as a single list; BY_REGION is the expected layout that several tests
 * share. call sends each id under all four id parameter names. Further tests reach the page-JSON
 * builder in ReportToXMLUtil by reflection and rebuild a report definition for the CustomerServlet
 * hooks from session entries placed by hand.
 */
package com.ixrotor;

import static com.ixrotor.WebAppServer.b64;
import static com.ixrotor.WebAppServer.post;
import static com.ixrotor.WebAppServer.request;
import static com.ixrotor.WebAppServer.selectSample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.ixrotor.appalone.AloneUtils;
import com.ixrotor.fastreport.ReportToXMLUtil;
import com.ixrotor.fastreport.vo.FastReportInfo;
import com.ixrotor.mda.processor.ProcessorFactory;
import com.ixrotor.mda.processor.interfaces.MDAProcessor;
import com.ixrotor.tools.XMLTools;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.ReportDefine2;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.util.ReportUtils;

/**
 * 导出与打印准备（FastReportServlet 20、PivotServlet 24/25、组合报表模式的保存）和推送钩子 CustomerServlet，
 * 在样本数据 demo.sales（36 行，2022–2024）上经 HTTP 调用，导出的 .raq/.rat 以 ReportUtils.read 读回。
 */
class ExportJobsTest {
	/**
	 * Export folder under the resource folder; each report is written as its id plus .raq.
	 */
	private static final String FAST = "/mis2/reportcenter/res/fastReport/jsbb/reportFiles/";
	private static final String COMBINE = "/mis2/reportcenter/res/combineReport/exportJobs/";
	/** 设计器提交的字段带有的其余属性 */
	private static final String ATTRS = " dispFormat=\"\" dispExp=\"\" statFormat=\"\" exp=\"\" href=\"\" hrefWin=\"\" styleString=\"\" expType=\"\" datasourceName=\"\"";
	/**
	 * Through field, AMOUNT gets dataType 1 like every field here, and this tail adds the sum
	 * statistic.
	 */
	private static final String SUM_AMOUNT = field("AMOUNT", "金额", " statExp=\"sum\"/>");
	/**
	 * isPrintRecod and recodePosition each appear once, so the tests switch them with a plain
	 * replace of yes or top.
	 */
	private static final String SALES = "<title>销售</title><foot>脚注</foot><recodeConfig isPrintRecod=\"yes\" recodePosition=\"top\"/>";
	/**
	 * Title merged over row 1, columns 1 to 3; header; three region rows and the total with an
	 * empty province column; footnote merged over row 7.
	 */
	private static final List<String> BY_REGION = List.of("销售[1,1-1,3]|~|~", "REGION|省份|金额", "华东||529500.00", "华北||503000.00",
			"华南||538200.00", " 总计||1570700.00", "脚注[7,1-7,3]|~|~");

	/** 快报字段（字符型），tail 为其后的属性与结尾 */
	private static String field(String name, String title, String tail) {
		return "<field name=\"" + name + "\" title=\"" + title + "\" dataType=\"1\"" + ATTRS + tail;
	}

	/** 以报表 id 调用 servlet：reportDefineId、FastRID、pivotId 均为 B64(id)，dataAnalyseId 为 id */
	private static String call(String servlet, String id, String... p) throws Exception {
		// The id pairs come first, then the caller's pairs.
		List<String> all = new ArrayList<String>(Arrays.asList("reportDefineId", b64(id), "FastRID", b64(id), "pivotId", b64(id), "dataAnalyseId", id));
		all.addAll(Arrays.asList(p));
		return WebAppServer.post(servlet, all.toArray(new String[0]));
	}

	/** 新快报：选数据集并以 DataAnalysisServlet apply 应用分组字段、已选字段和其余设置（rest） */
	private static void applyFast(String id, String groups, String selects, String rest, String... more) throws Exception {
		selectSample(id, "12");
		// Wraps the parts in a root element with statPosition 2. rest is inserted last, and more
		// adds request parameters such as colWidthArrayString.
		String fc = "<root><groupFields>" + groups + "</groupFields><selectFields>" + selects + "</selectFields><fieldTitleMap/>"
				+ "<statPosition>2</statPosition>" + rest + "</root>";
		List<String> p = new ArrayList<String>(Arrays.asList("action", "apply", "resType", "12", "fieldConfig", b64(fc)));
		p.addAll(Arrays.asList(more));
		call("DataAnalysisServlet", id, p.toArray(new String[0]));
	}

	/** FastReportServlet 20，typeStr 为 null 时不带 */
	private static String export(String id, String typeStr) throws Exception {
		// An empty typeStr gives a plain export; print adds the record count to the title or
		// footnote.
		return call("FastReportServlet", id, "action", "20", "reportPath", b64(FAST), "resName", b64("销售报表"), "typeStr", typeStr == null ? "" : typeStr);
	}

	private static IReport read(String dir, String file) throws Exception {
		// The folder constants start and end with a slash and are appended to the web root text as
		// they are.
		return ReportUtils.read(WebAppServer.start() + dir + file);
	}

	/** 报表各行：值以 | 分隔；合并区域的左上格后记 [起行,起列-止行,止列]，其余被合并格记 ~ */
	private static List<String> rows(IReport r) {
		List<String> out = new ArrayList<String>();
		// Rows and columns are 1-based; the column index is a short because getCell takes one. For
		// example, cell (1,1) spans 1,1 to 1,3 and prints as 销售[1,1-1,3], while cells (1,2) and
		// (1,3) print ~.
		for (int i = 1; i <= r.getRowCount(); i++) {
			StringJoiner line = new StringJoiner("|");
			for (short c = 1; c <= r.getColCount(); c++) {
				INormalCell cell = r.getCell(i, c);
				Area a = cell.getMergedArea();
				line.add(a == null ? String.valueOf(cell.getValue()) : a.getBeginRow() != i || a.getBeginCol() != c ? "~"
						: cell.getValue() + "[" + a.getBeginRow() + "," + a.getBeginCol() + "-" + a.getEndRow() + "," + a.getEndCol() + "]");
			}
			out.add(line.toString());
		}
		return out;
	}

	private static void applyByRegion(String id, String rest, String... more) throws Exception {
		applyFast(id, field("REGION", "大区", "/>"), field("PROVINCE", "省份", "/>") + SUM_AMOUNT, rest, more);
	}

	@Test
	void fastExportWithAndWithoutPrint() throws Exception {
		applyByRegion("ejExport", SALES);
		String reply = export("ejExport", null);
		// The reply is a 32-digit lowercase hex id, the separator -_-, then a fixed escaped text.
		assertTrue(reply.matches("[0-9a-f]{32}-_-%5Cu9500%5Cu552e%5Cu62a5%5Cu8868"), reply);
		IReport r = read(FAST, "ejExport.raq");
		assertEquals(BY_REGION, rows(r));
		INormalCell title = r.getCell(1, (short) 1);
		assertEquals("宋体16true", title.getFontName() + title.getFontSize() + title.isBold());
		assertEquals(0xFFF5F5F5, r.getCell(4, (short) 3).getBackColor());
		export("ejExport", "print");
		// The same report exported for print gets the record count, 3, appended to the title in
		// row 1.
		assertEquals("销售（记录数：3）", read(FAST, "ejExport.raq").getCell(1, (short) 1).getValue());
	}

	@Test
	void recordCountGoesWhereRecodeConfigSays() throws Exception {
		// With position bottom, the count moves to the footnote in row 7 and the title stays bare.
		applyByRegion("ejCount", SALES.replace("top", "bottom"));
		export("ejCount", "print");
		IReport r = read(FAST, "ejCount.raq");
		assertEquals("销售|脚注（记录数：3）", r.getCell(1, (short) 1).getValue() + "|" + r.getCell(7, (short) 1).getValue());
		// Each export rewrites the file, so a plain export afterwards gives BY_REGION again
		// without the count.
		export("ejCount", null);
		assertEquals(BY_REGION, rows(read(FAST, "ejCount.raq")));
		// With isPrintRecod no, a print export adds no count.
		applyByRegion("ejCount", SALES.replace("yes", "no"));
		export("ejCount", "print");
		assertEquals(BY_REGION, rows(read(FAST, "ejCount.raq")));
	}

	/** 导出本报表的数据（会话中随后应用的另一报表不影响），报表目录须在资源目录下 */
	@Test
	void exportUsesThisReportsDataInsideTheResourceFolder() throws Exception {
		applyByRegion("ejOwn", SALES);
		// ejOther is applied after ejOwn in the same session; the export of ejOwn must still use
		// its own data.
		applyFast("ejOther", field("PROVINCE", "省份", "/>"), SUM_AMOUNT, SALES);
		export("ejOwn", null);
		assertEquals(BY_REGION, rows(read(FAST, "ejOwn.raq")));
		// A folder outside the resource folder gets state 500, and no file is written there.
		String reply = call("FastReportServlet", "ejOwn", "action", "20", "reportPath", b64("/WEB-INF/ejOut/"), "resName", b64("销售报表"));
		assertTrue(reply.contains("\"state\":500"), reply);
		assertFalse(new File(WebAppServer.start() + "WEB-INF/ejOut/ejOwn.raq").exists());
	}

	/** 页面 JSON（ReportToXMLUtil.getReportDefineXML）：值中的引号、反斜杠与换行转义，空白格标记 blankCell 与背景色 bC 各自一键，颜色每段两位 */
	@Test
	void pageJsonEscapesValuesAndKeepsBlankFlagAndBackColour() throws Throwable {
		ReportDefine rd = new ReportDefine2(1, 1);
		rd.getCell(1, (short) 1).setValue("\"华东\"\\\n");
		rd.getCell(1, (short) 1).setBackColor(0xFF0A0B0C);
		// A private static method, so it is made accessible and invoked with a null target.
		Method m = ReportToXMLUtil.class.getDeclaredMethod("getReportDefineXML", IReport.class, String.class, int.class);
		m.setAccessible(true);
		JSONObject cell = new JSONObject((String) m.invoke(null, rd, "c1", 1)).getJSONObject("rs").getJSONArray("rs").getJSONObject(0)
				.getJSONArray("cls").getJSONObject(0);
		// The value comes back unchanged after JSON parsing, which shows the quote, backslash and
		// newline were escaped. The colour drops its top byte, and each channel keeps two
		// lowercase digits, so 0x0A becomes 0a.
		assertEquals("false|0a0b0c|\"华东\"\\\n", cell.getString("blankCell") + "|" + cell.getString("bC") + "|" + cell.getString("va"));
	}

	@Test
	void pageSetupAndSizesComeFromTheConfig() throws Exception {
		// In 120,,80 the empty middle entry falls back to width 99, giving 120.0, 99.0 and 80.0.
		applyByRegion("ejPage", SALES, "colWidthArrayString", b64("120,,80"));
		// printInfo goes raw, as in the DataAnalysisServlet print tests; the export builds its
		// page setup from it.
		call("DataAnalysisServlet", "ejPage", "action", "savePrint", "resType", "12", "printInfo", "{\"breakPageStyle\":\"1\",\"rowNum\":\"30\","
				+ "\"paperType\":\"11\",\"orientation\":\"1\",\"paperWidth\":\"297\",\"paperHeight\":\"210\",\"zoomMode\":\"2\",\"PT\":\"10\",\"PB\":\"12\",\"PL\":\"14\",\"PR\":\"16\"}");
		// 导出按保存的页面设置建 PrintSetup（解析不了时不写出 .raq）
		export("ejPage", null);
		IReport r = read(FAST, "ejPage.raq");
		assertEquals("120.0,99.0,80.0", r.getColCell((short) 1).getColWidth() + "," + r.getColCell((short) 2).getColWidth() + "," + r.getColCell((short) 3).getColWidth());
	}

	@Test
	void groupCellsDisplayValuesAndAlarmColours() throws Exception {
		// 大区格纵向合并；类别的显示值取自码表 demo.category_dict（rt_ngr_dsfielddisp 登记）；金额在 300000 与 1000000 之间的标红
		String alarm = " statExp=\"sum\"><alarm exp=\"当前值 &gt; 300000 并且 当前值 &lt; 1000000\" style=\"backColor\" styleValue=\"FF0000\"/></field>";
		applyFast("ejAlarm", field("REGION", "大区", "/>") + field("CATEGORY", "类别", "/>"), field("AMOUNT", "金额", alarm), "<title></title><foot></foot>");
		export("ejAlarm", null);
		IReport r = read(FAST, "ejAlarm.raq");
		// Each region spans two category rows, merged down column 1, followed by a subtotal row;
		// the grand total row comes last.
		assertEquals(List.of("REGION|CATEGORY|金额", "华东[2,1-3,1]|家电|212800.00", "~|数码|316700.00", "华东 合计||529500.00", "华北[5,1-6,1]|家电|210800.00",
				"~|数码|292200.00", "华北 合计||503000.00", "华南[8,1-9,1]|家电|211600.00", "~|数码|326600.00", "华南 合计||538200.00", " 总计||1570700.00"), rows(r));
		StringBuilder red = new StringBuilder();
		// From row 2 the amounts run 212800, 316700, 529500, 210800, 292200, 503000, 211600,
		// 326600, 538200 and 1570700. Only those above 300000 and below 1000000 are red; 292200 is
		// too low and 1570700 too high, which gives the mask -++--+-++-.
		for (int i = 2; i <= r.getRowCount(); i++) {
			red.append(r.getCell(i, (short) 3).getBackColor() == 0xFFFF0000 ? "+" : "-");
		}
		assertEquals("-++--+-++-", red.toString());
	}

	@Test
	void pivotExportGivesCacheIdAndName() throws Exception {
		applyPivot("ejPivot");
		// Action 24 replies with just a 32-digit hex id; action 25 replies with a fixed escaped
		// text for the name.
		assertTrue(call("PivotServlet", "ejPivot", "action", "24", "reportPath", b64("/mis2/reportcenter/res/pivot/snapshot/"), "resName", b64("透视报表"))
				.matches("[0-9a-f]{32}"));
		assertEquals("%5Cu900f%5Cu89c6%5Cu62a5%5Cu8868", call("PivotServlet", "ejPivot", "action", "25", "resName", b64("透视报表")));
	}

	/** 交叉表：行大区、列年份、统计销售额之和，有行列总计；标题“透视”、尾注“尾注” */
	private static void applyPivot(String id) throws Exception {
		selectSample(id, "14");
		call("DataAnalysisServlet", id, "action", "initBasic", "resType", "14");
		// rowTotalPosition and colTotalPosition 2 add both a total row and a total column; the
		// title and bottom bar show as the merged first and last rows.
		call("DataAnalysisServlet", id, "action", "saveBasic", "resType", "14", "basicInfo", b64("{\"title\":\"透视\",\"bottomBar\":\"尾注\",\"selectStyle\":"
				+ "\"style_default\",\"rowHeight\":\"25\",\"colWidth\":\"99\",\"selectUnit\":\"0\",\"statsPosition\":\"1\",\"rowStatPosition\":\"0\","
				+ "\"rowTotalPosition\":\"2\",\"colStatPosition\":\"0\",\"colTotalPosition\":\"2\"}"));
		String a = " format=\"\" dispExp=\"\" alarmExp=\"\" alarmForeColor=\"\" alarmBackColor=\"\" exp=\"\" href=\"\" expType=\"\" datasourceName=\"\"/>";
		call("DataAnalysisServlet", id, "action", "apply", "resType", "14", "fieldConfig", b64("<root><rowDims><dim fieldValue=\"REGION\" field=\"大区\" dataTypeNum=\"1\""
				+ a + "</rowDims><colDims><dim fieldValue=\"SALE_YEAR\" field=\"年份\" dataTypeNum=\"1\"" + a + "</colDims><stats><dim fieldValue=\"AMOUNT\" "
				+ "field=\"销售额\" dataTypeNum=\"3\" statExp=\"sum\"" + a + "</stats></root>"));
	}

	@Test
	void combinedReportSaveWritesRaqAndRat() throws Exception {
		applyByRegion("ejComb", SALES);
		// Action 6 in alone mode, coming from a combined report, writes both .raq and .rat under
		// COMBINE with the layout the export gives.
		call("FastReportServlet", "ejComb", "action", "6", "useModel", "alone", "realResID", "", "isFromCombineReport", "1", "resType", "12", "flagStr", "1",
				"realFilePath", b64(FAST + "ejComb.xml"), "reportPath", b64(COMBINE), "resName", b64("组合"));
		assertEquals(BY_REGION, rows(read(COMBINE, "ejComb.raq")));
		assertEquals(BY_REGION, rows(read(COMBINE, "ejComb.rat")));
		applyPivot("ejCombP");
		// 会话中随后应用的另一报表不影响本透视表的保存
		applyByRegion("ejCombQ", SALES);
		call("PivotServlet", "ejCombP", "action", "5", "useModel", "alone", "realResID", "", "isFromCombineReport", "1", "flagStr", "1",
				"realFilePath", b64("/mis2/reportcenter/res/pivot/snapshot/ejCombP.xml"), "filePath", b64(COMBINE));
		// 7 rows by 6 columns. The header's first cell spans two columns, and each region row ends
		// with its total, for example 159900 + 202000 + 167600 = 529500.
		List<String> pivot = List.of("透视[1,1-1,6]|~|~|~|~|~", "大区,年份,销售额[2,1-2,2]|~|2022|2023|2024| 总计",
				"华东|销售额|159900.00|202000.00|167600.00|529500.00", "华北|销售额|139400.00|187800.00|175800.00|503000.00",
				"华南|销售额|204400.00|145700.00|188100.00|538200.00", " 总计|销售额|503700.00|535500.00|531500.00|1570700.00", "尾注[7,1-7,6]|~|~|~|~|~");
		assertEquals(pivot, rows(read(COMBINE, "ejCombP.raq")));
		assertEquals(pivot, rows(read(COMBINE, "ejCombP.rat")));
	}

	@Test
	void customerHooksAnswerAndBuildFromSessionInfo() throws Exception {
		String[] p = { "reportID", b64("ejCust"), "reportName", b64("销售报表"), "pushReportStr", b64("<report/>") };
		// Actions 0 and 2 reply with fixed texts and action 1 with an empty string.
		assertEquals("返回给推送界面使用的数据.", post("CustomerServlet", p, "action", "0"));
		assertEquals("", post("CustomerServlet", p, "action", "1"));
		assertEquals("返回推送结果，前台将会直接弹出.", post("CustomerServlet", p, "action", "2"));
		// 动作 0 的报表定义：会话中 reportID 下放着报表信息（托管页面按保存的定义放入）与其处理器
		applyByRegion("ejCust", SALES);
		// Action 5 saves the report. The saved info is then fetched by id and type fast, and its
		// document feeds a new processor.
		call("FastReportServlet", "ejCust", "action", "5", "filePath", b64(FAST), "fileName", b64("ejCust"), "flagStr", "1");
		FastReportInfo info = (FastReportInfo) AloneUtils.getInfoObject("ejCust", "fast");
		MDAProcessor mp = ProcessorFactory.newInstance(XMLTools.doc2Strng(info.getFastDoc()));
		DataSourceTools dst = new DataSourceTools("demo");
		Map<String, Object> session = new HashMap<String, Object>();
		// The select state is computed over a demo connection, which is closed before the rebuild.
		// The session then holds that state, the processor under mdap and the info under the
		// report id.
		session.put("MDA_SELECT_STATE", mp.process("sele;z;x;y;t;3;", dst.getConnection()));
		dst.close();
		session.put("mdap", mp);
		session.put("ejCust", info);
		// getReportDefine takes the Base64 reportID from the request and must rebuild the
		// BY_REGION layout from those session entries.
		assertEquals(BY_REGION, rows(AloneUtils.getReportDefine(request(Map.of("reportID", b64("ejCust")), session))));
	}
}
