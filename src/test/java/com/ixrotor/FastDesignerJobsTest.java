/*
 * Tests the grouped-report designer servlet over HTTP. Each test selects a sample data set for a
 * report id of its own and may post a layout with action 3. It then calls further numbered actions
 * and checks the text replies, or the files written under the web root. Every request goes through
 * newReport, apply and fast, which send the action, the Base64 report id as FastRID and the raw id
 * as reportDefineId. Calls within a test must run in order, because later actions read the
 * configuration that an earlier apply or save left behind.
 */
package com.ixrotor;

import static com.ixrotor.WebAppServer.b64;
import static com.ixrotor.WebAppServer.selectSample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 分组报表设计器（FastReportServlet）的样式、标题脚注、通用查询与校验动作，在样本数据集 demo.sales 上经 HTTP 调用。
 */
class FastDesignerJobsTest {
	/**
	 * Folder under the web root from WebAppServer.start() where the save actions put definitions;
	 * requests send it Base64-encoded as filePath or reportPath, and the tests also read and
	 * rewrite the files in it directly.
	 */
	private static final String RAQ_PATH = "/mis2/reportcenter/res/fastReport/jsbb/reportFiles/";
	/**
	 * Smallest grouped layout: empty title and foot, the default style, statPosition 1, a summed
	 * AMOUNT select field and a REGION group without detail rows. Several tests build variants
	 * with String.replace on its exact substrings, so if this literal changes, those replace calls
	 * can silently match nothing.
	 */
	private static final String GROUPED = "<title></title><foot></foot><style>style_default</style><statPosition>1</statPosition>"
			+ "<selectFields><field name=\"AMOUNT\" title=\"销售额\" dataType=\"7\" statExp=\"sum\"/></selectFields>"
			+ "<groupFields showDetail=\"false\"><field name=\"REGION\" title=\"大区\" dataType=\"11\"/></groupFields>";

	/** 为报表 id 选样本数据集（resType 12 或 10011），有 data 时再应用该布局 */
	private static void newReport(String id, String resType, String data) throws Exception {
		// Selection alone leaves a fresh, unapplied report, which is the state the common-query
		// test needs when it passes null.
		selectSample(id, resType);
		if (data != null) {
			apply(id, data);
		}
	}

	/**
	 * Action 3 takes the layout URL-encoded as UTF-8; the reply is the applied configuration,
	 * which titleAndFootDefaultToTheStyle compares with what action 2 reads back.
	 */
	private static String apply(String id, String data) throws Exception {
		return fast(id, "3", "data", URLEncoder.encode(data, "UTF-8"));
	}

	private static String fast(String id, String action, String... more) throws Exception {
		// Parameters are alternating name/value pairs; for example fast("x", "18") sends
		// action=18, FastRID=b64("x"), reportDefineId=x, so any extras must come in pairs too.
		String[] p = { "action", action, "FastRID", b64(id), "reportDefineId", id };
		// copyOf leaves the new tail as nulls, and the arraycopy below fills it with the caller's
		// extras after the six fixed entries.
		String[] all = Arrays.copyOf(p, p.length + more.length);
		System.arraycopy(more, 0, all, p.length, more.length);
		return WebAppServer.post("FastReportServlet", all);
	}

	@Test
	void styleListNamesTheStyleFiles() throws Exception {
		// Action 8 must list exactly the file names in the style folder; both arrays are sorted
		// below, so the order of the listing does not matter.
		String[] files = new File(WebAppServer.start() + "mis2/reportcenter/res/fastReport/style/").list();
		String[] listed = WebAppServer.post("FastReportServlet", "action", "8").split(",");
		Arrays.sort(files);
		Arrays.sort(listed);
		assertTrue(Arrays.asList(listed).contains("style_default.xml"));
		assertEquals(Arrays.asList(files), Arrays.asList(listed));
	}

