/*
 * Tests saving reports and opening them again: definition files from FastReportServlet 5 and
 * PivotServlet 4, resources with a row in the resource cache from FastReportServlet 6,
 * PivotServlet 5 or DataAnalysisServlet saveReport, and stand-alone files. design prepares an id
 * with either the grouped fast layout FAST or the pivot layout PIVOT. save then stores it, and the
 * realResID and modifyTime in its JSON reply feed later updates. Further tests cover a save-as
 * reply when the page is older than the stored row, time-zone handling, and removal of the row
 * when writing the file fails.
 */
package com.ixrotor;

import static com.ixrotor.WebAppServer.b64;
import static com.ixrotor.WebAppServer.grid;
import static com.ixrotor.WebAppServer.selectSample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrotor.mis2.resourcetree.ResourceCacheOperator;
import com.ixrotor.mis2.resourcetree.ResourceInfo;
import com.ixrotor.show.domain.ReportConfigManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.jdom.output.XMLOutputter;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 保存报表（定义文件 FastReportServlet 5 / PivotServlet 4；资源 FastReportServlet 6、PivotServlet 5、DataAnalysisServlet saveReport）
 * 与按文件名重新打开（FastReportServlet 2 / PivotServlet 2），
 * 在示例数据 demo.SALES 上经 HTTP 运行。报表 id 以 sj 开头。
 */
class SaveJobsTest {
	private static final String RAQ = "/mis2/reportcenter/res/fastReport/jsbb/reportFiles/";
	private static final String SNAP = "/mis2/reportcenter/res/pivot/snapshot/";
	/**
	 * Shared attribute tail for the FAST field elements.
	 */
	private static final String A = " dispFormat=\"\" dispExp=\"\" expType=\"\" statFormat=\"\" format=\"\" href=\"\" exp=\"\" nullValue=\"\" order=\"asc\"";
	/** 按大区分组、销售额求和 */
	private static final String FAST = "<fastreport><selectFields><field name=\"AMOUNT\" title=\"销售额\" dataType=\"7\" statExp=\"sum\" statPosition=\"1\"" + A
			+ "/></selectFields><groupFields showDetail=\"false\"><field name=\"REGION\" title=\"大区\" dataType=\"11\"" + A
			+ "/></groupFields><fieldTitleMap/><targetEntryMap/></fastreport>";
	/**
	 * Closes each dim element with "/>", so in PIVOT it must directly follow the last attribute.
	 */
	private static final String D = " dispExp=\"\" format=\"\" href=\"\" exp=\"\" order=\"\" nullValue=\"\" width=\"99\" alarmExp=\"\"/>";
	/** 交叉报表设计器的布局（PivotServlet 3）：行 大区，列 年份，统计 销售额求和 */
	private static final String PIVOT = "<rowDims showTotal=\"yes\"><dim field=\"大区\" fieldValue=\"REGION\" dataTypeNum=\"11\" statExp=\"sum\"" + D
			+ "</rowDims><colDims showTotal=\"yes\"><dim field=\"年份\" fieldValue=\"SALE_YEAR\" dataTypeNum=\"1\" statExp=\"count\"" + D
			+ "</colDims><stats><dim field=\"销售额\" fieldValue=\"AMOUNT\" dataTypeNum=\"7\" statExp=\"sum\"" + D
			+ "</stats><style>style_default</style><rowHeight unit=\"0\">25</rowHeight><colWidth unit=\"0\">99</colWidth><units>0</units>";

	/** 调用 servlet：报表 id 作 FastRID、pivotId、reportDefineId（Base64）与 dataAnalyseId（saveReport 时 Base64） */
	private static String call(String servlet, String id, String action, String resType, String... more) throws Exception {
		// List.of is immutable, so it is copied into an ArrayList before the extra pairs are
		// added. more must hold name/value pairs.
		List<String> p = new ArrayList<String>(List.of("action", action, "resType", resType, "FastRID", b64(id), "pivotId", b64(id),
				"reportDefineId", b64(id), "dataAnalyseId", "saveReport".equals(action) ? b64(id) : id));
		p.addAll(List.of(more));
		return WebAppServer.post(servlet, p.toArray(new String[0]));
	}

