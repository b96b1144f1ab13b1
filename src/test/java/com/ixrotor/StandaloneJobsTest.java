/*
 * Runs the standalone report jobs inside the same JVM as the web app that WebAppServer starts.
 * Each test first saves a definition over HTTP with save(). That call picks the demo.sales sample,
 * applies FAST or PIVOT, and has FastReportServlet or PivotServlet write the file. The test then
 * calls the static helpers directly and compares their output, flattened by grid(), with fixed
 * strings. All tests share one server and one session cookie, so definitions and _arg.json files
 * saved earlier stay visible to later calls in the run.
 */
package com.ixrotor;

import static com.ixrotor.WebAppServer.b64;
import static com.ixrotor.WebAppServer.post;
import static com.ixrotor.WebAppServer.request;
import static com.ixrotor.WebAppServer.selectSample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrotor.appalone.AloneUtils;
import com.ixrotor.appalone.impl.CustomShowNoDataForPivot;
import com.ixrotor.appalone.utils.CustomManagerUtils;
import com.ixrotor.fastreport.ReportToXMLUtil;
import com.ixrotor.fastreport.vo.FastReportInfo;
import com.ixrotor.flexdesigner.vo.Param;
import com.ixrotor.mda.processor.ProcessorFactory;
import com.ixrotor.mda.processor.interfaces.MDAProcessor;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.managers.DBManager;
import com.ixrotor.ngr.data.managers.DataSetManager;
import com.ixrotor.ngr.data.managers.DataSetTools;
import com.ixrotor.pivot.GetIReportJsonStr;
import com.ixrotor.pivot.PivotReportUtils;
import com.ixrotor.pivot.vo.DimField;
import com.ixrotor.pivot.vo.PivotInfo;
import com.ixrotor.utils.FastPivotReportService;
import com.ixrotor.utils.NGRPathUtils;
import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.util.ReportUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentHelper;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 独立构建（AloneUtils）、页面帮助方法（FastPivotReportService）、旧的交叉表流程（PivotReportUtils）与插件点：
 * 公共方法直接在 WebAppServer 的 JVM 内调用，作用于经 HTTP 由示例数据 demo.SALES 保存的报表。报表 id 以 sa 开头。
 */
class StandaloneJobsTest {
	/**
	 * Shared attribute tail for every field element in FAST; it is spliced in before "/>", so it
	 * starts with a space and leaves the element open.
	 */
	private static final String A = " dispFormat=\"\" dispExp=\"\" expType=\"\" statFormat=\"\" format=\"\" href=\"\" exp=\"\" nullValue=\"\" order=\"asc\"";
	/**
	 * Group report with one summed select field, AMOUNT, grouped by REGION with showDetail false,
	 * so the built report has one row per region plus a total row.
	 */
	private static final String FAST = "<fastreport><selectFields><field name=\"AMOUNT\" title=\"销售额\" dataType=\"7\" statExp=\"sum\" statPosition=\"1\"" + A
			+ "/></selectFields><groupFields showDetail=\"false\"><field name=\"REGION\" title=\"大区\" dataType=\"11\"" + A
			+ "/></groupFields><fieldTitleMap/><targetEntryMap/></fastreport>";
	/**
	 * Tail for each dim in PIVOT; unlike A it closes the element itself, and its width 99 matches
	 * colWidth.
	 */
	private static final String D = " dispExp=\"\" format=\"\" href=\"\" exp=\"\" order=\"\" nullValue=\"\" width=\"99\" alarmExp=\"\"/>";
	/** 行 大区，列 年份，统计 销售额求和 */
	private static final String PIVOT = "<pivot><rowDims showTotal=\"yes\"><dim field=\"大区\" fieldValue=\"REGION\" dataTypeNum=\"11\" statExp=\"sum\"" + D
			+ "</rowDims><colDims showTotal=\"yes\"><dim field=\"年份\" fieldValue=\"SALE_YEAR\" dataTypeNum=\"1\" statExp=\"count\"" + D
			+ "</colDims><stats><dim field=\"销售额\" fieldValue=\"AMOUNT\" dataTypeNum=\"7\" statExp=\"sum\"" + D
			+ "</stats><style>style_default</style><rowHeight unit=\"0\">25</rowHeight><colWidth unit=\"0\">99</colWidth><units>0</units></pivot>";
	/**
	 * Web-relative folder where save() writes group reports; callers drop the leading slash with
	 * substring(1) before resolving it against the app path.
	 */
	private static final String RAQ = "/mis2/reportcenter/res/fastReport/jsbb/reportFiles/";
	/**
	 * Folder for pivot snapshots and for the <id>_arg.json parameter files written by
	 * AloneUtils.saveJSONString.
	 */
	private static final String SNAP = "/mis2/reportcenter/res/pivot/snapshot/";
	/** 大区×年份的销售额（华东、华北、华南各行：2022、2023、2024、合计）与总计行 */
	private static final String GRID = "华东,159900.00,202000.00,167600.00,529500.00;华北,139400.00,187800.00,175800.00,503000.00;"
			+ "华南,204400.00,145700.00,188100.00,538200.00; 总计,503700.00,535500.00,531500.00,1570700.00";

