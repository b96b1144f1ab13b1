/*
 * Builds a JSON text that describes a report's columns, rows and cells, after caching the report
 * under the pivot's page id. getJsonStr writes the outer object and wraps two string fragments:
 * buildColumns gives the "cs" array and buildRows gives the nested "rs" array, one row object per
 * report row with a "cls" array of cells. Both builders read the same things from the report,
 * which must be a ReportDefine or an ExtCellSet. They convert sizes with toPixels and pass all
 * free text through escapeJson. The cache id is returned to the caller through the PivotInfo, not
 * in the JSON.
 */
package com.ixrotor.pivot;

import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.engine.ExtCellSet;
import com.runqian.report4.usermodel.IByteMap;
import com.runqian.report4.usermodel.IColCell;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.IRowCell;
import com.ixrotor.pivot.vo.PivotInfo;
import com.ixrotor.fastreport.ReportToXMLUtil;

/**
 * 将IReport对象转换为JSON字符串
 * 
 */
public class GetIReportJsonStr {

	/**
	 * 缓存IReport对象并生成其JSON字符串.
	 * 
	 * @param ireport
	 * @param info
	 * @return
	 */
	public static String getJsonStr(IReport ireport, PivotInfo info) {

		StringBuffer rlt = new StringBuffer();
		CacheManager cm = CacheManager.getInstance();
		String pivotID = info.getPivotID(); // 这是枢纽在页面上的id
		// The report is cached before any JSON is built, so the cache id exists even though the
		// text does not contain it; info must already hold the pivot id.
		ReportCache rc = cm.cacheReport(pivotID, ireport);
		String cacheID = rc.getId(); // 这是枢纽缓存的id
		// This is the only way the caller learns the cache id, so callers read it from info after
		// this method returns.
		info.setCacheID(cacheID); // 将枢纽的缓存id放到 info 中
		int rowCount = ireport.getRowCount();

		// The version, "ft", page number and page count are fixed strings; every value in the
		// output is quoted, numbers included.
		rlt.append("{\"vs\":\"1.0\",");
		rlt.append("\"ft\":\"2\",");
		rlt.append("\"cs\":[");

		rlt.append(buildColumns(ireport));
		rlt.append("],");
		rlt.append("\"rs\":{");
		rlt.append("\"pN\":\"1\",");
		// pRC and rC both come from getRowCount, so for a report with 25 rows both read "25", with
		// all rows on a single page.
		rlt.append("\"pRC\":\"" + rowCount + "\",");
		rlt.append("\"rC\":\"" + ireport.getRowCount() + "\",");
		rlt.append("\"pAN\":\"1\",");
		rlt.append("\"rs\":[");

		// buildRows returns the row objects already comma-separated, so only the enclosing
		// brackets are added here.
		rlt.append(buildRows(ireport));

		rlt.append("]}");
		rlt.append("}");

		return rlt.toString();
	}