	@Test
	void reportStyleComesFromTheStyleFile() throws Exception {
		newReport("fdjStyle", "12", GROUPED);
		// With no styleName, action 23 gives the style_default entries; passing "style_blue" gives
		// the blue entries instead.
		String def = fast("fdjStyle", "23");
		assertTrue(def.contains("{\"name\":\"update_Data2\",\"fC\":\"000000\",\"bC\":\"f5f5f5\""), def);
		assertTrue(def.contains("{\"name\":\"update_RowHeader\",\"fC\":\"000000\",\"bC\":\"dce6f2\",\"fN\":\"宋体\",\"fS\":\"12\",\"fw\":\"bold\""), def);
		String blue = fast("fdjStyle", "23", "styleName", "style_blue");
		assertTrue(blue.contains("{\"name\":\"update_ColHeader\",\"fC\":\"ffffff\",\"bC\":\"4f81bd\""), blue);
	}

	@Test
	void titleAndFootDefaultToTheStyle() throws Exception {
		newReport("fdjTitle", "12", GROUPED);
		// Action 18 joins title and foot with "||"; the layout's empty title is answered with the
		// style's default heading.
		assertEquals("分组报表||制表：", fast("fdjTitle", "18"));
		// Only the title changes, and the reply is kept to compare with the fileType 0 read of the
		// report still being created.
		String config = apply("fdjTitle", GROUPED.replace("<title></title>", "<title>销售汇总</title>"));
		assertEquals("销售汇总||制表：", fast("fdjTitle", "18"));
		// 新建过程中的报表（fileType 0）读回应用时的配置
		assertEquals(config, fast("fdjTitle", "2", "fileType", "0"));
	}

	@Test
	void setTitleAndFootGivesTheStyleElements() throws Exception {
		newReport("fdjSetTitle", "12", GROUPED.replace("<title></title>", "<title>销售汇总</title>"));
		// The -1 limit keeps trailing empty fields, so an empty foot still yields four parts;
		// without it the length would be 3.
		String[] parts = fast("fdjSetTitle", "22", "styleName", "style_blue.xml").split("-_-", -1);
		assertEquals(4, parts.length);
		assertTrue(parts[0].startsWith("<Title headContent=\"分组报表\" footContent=\"制表：\" color=\"#1f497d\""), parts[0]);
		assertTrue(parts[1].startsWith("<Foot color=\"#333333\""), parts[1]);
		assertEquals("销售汇总", parts[2]);
		// The foot stays empty here because the applied layout kept its empty foot element.
		assertEquals("", parts[3]);
	}

	/** 配置中还没有 title、foot 时（FastReportServlet 18、22）取样式的默认标题与脚注并写入配置 */
	@Test
	void titleAndFootWhenTheConfigHasNone() throws Exception {
		// Removes both elements entirely, which actions 18 and 22 treat differently from empty
		// elements.
		String noTitle = GROUPED.replace("<title></title><foot></foot>", "");
		newReport("fdjNoTitle", "12", noTitle);
		assertEquals("分组报表||制表：", fast("fdjNoTitle", "18"));
		// A second id, so action 22 starts from a config that action 18 has not already filled in.
		newReport("fdjNoTitle2", "12", noTitle);
		String[] parts = fast("fdjNoTitle2", "22", "styleName", "style_blue.xml").split("-_-", -1);
		assertEquals("分组报表|制表：", parts[2] + "|" + parts[3]);
		// The fileType 2 read shows that action 22 wrote the default title into the stored
		// configuration.
		assertTrue(fast("fdjNoTitle2", "2", "fileType", "2").contains("<title>分组报表</title>"));
	}