	/** 选示例数据集、应用并保存定义文件（FastReportServlet 5 / PivotServlet 4）：resType 12 按大区分组，14 大区×年份 */
	private static void save(String resType, String id) throws Exception {
		// The id goes in plain as dataAnalyseId and in Base64 as reportDefineId; both posts below
		// reuse these pairs, so they address the same analysis in the shared session.
		String[] ids = { "dataAnalyseId", id, "reportDefineId", b64(id), "resType", resType };
		// Must come first: apply and save act on the dataset chosen here for this id.
		selectSample(id, resType);
		// resType "12" sends FAST and any other value sends PIVOT, Base64-encoded as the page
		// does.
		post("DataAnalysisServlet", ids, "action", "apply", "fieldConfig", b64("12".equals(resType) ? FAST : PIVOT));
		// FastReportServlet action 5 writes into RAQ and PivotServlet action 4 writes into SNAP;
		// both must answer "1", so a failed save stops the test here instead of at a later grid
		// check.
		assertEquals("1", "12".equals(resType) ? post("FastReportServlet", ids, "action", "5", "FastRID", b64(id), "filePath", b64(RAQ), "fileName", b64(id))
				: post("PivotServlet", ids, "action", "4", "pivotId", b64(id), "filePath", b64(SNAP), "snapshotName", b64(id)));
	}

	/** 网格各行的单元格值（逗号连接，行以分号分隔）；图片格写作 img */
	private static String grid(IReport rd, int fromRow, int toRow) {
		StringBuilder sb = new StringBuilder();
		for (int r = fromRow; r <= toRow; r++) {
			// Cell columns are 1-based shorts; rows run from fromRow to toRow inclusive.
			for (short c = 1; c <= rd.getColCount(); c++) {
				Object v = rd.getCell(r, c).getValue();
				// Puts "," between cells, ";" before the first cell of each later row and nothing
				// before the very first cell, so rows 3..4 with cells a,b and c,d give "a,b;c,d";
				// byte[] image cells print "img" and null cells print "null".
				sb.append(c > 1 ? "," : r > fromRow ? ";" : "").append(v instanceof byte[] ? "img" : v);
			}
		}
		return sb.toString();
	}