	/** 选示例数据集并应用（resType 12：按大区分组；14：大区×年份） */
	private static void design(String resType, String id) throws Exception {
		selectSample(id, resType);
		apply(resType, id);
	}

	private static String apply(String resType, String id) throws Exception {
		// Any resType other than "12" goes to PivotServlet action 3 with resType 14.
		return "12".equals(resType) ? call("DataAnalysisServlet", id, "apply", "12", "fieldConfig", b64(FAST)) : call("PivotServlet", id, "3", "14", "data", b64(PIVOT));
	}

	/** 保存为资源：how 为 F（FastReportServlet 6）、P（PivotServlet 5）或 DataAnalysisServlet saveReport 的 resType；resId 为 "" 时首次保存 */
	private static JSONObject save(String how, String id, String useModel, String resId, String file, String modifyTime) throws Exception {
		// dir keeps its trailing slash and name drops ".xml": RAQ + "sjPubFInt.xml" gives dir RAQ
		// and name sjPubFInt. An empty file gives empty dir and name, as the multidimensional save
		// uses.
		String dir = file.substring(0, file.lastIndexOf('/') + 1), name = file.substring(dir.length()).replace(".xml", "");
		// resourceInfo is JSON built by concatenation, so name and dir must not contain quotes.
		String[] p = { "useModel", useModel, "realResID", b64(resId), "realFilePath", b64(file), "modifyTime", modifyTime, "flagStr", "1",
				"filePath", b64(dir), "resourceInfo", b64("{\"resName\":\"" + name + "\",\"resDirId\":\"0\",\"resDesc\":\"\",\"fileName\":\""
						+ name + "\",\"filePath\":\"" + dir + "\",\"fileExtName\":\"xml\"}") };
		// "F" and "P" pick the resource actions of the two servlets. Any other value is used as
		// the resType of saveReport.
		return new JSONObject("F".equals(how) ? call("FastReportServlet", id, "6", "12", p)
				: "P".equals(how) ? call("PivotServlet", id, "5", "14", p) : call("DataAnalysisServlet", id, "saveReport", how, p));
	}

	private static JSONObject resource(JSONObject saved) throws Exception {
		// Uses the realResID from the save reply. A missing row makes getResource return null and
		// this throws.
		return new JSONObject(new ResourceCacheOperator().getResource(saved.getString("realResID")).getResJson());
	}

	private static File file(String webPath) throws Exception {
		return new File(WebAppServer.start() + webPath.substring(1));
	}

	@Test
	void definitionIsSavedToTheFolder() throws Exception {
		design("12", "sjDefF");
		design("14", "sjDefP");
		assertEquals("1", call("FastReportServlet", "sjDefF", "5", "12", "filePath", b64(RAQ), "fileName", b64("sjDefF")));
		assertEquals("1", call("PivotServlet", "sjDefP", "4", "14", "filePath", b64(SNAP), "snapshotName", b64("sjDefP")));
		for (String f : new String[] { RAQ + "sjDefF", SNAP + "sjDefP" }) {
			String text = Files.readString(file(f + ".xml").toPath());
			String id = f.substring(f.lastIndexOf('/') + 1);
			// The file must equal the cached config document serialized by XMLOutputter, character
			// for character. The cache key is the file name.
			assertEquals(new XMLOutputter().outputString(ReportConfigManager.getInstance().getReportConfig(id).getDoc()), text);
			assertTrue(text.contains("<mainDatasetName>sales</mainDatasetName>") && text.contains("REGION"), text);
		}
		// 报表资源目录之外不写，并回复失败
		assertTrue(call("PivotServlet", "sjDefP", "4", "14", "filePath", b64("/WEB-INF/")).contains("\"state\":500"));
		assertFalse(file("/WEB-INF/sjDefP.xml").exists());
	}