	@Test
	void commonQueryIsBuiltFromTheDataSetParameters() throws Exception {
		newReport("fdjQuery", "12", null); // 刚选数据集、未应用的新报表
		// Action 14 with resType 12 builds the common-query JSON from the data set parameters; the
		// checks take the first filter of the first group.
		String json = fast("fdjQuery", "14", "resType", "12");
		JSONObject filter = new JSONObject(json).getJSONArray("groups").getJSONObject(0).getJSONArray("filters").getJSONObject(0);
		assertEquals("@year", filter.getString("name"));
		assertEquals("起始年份", filter.getString("title"));
		assertEquals("2022", filter.getString("editorArg"));
		// 生成的 JSON 存回报表配置的 querys
		assertTrue(fast("fdjQuery", "2", "fileType", "2").contains("<querys>" + Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)) + "</querys>"));
		// 保存的定义中没有 querys 时同样由数据集参数生成
		WebAppServer.post("FastReportServlet", "action", "5", "FastRID", b64("fdjNoQuery"), "reportDefineId", "fdjQuery", "filePath", b64(RAQ_PATH), "flagStr", "1");
		// The action 5 call just above saved fdjQuery's definition as fdjNoQuery.xml. Every querys
		// element is stripped from it so that action 14 has to rebuild the JSON. The [^<]* pattern
		// matches because Base64 text never contains '<'.
		Path saved = Paths.get(WebAppServer.start() + RAQ_PATH + "fdjNoQuery.xml");
		Files.writeString(saved, Files.readString(saved).replaceAll("<querys>[^<]*</querys>", ""));
		// The rebuilt JSON must match the first build exactly.
		assertEquals(json, fast("fdjNoQuery", "14", "resType", "12"));
	}

	@Test
	void savedCommonQueryIsReturnedUntilDeleted() throws Exception {
		newReport("fdjSaveQuery", "12", GROUPED);
		String saved = "{\"groups\":[{\"name\":\"参数\",\"title\":\"参数\",\"filters\":[{\"name\":\"@year\",\"title\":\"年份\",\"editorArg\":\"2023\",\"dataType\":\"1\",\"row\":0,\"col\":0}]}]}";
		// Action 4 stores the Base64 jsonStr and answers with a success JSON.
		assertEquals("{\"result\":\"success\"}", fast("fdjSaveQuery", "4", "jsonStr", b64(saved)));
		// Once saved, action 14 returns the stored JSON as it is, instead of building it from
		// parameters.
		assertEquals(saved, fast("fdjSaveQuery", "14", "resType", "12"));
		// Action 50 answers "1"; the file is then read to count querys elements.
		assertEquals("1", fast("fdjSaveQuery", "50", "reportPath", b64(RAQ_PATH)));
		String file = new String(java.nio.file.Files.readAllBytes(new File(WebAppServer.start() + RAQ_PATH + "fdjSaveQuery.xml").toPath()), StandardCharsets.UTF_8);
		// Pieces after split, minus one, gives the number of "<querys" occurrences in the saved
		// file, which must be exactly one.
		assertEquals(1, file.split("<querys").length - 1, file);
		// 删除后重新由数据集参数生成
		assertTrue(fast("fdjSaveQuery", "14", "resType", "12").contains("\"editorArg\":\"2022\""));
	}

	@Test
	void selectConditionIsReadFromTheSavedDefinition() throws Exception {
		newReport("fdjCond", "12", GROUPED + "<selectCondition>@year</selectCondition>");
		// Saved under fileName fdjCond into RAQ_PATH so that action 61 can find it by resID.
		assertEquals("1", fast("fdjCond", "5", "filePath", b64(RAQ_PATH), "fileName", b64("fdjCond"), "flagStr", "1"));
		// Action 61 reads selectCondition from the saved definition; an id with no saved file
		// gives an empty string.
		assertEquals("@year", WebAppServer.post("FastReportServlet", "action", "61", "resID", b64("fdjCond")));
		assertEquals("", WebAppServer.post("FastReportServlet", "action", "61", "resID", b64("fdjNoSuchReport")));
	}

	@Test
	void staticCheckRules() throws Exception {
		newReport("fdjCheck", "12", GROUPED);
		// The unchanged GROUPED layout passes the action 19 check before the failing cases are
		// tried.
		assertEquals("success", fast("fdjCheck", "19"));
		String[][] cases = {
				// 有分组字段时，选择字段都要有统计表达式
				{ "failure", "<statPosition>1</statPosition><selectFields><field name=\"AMOUNT\" statExp=\"no\"/></selectFields><groupFields><field name=\"REGION\"/></groupFields>" },
				// 有分组字段时，统计位置不能为 0
				{ "failure", "<statPosition>0</statPosition><selectFields><field name=\"AMOUNT\" statExp=\"sum\"/></selectFields><groupFields><field name=\"REGION\"/></groupFields>" },
				// 没有分组字段时，至少两个选择字段（目录中的字段也算）
				{ "failure", "<statPosition>0</statPosition><selectFields><field name=\"AMOUNT\"/></selectFields><groupFields/>" },
				{ "success", "<statPosition>0</statPosition><selectFields><folder><field name=\"AMOUNT\"/><field name=\"REGION\"/></folder></selectFields><groupFields/>" } };
		// Each case is applied over the same report, so each check sees only that case's layout;
		// c[1] is the assertion message that identifies a failing case.
		for (String[] c : cases) {
			apply("fdjCheck", c[1]);
			assertEquals(c[0], fast("fdjCheck", "19"), c[1]);
		}
	}

	@Test
	void alarmExpressionCheck() throws Exception {
		// Exact texts that action 25 returns for a valid and an invalid alarm expression.
		String ok = "表达式语法未检查出错误!";
		String bad = "警戒值表达式语法有误!";
		assertEquals(ok, WebAppServer.post("FastReportServlet", "action", "25", "exp", b64("当前值>100并且当前值<1000")));
		// The entity-escaped &gt; with surrounding spaces is accepted as well as a plain >.
		assertEquals(ok, WebAppServer.post("FastReportServlet", "action", "25", "exp", b64("当前值 &gt; 5 或者 当前值 == 0")));
		// An operator with no right operand, and below an unbalanced parenthesis, both give the
		// error text.
		assertEquals(bad, WebAppServer.post("FastReportServlet", "action", "25", "exp", b64("当前值>=或者")));
		assertEquals(bad, WebAppServer.post("FastReportServlet", "action", "25", "exp", b64("当前值+(2")));
	}

	@Test
	void subjectCommonQueryMergesSavedFiltersByName() throws Exception {
		// resType 10011 selects the subject data set without applying any layout.
		newReport("fdjSubject", "10011", null);
		String saved = "{\"groups\":[{\"name\":\"参数\",\"title\":\"参数\",\"filters\":[{\"name\":\"@year\",\"title\":\"年份\",\"editorArg\":\"2023\",\"dataType\":\"1\",\"row\":0,\"col\":0},"
				+ "{\"name\":\"@gone\",\"title\":\"旧参数\",\"editorArg\":\"1\",\"dataType\":\"1\",\"row\":1,\"col\":0}]}]}";
		// Shared name/value pairs that both DataAnalysisServlet calls spread into their parameter
		// lists.
		String[] p = { "resType", "10011", "dataAnalyseId", "fdjSubject", "reportDefineId", "fdjSubject" };
		// The saved JSON has @year, which the data set has, and @gone, which it does not.
		WebAppServer.post("DataAnalysisServlet", "action", "saveCommonQuery", p[0], p[1], p[2], p[3], p[4], p[5], "jsonStr", b64(saved));
		JSONObject group = new JSONObject(WebAppServer.post("DataAnalysisServlet", "action", "getCommonQueryInfo", p[0], p[1], p[2], p[3], p[4], p[5]))
				.getJSONArray("groups").getJSONObject(0);
		// 以数据集的参数为准，同名的取已保存的设置，数据集里没有的丢弃
		assertEquals(1, group.getJSONArray("filters").length());
		// Only @year remains, and it carries the saved title and editorArg, not the generated
		// "起始年份" and "2022".
		assertEquals("年份", group.getJSONArray("filters").getJSONObject(0).getString("title"));
		assertEquals("2023", group.getJSONArray("filters").getJSONObject(0).getString("editorArg"));
		// 没有保存过时就是数据集参数生成的
		newReport("fdjSubject", "10011", null);
		fast("fdjSubject", "2", "fileType", "2");
		JSONObject built = new JSONObject(fast("fdjSubject", "14", "resType", "10011")).getJSONArray("groups").getJSONObject(0).getJSONArray("filters").getJSONObject(0);
		assertEquals("起始年份", built.getString("title"));
		assertEquals("2022", built.getString("editorArg"));
	}
}