	/**
	 * 构建列
	 */
	private static String buildColumns(IReport ireport) {
		// Produces one object per column, each closed with "}," and joined in order; the last
		// comma is cut off at the end.
		StringBuffer sb = new StringBuffer();

		// Column numbers are 1-based and run up to getColCount inclusive; the same number is
		// written as "p".
		for (short i = 1; i <= ireport.getColCount(); i++) {
			IColCell icc = null;
			byte unit = 0;
			// The report's unit and the column cell are read from whichever of the two concrete
			// types the report is; unit is read again on every pass.
			if (ireport instanceof ReportDefine) {
				unit = ((ReportDefine) ireport).getUnit();
				icc = ((ReportDefine) ireport).getColCell(i);
			} else if (ireport instanceof ExtCellSet) {
				unit = ((ExtCellSet) ireport).getUnit();
				icc = ((ExtCellSet) ireport).getColCell(i);
			}
			// Column expression entries are tested only for null, so an empty expression string
			// still produces its E key here, unlike the cell checks below.
			IByteMap colExpMap = icc.getExpMap(true);

			sb.append("{\"p\":\"" + i + "\",");
			sb.append("\"ty\":\"" + icc.getColType() + "\",");
			if (colExpMap.get((byte) 10) != null) {
				sb.append("\"tyE\":\"" + escapeJson(colExpMap.get((byte) 10)) + "\",");
			}
			// The width is passed as text together with the report unit; for unit 1 a width of
			// 50.8 becomes "192.0".
			sb.append("\"w\":\"" + toPixels("" + icc.getColWidth(), unit) + "\",");
			if (colExpMap.get((byte) 11) != null) {
				sb.append("\"wE\":\"" + escapeJson(colExpMap.get((byte) 11)) + "\",");
			}
			sb.append("\"cV\":\"" + icc.getColVisible() + "\",");
			if (colExpMap.get((byte) 12) != null) {
				sb.append("\"cVE\":\"" + escapeJson(colExpMap.get((byte) 12)) + "\",");
			}
			// cP has no trailing comma because it can be the last key; the optional cPE therefore
			// writes its own leading comma.
			sb.append("\"cP\":\"" + icc.getBreakPage() + "\"");
			if (colExpMap.get((byte) 13) != null) {
				sb.append(",");
				sb.append("\"cPE\":\"" + escapeJson(colExpMap.get((byte) 13)) + "\"");
			}
			sb.append("},");
		}

		// The last column object ends with ",", which is removed; with no columns the result is ""
		// and "cs" becomes an empty array.
		String colStr = sb.toString();
		if (colStr.endsWith(",")) {
			colStr = colStr.substring(0, colStr.length() - 1);
		}
		return colStr;
	}

