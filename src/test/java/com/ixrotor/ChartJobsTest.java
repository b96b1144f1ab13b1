/*
 * End-to-end chart tests that drive the web app over HTTP through WebAppServer helpers. Each test
 * builds a report on the sample sales data with newReport. It then calls the fast and pivot action
 * codes directly and their DataAnalysisServlet equivalents through da, usually checking that both
 * give the same text. PNGs are checked by measuring bar heights in pixels, Flash data by reading
 * the written XML, and definitions by saving, querying, rendering and deleting them. Each test
 * uses its own report ids.
 */
package com.ixrotor;

import static com.ixrotor.WebAppServer.b64;
import static com.ixrotor.WebAppServer.fast;
import static com.ixrotor.WebAppServer.pivot;
import static com.ixrotor.WebAppServer.post;
import static com.ixrotor.WebAppServer.request;
import static com.ixrotor.WebAppServer.selectSample;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrotor.appalone.AloneUtils;
import com.ixrotor.appalone.utils.GraphUtils;
import com.ixrotor.tools.XMLTools;
import com.runqian.report4.util.ReportUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 统计图：图表数据、预览（PNG、Flash XML 与 HTML）、图表定义的保存/查询/删除、按定义生成，
 * 快速报表（大区、类别分组，销售额、数量合计）与交叉表（行 大区、列 类别）都在样本数据 demo.sales 上经 HTTP 调用。
 */
class ChartJobsTest {
	/** 样本数据按大区（华东、华北、华南）的合计 */
	private static final String AMOUNTS = "销售额,529500.00,503000.00,538200.00", QTYS = "数量,157,142,155";
	/**
	 * These image directories have no leading slash so they can be appended to the app root from
	 * WebAppServer.start. Returned web paths are compared as "/" plus these.
	 */
	private static final String FAST_IMG = "mis2/reportcenter/res/fastReport/graphImagePath/", PIVOT_IMG = "mis2/reportcenter/res/pivot/graphImagePath/";