	/** FastReportServlet 5 只写在资源目录下；写不成时回复错误而不是 "1" */
	@Test
	void definitionSaveFailsOutsideTheFolderOrOnAWriteError() throws Exception {
		design("12", "sjDefOut");
		assertTrue(call("FastReportServlet", "sjDefOut", "5", "12", "filePath", b64("/WEB-INF/sjOut/"), "flagStr", "1").contains("\"state\":500"));
		assertFalse(file("/WEB-INF/sjOut/sjDefOut.xml").exists());
		// A directory created at the target file's path makes the write fail. mkdirs returning
		// true also proves no such file existed.
		assertTrue(file(RAQ + "sjDefOut.xml").mkdirs());
		assertTrue(call("FastReportServlet", "sjDefOut", "5", "12", "filePath", b64(RAQ), "flagStr", "1").contains("\"state\":500"));
	}

	@Test
	void publishWritesTheResourceRowAndTheFile() throws Exception {
		design("12", "sjPubF");
		design("14", "sjPubP");
		// Each case gives how, designer id, folder, page path and resType. The third case saves
		// the same fast design through saveReport with resType 12.
		String[][] cases = { { "F", "sjPubF", RAQ, "fastReport/jsbb/fastreport.jsp", "12" }, { "P", "sjPubP", SNAP, "pivot/autoreport/showPivot.jsp", "14" },
				{ "12", "sjPubF", RAQ, "fastReport/jsbb/fastreport.jsp", "12" } };
		for (String[] c : cases) {
			String name = "sjPub" + c[0] + "Int";
			JSONObject saved = save(c[0], c[1], "integrat", "", c[2] + name + ".xml", "");
			JSONObject res = resource(saved);
			// For the F case the expected path is
			// /mis2/reportcenter/res/fastReport/jsbb/fastreport.jsp?usemodel=integrat&resName=<Base64
			// of sjPubFInt>&sys_docType=12.
			assertEquals("/mis2/reportcenter/res/" + c[3] + "?usemodel=integrat&resName=" + b64(name) + "&sys_docType=" + c[4], res.getString("resPath"));
			assertEquals(c[4], res.getString("resType"));
			assertEquals(name, res.getString("resName"));
			assertTrue(Files.readString(file(c[2] + name + ".xml").toPath()).contains("REGION"));
			// 更新：页面的修改时间为上次保存的回复；先前按页面地址（名称）打开过的报表，再打开时为更新后的版本（常用查询 FastReportServlet 4 / PivotServlet 10 有变）
			String servlet = "12".equals(c[4]) ? "FastReportServlet" : "PivotServlet", query = b64("{\"groups\":[],\"by\":\"" + c[0] + "\"}");
			call(servlet, name, "2", c[4], "fileType", "2");
			call(servlet, c[1], "12".equals(c[4]) ? "4" : "10", c[4], "jsonStr", query);
			// The update passes the previous realResID and modifyTime. The reply must keep the id
			// and carry neither updateType nor error.
			JSONObject again = save(c[0], c[1], "integrat", saved.getString("realResID"), c[2] + name + ".xml", saved.getString("modifyTime"));
			assertEquals(saved.getString("realResID"), again.getString("realResID"));
			assertFalse(again.has("updateType") || again.has("error"), again.toString());
			assertTrue(call(servlet, name, "2", c[4], "fileType", "2").contains(query));
			// 定义文件（FastReportServlet 5 / PivotServlet 4）以该名称再存同一文件
			query = b64("{\"groups\":[],\"def\":\"" + c[0] + "\"}");
			call(servlet, c[1], "12".equals(c[4]) ? "4" : "10", c[4], "jsonStr", query);
			// One post carries the parameter names of both servlets. The saved file is named after
			// name, while the content comes from designer id c[1].
			WebAppServer.post(servlet, "action", "12".equals(c[4]) ? "5" : "4", "FastRID", b64(name), "pivotId", b64(name), "reportDefineId", b64(c[1]),
					"filePath", b64(c[2]), "fileName", b64(name), "snapshotName", b64(name), "flagStr", "1");
			assertTrue(call(servlet, name, "2", c[4], "fileType", "2").contains(query));
			// 独立方式只写文件，首次与更新
			String alone = c[2] + "sjPub" + c[0] + "Alone.xml";
			// A first stand-alone save answers without realResID. After the file is deleted, a
			// non-empty resId "x" takes the update path, which must write the file again.
			assertFalse(save(c[0], c[1], "alone", "", alone, "").has("realResID"));
			assertTrue(file(alone).delete());
			assertFalse(save(c[0], c[1], "alone", "x", alone, "").has("error"));
			assertTrue(file(alone).exists());
		}
		// 多维分析：配置存为 <id>.json，资源地址随后改为带 mdaID
		selectSample("sjPubM", "12");
		// The id is switched to type 10012 before its basic info is saved.
		call("DataAnalysisServlet", "sjPubM", "switchAnalySis", "12", "targetResType", "10012");
		call("DataAnalysisServlet", "sjPubM", "saveBasic", "10012", "basicInfo", "{\"title\":\"多维销售\",\"bottomBar\":\"底栏\"}");
		// An empty file path is used; the reply's realResID names the define/<id>.json file.
		JSONObject mda = save("10012", "sjPubM", "integrat", "", "", "");
		String id = mda.getString("realResID");
		assertEquals("/mis2/reportcenter/res/mda/mdaIndex?openType=1&usemodel=integrat&mdaID=" + id + "&sys_docType=10012", resource(mda).getString("resPath"));
		assertTrue(Files.readString(file("/mis2/reportcenter/res/mda/define/" + id + ".json").toPath()).contains("\"dataSourceName\":\"demo\""));
		// 以页面地址中的 mdaID 打开：定义从 <id>.json 读出
		assertEquals("多维销售", new JSONObject(call("DataAnalysisServlet", id, "initBasic", "10012")).getString("title"));
		// 更新后再打开：所存的新版本
		call("DataAnalysisServlet", "sjPubM", "saveBasic", "10012", "basicInfo", "{\"title\":\"多维销售二\",\"bottomBar\":\"底栏\"}");
		// Passing the current time as modifyTime keeps the page from looking older than the stored
		// row, so the update is accepted.
		save("10012", "sjPubM", "integrat", id, "", String.valueOf(System.currentTimeMillis()));
		assertEquals("多维销售二", new JSONObject(call("DataAnalysisServlet", id, "initBasic", "10012")).getString("title"));
	}