	/** 示例库 demo 上打开的会话数 */
	private static int demoSessions() throws Exception {
		// Counts open sessions on the demo database; the counting connection is itself included,
		// but it is included in both calls, so only connections left open in between change the
		// difference.
		try (Connection con = DataManagerUtils.newDBManager().getDataSource("demo").getConnection();
				ResultSet rs = con.createStatement().executeQuery("select count(*) from information_schema.sessions")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Saves a group report (saF) and a pivot (saP). It then checks built grids, the cached header
	 * image, connection release, a parameter override, the info objects, building from session
	 * state, and JSON export.
	 */
	@Test
	void reportIsBuiltFromTheSavedDefinition() throws Exception {
		// Physical app path, used below to find the cache image.
		String app = WebAppServer.start();
		save("12", "saF");
		save("14", "saP");
		// Baseline taken after the saves, so the later comparison only sees connections opened by
		// building.
		int open = demoSessions();
		// Arguments are report kind, report id and user; "u1" also appears in the cache file name
		// saP_u1.jpg checked below.
		ReportDefine fast = AloneUtils.getReportDefineByDefineXML("fast", "saF", "u1");
		// Seven rows are expected: title, header, three regions, the total row (its label begins
		// with a space), and the footer; title and footer have null in column 2.
		assertEquals("分组报表,null;REGION,销售额;华东,529500.00;华北,503000.00;华南,538200.00; 总计,1570700.00;制表：,null", grid(fast, 1, fast.getRowCount()));
		ReportDefine pivot = AloneUtils.getReportDefineByDefineXML("pivot", "saP", "u1");
		// 左上角为表头图片（conf_vrsrCache 下 <报表>_<用户>.jpg）
		assertEquals("交叉报表,null,null,null,null;img,2022,2023,2024, 总计;" + GRID + ";制表：,null,null,null,null", grid(pivot, 1, pivot.getRowCount()));
		assertTrue(new File(app + "WEB-INF/cache/saP_u1.jpg").length() > 0);
		// 构建用的连接已关闭
		assertTrue(demoSessions() <= open);
		// 通用查询参数（_arg.json）：起始年份 2024
		AloneUtils.saveJSONString(SNAP, "saP", "{\"groups\":[{\"name\":\"参数\",\"filters\":[{\"name\":\"@year\",\"editorArg\":\"2024\",\"dataType\":\"1\"}]}]}");
		assertEquals("img,2024, 总计;华东,167600.00,167600.00", grid(AloneUtils.getReportDefineByDefineXML("pivot", "saP", "u1"), 2, 3));
		// 报表信息对象：交叉表的 _arg.json 取自交叉表目录
		FastReportInfo fi = (FastReportInfo) AloneUtils.getInfoObject("saF", "fast");
		assertEquals("分组报表|sales", fi.getTitle() + "|" + fi.getFastDoc().getRootElement().getChildText("mainDatasetName"));
		PivotInfo pi = (PivotInfo) AloneUtils.getInfoObject("saP", "pivot");
		// editorArg reads 2024 because the pivot info takes commonJson from the _arg.json saved
		// just above.
		assertEquals("交叉报表|sales|REGION|2024", pi.getTitle() + "|" + pi.getMainDatasetName() + "|" + ((DimField) pi.getRowDimFields().get(0)).getFieldName() + "|"
				+ new JSONObject(pi.getPivotDoc().getRootElement().getChildText("commonJson")).getJSONArray("groups").getJSONObject(0).getJSONArray("filters").getJSONObject(0).getString("editorArg"));
		// 页面由会话中的报表信息与 MDA 处理器构建（CustomerServlet action 0 的 getReportDefine(request)）
		for (Object info : new Object[] { fi, pi }) {
			Document doc = info == fi ? fi.getFastDoc() : pi.getPivotDoc();
			MDAProcessor p = ProcessorFactory.newInstance(AloneUtils.getStringXML(doc));
			// Copied into HashMaps because Map.of is immutable, and the proxy session's
			// setAttribute writes into this map.
			Map<String, Object> session = new HashMap<String, Object>(Map.of("saInfo", info, "mdap", p, "processors", new HashMap<String, Object>(Map.of("saInfo", p))));
			try (Connection con = DataManagerUtils.newDBManager().getDataSource("demo").getConnection()) {
				// The selection state is computed on a short-lived demo connection that is closed
				// before the report is built.
				session.put("MDA_SELECT_STATE", p.process("sele;z;x;y;t;3;", con));
			}
			// reportID carries the Base64 of the session key "saInfo", not a report id.
			ReportDefine rd = AloneUtils.getReportDefine(request(Map.of("reportID", b64("saInfo")), session));
			// The group report's first region is row 3. The pivot is checked on rows 2..3, and
			// saP's _arg.json still limits it to 2024.
			assertEquals(info == fi ? "华东,529500.00" : "大区,年份,销售额,2024, 总计;华东,167600.00,167600.00", info == fi ? grid(rd, 3, 3) : grid(rd, 2, 3));
		}
		// IReport 转网格 JSON：GetIReportJsonStr（缓存后 id 记入 PivotInfo）与 ReportToXMLUtil.getReportDefineXML（第 1 页）
		pi.setPivotID("saP");
		String json = GetIReportJsonStr.getJsonStr(pivot, pi);
		// "rC" 7 matches the seven rows traced above, and the grand total 1570700.00 must appear
		// in the JSON.
		assertTrue(json.startsWith("{\"vs\":\"1.0\",\"ft\":\"2\",\"cs\":[{\"p\":\"1\"") && json.contains("\"rC\":\"7\"") && json.contains("1570700.00") && !"".equals(pi.getCacheID()), json);
		// getReportDefineXML is private and static, so it is reached by reflection and invoked
		// with a null target; its arguments are report, cache id and page number.
		Method m = ReportToXMLUtil.class.getDeclaredMethod("getReportDefineXML", IReport.class, String.class, int.class);
		m.setAccessible(true);
		String page = (String) m.invoke(null, fast, "c1", 1);
		// Page 1 holds all seven rows of the group report, and the JSON ends with the cache id
		// passed in.
		assertTrue(page.contains("\"pN\":\"1\",\"pRC\":\"7\",\"rC\":\"7\"") && page.contains("529500.00") && page.endsWith("\"cache\":{\"cacheID\":\"c1\"}}"), page);
	}

	/**
	 * Checks the data-source factories, the driver list, the manager instances, SQL generation and
	 * macro handling, field rights under views, resource paths and the auth check.
	 */
	@Test
	void dataSourceAndDataSetHelpers() throws Exception {
		String app = WebAppServer.start();
		// SQL 数据源：示例库的设置，口令加密后交给数据源
		DataSource ds = AloneUtils.getSQLDataSource("0", "saDemo", "0", "GBK", "GBK", "org.h2.Driver", ReadConfInfo.getPropery("datasource.demo.url"), "sa", "",
				"false", "false", "false", "false", "false", "");
		// The built source reaches the same demo data; 华东's sum equals its total in the group
		// report.
		try (Connection con = ds.getConnection(); ResultSet rs = con.createStatement().executeQuery("select sum(AMOUNT) from SALES where REGION='华东'")) {
			assertTrue(rs.next());
			assertEquals("529500.00", rs.getBigDecimal(1).toPlainString());
		}
		DataSource odbc = AloneUtils.getODBCDataSource("0", "saOdbc", "0", "myDsn", "sa", "pw", "false", "false", "false");
		assertEquals("sun.jdbc.odbc.JdbcOdbcDriver jdbc:odbc:myDsn", odbc.getDriver() + " " + odbc.getUrl());
		// OLAP sources use db type 101, and the driver string embeds the host and port.
		DataSource olap = AloneUtils.getOLAPDataSource("1", "saOlap", "10.0.0.1", "sa", "pw", "false", "false", "false", "dom", "http", "1423", "svr");
		assertTrue(olap.getDBType() == 101 && olap.getDriver().contains("10.0.0.1") && olap.getDriver().contains("1423"), olap.getDriver());
		// 驱动与 URL 列表（<SWFPath>dataManager/xml/ 下的 GBK 文件），按数据库类型
		org.dom4j.Element drivers = DocumentHelper.createElement("result");
		// Type "0" yields the H2 driver and URL entries, with the {root} placeholder left
		// unexpanded.
		AloneUtils.getDriverStrByType("0", "dbDrivers.xml", app, drivers);
		assertEquals("<result><driver name=\"org.h2.Driver\"/><url name=\"jdbc:h2:{root}WEB-INF/db/demo\"/></result>", drivers.asXML());
		// Even with a null argument, index 0 holds a DBManager and index 1 a DataSetManager.
		Object[] managers = AloneUtils.initManagerInstance(null);
		assertTrue(managers[0] instanceof DBManager && managers[1] instanceof DataSetManager);
		// 由数据集定义生成 SQL，# 后为各表的宏
		assertEquals("select REGION,PROVINCE,PRODUCT,CATEGORY,SALE_YEAR,SALE_DATE,AMOUNT,QUANTITY from SALES where 1=1  and SALE_YEAR >= ? order by SALE_DATE asc#filter@demo.PUBLIC.SALES",
				AloneUtils.getSql(AloneUtils.getXMLFileRootElement(NGRPathUtils.getDataSetXMLFilePath() + "demo.sales.xml")));
		// 宏：按表名替换；类型 1 为 1=1；余下的宏也为 1=1
		assertEquals("select * from SALES where REGION='华东' and 1=1", AloneUtils.proMacroForSQL("select * from SALES where ${sales} and ${other}", Map.of("demo.PUBLIC.SALES.x", "REGION='华东'")));
		// Each value ends in "-_-" plus a flag: regionCond has flag 1 and becomes 1=1, yearCond
		// has flag 0 and keeps SALE_YEAR = 2023, and x has no entry.
		assertEquals("where 1=1 and SALE_YEAR = 2023 and 1=1", AloneUtils.replaceMacroForSQL("where ${regionCond} and ${yearCond} and ${x}",
				Map.of("regionCond", "REGION='华东'-_-1", "yearCond", "SALE_YEAR = 2023-_-0")));
		// 条件加在 where 处，子查询的 where 之后保持不变
		assertEquals("select * from SALES  where SALE_YEAR = 2024 and  AMOUNT > (select avg(AMOUNT) from SALES where REGION = '华东')",
				AloneUtils.proSQL("SALE_YEAR = 2024", "select * from SALES where AMOUNT > (select avg(AMOUNT) from SALES where REGION = '华东')"));
		// 数据集类型；没有该数据集时为空
		assertEquals("sql|", AloneUtils.getMainDataSetTypeByDataSetName("demo.sales") + "|" + AloneUtils.getMainDataSetTypeByDataSetName("demo.none"));
		// 打开了视图时，字段权限按同名数据源（demo）的设置：只有 REGION
		DataSet sales = DataSetTools.getDataSet("demo", "sales", null, true, "0", "10");
		// Restricts demo.sales to the REGION field; the second source "other" lists no data sets
		// and does not affect demo.
		String views = "[{\"dataSourceName\":\"demo\",\"dataSets\":[{\"dataSetName\":\"sales\",\"fields\":[\"REGION\"]}]},{\"dataSourceName\":\"other\",\"dataSets\":[]}]";
		// A fresh session map is used; raqDataSets is Base64-encoded as the page sends it.
		HttpServletRequest view = request(Map.of("raqDataSets", b64(views)), new HashMap<String, Object>());
		// Column 1 (REGION) is listed in the view and allowed; column 2 (PROVINCE) is not.
		assertEquals("REGION true, PROVINCE false", sales.getColName(1) + " " + AloneUtils.isFieldCanUse(List.of(), sales, 1, view, "demo") + ", "
				+ sales.getColName(2) + " " + AloneUtils.isFieldCanUse(List.of(), sales, 2, view, "demo"));
		// 资源路径：保存到目录“销售数据”（资源 1）下的报表
		save("12", "saRes");
		// Action 6 saves in the integrat model into resource directory 1; the empty realResID
		// makes the servlet return the new id read below.
		String[] p = { "action", "6", "resType", "12", "reportDefineId", b64("saRes"), "FastRID", b64("saRes"), "useModel", "integrat", "realResID", b64(""),
				"realFilePath", b64(RAQ + "saResInt.xml"), "flagStr", "1", "resourceInfo",
				b64("{\"resName\":\"saResInt\",\"resDirId\":\"1\",\"resDesc\":\"\",\"fileName\":\"saResInt\",\"filePath\":\"" + RAQ + "\",\"fileExtName\":\"xml\"}") };
		String id = new JSONObject(WebAppServer.post("FastReportServlet", p)).getString("realResID");
		// The path is written as directory name, ">", then resource name; an unknown id gives "".
		assertEquals("销售数据>saResInt", AloneUtils.getResPathByResID(id));
		assertEquals("", AloneUtils.getResPathByResID("-1"));
		// 权限：没有人登录，不放行
		assertFalse(AloneUtils.checkAuth((byte) 1));
	}

	@Test
	void pageHelpers() throws Exception {
		String app = WebAppServer.start();
		// 设置取自 WEB-INF/sysconfig.properties
		assertEquals("200", FastPivotReportService.getMouseScrollTimer());
		// 无数据集时的临时报表：一格，内容为提示
		assertEquals("1", FastPivotReportService.saveTempReport("n_o_n_e_dataSet", "saTmp", RAQ));
		// Resolved against the app path with the leading slash of RAQ removed.
		try (FileInputStream in = new FileInputStream(app + RAQ.substring(1) + "saTmp.raq")) {
			assertEquals("尚未选择数据集，请先选择数据集并设计报表。", ((ReportDefine) ReportUtils.read(in)).getCell(1, (short) 1).getValue());
		}
		// With dataset name "other" the call still answers "1", but no file is expected.
		assertEquals("1", FastPivotReportService.saveTempReport("other", "saTmp2", RAQ));
		assertFalse(new File(app + RAQ.substring(1) + "saTmp2.raq").exists());
		// functions.xml 中 FastPivot 的函数：平铺与按分类成树
		assertTrue(new FastPivotReportService().initSortFuncs().contains("<node label=\"sum\" exp=\"sum(?)\" desc=\"求和\" category=\"统计\" />"));
		// Whitespace between tags is stripped, so indentation in the tree output cannot break the
		// match.
		assertTrue(new FastPivotReportService().initTreeFuncs().replaceAll(">\\s+<", "><").contains("<node label=\"统计\"><node label=\"sum\" exp=\"sum(?)\" desc=\"求和\" />"));
		assertTrue(FastPivotReportService.getFieldLabelData("x").toString().contains("fieldName=REGION, dataSetName=sales, label=大区"));
		// 指标表达式：按字段类型代入样值校验
		org.w3c.dom.Document cols = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream("<cols><col data=\"AMOUNT\" type=\"7\"/><col data=\"QUANTITY\" type=\"1\"/></cols>".getBytes(StandardCharsets.UTF_8)));
		// Returns "1" for a valid expression; the unbalanced one below returns the error message
		// instead.
		assertEquals("1", FastPivotReportService.calcTargetExp(cols, "AMOUNT*2", "sales", "demo"));
		assertEquals("指标表达式书写有误!", FastPivotReportService.calcTargetExp(cols, "AMOUNT*(", "sales", "demo"));
		// 字段清单
		String fields = new FastPivotReportService().getDatasets(new String[] { "14", "demo.sales", "REGION", "AMOUNT" });
		// Arguments are resType 14, the dataset and the chosen fields. Only those fields are
		// listed (no PROVINCE), and 7 is the type of AMOUNT.
		assertTrue(fields.contains("<COL alias=\"大区\" width=\"99\" order=\"asc\">REGION</COL>") && fields.contains("<COL>7</COL>") && !fields.contains("PROVINCE"), fields);
		// 排序方式取自数据集 SQL 的 order by（逗号后有空格、没有表名前缀）
		post("FastReportServlet", "action", "38", "dataSourceName", b64("demo"), "dataSetName", b64("saSorted"), "content",
				b64("<dataset name=\"saSorted\" datasource=\"demo\" type=\"complexsql\"><sql>select REGION, AMOUNT from SALES order by REGION, AMOUNT desc</sql></dataset>"));
		// saSorted was saved just above through action 38; "AMOUNT desc" in its SQL turns into
		// order="desc".
		assertTrue(new FastPivotReportService().getDatasets(new String[] { "12", "demo.saSorted" }).contains("order=\"desc\">AMOUNT</COL>"));
		// 只删应用目录下的文件
		new FastPivotReportService().removeCQconfig(RAQ.substring(1) + "saTmp.raq");
		assertFalse(new File(app + RAQ.substring(1) + "saTmp.raq").exists());
	}

	@Test
	void licenceCheckRefuses() {
		// Keys include zero, a negative value and arbitrary positives, and both checks must return
		// 0 for each one.
		for (int key : new int[] { 0, 1, 12345, -1 }) {
			assertEquals(0, FastPivotReportService.authororizationShake(key));
			assertEquals(0, FastPivotReportService.authororizationCheck(key, (byte) 1));
		}
	}

	/**
	 * Walks the older pivot API: building info from a request, loading a saved snapshot, dataset
	 * params and macros, saving and reloading old-format definitions, field values, graph layout,
	 * and choosing a common query.
	 */
	@Test
	void legacyPivotFlow() throws Exception {
		String app = WebAppServer.start();
		save("14", "saLeg");
		// fileName is "source.dataset" in Base64; the expected default param is @year=2022.
		HttpServletRequest req = request(Map.of("fileName", b64("demo.sales")), new HashMap<String, Object>());
		PivotInfo pi = PivotReportUtils.genPivotInfo(req);
		assertEquals("demo.sales sql @year=2022", pi.getMainDataSourceName() + "." + pi.getMainDatasetName() + " " + pi.getDatasetType() + " "
				+ pi.getPivotParams().get(0).getParamName() + "=" + pi.getPivotParams().get(0).getValue());
		// Reads the snapshot saved for saLeg with JDOM and fills the dims from it.
		PivotReportUtils.setFieldSetInfo(pi, new SAXBuilder().build(new File(app + SNAP.substring(1) + "saLeg.xml")).getRootElement(), req);
		assertEquals("SALE_YEAR", ((DimField) pi.getColDimFields().get(0)).getFieldName());
		// 数据集的参数与宏记入 PivotInfo（没有参数表的 PivotInfo 也得到参数，已有的参数表追加上）
		PivotReportUtils.addDataSetParamToInfo(pi, "demo", "sales_macro");
		// TreeMap sorts the keys, so the string does not depend on the macro map's iteration
		// order.
		assertEquals("{regionCond=null-_-1, yearCond=SALE_YEAR = 2023-_-0}", new java.util.TreeMap<String, String>(pi.getMacroMap()).toString());
		PivotInfo fresh = new PivotInfo();
		PivotReportUtils.addDataSetParamToInfo(fresh, "demo", "sales");
		assertEquals("@year=2022", fresh.getPivotParams().get(0).getParamName() + "=" + fresh.getPivotParams().get(0).getValue());
		// With an existing empty list, the param is appended to that list, giving size 1.
		fresh.setPivotParams(new ArrayList<Param>());
		PivotReportUtils.addDataSetParamToInfo(fresh, "demo", "sales");
		assertEquals(1, fresh.getPivotParams().size());
		// 保存旧格式定义（展开值中的 & 转义），再读回
		pi.setTitle("旧交叉表");
		pi.getExpand().put("大区", "R&D");
		PivotReportUtils.savePivotDefine(pi, "saLegacy", NGRPathUtils.getPivotReportXMLFilePath());
		assertEquals("[旧交叉表, null, style_default]", PivotReportUtils.getPivotDefineInfo("saLegacy").toString());
		// Reads the file just written through the app path; note the param name comes back as
		// "year", without "@".
		PivotInfo back = PivotReportUtils.genPivotInfoFromInputStream(req, new FileInputStream(app + NGRPathUtils.getPivotReportXMLFilePath().substring(1) + "saLegacy.xml"));
		assertEquals("旧交叉表 sales REGION year", back.getTitle() + " " + back.getMainDatasetName() + " " + ((DimField) back.getRowDimFields().get(0)).getFieldName() + " "
				+ back.getPivotParams().get(0).getParamName());
		assertEquals("R&D", back.getExpand().get("大区"));
		assertEquals("sql", PivotReportUtils.getDatasetFileType("saLegacy", NGRPathUtils.getPivotReportXMLFilePath(), null, req, 2));
		// 字段的取值（通用查询所存的参数值 起始年份 2024 代入数据集的 SQL）、可用字段与字段清单（类型与所列字段一一对应）
		AloneUtils.saveJSONString(SNAP, "saLegQ", "{\"groups\":[{\"name\":\"参数\",\"filters\":[{\"name\":\"@year\",\"editorArg\":\"2024\",\"dataType\":\"1\"}]}]}");
		// Passes the full path of saLegQ's _arg.json; with 2024 filled into the SQL, only 2024 is
		// listed.
		assertEquals("<datas>\n<data filter=\"false\">2024</data>\n</datas>\n", PivotReportUtils.getFieldDataXml(pi, "SALE_YEAR", req, "asc", SNAP + "saLegQ_arg.json"));
		// 8 matches the eight columns in the select list of the demo.sales SQL.
		assertEquals(8, PivotReportUtils.getCanUseDatasetField("demo", "sales", req).size());
		// Types 11 and 7 follow the order of the listed fields REGION and AMOUNT.
		String meta = PivotReportUtils.savePivotXML(pi, "demo.sales", List.of("REGION", "AMOUNT"), req);
		assertTrue(meta.contains("<dataSetAlias>销售数据</dataSetAlias>") && meta.contains("<COLTYPE>\n<COL>11</COL>\n<COL>7</COL>\n</COLTYPE>"), meta);
		// 图形：单元格坐标串与图形报表（原格隐藏，新增一行一列放统计图）
		assertEquals("大区|C1;年份|A2;销售额|C2", PivotReportUtils.getGraphData("row:大区;col:年份;stat:销售额;data:col"));
		// Two row dims and two stats with data:row give a different layout than the one-dim
		// data:col case above.
		assertEquals("大区|B2,产品|B3;年份|A5;销售额|B5,数量|C5", PivotReportUtils.getGraphData("row:大区,产品;col:年份;stat:销售额,数量;data:row"));
		ReportDefine rd = AloneUtils.getReportDefineByDefineXML("pivot", "saLeg", "u1");
		ReportDefine graph = PivotReportUtils.genGraphReport(rd, "华东,华北;销售额;B3:B4;1");
		// The pivot is 7x5, so one added row and one added column give 8x6; row 1 must become
		// hidden.
		assertEquals("8x6 -61 false", graph.getRowCount() + "x" + graph.getColCount() + " " + graph.getCell(8, (short) 6).getCellType() + " " + graph.getRowCell(1).getRowVisible());
		assertEquals(grid(rd, 3, 6), grid(PivotReportUtils.rat2Raq(rd), 3, 6));
		// No _arg.json was saved for saLeg, so all three years appear, as in GRID.
		assertEquals(GRID, grid(rd, 3, 6));
		// 维带显示值数据集（简单 SQL 数据集 demo.category_dict，它的宏只记值）时字段的取值
		PivotInfo disp = PivotReportUtils.genPivotInfo(req);
		// Adds a display dataset to the REGION dim only; the SALE_YEAR values are expected to stay
		// the same.
		PivotReportUtils.setFieldSetInfo(disp, new SAXBuilder().build(new StringReader(PIVOT.replace("fieldValue=\"REGION\"",
				"fieldValue=\"REGION\" dispDataset=\"demo.category_dict.xml\""))).getRootElement(), req);
		assertEquals("<datas>\n<data filter=\"false\">2024</data>\n</datas>\n", PivotReportUtils.getFieldDataXml(disp, "SALE_YEAR", req, "asc", SNAP + "saLegQ_arg.json"));
		// Returns the query under the queryName marked isUse="true", re-serialized with a space
		// before "/>".
		assertEquals("<query a=\"2\" />", PivotReportUtils.getUseCommonQuery("<querys><queryName isUse=\"false\"><query a=\"1\"/></queryName><queryName isUse=\"true\"><query a=\"2\"/></queryName></querys>"));
	}

	/**
	 * Checks that saving a group report calls the configured save listener in order, and that the
	 * configured no-data class shapes an empty pivot.
	 */
	@Test
	void plugInPoints() throws Exception {
		save("12", "saLsn");
		// 保存定义文件时调用客户程序的保存监听器（FastSaveListenerDemo）
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is swapped for a UTF-8, auto-flushing buffer so the listener's prints can be
		// read; the finally block restores it even if the post fails.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			// Saves saLsn again, this time with only reportDefineId ahead of the action
			// parameters.
			post("FastReportServlet", new String[] { "reportDefineId", b64("saLsn") }, "action", "5", "FastRID", b64("saLsn"), "filePath", b64(RAQ), "fileName", b64("saLsn"));
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString("UTF-8");
		// "beforeSate" is spelled as the listener prints it and must come before "afterSave".
		assertTrue(printed.indexOf("beforeSate") >= 0 && printed.indexOf("beforeSate") < printed.indexOf("afterSave"), printed);
		// 交叉表无数据时的显示类（GlobalServer.xml IOReport/pivotShowNoData）：起始年份 2030 无记录
		assertTrue(CustomManagerUtils.getPivotShowNoData() instanceof CustomShowNoDataForPivot);
		save("14", "saNone");
		// The filter here is named "year" without "@" and has no dataType; with 2030 there are no
		// rows.
		AloneUtils.saveJSONString(SNAP, "saNone", "{\"groups\":[{\"name\":\"参数\",\"filters\":[{\"name\":\"year\",\"editorArg\":\"2030\"}]}]}");
		ReportDefine none = AloneUtils.getReportDefineByDefineXML("pivot", "saNone", "u1");
		// With no data, the grid keeps the title, image, year header and footer, and shows 大区 with
		// 0.
		assertEquals("交叉报表,null;img,年份;大区,0;制表：,null", grid(none, 1, none.getRowCount()));
	}
}