	/**
	 * 构建行
	 */
	private static String buildRows(IReport ireport) {
		// Each row object holds the row's own fields and then a "cls" array with exactly one entry
		// per column, so every row has getColCount cells, blank ones included.
		StringBuffer sb = new StringBuffer();

		IRowCell irc = null;
		byte unit = 0;
		// Row numbers are 1-based up to getRowCount inclusive and are written as "p" and repeated
		// as each cell's "rP".
		for (int j = 1; j <= ireport.getRowCount(); j++) {
			if (ireport instanceof ReportDefine) {
				unit = ((ReportDefine) ireport).getUnit();
				irc = ((ReportDefine) ireport).getRowCell(j);
			} else if (ireport instanceof ExtCellSet) {
				unit = ((ExtCellSet) ireport).getUnit();
				irc = ((ExtCellSet) ireport).getRowCell(j);
			}
			// As for columns, row expression entries count as present whenever they are not null.
			IByteMap rowExpMap = irc.getExpMap(true);
			sb.append("{");
			sb.append("\"p\":\"" + j + "\",");
			sb.append("\"ty\":\"" + irc.getRowType() + "\",");
			if (rowExpMap.get((byte) 0) != null) {
				sb.append("\"tyE\":\"" + escapeJson(rowExpMap.get((byte) 0)) + "\",");
			}
			sb.append("\"gL\":\"" + irc.getGroupHeaderLevel() + "\",");
			if (rowExpMap.get((byte) 5) != null) {
				sb.append("\"gLE\":\"" + escapeJson(rowExpMap.get((byte) 5)) + "\",");
			}
			sb.append("\"rV\":\"" + irc.getRowVisible() + "\",");
			if (rowExpMap.get((byte) 2) != null) {
				sb.append("\"rVE\":\"" + escapeJson(rowExpMap.get((byte) 2)) + "\",");
			}
			// Row height is converted the same way as column width; for unit 2 a height of 0.25
			// becomes "24.0".
			sb.append("\"ht\":\"" + toPixels("" + irc.getRowHeight(), unit) + "\",");
			if (rowExpMap.get((byte) 1) != null) {
				sb.append("\"htE\":\"" + escapeJson(rowExpMap.get((byte) 1)) + "\",");
			}
			sb.append("\"bP\":\"" + irc.getBreakPage() + "\",");
			if (rowExpMap.get((byte) 3) != null) {
				sb.append("\"bPE\":\"" + escapeJson(rowExpMap.get((byte) 3)) + "\",");
			}

			// 构建cls
			sb.append("\"cls\":[");
			// Cells are fetched by (row, column) from the same concrete type; a null cell means
			// nothing is stored at that position.
			for (short i = 1; i <= ireport.getColCount(); i++) {
				sb.append("{");
				INormalCell inc = null;
				if (ireport instanceof ReportDefine) {
					inc = ((ReportDefine) ireport).getCell(j, i);
				} else if (ireport instanceof ExtCellSet) {
					inc = ((ExtCellSet) ireport).getCell(j, i);
				}
				sb.append("\"rP\":\"" + j + "\",");
				sb.append("\"cP\":\"" + i + "\",");
				// An empty position (no cell object) gets only its coordinates and the blank flag.
				if (inc == null) {
					sb.append("\"blankCell\":\"true\"}");
					// The comma between cells is written only when this is not the last column, so
					// the array needs no trimming.
					if (i != ireport.getColCount()) {
						sb.append(",");
					}
					continue;
				} else {
					sb.append("\"blankCell\":\"false\",");
				}

				// The cell's expression map may be null, which is why every lookup below checks it
				// before reading a key.
				IByteMap expMap = inc.getExpMap();

				int rowSpan = 1;
				int colSpan = 1;
				int areaBeginRow = 0, areaBeginCol = 0;
				// Spans are inclusive counts: an area from row 2 to row 4 and column 1 to column 1
				// gives rS 3 and cS 1; a cell outside any area keeps 1 and 1.
				if (inc.getMergedArea() != null) { // 是合并格
					areaBeginRow = inc.getMergedArea().getBeginRow();
					areaBeginCol = inc.getMergedArea().getBeginCol();
					rowSpan = inc.getMergedArea().getEndRow() - areaBeginRow + 1;
					colSpan = inc.getMergedArea().getEndCol() - areaBeginCol + 1;
					sb.append("\"rS\":\"" + rowSpan + "\",");
					sb.append("\"cS\":\"" + colSpan + "\",");
				} else {
					sb.append("\"rS\":\"" + rowSpan + "\",");
					sb.append("\"cS\":\"" + colSpan + "\",");
				}

				// Type and value are written only for an unmerged cell or for the top-left cell of
				// its area. In an area covering rows 2–3 and columns 1–2, cell (2,1) gets them and
				// cell (3,2) does not; an unmerged cell passes through the first test, since the
				// begin positions stay 0.
				if ((rowSpan == 1 && colSpan == 1) || (i == areaBeginCol && j == areaBeginRow)) {
					sb.append("\"dT\":\"" + inc.getCellType() + "\",");

					// A non-empty expression takes priority over the stored value; if there is
					// neither, the cell has no value key at all.
					if (expMap != null && expMap.get((byte) 40) != null && !"".equals(expMap.get((byte) 40))) {
						sb.append("\"vaE\":\"" + escapeJson(expMap.get((byte) 40)) + "\",");
					} else if (inc.getValue() != null) {
						String tempContent = inc.getValue().toString();
						sb.append("\"va\":\"" + escapeJson(tempContent) + "\",");
					}
				}

				// From here on every property follows one pattern: a non-null, non-empty
				// expression is written under the key ending in E, and otherwise the cell's own
				// property is written under the plain key.
				if (expMap != null && expMap.get((byte) 49) != null && !"".equals(expMap.get((byte) 49))) {
					sb.append("\"fmE\":\"" + escapeJson(expMap.get((byte) 49)) + "\",");
				} else if (inc.getFormat() != null) {
					sb.append("\"fm\":\"" + escapeJson(inc.getFormat()) + "\",");
				}

				if (expMap != null && expMap.get((byte) 41) != null && !"".equals(expMap.get((byte) 41))) {
					sb.append("\"dpE\":\"" + escapeJson(expMap.get((byte) 41)) + "\",");
				} else if (inc.getDispValue() != null) {
					sb.append("\"dp\":\"" + escapeJson(inc.getDispValue()) + "\",");
				}

				// Unlike format and display, visibility always emits one of its two keys, because
				// the fallback reads a value that is never skipped.
				if (expMap != null && expMap.get((byte) 48) != null && !"".equals(expMap.get((byte) 48))) {
					sb.append("\"vbE\":\"" + escapeJson(expMap.get((byte) 48)) + "\",");
				} else {
					sb.append("\"vb\":\"" + inc.isVisible() + "\",");
				}

				if (expMap != null && expMap.get((byte) 50) != null && !"".equals(expMap.get((byte) 50))) {
					sb.append("\"rHE\":\"" + escapeJson(expMap.get((byte) 50)) + "\",");
				} else {
					sb.append("\"rH\":\"" + inc.getRowHidden() + "\",");
				}

				if (expMap != null && expMap.get((byte) 51) != null && !"".equals(expMap.get((byte) 51))) {
					sb.append("\"cHE\":\"" + escapeJson(expMap.get((byte) 51)) + "\",");
				} else {
					sb.append("\"cH\":\"" + inc.getColHidden() + "\",");
				}

				if (expMap != null && expMap.get((byte) 52) != null && !"".equals(expMap.get((byte) 52))) {
					// For this and several later properties both keys are written when an
					// expression exists: the plain key gets a fixed value and the expression goes
					// under the E key.
					sb.append("\"fC\":\"" + ReportToXMLUtil.get16color(-1) + "\",");
					sb.append("\"fCE\":\"" + escapeJson(expMap.get((byte) 52)) + "\",");
				} else {
					sb.append("\"fC\":\"" + ReportToXMLUtil.get16color(inc.getForeColor()) + "\",");
				}

				if (expMap != null && expMap.get((byte) 53) != null && !"".equals(expMap.get((byte) 53))) {
					sb.append("\"bC\":\"" + ReportToXMLUtil.get16color(-16777216) + "\",");
					sb.append("\"bCE\":\"" + escapeJson(expMap.get((byte) 53)) + "\",");
				} else {
					sb.append("\"bC\":\"" + ReportToXMLUtil.get16color(inc.getBackColor()) + "\",");
				}

				if (expMap != null && expMap.get((byte) 37) != null && !"".equals(expMap.get((byte) 37))) {
					sb.append("\"aj\":\"" + 49 + "\",");
					sb.append("\"ajE\":\"" + escapeJson(expMap.get((byte) 37)) + "\",");
				} else {
					sb.append("\"aj\":\"" + inc.getAdjustSizeMode() + "\",");
				}

				if (expMap != null && expMap.get((byte) 27) != null && !"".equals(expMap.get((byte) 27))) {
					sb.append("\"tW\":\"false\",");
					sb.append("\"tWE\":\"" + escapeJson(expMap.get((byte) 27)) + "\",");
				} else {
					sb.append("\"tW\":\"" + inc.getTextWrap() + "\",");
				}

				if (expMap != null && expMap.get((byte) 22) != null && !"".equals(expMap.get((byte) 22))) {
					sb.append("\"hA\":\"" + (-47) + "\",");
					sb.append("\"hAE\":\"" + escapeJson(expMap.get((byte) 22)) + "\",");
				} else {
					sb.append("\"hA\":\"" + inc.getHAlign() + "\",");
				}

				if (expMap != null && expMap.get((byte) 23) != null && !"".equals(expMap.get((byte) 23))) {
					sb.append("\"vA\":\"" + (-31) + "\",");
					sb.append("\"vAE\":\"" + escapeJson(expMap.get((byte) 23)) + "\",");
				} else {
					sb.append("\"vA\":\"" + inc.getVAlign() + "\",");
				}

				if (expMap != null && expMap.get((byte) 42) != null && !"".equals(expMap.get((byte) 42))) {
					sb.append("\"idt\":\"0.0\",");
					sb.append("\"idtE\":\"" + escapeJson(expMap.get((byte) 42)) + "\",");
				} else {
					sb.append("\"idt\":\"" + inc.getIndent() + "\",");
				}

				if (expMap != null && expMap.get((byte) 43) != null && !"".equals(expMap.get((byte) 43))) {
					sb.append("\"fN\":\"Dialog\",");
					sb.append("\"fNE\":\"" + escapeJson(expMap.get((byte) 43)) + "\",");
				} else {
					// A null font name falls back to "Dialog", the same text that is written when
					// a font expression is present.
					String fontName = (inc.getFontName() == null) ? "Dialog" : "" + inc.getFontName();
					sb.append("\"fN\":\"" + escapeJson(fontName) + "\",");
				}

				if (expMap != null && expMap.get((byte) 44) != null && !"".equals(expMap.get((byte) 44))) {
					sb.append("\"fS\":\"" + 12 + "\",");
					sb.append("\"fSE\":\"" + escapeJson(expMap.get((byte) 44)) + "\",");
				} else {
					sb.append("\"fS\":\"" + inc.getFontSize() + "\",");
				}

				if (expMap != null && expMap.get((byte) 45) != null && !"".equals(expMap.get((byte) 45))) {
					sb.append("\"b\":\"false\",");
					sb.append("\"bE\":\"" + escapeJson(expMap.get((byte) 45)) + "\",");
				} else {
					sb.append("\"b\":\"" + inc.isBold() + "\",");
				}

				if (expMap != null && expMap.get((byte) 46) != null && !"".equals(expMap.get((byte) 46))) {
					sb.append("\"i\":\"false\",");
					sb.append("\"iE\":\"" + escapeJson(expMap.get((byte) 46)) + "\",");
				} else {
					sb.append("\"i\":\"" + inc.isItalic() + "\",");
				}

				if (expMap != null && expMap.get((byte) 47) != null && !"".equals(expMap.get((byte) 47))) {
					sb.append("\"ul\":\"false\",");
					sb.append("\"ulE\":\"" + escapeJson(expMap.get((byte) 47)) + "\",");
				} else {
					sb.append("\"ul\":\"" + inc.isUnderline() + "\",");
				}

				if (expMap != null && expMap.get((byte) 28) != null && !"".equals(expMap.get((byte) 28))) {
					sb.append("\"etd\":\"" + 16 + "\",");
					sb.append("\"etdE\":\"" + escapeJson(expMap.get((byte) 28)) + "\",");
				} else {
					sb.append("\"etd\":\"" + inc.getExtendMode() + "\",");
				}

				if (expMap != null && expMap.get((byte) 30) != null && !"".equals(expMap.get((byte) 30))) {
					sb.append("\"lHE\":\"" + escapeJson(expMap.get((byte) 30)) + "\",");
				} else {
					// Null text properties such as heads, links, tips, notes and variable names
					// are written as empty strings rather than left out.
					String leftHand = (inc.getLeftHead() == null) ? "" : "" + inc.getLeftHead();
					sb.append("\"lH\":\"" + escapeJson(leftHand) + "\",");
				}

				if (expMap != null && expMap.get((byte) 31) != null && !"".equals(expMap.get((byte) 31))) {
					sb.append("\"tHE\":\"" + escapeJson(expMap.get((byte) 31)) + "\",");
				} else {
					String topHand = (inc.getTopHead() == null) ? "" : "" + inc.getTopHead();
					sb.append("\"tH\":\"" + escapeJson(topHand) + "\",");
				}

				if (expMap != null && expMap.get((byte) 54) != null && !"".equals(expMap.get((byte) 54))) {
					sb.append("\"hE\":\"" + escapeJson(expMap.get((byte) 54)) + "\",");
				} else {
					String href = (inc.getHyperlink() == null) ? "" : "" + inc.getHyperlink();
					sb.append("\"h\":\"" + escapeJson(href) + "\",");
				}

				if (expMap != null && expMap.get((byte) 55) != null && !"".equals(expMap.get((byte) 55))) {
					sb.append("\"tg\":\"_blank\",");
					sb.append("\"tgE\":\"" + escapeJson(expMap.get((byte) 55)) + "\",");
				} else {
					// A null link window falls back to "_blank", matching the fixed value written
					// next to a window expression.
					String target = (inc.getHyperlinkWindow() == null) ? "_blank" : "" + inc.getHyperlinkWindow();
					sb.append("\"tg\":\"" + escapeJson(target) + "\",");
				}

				if (expMap != null && expMap.get((byte) 35) != null && !"".equals(expMap.get((byte) 35))) {
					sb.append("\"sWP\":\"false\",");
					sb.append("\"sWPE\":\"" + escapeJson(expMap.get((byte) 35)) + "\",");
				} else {
					sb.append("\"sWP\":\"" + inc.isStretchWhenPaged() + "\",");
				}

				if (expMap != null && expMap.get((byte) 33) != null && !"".equals(expMap.get((byte) 33))) {
					sb.append("\"rBP\":\"false\",");
					sb.append("\"rBPE\":\"" + escapeJson(expMap.get((byte) 33)) + "\",");
				} else {
					sb.append("\"rBP\":\"" + inc.getBreakPageAfterRow() + "\",");
				}

				if (expMap != null && expMap.get((byte) 34) != null && !"".equals(expMap.get((byte) 34))) {
					sb.append("\"cBP\":\"false\",");
					sb.append("\"cBPE\":\"" + escapeJson(expMap.get((byte) 34)) + "\",");
				} else {
					sb.append("\"cBP\":\"" + inc.getBreakPageAfterCol() + "\",");
				}

				if (expMap != null && expMap.get((byte) 32) != null && !"".equals(expMap.get((byte) 32))) {
					sb.append("\"sp\":\"false\",");
					sb.append("\"spE\":\"" + escapeJson(expMap.get((byte) 32)) + "\",");
				} else {
					sb.append("\"sp\":\"" + inc.canSplitted() + "\",");
				}

				if (expMap != null && expMap.get((byte) 56) != null && !"".equals(expMap.get((byte) 56))) {
					sb.append("\"vnE\":\"" + escapeJson(expMap.get((byte) 56)) + "\",");
				} else {
					String varname = (inc.getVarName() == null) ? "" : "" + inc.getVarName();
					sb.append("\"vn\":\"" + escapeJson(varname) + "\",");
				}
				String htmlEvent = "";
				// Double quotes are stripped from the event text before escaping, so the event
				// keeps no quote characters at all instead of escaped ones.
				if (expMap != null && expMap.get((byte) 83) != null && !"".equals(expMap.get((byte) 83))) {
					htmlEvent = expMap.get((byte) 83).toString();
					if (htmlEvent != null) {
						htmlEvent = htmlEvent.replaceAll("\"", "");
					}
					sb.append("\"heE\":\"" + escapeJson(htmlEvent) + "\",");
				} else {
					htmlEvent = inc.getHTMLEvent();
					if (htmlEvent != null) {
						htmlEvent = htmlEvent.replaceAll("\"", "");
					}
					sb.append("\"he\":\"" + escapeJson(htmlEvent) + "\",");
				}

				if (expMap != null && expMap.get((byte) 57) != null && !"".equals(expMap.get((byte) 57))) {
					sb.append("\"tE\":\"" + escapeJson(expMap.get((byte) 57)) + "\",");
				} else {
					String tip = (inc.getTip() == null) ? "" : "" + inc.getTip();
					sb.append("\"t\":\"" + escapeJson(tip) + "\",");
				}

				if (expMap != null && expMap.get((byte) 81) != null && !"".equals(expMap.get((byte) 81))) {
					sb.append("\"nE\":\"" + escapeJson(expMap.get((byte) 81)) + "\",");
				} else {
					String notes = (inc.getNotes() == null) ? "" : "" + inc.getNotes();
					sb.append("\"n\":\"" + escapeJson(notes) + "\",");
				}

				if (expMap != null && expMap.get((byte) 80) != null && !"".equals(expMap.get((byte) 80))) {
					sb.append("\"mf\":\"false\",");
					sb.append("\"mfE\":\"" + escapeJson(expMap.get((byte) 80)) + "\",");
				} else {
					sb.append("\"mf\":\"" + inc.getModified() + "\",");
				}

				// Each border key holds four comma-separated values in the order top, left,
				// bottom, right.
				sb.append("\"bdC\":\"" + ReportToXMLUtil.get16color(inc.getTBColor()) + "," + ReportToXMLUtil.get16color(inc.getLBColor()) + ","
						+ ReportToXMLUtil.get16color(inc.getBBColor()) + "," + ReportToXMLUtil.get16color(inc.getRBColor()) + "\",");
				sb.append("\"bdT\":\"" + inc.getTBStyle() + "," + inc.getLBStyle() + "," + inc.getBBStyle() + "," + inc.getRBStyle() + "\",");
				sb.append("\"bdW\":\"" + inc.getTBWidth() + "," + inc.getLBWidth() + "," + inc.getBBWidth() + "," + inc.getRBWidth() + "\",");

				int diagonalColor = inc.getDiagonalColor();
				byte diagonalStyle = inc.getDiagonalStyle();
				float diagonalWidth = inc.getDiagonalWidth();
				sb.append("\"dC\":\"" + ReportToXMLUtil.get16color(diagonalColor) + "\",");
				sb.append("\"dS\":\"" + diagonalStyle + "\",");
				// dW is the last key of every non-blank cell, so it has no trailing comma before
				// the closing brace.
				sb.append("\"dW\":\"" + diagonalWidth + "\"");

				sb.append("}");
				if (i != ireport.getColCount()) {
					sb.append(",");
				}
			}

			// Closes the cls array and the row object; every row ends with a comma that is removed
			// once the loop finishes.
			sb.append("]},");
		}

		String result = sb.toString();
		// With zero rows the result is "" and the outer "rs" array stays empty.
		if (result.endsWith(",")) {
			result = result.substring(0, result.length() - 1);
		}

		return result;
	}