	@Test
	void savedReportsOpenByTheirFileNameAndComputeAgain() throws Exception {
		design("12", "sjOpenF");
		design("14", "sjOpenP");
		JSONObject saved = save("F", "sjOpenF", "integrat", "", RAQ + "sjOpenFInt.xml", "");
		save("F", "sjOpenF", "alone", "", RAQ + "sjOpenFAlone.xml", "");
		save("P", "sjOpenP", "integrat", "", SNAP + "sjOpenPInt.xml", "");
		save("P", "sjOpenP", "alone", "", SNAP + "sjOpenPAlone.xml", "");
		// 页面地址的 resName 即 reportDefineId；缓存中没有它，配置由 *DesignCacheManager 从文件读出（与重启后相同）
		assertTrue(resource(saved).getString("resPath").contains("resName=" + b64("sjOpenFInt") + "&"));
		for (String f : new String[] { "sjOpenFInt", "sjOpenFAlone" }) {
			String config = call("FastReportServlet", f, "2", "12", "fileType", "2");
			assertTrue(config.startsWith("<?xml") && config.contains("<field name=\"REGION\" title=\"大区\""), config);
			apply("12", f);
			// 华东：159900 + 202000 + 167600
			assertEquals(List.of("REGION", "销售额", "华东", "华北", "华南", " 总计", "529500.00", "503000.00", "538200.00", "1570700.00"), grid(false, f));
		}
		for (String f : new String[] { "sjOpenPInt", "sjOpenPAlone" }) {
			String config = call("PivotServlet", f, "2", "14");
			assertTrue(config.startsWith("<?xml") && config.contains("fieldValue=\"SALE_YEAR\""), config);
			apply("14", f);
			// 华东 2022..2024 与合计，总计
			String cells = String.join(",", grid(true, f));
			assertTrue(cells.contains(",159900.00,202000.00,167600.00,529500.00,") && cells.endsWith(",1570700.00"), cells);
		}
		// An id with neither a cached config nor a file gives null.
		assertNull(ReportConfigManager.getInstance().getReportConfig("sjNoSuchFile"));
	}

