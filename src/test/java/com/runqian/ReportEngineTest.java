package com.runqian;

import static com.ixrotor.WebAppServer.b64;
import static com.ixrotor.ExportJobsTest.FAST;
import static com.ixrotor.ExportJobsTest.SUM_AMOUNT;
import static com.ixrotor.ExportJobsTest.applyFast;
import static com.ixrotor.ExportJobsTest.call;
import static com.ixrotor.ExportJobsTest.export;
import static com.ixrotor.ExportJobsTest.field;
import static com.ixrotor.ExportJobsTest.read;
import static com.ixrotor.ExportJobsTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.ReportDefine2;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.util.ReportUtils;

/**
 * 报表引擎替身的规则，经第一次提交的调用方（FastRATToSession 建网格、MDAToReport 的警戒与显示值、checkExp）在样本数据上检验：
 * 网格的插入与合并、写出读回、警戒表达式的真假与语法错误、从 H2 读 SQL 数据集。
 */
class ReportEngineTest {

	@Test
	void gridInsertMergeAndRoundTrip() throws Exception {
		applyFast("ejGrid", field("REGION", "大区", "/>") + field("PROVINCE", "省份", "/>"), SUM_AMOUNT, "<title>分组</title><foot></foot>");
		export("ejGrid", null);
		IReport r = read(FAST, "ejGrid.raq");
		// 大区格的纵向合并在插入标题行后下移一行
		List<String> grid = List.of("分组[1,1-1,3]|~|~", "REGION|PROVINCE|金额", "华东[3,1-4,1]|上海|265900.00", "~|江苏|263600.00",
				"华东 合计||529500.00", "华北[6,1-7,1]|北京|217200.00", "~|河北|285800.00", "华北 合计||503000.00", "华南[9,1-10,1]|广东|249700.00",
				"~|福建|288500.00", "华南 合计||538200.00", " 总计||1570700.00");
		assertEquals(grid, rows(r));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ReportUtils.write(bos, r);
		IReport back = ReportUtils.read(new ByteArrayInputStream(bos.toByteArray()));
		assertEquals(grid, rows(back));
		assertEquals(r.getCell(12, (short) 3).getBackColor(), back.getCell(12, (short) 3).getBackColor());

		ReportDefine rd = new ReportDefine2(3, 3);
		ReportUtils.mergeReport(rd, new Area(1, (short) 1, 1, (short) 1));
		ReportUtils.mergeReport(rd, new Area(2, (short) 2, 1, (short) 1));
		ReportUtils.mergeReport(rd, new Area(1, (short) 1, 2, (short) 2));
		rd.insertRow(2);
		rd.insertCol((short) 1, (short) 1);
		assertEquals(List.of("null|null[1,2-3,3]|~|null", "null|~|~|null", "null|~|~|null", "null|null|null|null"), rows(rd));
	}

	@Test
	void alarmExpressionsAndSyntaxCheck() throws Exception {
		String alarm = " statExp=\"sum\"><alarm exp=\"当前值 &gt; 520000 并且 当前值 &lt; 1000000\" style=\"backColor\" styleValue=\"FF0000\"/></field>";
		applyFast("ejAlarm", field("REGION", "大区", "/>"), field("AMOUNT", "金额", alarm), "<title></title><foot></foot>");
		export("ejAlarm", null);
		IReport r = read(FAST, "ejAlarm.raq");
		StringBuilder red = new StringBuilder();
		for (int i = 2; i <= r.getRowCount(); i++) {
			red.append(r.getCell(i, (short) 1).getValue()).append(r.getCell(i, (short) 2).getBackColor() == 0xFFFF0000 ? "+" : "-");
		}
		assertEquals("华东+华北-华南+ 总计-", red.toString());
		assertEquals("表达式语法未检查出错误!", call("FastReportServlet", "ejAlarm", "action", "25", "exp", b64("当前值 > 5 并且 当前值 < 10 或者 当前值 == 1")));
		assertEquals("警戒值表达式语法有误!", call("FastReportServlet", "ejAlarm", "action", "25", "exp", b64("当前值 > 并且 (当前值")));
	}

	@Test
	void codeTableDataSetIsReadFromH2() throws Exception {
		// 类别字段的显示值取自 SQL 数据集 demo.category_dict（rt_ngr_dsfielddisp 登记）
		applyFast("ejDict", field("CATEGORY", "类别", "/>"), SUM_AMOUNT, "<title></title><foot></foot>");
		export("ejDict", null);
		assertEquals(List.of("CATEGORY|金额", "家电|635200.00", "数码|935500.00", " 总计|1570700.00"), rows(read(FAST, "ejDict.raq")));
	}
}