	// 将值写成JSON字符串内容（不含两端引号）
	public static String escapeJson(Object value) {
		// Any object is turned into text through String.valueOf before escaping; the result is
		// meant to sit between quotes that the caller writes.
		String s = String.valueOf(value);
		StringBuffer out = new StringBuffer(s.length() + 16);
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			// Quote, backslash, newline, carriage return and tab use their short JSON escapes, for
			// example a tab becomes the two characters \t.
			switch (c) {
				case '"':
					out.append("\\\"");
					break;
				case '\\':
					out.append("\\\\");
					break;
				case '\n':
					out.append("\\n");
					break;
				case '\r':
					out.append("\\r");
					break;
				case '\t':
					out.append("\\t");
					break;
				case '<':
				case '>':
				case '&':
				case '\'':
					out.append(String.format("\\u%04x", (int) c));
					break;
				default:
					if (c < 0x20 || c == 0x2028 || c == 0x2029) {
						out.append(String.format("\\u%04x", (int) c));
					} else {
						out.append(c);
					}
			}
		}
		return out.toString();
	}

	// 按96 DPI换算为像素：1为毫米，2为英寸，其余原样返回
	private static String toPixels(String width, byte unit) {
		// The width text is parsed as a float only for units 1 and 2. For unit 1, 25.4 gives 25.4
		// / 25.4 * 96 = "96.0"; for unit 2, 1.5 gives 1.5 * 96 = "144.0".
		switch (unit) {
			case 1:
				return "" + Float.parseFloat(width) / 25.4f * 96;
			case 2:
				return "" + Float.parseFloat(width) * 96;
			default:
				// For any other unit the text comes back exactly as it was passed in, with no
				// parsing and no rounding.
				return width;
		}
	}
}