	/**
	 * Used for parameters passed URL-encoded instead of Base64, such as the Chinese names in
	 * savePivot and the JSON in preview.
	 */
	private static String url(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/**
	 * Sends one id under all four id parameters, Base64-encoded except dataAnalyseId, so the same
	 * helper serves both report kinds. Extra name/value pairs follow in more.
	 */
	private static String da(String id, String resType, String action, String... more) throws Exception {
		return post("DataAnalysisServlet", new String[] { "action", action, "resType", resType, "FastRID", b64(id), "pivotId", b64(id),
				"reportDefineId", b64(id), "dataAnalyseId", id }, more);
	}

	/** 选样本数据集并应用：快速报表按 大区、类别 分组，交叉表行 大区、列 类别；统计 销售额、数量 合计 */
	private static void newReport(String id, boolean isFast) throws Exception {
		// newReport passes resType 12 for a fast report and 14 for a pivot, and the tests pass the
		// same codes to da for each kind.
		selectSample(id, isFast ? "12" : "14");
		if (isFast) {
			// The fast report's field config groups by REGION then CATEGORY and sums AMOUNT and
			// QUANTITY. The XML goes Base64-encoded like the other fast parameters.
			da(id, "12", "apply", "fieldConfig", b64("<root><groupFields><field name=\"REGION\" title=\"大区\" dataType=\"11\"/>"
					+ "<field name=\"CATEGORY\" title=\"类别\" dataType=\"11\"/></groupFields><selectFields>"
					+ "<field name=\"AMOUNT\" title=\"销售额\" dataType=\"7\" statExp=\"sum\"/><field name=\"QUANTITY\" title=\"数量\" dataType=\"1\" statExp=\"sum\"/>"
					+ "</selectFields></root>"));
		} else {
			// Pivot action 3 receives the row, column and stats dims. In each dim, field is the
			// display alias and fieldValue the column, which is how PivotReportConfig reads them.
			pivot(id, "3", "data", b64("<rowDims><dim field=\"大区\" fieldValue=\"REGION\" dataTypeNum=\"11\"/></rowDims>"
					+ "<colDims><dim field=\"类别\" fieldValue=\"CATEGORY\" dataTypeNum=\"11\"/></colDims><stats>"
					+ "<dim field=\"销售额\" fieldValue=\"AMOUNT\" dataTypeNum=\"7\" statExp=\"sum\"/><dim field=\"数量\" fieldValue=\"QUANTITY\" dataTypeNum=\"1\" statExp=\"sum\"/></stats>"));
		}
	}

	/** 保存图表定义：分类 大区，系列 类别（C01、C02），值 sel 字段 */
	private static String saveFast(String id, String stat, String categories, String selectAll) throws Exception {
		// Action 27 saves a fast chart definition: 3 categories from REGION, series C01 and C02
		// from CATEGORY, and the stat column as the values. The md5 value m5 is what action 33
		// later checks. categorySelectAll decides whether all data categories or only the stored
		// list are drawn.
		return fast(id, "27", "valueMap", "", "encodeRealRaqName", b64("chart"), "encodefastGraphCategoryFieldName", b64("REGION"),
				"fastGraphCategoryNum", "3", "encodefastGraphSeryFieldName", b64("CATEGORY"), "encodefastGraphSeryNames", b64("C01,C02"),
				"encodefastGraphStatFieldName", b64(stat), "fastGraphStatType", "sum", "graphType", b64("GT_COL"), "reportModelName", b64("default.raq"),
				"title", b64("t"), "encodeSeryNamesAndTypes", b64("CATEGORY:11"), "seryNamesValue", b64("C01,C02"), "categoryValues", b64(categories),
				"md5", "m5", "categorySelectAll", selectAll, "width", "500", "height", "300");
	}

	/**
	 * Pivot counterpart using action 34. Fields are given by URL-encoded Chinese alias, the values
	 * are always QUANTITY, and the md5 is p5. categories sets the stored category list.
	 */
	private static String savePivot(String id, String categories) throws Exception {
		return pivot(id, "34", "valueMap", "", "width", "500", "height", "300", "encodeRaqName", b64("chart"),
				"encodePivotCategoryFieldName", url("大区"), "encodePivotSeryFieldName", url("类别"), "encodePivotStatFieldNames", "QUANTITY",
				"encodePivotSeryNames", url("C01,C02"), "pivotGraphCategoryNum", "3", "graphType", "GT_COL", "reportModelName", "default.raq",
				"title", "t", "xTitle", "", "yTitle", "", "alarm", "", "sery_num", "2", "categoryValues", url(categories),
				"seryNamesValue", url("C01,C02"), "md5", "p5", "sumComboboxIndex", "0");
	}

	/** 预览参数：分类、"系列,值,..;.." 的系列串、图形类型与模型（valueMap 为空时读模型文件） */
	private static String[] preview(String category, String sery) throws Exception {
		// For example, preview("华东,华北,华南", AMOUNTS) sends one series, 销售额, with one amount per
		// region. Several series are joined with ;.
		return new String[] { "width", "600", "height", "400", "categoryJson", url("{\"category\":\"" + category + "\"}"),
				"seryJson", url("{\"sery\":\"" + sery + "\"}"), "graphType", "GT_COL", "reportModelName", "default.raq", "title", "t" };
	}

	/** PNG 中第一个系列颜色的各段竖条的最大高度（从左到右；最后一段为图例色块） */
	private static List<Integer> bars(String webPath) throws Exception {
		// Resolves the web path against the app root after dropping its leading slash.
		BufferedImage img = ImageIO.read(new File(WebAppServer.start() + webPath.substring(1)));
		List<Integer> bars = new ArrayList<Integer>();
		// prev holds the previous column's count so the start of each coloured run can be
		// detected.
		int prev = 0;
		for (int x = 0; x < img.getWidth(); x++) {
			int n = 0;
			for (int y = 0; y < img.getHeight(); y++) {
				// Masking with 0xFFFFFF drops alpha so only the RGB value is compared with the
				// series colour.
				n += (img.getRGB(x, y) & 0xFFFFFF) == 0x4472C4 ? 1 : 0;
			}
			// A coloured column after an uncoloured one starts a new bar. Later columns in the
			// same run keep the largest count, so a bar's height is its tallest column.
			if (n > 0 && prev == 0) {
				bars.add(n);
			} else if (n > 0) {
				bars.set(bars.size() - 1, Math.max(n, bars.get(bars.size() - 1)));
			}
			prev = n;
		}
		return bars;
	}

	/**
	 * Compares ratios, not pixels: each expected value and each bar is divided by the last listed
	 * one, within 0.01. This makes the check independent of chart scale and ignores the legend
	 * swatch after the bars. For example, 529500, 503000, 538200 expect bars in the ratio of about
	 * 0.984 : 0.935 : 1.
	 */
	private static void assertHeights(List<Integer> bars, double... values) {
		for (int i = 0; i < values.length; i++) {
			assertEquals(values[i] / values[values.length - 1], bars.get(i) / (double) bars.get(values.length - 1), 0.01, "bars " + bars);
		}
	}

	@Test
	void graphDataFromTheSampleData() throws Exception {
		newReport("cjDataF", true);
		// Action 24 returns parts joined by &&; a limit of -1 keeps trailing empty parts so the
		// indexes stay fixed.
		String[] f = fast("cjDataF", "24").split("&&", -1);
		assertEquals("{\"category\":\"华东,华北,华南\"}", f[0]);
		// There is one series per stat, with values in category order and series separated by ;.
		assertEquals("{\"sery\":\"" + AMOUNTS + ";" + QTYS + "\"}", f[3]);
		assertEquals("REGION", f[4]);
		assertEquals("CATEGORY:11", f[5]);
		assertEquals("CATEGORY", f[8]);
		// The servlet's getGraphData must return the same text as action 24.
		assertEquals(fast("cjDataF", "24"), da("cjDataF", "12", "getGraphData"));
		// 系列换成 类别，值为 数量：华东 C01 70、C02 87 …
		assertEquals("{\"sery\":\"C01,70,71,69;C02,87,71,86\"}", fast("cjDataF", "31", "encodeSelectedSery", "CATEGORY", "encodeSelectedValue", "QUANTITY"));
		// The amounts also add up per region, for example 212800.00 + 316700.00 = 529500.00 for
		// 华东.
		assertEquals("{\"sery\":\"C01,212800.00,210800.00,211600.00;C02,316700.00,292200.00,326600.00\"}",
				da("cjDataF", "12", "switchSery", "encodeSelectedSery", "CATEGORY", "encodeSelectedValue", "AMOUNT"));
		newReport("cjDataP", false);
		// Pivot action 21 answers with &&-separated parts: categories, row alias, column alias,
		// stat aliases, then two alias:type lists.
		assertEquals("{\"category\":\"华东,华北,华南\"}&&大区&&类别&&销售额,数量&&大区:11,类别:11&&类别:11", pivot("cjDataP", "21"));
		assertEquals(pivot("cjDataP", "21"), da("cjDataP", "14", "getCategoryData"));
		assertEquals("{\"sery\":\"" + AMOUNTS + ";" + QTYS + "\"}", pivot("cjDataP", "23"));
		assertEquals(pivot("cjDataP", "23"), da("cjDataP", "14", "getSeryData"));
		// With statExp, action 32 returns only the named stat's series.
		assertEquals("{\"sery\":\"" + QTYS + "\"}", pivot("cjDataP", "32", "statExp", "QUANTITY"));
		assertEquals("{\"sery\":\"" + AMOUNTS + "\"}", da("cjDataP", "14", "getGraphData", "statExp", "AMOUNT"));
	}

	@Test
	void previewDrawsTheDataAndWritesTheFlashXml() throws Exception {
		String app = WebAppServer.start();
		newReport("cjPrevF", true);
		// 无 valueMap：参数取自模型文件 graphRaqModel/GT_COL/default.raq
		String png = fast("cjPrevF", "26", preview("华东,华北,华南", AMOUNTS));
		// The image name is a generated token followed by _graph.png under the fast image
		// directory.
		assertTrue(png.matches("/" + FAST_IMG + "[-_=\\w]+_graph\\.png"), png);
		assertHeights(bars(png), 529500, 503000, 538200);
		// 另一报表的预览不删去本报表的图片
		fast("cjPrevF2", "26", preview("华东,华北,华南", AMOUNTS));
		// The first report's PNG must still exist after another report's preview.
		assertTrue(new File(app + png.substring(1)).isFile(), png);
		// The servlet's prevDMGraphs draws the first series, C01 = 70, 71, 69.
		assertHeights(bars(da("cjPrevF", "12", "prevDMGraphs", preview("华东,华北,华南", "C01,70,71,69;C02,87,71,86"))), 70, 71, 69);
		// Action 41 writes the Flash data to a fixed file name and returns its web path.
		String xml = fast("cjPrevF", "41", preview("华东,华北,华南", "C01,70,71,69;C02,87,71,86"));
		assertEquals("/" + FAST_IMG + "dataAnalysisTemp_FlshGraph.xml", xml);
		assertEquals(xml, da("cjPrevF", "12", "isPrevFlashGraphs", preview("华东,华北,华南", "C01,70,71,69;C02,87,71,86")));
		// 系列值按分类依次排列各系列的值
		String text = Files.readString(Paths.get(app + xml.substring(1)));
		// The values alternate the series within each category: 华东 70 then 87, 华北 71 then 71, 华南
		// 69 then 86.
		assertTrue(text.contains("<ser>C01,C02</ser>") && text.contains("<serValue>70,87,71,71,69,86</serValue>"), text);
		Map<String, String> params = new HashMap<String, String>();
		params.put("reportDefineId", b64("cjPrevF"));
		// With type 12, processFlashGraph turns the named file into per-report data at
		// temp/graph_<Base64 id>.xml. The object tag it returns must contain that path
		// URL-encoded.
		String html = GraphUtils.processFlashGraph(12, "dataAnalysisTemp_FlshGraph.xml", request(params, new HashMap<String, Object>()));
		String data = FAST_IMG + "temp/graph_" + b64("cjPrevF") + ".xml";
		assertTrue(html.startsWith("<object") && html.contains(url("/" + data)), html);
		// The written data uses the chart/categories/series layout: the third category is 华南, and
		// the first value of series C02 is 87.
		org.jdom.Element chart = XMLTools.string2Doc(Files.readString(Paths.get(app + data))).getRootElement();
		assertEquals("华南", ((org.jdom.Element) chart.getChild("categories").getChildren().get(2)).getText());
		assertEquals("87", ((org.jdom.Element) ((org.jdom.Element) chart.getChildren("series").get(1)).getChildren().get(0)).getText());
		// A name that climbs out of the image directory yields an empty string instead of HTML.
		assertEquals("", GraphUtils.processFlashGraph(12, "../../../WEB-INF/sysconfig.properties", request(params, new HashMap<String, Object>())));

		newReport("cjPrevP", false);
		// The pivot preview draws the QTYS totals 157, 142, 155.
		assertHeights(bars(pivot("cjPrevP", "33", preview("华东,华北,华南", QTYS))), 157, 142, 155);
		assertHeights(bars(da("cjPrevP", "14", "prevDMGraphs", preview("华东,华北,华南", QTYS))), 157, 142, 155);
		// Pivot action 52 and isPrevFlashGraphs both write the same fixed file under the pivot
		// image directory.
		assertEquals("/" + PIVOT_IMG + "dataAnalysisTemp_FlshGraph.xml", pivot("cjPrevP", "52", preview("华北,华南", "数量,142,155")));
		assertEquals("/" + PIVOT_IMG + "dataAnalysisTemp_FlshGraph.xml", da("cjPrevP", "14", "isPrevFlashGraphs", preview("华北,华南", "数量,142,155")));
		assertTrue(Files.readString(Paths.get(app + PIVOT_IMG + "dataAnalysisTemp_FlshGraph.xml")).contains("<serValue>142,155</serValue>"));
		// 页面从保存的图表定义取数：系列 类别 的 数量，只取定义中的 华东、华南
		savePivot("cjPrevP", "华东,华南");
		params.put("reportDefineId", b64("cjPrevP"));
		params.put("pivotId", b64("cjPrevP"));
		// An empty file name is passed; the data instead comes from the definition found through
		// reportDefineId and pivotId.
		assertTrue(GraphUtils.processFlashGraph(14, "", request(params, new HashMap<String, Object>())).startsWith("<object"));
		String values = Files.readString(Paths.get(app + PIVOT_IMG + "temp/graph_" + b64("cjPrevP") + ".xml")).replaceAll(">\\s+<", "><");
		// The C02 quantities appear for 华东 (87) and 华南 (86) only. Whitespace between tags is
		// removed before matching.
		assertTrue(values.contains("<series name=\"C02\"><value>87</value><value>86</value></series>"), values);
		// Flash XML 写不出（同名目录占着）时回复写文件的错误
		Path blocked = Paths.get(app + xml.substring(1));
		// Replacing the file with a directory of the same name makes the next write fail.
		Files.delete(blocked);
		Files.createDirectory(blocked);
		try {
			String failed = fast("cjPrevF", "41", preview("华东,华北,华南", AMOUNTS));
			// The reply carries state 500 and names FileNotFoundException.
			assertTrue(failed.contains("\"state\":500") && failed.contains("FileNotFoundException"), failed);
		} finally {
			// The directory is removed so later runs can write the file again.
			Files.delete(blocked);
		}
	}

	@Test
	void definitionIsSavedFoundAndDeleted() throws Exception {
		String app = WebAppServer.start();
		newReport("cjDefF", true);
		// Action 28 answers no or yes depending on whether a definition exists.
		assertEquals("no", fast("cjDefF", "28"));
		assertEquals("create_succ", saveFast("cjDefF", "QUANTITY", "华东,华北,华南", "true"));
		assertEquals("yes", fast("cjDefF", "28"));
		assertEquals("yes", da("cjDefF", "12", "isHasGraphs"));
		// Action 32 returns the definition XML, and its graphInfo keeps seryColumn and
		// categorySelectAll as saved.
		org.jdom.Element info = XMLTools.string2Doc(fast("cjDefF", "32", "app_name", "fastRP")).getRootElement().getChild("graphInfo");
		assertEquals("CATEGORY", info.getChildText("seryColumn"));
		assertEquals("true", info.getChildText("categorySelectAll"));
		assertEquals(fast("cjDefF", "32", "app_name", "fastRP"), da("cjDefF", "12", "getGraphs", "app_name", "fastRP"));
		// Action 33 answers success only when the md5 matches the saved m5.
		assertEquals("success", fast("cjDefF", "33", "md5", "m5"));
		assertEquals("fail", fast("cjDefF", "33", "md5", "other"));
		// 图片路径即生成的那个文件
		String png = fast("cjDefF", "40", "width", "400", "height", "300");
		// Action 30 returns the path of the image that action 40 generated.
		assertEquals(png, fast("cjDefF", "30"));
		// 删除时图表文件（按定义生成的 .raq 与图片）一并删去
		String raq = fast("cjDefF", "34");
		png = fast("cjDefF", "30");
		assertTrue(new File(app + png.substring(1)).isFile() && new File(app + "WEB-INF/reportFiles/" + raq).isFile());
		assertEquals("succ", fast("cjDefF", "29"));
		assertFalse(new File(app + png.substring(1)).exists() || new File(app + "WEB-INF/reportFiles/" + raq).exists());
		assertEquals("no", fast("cjDefF", "28"));
		// saveGraphs succeeds without a title, md5, categoryValues or categorySelectAll.
		assertEquals("create_succ", da("cjDefF", "12", "saveGraphs", "valueMap", "", "encodeRealRaqName", b64("c"), "encodefastGraphCategoryFieldName", b64("REGION"),
				"fastGraphCategoryNum", "3", "encodefastGraphSeryFieldName", b64("CATEGORY"), "encodefastGraphSeryNames", b64("C01"),
				"encodefastGraphStatFieldName", b64("AMOUNT"), "graphType", b64("GT_COL"), "reportModelName", b64("default.raq"),
				"encodeSeryNamesAndTypes", b64("CATEGORY:11"), "width", "500", "height", "300"));
		assertEquals("succ", da("cjDefF", "12", "deleteGraph"));
		assertEquals("no", da("cjDefF", "12", "isHasGraphs"));

		newReport("cjDefP", false);
		// Action 36 is the pivot existence check, answering no or yes.
		assertEquals("no", pivot("cjDefP", "36"));
		assertEquals("create_succ", savePivot("cjDefP", "华东,华北"));
		assertEquals("yes", pivot("cjDefP", "36"));
		// Pivot action 39 returns the definition. In it, seryColumn holds the alias 类别 and
		// categoryInfo only the two categories saved.
		info = XMLTools.string2Doc(pivot("cjDefP", "39", "app_name", "pivotRP")).getRootElement().getChild("graphInfo");
		assertEquals("类别", info.getChildText("seryColumn"));
		assertEquals("华东,华北", info.getChildText("categoryInfo"));
		assertEquals(pivot("cjDefP", "39", "app_name", "pivotRP"), da("cjDefP", "14", "getGraphs", "app_name", "pivotRP"));
		// Action 40 checks the pivot md5 against p5.
		assertEquals("success", pivot("cjDefP", "40", "md5", "p5"));
		assertEquals("fail", pivot("cjDefP", "40", "md5", "other"));
		// Action 51 generates the image, action 37 returns its path, and action 35 deletes the
		// definition together with the image.
		png = pivot("cjDefP", "51", "width", "400", "height", "300");
		assertEquals(png, pivot("cjDefP", "37"));
		assertEquals("succ", pivot("cjDefP", "35"));
		assertFalse(new File(app + png.substring(1)).exists());
		assertEquals("no", da("cjDefP", "14", "isHasGraphs"));
		// 组合报表的图表定义文件按名取出
		Files.createDirectories(Paths.get(WebAppServer.start() + "mis2/reportcenter/res/combineReport/graphXml"));
		// A minimal definition file placed directly in the combine graphXml directory.
		Files.writeString(Paths.get(WebAppServer.start() + "mis2/reportcenter/res/combineReport/graphXml/cj.xml"), "<root><graphInfo><graphType>GT_COL</graphType></graphInfo></root>");
		assertTrue(fast("cjDefP", "32", "app_name", "combine", "encodeXmlName", "cj.xml").contains("<graphType>GT_COL</graphType>"));
		// 名称只取该目录下的文件
		assertFalse(fast("cjDefP", "32", "app_name", "combine", "encodeXmlName", "../../fastReport/style/style_blue.xml").contains("headContent"));
		// An unknown name yields an empty reply.
		assertEquals("", pivot("cjDefP", "39", "app_name", "combine", "encodeXmlName", "none.xml"));
	}

	@Test
	void drawingAChartKeepsTheChartsOfOtherReports() throws Exception {
		newReport("cjKeepA", false);
		newReport("cjKeepB", false);
		// Both pivot previews draw into the same image directory, and A's file must survive B's
		// drawing.
		String png = pivot("cjKeepA", "33", preview("华东,华北,华南", QTYS));
		pivot("cjKeepB", "33", preview("华东,华北,华南", QTYS));
		assertTrue(new File(WebAppServer.start() + png.substring(1)).isFile(), png);
	}

	@Test
	void renderFromTheSavedDefinition() throws Exception {
		String app = WebAppServer.start();
		newReport("cjShowF", true);
		// With categorySelectAll set to false, only 华北 and 华南 from the definition are drawn.
		saveFast("cjShowF", "QUANTITY", "华北,华南", "false");
		String raq = fast("cjShowF", "34");
		// Action 34 names the generated report with a _graph.raq suffix.
		assertTrue(raq.endsWith("_graph.raq"), raq);
		// 报表单元格中的图片即所画的 PNG：只有定义中的 华北、华南 两个分类，C01 数量 71、69
		String png = fast("cjShowF", "30");
		// getCell(1, 1) of the generated report holds the image bytes, which must equal the PNG
		// file.
		byte[] image = (byte[]) ReportUtils.read(app + "WEB-INF/reportFiles/" + raq).getCell(1, (short) 1).getValue();
		assertArrayEquals(Files.readAllBytes(Paths.get(app + png.substring(1))), image);
		// The C01 quantities for 华北 and 华南 are 71 and 69.
		assertHeights(bars(png), 71, 69);
		assertHeights(bars(fast("cjShowF", "40", "width", "500", "height", "300")), 71, 69);
		assertHeights(bars(da("cjShowF", "12", "showGraphs", "width", "500", "height", "300")), 71, 69);

		newReport("cjShowP", false);
		savePivot("cjShowP", "华东,华北,华南");
		// Pivot action 41 generates the report file and returns its name.
		raq = pivot("cjShowP", "41");
		assertTrue(new File(app + "WEB-INF/reportFiles/" + raq).isFile(), raq);
		// All three categories are drawn, with C01 quantities 70, 71, 69.
		assertHeights(bars(pivot("cjShowP", "37")), 70, 71, 69);
		assertHeights(bars(pivot("cjShowP", "51", "width", "500", "height", "300")), 70, 71, 69);
		assertHeights(bars(da("cjShowP", "14", "showGraphs", "width", "500", "height", "300")), 70, 71, 69);
	}

	@Test
	void categoriesAndSeriesOfTheChartComeFromDefinitionAndData() throws Exception {
		// The chart data as a report supplies it: the categories, two series from CATEGORY, and
		// seryAlias naming the data's series column.
		JSONObject jo = new JSONObject().put("categoryJSON", new JSONObject().put("category", "华东,华北,华南"))
				.put("seryJSON", new JSONObject().put("sery", "C01,70,71,69;C02,87,71,86")).put("seryAlias", "CATEGORY");
		// The definition lists categories 华南, 西北, 华东 and series C02, C01. 西北 has no data, so the
		// defined path yields 华南 then 华东, with values 69,86 followed by 70,87.
		org.jdom.Document doc = XMLTools.string2Doc("<fastreport><graphInfo><seryColumn>CATEGORY</seryColumn>"
				+ "<categoryInfo>华南,西北,华东</categoryInfo><seryInfo>C02,C01</seryInfo></graphInfo></fastreport>");
		// 定义中的分类按定义的顺序、去掉数据中没有的；系列按数据的顺序；值按分类依次排列各系列
		assertArrayEquals(new String[] { "华南,华东", "C01,C02", "69,86,70,87" }, AloneUtils.proGraphByDefineData(doc, jo));
		// 全选分类：分类、系列都取数据中的全部
		assertArrayEquals(new String[] { "华东,华北,华南", "C01,C02", "70,87,71,71,69,86" }, AloneUtils.proGraphByJsonData(doc, jo));
		// 定义的系列字段不是数据的系列时，分类与系列对调
		jo.put("seryAlias", "REGION");
		// Swapping the alias makes the categories C01 and C02 and the series the regions. The
		// values then list C01's 70,71,69 followed by C02's 87,71,86.
		assertArrayEquals(new String[] { "C01,C02", "华东,华北,华南", "70,71,69,87,71,86" }, AloneUtils.proGraphByJsonData(doc, jo));
		// 只取定义中选的系列
		doc.getRootElement().getChild("graphInfo").getChild("seryInfo").setText("C02");
		// The alias is restored so the regions are categories again.
		jo.put("seryAlias", "CATEGORY");
		// Only series C02 is kept, so the values are 华南 86 then 华东 87.
		assertArrayEquals(new String[] { "华南,华东", "C02", "86,87" }, AloneUtils.proGraphByDefineData(doc, jo));
	}
}