	@Test
	void saveAsWhenTheStoredModifyDateIsLater() throws Exception {
		design("12", "sjAsF");
		design("14", "sjAsP");
		String[][] cases = { { "F", "sjAsF", RAQ }, { "P", "sjAsP", SNAP }, { "14", "sjAsP", SNAP } };
		for (String[] c : cases) {
			String path = c[2] + "sjAs" + c[0] + ".xml";
			JSONObject saved = save(c[0], c[1], "integrat", "", path, "");
			ResourceInfo before = new ResourceCacheOperator().getResource(saved.getString("realResID"));
			// The file is deleted so the next assertion can prove the refused save wrote nothing.
			assertTrue(file(path).delete());
			// 页面打开的时间早于资源行的修改时间：不保存，回复 saveAs
			long page = Long.parseLong(saved.getString("modifyTime")) - 60000;
			JSONObject r = save(c[0], c[1], "integrat", saved.getString("realResID"), path, String.valueOf(page));
			assertEquals("saveAs", r.getString("updateType"), r.toString());
			assertFalse(file(path).exists());
			// The refused save must leave the row's modify date unchanged.
			assertEquals(before.getResModifyDate(), new ResourceCacheOperator().getResource(saved.getString("realResID")).getResModifyDate());
			r = save(c[0], c[1], "integrat", saved.getString("realResID"), path, String.valueOf(page + 120000));
			assertFalse(r.has("updateType"), r.toString());
			assertTrue(file(path).exists());
		}
	}

	@Test
	void updateReadsTheModifyDateInTheServersTimeZoneAndLeavesItSet() throws Exception {
		design("12", "sjTzF");
		design("14", "sjTzP");
		TimeZone zone = TimeZone.getDefault();
		// The default zone is saved and restored in finally so other tests keep theirs. Each save
		// must also leave the zone set to Asia/Shanghai.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			String[][] cases = { { "F", "sjTzF", RAQ }, { "P", "sjTzP", SNAP }, { "12", "sjTzF", RAQ } };
			for (String[] c : cases) {
				String path = c[2] + "sjTz" + c[0] + ".xml";
				JSONObject saved = save(c[0], c[1], "integrat", "", path, "");
				// 页面的修改时间为上次保存的回复，不早于资源行所记（按服务器时区写入）的修改时间：直接更新
				JSONObject r = save(c[0], c[1], "integrat", saved.getString("realResID"), path, saved.getString("modifyTime"));
				assertFalse(r.has("updateType"), c[0] + r);
				assertEquals("Asia/Shanghai", TimeZone.getDefault().getID());
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	void failedEntityWriteRemovesTheResourceRow() throws Exception {
		design("12", "sjFailF");
		design("14", "sjFailP");
		// 实体文件路径是目录，写入失败
		String[][] cases = { { "F", "sjFailF" }, { "P", "sjFailP" }, { "12", "sjFailF" } };
		for (String[] c : cases) {
			// RAQ ends with "/", so name is empty and the entity path is the folder itself, which
			// makes the write fail. The reply still carries a realResID, but that row must be gone
			// from the cache.
			JSONObject r = save(c[0], c[1], "integrat", "", RAQ, "");
			assertEquals("增加实体文件失败!", r.getString("error"));
			assertNull(new ResourceCacheOperator().getResource(r.getString("realResID")));
		}
	}
}
