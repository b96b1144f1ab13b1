/*
 * Turns the pivot configuration carried by the request into a report definition, calculates it,
 * caches the result and stores the definition in the session, optionally writing it as files. save
 * drives the flow: PivotMDAOperate supplies an export array and a default style JSON, and
 * buildReport fills the main grid, the side rows and the data cells from JSON row sets. Cell
 * styles are resolved through a style map that merges default and updated styles. save then
 * applies column widths, row heights, the corner cell and print settings. Title, foot and corner
 * styles come from XML style documents, and the request given to the constructor is the only
 * shared state.
 */
package com.ixrotor.pivot;

import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.ReportDefine2;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.Engine;
import com.runqian.report4.usermodel.ExportConfig;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.PrintSetup;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.appalone.AloneUtils;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.show.domain.pivot.PivotReportConfig;
import com.ixrotor.fastreport.ReportToXMLUtil;
import com.ixrotor.utils.FastPivotReportService;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.utils.SampleDataReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RAT（缓存报表模板）到SESSION的保存 生成的报表定义存储在SESSION中，并可将RAQ报表保存到指定目录。
 */
public class PivotRATToSession {

    /** 是否将记录添加到报表的标题和结尾部分 */
    public static final boolean ADDRECORDTOTITLEANDFOOT = true;

    /**
     * Passed as typeFlag to buildReport; with false, the upper-left region above the side columns
     * is merged into one cell and given the corner style.
     */
    public static final boolean DONTADDRECORDTOTITLEANDFOOT = false;

    /** 是否保存格式报表文件 */
    public static final boolean SAVERAQ = true;

    /**
     * Meant as the saveFlag argument of save; with false, save skips its own .raq write.
     */
    public static final boolean DONTSAVERAQ = false;

    /** 为提取session，设置session变量 */
    private HttpServletRequest request;

    /** 构造函数 */
    public PivotRATToSession(HttpServletRequest request) {
        // Kept for save, which reads parameters, the session and the pivot configuration from it.
        this.request = request;
    }

    /** 执行保存动作 */
    public String save(boolean saveFlag, String filePath, String resName) throws Exception {
        // Stays empty until the cache entry is created; on any exception it becomes "error:" plus
        // the message, so callers tell failure apart by that prefix.
        String cacheID = "";
        // Read through Base64Util from the request; it later becomes the file name of the written
        // files after checkFileName has checked it.
        String pivotId = Base64Util.Base64Decode("pivotId", request);
        String isFromCombineReport = request.getParameter("isFromCombineReport");
        // 转报表的艰巨任务
        PivotReportConfig pivotConfig = (PivotReportConfig)FastPivotReportService.getReportConfigFromManager(request);
        Document configDoc = pivotConfig.getDoc();
        PivotMDAOperate mdao = new PivotMDAOperate(request, configDoc);
        // Positions used in this class: 0 is the group row JSON, 1 the main grid JSON, 2 the side
        // row JSON, 3 the data cells (a JSON string or an Object array) and 4 an optional updated
        // style JSON.
        Object[] allReaultArray = mdao.execExport();
        String defualtStyleJson = mdao.genDefaultStyle();
        // 获取标题和脚注
        Element root = configDoc.getRootElement();
        // Declared outside the try so the finally block can close whichever streams were opened.
        OutputStream os = null;
        OutputStream ost = null;
        try {
            // Later code treats only the empty string as "no title" or "no foot", in buildReport,
            // applyColAndRowSizes and applyCornerCell alike.
            String headTitle = root.getChildText("title");
            String footTitle = root.getChildText("buttomTitle");
            // 生成报表
            ReportDefine reportDefine = buildReport(allReaultArray, headTitle, footTitle, defualtStyleJson,
                    AloneUtils.getPlatDoc(NGRPathUtils.getPivotStyleXMLFilePath(), root.getChildText("style")),
                    PivotRATToSession.DONTADDRECORDTOTITLEANDFOOT);
            // 执行报表的导出设置
            ExportConfig exportConfig = new ExportConfig();
            reportDefine.setExportConfig(exportConfig);
            // Must run after buildReport because it reads the final row and column counts, and it
            // assumes a title sits in row 1 and a foot in the last row.
            applyColAndRowSizes(configDoc, reportDefine);
            // Runs after the title row was inserted, which is why applyCornerCell looks at row 2
            // when a title exists; it overwrites the value of the corner cell that buildReport
            // merged.
            this.applyCornerCell(configDoc, headTitle, reportDefine, getStyleDoc(root.getChildText("style")));
            // 打印页面设置
            Element pageConfig = root.getChild("pageConfig");
            PrintSetup printSetup = new PrintSetup();
            // Every page attribute is parsed directly, so a missing or non-numeric value throws,
            // and the catch below turns that into an "error:" result.
            printSetup.setPagerStyle(Byte.parseByte(pageConfig.getAttributeValue("style")));
            printSetup.setRowNumPerPage(Integer.parseInt(pageConfig.getAttributeValue("rowNum")));
            printSetup.setTopMargin(Integer.parseInt(pageConfig.getAttributeValue("PT")));
            printSetup.setBottomMargin(Integer.parseInt(pageConfig.getAttributeValue("PB")));
            printSetup.setLeftMargin(Integer.parseInt(pageConfig.getAttributeValue("PL")));
            printSetup.setRightMargin(Integer.parseInt(pageConfig.getAttributeValue("PR")));
            printSetup.setZoomMode(Byte.parseByte(pageConfig.getAttributeValue("zoomModel")));
            printSetup.setOrientation(Byte.parseByte(pageConfig.getAttributeValue("orientation")));
            printSetup.setPaperWidth(Float.parseFloat(pageConfig.getAttributeValue("paperWidth")));
            printSetup.setPaperHeight(Float.parseFloat(pageConfig.getAttributeValue("paperHeight")));
            printSetup.setPaper(Short.parseShort(pageConfig.getAttributeValue("paper")));
            // 设置报表的页面模板
            reportDefine.setPrintSetup(printSetup);
            // 保存RAQ文件到指定的位置
            if (isFromCombineReport != null && "1".equals(isFromCombineReport)) {
                // 生成报表
                Engine eng = new Engine(reportDefine, new Context());
                // This calculated report is the one written to the .rat file; the definition
                // itself goes to the .raq file.
                IReport ireport = eng.calc();
                IDataWriter dw = IOManagerUtils.getWriter();
                // Throws IllegalArgumentException for a pivotId holding a path separator, which
                // ends save with an "error:" result.
                String fileName = checkFileName(pivotId);
                os = dw.getOutputStream(filePath + "/" + fileName + ".raq");
                ReportUtils.write(os, reportDefine);
                ost = dw.getOutputStream(filePath + "/" + fileName + ".rat");
                ReportUtils.write(ost, ireport);
            }
            // When both the combine-report flag and saveFlag are set, the .raq is written twice;
            // the first stream is closed before os is reassigned.
            if (saveFlag) {
                // Gets a separate writer from IOManagerUtils for this write, independent of the
                // one used in the combine-report branch.
                IDataWriter dw = IOManagerUtils.getWriter();
                if (os != null) {
                    os.close();
                }
                os = dw.getOutputStream(filePath + "/" + checkFileName(pivotId) + ".raq");
                ReportUtils.write(os, reportDefine);
            }
            // The report is calculated again here whatever happened above, because the cache needs
            // a calculated report.
            Engine eng = new Engine(reportDefine, new Context());
            IReport ireport = eng.calc();
            // The cache entry is keyed by resName, and the session attribute below uses the same
            // key for the definition.
            ReportCache cache = CacheManager.getInstance().cacheReport(resName, ireport);
            cacheID = cache.getId();
            request.getSession().setAttribute(resName, reportDefine);
        } catch (Exception e) {
            // The return inside catch still lets the finally block close both streams before the
            // method exits.
            cacheID = "error:" + e.getMessage();
            e.printStackTrace();
            return cacheID;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (ost != null) {
                try {
                    ost.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return cacheID;
    }

    /** 校验作为文件名使用的透视表ID不包含路径分隔符 */
    private static String checkFileName(String name) {
        // A null name passes unchanged, and the caller then concatenates it as "null"; a name such
        // as "a/b" or "a\b" is rejected.
        if (name != null && (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0)) {
            throw new IllegalArgumentException("Invalid pivotId: " + name);
        }
        return name;
    }

    /**
     * 生成报表定义 将所有内容合并到一张报表中
     */
    private ReportDefine buildReport(Object[] allReaultArray, final String headTitle, String footTitle,
            String defualtStyleJson, Document fileDoc, boolean typeFlag) throws Exception {
        // 首先转化式样的JSON对象的值
        ReportDefine rlt = new ReportDefine2(1, 1);
        rlt.setUnit((byte)0);
        // Built first because all three fill steps need it; a null entry at position 4 becomes "",
        // so only the default styles are used.
        Map<String, Map<String, String>> styleMap = buildStyleMap(defualtStyleJson,
                allReaultArray[4] == null ? "" : (String)allReaultArray[4]);
        // 第一步是需要填充主要的网格
        int rowStart = fillMainGrid(rlt, allReaultArray, styleMap);
        // Stays 0 when there are no side rows; fillDataCells takes 0 as the sign that it must
        // append its own rows.
        int colStart = 0;
        // Side rows are filled only when position 2 is non-empty and its rs.rs array has rows;
        // fillSideRows parses the same string again.
        if (!"".equals(allReaultArray[2])) {
            JSONObject jsonObject = new JSONObject((String)allReaultArray[2]);
            JSONObject rsObject = jsonObject.getJSONObject("rs");
            JSONArray rowArray = rsObject.getJSONArray("rs");
            if (rowArray.length() > 0) {
                colStart = fillSideRows(rlt, allReaultArray, styleMap);
            }
        }
        // Data cells go below the main grid (rowStart rows) and to the right of the side columns
        // (colStart columns).
        fillDataCells(rlt, allReaultArray[3], rowStart, colStart, styleMap);
        // 不向标题和脚注添加记录时，合并左上角区域
        if (!typeFlag) {
            // Covers the rows of the main grid above the side columns; for example, rowStart 2 and
            // colStart 3 merge rows 1–2, columns 1–3 into one corner cell.
            Area area = new Area(1, (short)1, rowStart, (short)colStart);
            ReportUtils.mergeReport(rlt, area);
            applyCornerStyle(rlt.getCell(1, (short)1), fileDoc);
        }
        // Reset so that the title and foot merges start at column 1: first column 1 alone, then
        // column 1 through the last column, which spans the whole row.
        colStart = 1;
        if (!"".equals(headTitle)) {
            // Inserting at row 1 pushes all filled rows down by one; applyCornerCell and
            // applyColAndRowSizes rely on this shift.
            rlt.insertRow(1);
            Area headArea = new Area(1, (short)1, 1, (short)colStart);
            ReportUtils.mergeReport(rlt, headArea);
            headArea = new Area(1, (short)colStart, 1, rlt.getColCount());
            ReportUtils.mergeReport(rlt, headArea);
            rlt.getCell(1, (short)colStart).setValue(headTitle);
            applyHeadStyle(rlt.getCell(1, (short)colStart), fileDoc);
        }
        if (!"".equals(footTitle)) {
            // The foot is appended as a new last row, so getRowCount() points at it for the merge,
            // the value and the style.
            rlt.addRow();
            Area footArea = new Area(rlt.getRowCount(), (short)1, rlt.getRowCount(), (short)colStart);
            ReportUtils.mergeReport(rlt, footArea);
            footArea = new Area(rlt.getRowCount(), (short)colStart, rlt.getRowCount(), rlt.getColCount());
            ReportUtils.mergeReport(rlt, footArea);
            rlt.getCell(rlt.getRowCount(), (short)colStart).setValue(footTitle);
            applyFootStyle(rlt.getCell(rlt.getRowCount(), (short)colStart), fileDoc);
        }
        return rlt;
    }

    /**
     * 传入默认的式样JSON串和记录集的更新式样JSON串，生成最终的式样Map，同名式样以更新式样为准
     */
    private Map<String, Map<String, String>> buildStyleMap(String defaultStyleJson, String updateStyleJson)
            throws Exception {
        // 生成map集合,每一个式样根据名字放入式样快速查询
        Map<String, Map<String, String>> rlt = new HashMap<String, Map<String, String>>();
        // 首先抽取出默认式样中的JSON
        JSONArray defaultJsonArray = (new JSONObject(defaultStyleJson)).getJSONArray("sns");
        // Each entry of the "sns" array is stored under its "name"; jsObject.getString throws if a
        // name is missing.
        for (int i = 0; i < defaultJsonArray.length(); i++) {
            JSONObject jsObject = defaultJsonArray.getJSONObject(i);
            Map<String, String> propMap = new HashMap<String, String>();
            String name = jsObject.getString("name");
            copyStyleProps(jsObject, propMap);
            rlt.put(name, propMap);
        }
        // An updated style replaces the default of the same name as a whole map; properties are
        // not merged key by key.
        if (!"".equals(updateStyleJson)) {
            JSONArray updateJsonArray = (new JSONObject(updateStyleJson)).getJSONArray("sns");
            for (int i = 0; i < updateJsonArray.length(); i++) {
                JSONObject jsObject = updateJsonArray.getJSONObject(i);
                Map<String, String> propMap = new HashMap<String, String>();
                String name = jsObject.getString("name");
                copyStyleProps(jsObject, propMap);
                rlt.put(name, propMap);
            }
        }
        return rlt;
    }

    /**
     * Takes the "Title" element of the style document returned by AloneUtils.getPlatDoc;
     * applyElementStyle turns its attributes into cell settings.
     */
    private void applyHeadStyle(INormalCell cell, Document doc) {
        Element headElement = doc.getRootElement().getChild("Title");
        applyElementStyle(cell, headElement);
    }

    /**
     * fontSize must parse as a short or NumberFormatException is thrown; italic is set unless
     * fontStyle is "normal", so a missing fontStyle gives italic text.
     */
    private void applyElementStyle(INormalCell cell, Element headElement) throws NumberFormatException {
        cell.setFontName(headElement.getAttributeValue("fontFamily"));
        cell.setFontSize(Short.valueOf(headElement.getAttributeValue("fontSize")).shortValue());
        cell.setForeColor(ReportToXMLUtil.getRAQColorNum(headElement.getAttributeValue("color")));
        cell.setBold("bold".equalsIgnoreCase(headElement.getAttributeValue("fontWeight")));
        cell.setItalic(!"normal".equalsIgnoreCase(headElement.getAttributeValue("fontStyle")));
        // "left" maps to -48, "right" to -46, and anything else, including a missing attribute, to
        // -47.
        byte hAlign = -47;
        if ("left".equalsIgnoreCase(headElement.getAttributeValue("textAlign"))) {
            hAlign = -48;
        } else if ("right".equalsIgnoreCase(headElement.getAttributeValue("textAlign"))) {
            hAlign = -46;
        } else {
            hAlign = -47;
        }
        cell.setHAlign(hAlign);
        // "top" maps to -32, "bottom" to -30, and anything else to -31.
        byte vAlign = -31;
        if ("top".equalsIgnoreCase(headElement.getAttributeValue("verticalAlign"))) {// 上
            vAlign = -32;
        } else if ("bottom".equalsIgnoreCase(headElement.getAttributeValue("verticalAlign"))) {
            vAlign = -30;
        } else {
            vAlign = -31;
        }
        cell.setVAlign(vAlign);
        cell.setBackColor(ReportToXMLUtil.getRAQColorNum(headElement.getAttributeValue("backgroundColor")));
        // One color is read once and used for all four borders.
        int borderColor = ReportToXMLUtil.getRAQColorNum(headElement.getAttributeValue("borderColor"));
        cell.setTBColor(borderColor);
        cell.setBBColor(borderColor);
        cell.setLBColor(borderColor);
        cell.setRBColor(borderColor);
        // 四条边框使用相同的样式
        cell.setTBStyle((byte)83);
        cell.setBBStyle((byte)83);
        cell.setLBStyle((byte)83);
        cell.setRBStyle((byte)83);
    }

    /**
     * Column width defaults to 99 and row height to 32 when the config leaves them blank; every
     * column gets the width, but the title and foot rows keep their own height.
     */
    private void applyColAndRowSizes(Document configDoc, ReportDefine reportDefine) {
        Element root = configDoc.getRootElement();
        float colWidth = 99;
        String colWidthStr = root.getChildText("colWidth");
        if (colWidthStr != null && !"".equals(colWidthStr)) {
            colWidth = Float.parseFloat(colWidthStr);
        }
        for (int i = 0; i < reportDefine.getColCount(); i++) {
            reportDefine.getColCell((short)(i + 1)).setColWidth(colWidth);
        }
        int startIndex = 0;
        // Example: 10 rows with both title and foot give startIndex 1 and endIndex 9, so report
        // rows 2 through 9 get the row height.
        int endIndex = reportDefine.getRowCount();
        String headTitle = root.getChildText("title");
        String footTitle = root.getChildText("buttomTitle");
        if (!"".equals(headTitle)) {
            startIndex = 1;
        }
        if (!"".equals(footTitle)) {
            endIndex -= 1;
        }
        String rowHeightStr = root.getChildText("rowHeight");
        float rowHeight = 32;
        if (rowHeightStr != null && !"".equals(rowHeightStr)) {
            rowHeight = Float.parseFloat(rowHeightStr);
        }
        // Report rows are 1-based, hence i + 1.
        for (int i = startIndex; i < endIndex; i++) {
            reportDefine.getRowCell(i + 1).setRowHeight(rowHeight);
        }
    }

    /**
     * Copies only the keys present in the JSON, as strings; an absent key is left out of propMap,
     * so lookupStyleValue falls back to an earlier style in its chain.
     */
    private void copyStyleProps(JSONObject jsObject, Map<String, String> propMap) throws Exception {
        // 背景颜色
        if (jsObject.has("bC")) {
            propMap.put("bC", jsObject.getString("bC"));
        }
        if (jsObject.has("vb")) {
            propMap.put("vb", jsObject.getString("vb"));
        }
        if (jsObject.has("fC")) {
            propMap.put("fC", jsObject.getString("fC"));
        }
        if (jsObject.has("hA")) {
            propMap.put("hA", jsObject.getString("hA"));
        }
        if (jsObject.has("vA")) {
            propMap.put("vA", jsObject.getString("vA"));
        }
        // 缩进
        if (jsObject.has("idt")) {
            propMap.put("idt", jsObject.getString("idt"));
        }
        if (jsObject.has("fN")) {
            propMap.put("fN", jsObject.getString("fN"));
        }
        if (jsObject.has("fS")) {
            propMap.put("fS", jsObject.getString("fS"));
        }
        // 粗体
        if (jsObject.has("b")) {
            propMap.put("b", jsObject.getString("b"));
        }
        // 斜体
        if (jsObject.has("i")) {
            propMap.put("i", jsObject.getString("i"));
        }
        // 下划线
        if (jsObject.has("ul")) {
            propMap.put("ul", jsObject.getString("ul"));
        }
        if (jsObject.has("mf")) {
            propMap.put("mf", jsObject.getString("mf"));
        }
        if (jsObject.has("bdC")) {
            propMap.put("bdC", jsObject.getString("bdC"));
        }
        // 边框类型
        if (jsObject.has("bdT")) {
            propMap.put("bdT", jsObject.getString("bdT"));
        }
        if (jsObject.has("bdW")) {
            propMap.put("bdW", jsObject.getString("bdW"));
        }
        // 斜线颜色
        if (jsObject.has("dC")) {
            propMap.put("dC", jsObject.getString("dC"));
        }
        // 斜线样式
        if (jsObject.has("dS")) {
            propMap.put("dS", jsObject.getString("dS"));
        }
        if (jsObject.has("dW")) {
            propMap.put("dW", jsObject.getString("dW"));
        }
    }

    /**
     * Same attribute mapping as the title, taken from the "Foot" element.
     */
    private void applyFootStyle(INormalCell cell, Document doc) {
        Element footElement = doc.getRootElement().getChild("Foot");
        applyElementStyle(cell, footElement);
    }

    /**
     * Same attribute mapping as the title, taken from the "Corner" element; buildReport applies it
     * to cell (1,1) after the merge.
     */
    private void applyCornerStyle(INormalCell cell, Document doc) {
        Element cornerElement = doc.getRootElement().getChild("Corner");
        applyElementStyle(cell, cornerElement);
    }

    /**
     * Accepts two shapes: an Object array whose index 3 holds one row JSON per entry, each with
     * "cls", or a single JSON string whose first rs.rs row gives the one data row.
     */
    private void fillDataCells(ReportDefine reportDefine, Object jsonStr, int rowStart, int colStart,
            Map<String, Map<String, String>> styleMap) throws Exception {
        String[] dataArray = null;
        int rowSize = 0;
        int colSize = 0;
        if (!(jsonStr instanceof String)) {
            Object[] jsonArray = (Object[])jsonStr;
            dataArray = (String[])jsonArray[3];
            rowSize = dataArray.length;
            // The column count is taken from the first row, and every later row is read up to that
            // count, so shorter rows throw.
            colSize = (new JSONObject(dataArray[0])).getJSONArray("cls").length();
        } else {
            dataArray = new String[] {(String)jsonStr};
            rowSize = dataArray.length;
            colSize = (new JSONObject(dataArray[0])).getJSONObject("rs").getJSONArray("rs").getJSONObject(0)
                    .getJSONArray("cls").length();
        }
        // With no side columns the rows for the data do not exist yet; with side columns,
        // fillSideRows already added them and the data is written into those rows.
        if (colStart == 0) {
            // 报表只有一个空单元格时不追加行
            if (reportDefine.getColCount() != 1 || reportDefine.getRowCount() != 1
                    || reportDefine.getCell(1, (short)1).getValue() != null) {
                reportDefine.addRow(rowSize);
            }
        }
        for (int i = 0; i < rowSize; i++) {
            JSONArray colsArray = null;
            if (!(jsonStr instanceof String)) {
                colsArray = (new JSONObject(dataArray[i])).getJSONArray("cls");
            } else {
                colsArray = (new JSONObject(dataArray[i])).getJSONObject("rs").getJSONArray("rs").getJSONObject(0)
                        .getJSONArray("cls");
            }
            for (int j = 0; j < colSize; j++) {
                JSONObject cellObject = colsArray.getJSONObject(j);
                String name = cellObject.getString("dp");
                String hyperLinkValue = "";
                if (cellObject.has("h")) {
                    hyperLinkValue = cellObject.getString("h");
                }
                INormalCell cell = reportDefine.getCell(rowStart + i + 1, (short)(colStart + j + 1));
                cell.setValue(name);
                cell.setDispValue(name);
                if (!"".equals(hyperLinkValue)) {
                    cell.setHyperlink(hyperLinkValue);
                }
                // Set for every data cell, whether or not it has a hyperlink.
                cell.setHyperlinkWindow("_blank");
                // A blank sN falls back to the "ds" default style name.
                String styleName = "".equals(cellObject.getString("sN").trim()) ? "ds" : cellObject.getString("sN");
                applyStyle(cell, styleName, styleMap);
            }
        }
    }

    /**
     * Appends the side rows below the existing rows in the leftmost colSize columns and returns
     * that column count, or 0 when position 2 is empty.
     */
    private int fillSideRows(ReportDefine reportDefine, Object[] tempsJsonStrings,
            Map<String, Map<String, String>> styleMap) throws Exception {
        int colSize = 0;
        String jsonStr = (String)tempsJsonStrings[2];
        if (!"".equals(jsonStr)) {
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONObject rsObject = jsonObject.getJSONObject("rs");
            JSONArray rowArray = rsObject.getJSONArray("rs");
            int rowSize = rowArray.length();
            colSize = rowArray.getJSONObject(0).getJSONArray("cls").length();
            // 记录原有行数
            int oldRowCount = reportDefine.getRowCount();
            String groupStr = (String)tempsJsonStrings[0];
            // Columns are inserted only when there is no group part; with a group part, the group
            // columns at the left already give the side rows their place.
            if ("".equals(groupStr)) {
                // 单元格的插入是需要插入全部列的
                reportDefine.insertCol((short)1, (short)colSize);
            }
            // 添加多少行根据rowSize
            reportDefine.addRow(rowSize);
            // Styles are collected and applied only after all merges, so each merged cell gets its
            // style once, keyed by its top-left cell.
            Map<INormalCell, String> cellStyleMap = new HashMap<INormalCell, String>();
            for (int i = 0; i < rowSize; i++) {
                JSONArray colsArray = rowArray.getJSONObject(i).getJSONArray("cls");
                for (int j = 0; j < colSize; j++) {
                    JSONObject cellObject = colsArray.getJSONObject(j);
                    String dispValue = cellObject.getString("dp");
                    // 超链接下的结点
                    String hyperLinkValue = "";
                    if (cellObject.has("h")) {
                        hyperLinkValue = cellObject.getString("h");
                    }
                    int cSize = cellObject.getInt("cS");
                    int rSize = cellObject.getInt("rS");
                    INormalCell cell = reportDefine.getCell(oldRowCount + i + 1, (short)(j + 1));
                    // 设置单元格的值
                    if (!cell.isMerged()) {
                        cell.setValue(dispValue);
                        cell.setDispValue(dispValue);
                        if (!"".equals(hyperLinkValue)) {
                            cell.setHyperlink(hyperLinkValue);
                        }
                        // 需要进行单元格合并的动作的操作
                        if (cSize != 1 || rSize != 1) {
                            // Spans are clamped to the side area; for example, colSize 3, j 1 and
                            // cS 4 give endCol 3, and a row span is capped at the last side row.
                            int endCol = j + cSize > colSize ? colSize : j + cSize;
                            int endRow = (oldRowCount + i + rSize) > (rowSize + oldRowCount) ? rowSize + oldRowCount
                                    : oldRowCount + i + rSize;
                            Area area = new Area(oldRowCount + i + 1, (short)(j + 1), endRow, (short)endCol);
                            ReportUtils.mergeReport(reportDefine, area);
                            // Moves j past the merged columns, skipping the same positions in the
                            // JSON row; the loop adds the last 1.
                            j = j + cSize - 1;
                        }
                        // 需要记录结点所在的位置的对应式样
                        String styleName = "".equals(cellObject.getString("sN").trim()) ? "ds" : cellObject
                                .getString("sN");
                        cellStyleMap.put(cell, styleName);
                    }
                }
            }
            // 填写单元格的式样
            for (Map.Entry<INormalCell, String> entry : cellStyleMap.entrySet()) {
                applyStyle(entry.getKey(), entry.getValue(), styleMap);
            }
        }
        return colSize;
    }

    /**
     * Works only when a "ds" style exists; without it no property is set at all, not even the
     * fixed border styles.
     */
    private void applyStyle(INormalCell cell, String styleName, Map<String, Map<String, String>> styleMap) {
        Map<String, String> defaultMap = styleMap.get("ds");
        if (defaultMap == null) {
            // 设置为空到判断的地方就放弃了
        } else {
            // 按照顺序开始一个一个应用式样属性
            String valueString = lookupStyleValue(styleMap, styleName, "bC");
            if (!"-_-".equals(valueString)) {
                cell.setBackColor(ReportToXMLUtil.getRAQColorNum("#" + valueString));
            }
            valueString = lookupStyleValue(styleMap, styleName, "vb");
            if (!"-_-".equals(valueString)) {
                cell.setVisible(Boolean.valueOf(valueString).booleanValue());
            }
            valueString = lookupStyleValue(styleMap, styleName, "fC");
            if (!"-_-".equals(valueString)) {
                cell.setForeColor(ReportToXMLUtil.getRAQColorNum("#" + valueString));
            }
            valueString = lookupStyleValue(styleMap, styleName, "hA");
            if (!"-_-".equals(valueString)) {
                cell.setHAlign(Byte.valueOf(valueString).byteValue());
            }
            valueString = lookupStyleValue(styleMap, styleName, "vA");
            if (!"-_-".equals(valueString)) {
                cell.setVAlign(Byte.valueOf(valueString).byteValue());
            }
            valueString = lookupStyleValue(styleMap, styleName, "idt");
            if (!"-_-".equals(valueString)) {
                cell.setIndent(Float.valueOf(valueString).floatValue());
            }
            valueString = lookupStyleValue(styleMap, styleName, "fN");
            if (!"-_-".equals(valueString)) {
                cell.setFontName(valueString);
            }
            valueString = lookupStyleValue(styleMap, styleName, "fS");
            if (!"-_-".equals(valueString)) {
                cell.setFontSize(Short.valueOf(valueString).shortValue());
            }
            valueString = lookupStyleValue(styleMap, styleName, "b");
            if (!"-_-".equals(valueString)) {
                cell.setBold(Boolean.valueOf(valueString).booleanValue());
            }
            valueString = lookupStyleValue(styleMap, styleName, "i");
            if (!"-_-".equals(valueString)) {
                cell.setItalic(Boolean.valueOf(valueString).booleanValue());
            }
            valueString = lookupStyleValue(styleMap, styleName, "ul");
            if (!"-_-".equals(valueString)) {
                cell.setUnderline(Boolean.valueOf(valueString).booleanValue());
            }
            valueString = lookupStyleValue(styleMap, styleName, "mf");
            if (!"-_-".equals(valueString)) {
                cell.setModified(Boolean.valueOf(valueString).booleanValue());
            }
            valueString = lookupStyleValue(styleMap, styleName, "bdC");
            if (!"-_-".equals(valueString)) {
                // Expects four comma-separated parts in the order top, bottom, left, right; fewer
                // parts throw ArrayIndexOutOfBoundsException.
                String[] tempArray = valueString.split(",");
                cell.setTBColor(ReportToXMLUtil.getRAQColorNum("#" + tempArray[0]));
                cell.setBBColor(ReportToXMLUtil.getRAQColorNum("#" + tempArray[1]));
                cell.setLBColor(ReportToXMLUtil.getRAQColorNum("#" + tempArray[2]));
                cell.setRBColor(ReportToXMLUtil.getRAQColorNum("#" + tempArray[3]));
            }
            valueString = lookupStyleValue(styleMap, styleName, "bdT");
            if (!"-_-".equals(valueString)) {

            }
            valueString = lookupStyleValue(styleMap, styleName, "bdW");
            if (!"-_-".equals(valueString)) {
                String[] tempArray = valueString.split(",");
                cell.setTBWidth(Float.valueOf(tempArray[0]));
                cell.setBBWidth(Float.valueOf(tempArray[1]));
                cell.setLBWidth(Float.valueOf(tempArray[2]));
                cell.setRBWidth(Float.valueOf(tempArray[3]));
            }
            valueString = lookupStyleValue(styleMap, styleName, "dC");
            if (!"-_-".equals(valueString)) {
                cell.setDiagonalColor(ReportToXMLUtil.getRAQColorNum("#" + valueString));
            }
            valueString = lookupStyleValue(styleMap, styleName, "dS");
            if (!"-_-".equals(valueString)) {
                cell.setDiagonalStyle(Byte.valueOf(valueString).byteValue());
            }
            valueString = lookupStyleValue(styleMap, styleName, "dW");
            if (!"-_-".equals(valueString)) {
                cell.setDiagonalWidth(Float.valueOf(valueString));
            }
            // The border style is fixed for every styled cell, whatever the style map holds.
            cell.setTBStyle((byte)83);
            cell.setBBStyle((byte)83);
            cell.setLBStyle((byte)83);
            cell.setRBStyle((byte)83);
        }
    }

    // 可以复用的抽取对应的系列式样，如果没有找到是不会设置的
    private String lookupStyleValue(Map<String, Map<String, String>> styleMap, String styleName, String key) {
        String rlt = "-_-";
        // An empty name searches "ds" only; names not in the map are skipped.
        if ("".equals(styleName)) {
            styleName = "ds";
        } else {
            styleName = "ds" + "," + styleName;
        }
        String[] tempString = styleName.split(",");
        for (int i = 0; i < tempString.length; i++) {
            Map<String, String> currentMap = styleMap.get(tempString[i]);
            if (currentMap != null) {
                if (currentMap.containsKey(key)) {
                    rlt = currentMap.get(key);
                }
            }
        }
        return rlt;
    }

    /**
     * Fills the group and main columns from row 1 and returns the number of main rows; if the main
     * JSON is empty it returns 0 and the report stays 1×1, even when a group part exists.
     */
    private int fillMainGrid(ReportDefine reportDefine, Object[] tempsJsonStrings,
            Map<String, Map<String, String>> styleMap) throws Exception {
        int rowSize = 0;
        JSONArray rowArrayGroup = null;
        // 求解列
        int colSize = 0;
        String groupStr = (String)tempsJsonStrings[0];
        if (!"".equals(groupStr)) {
            JSONObject jsonObject = new JSONObject(groupStr);
            JSONObject rsObject = jsonObject.getJSONObject("rs");
            rowArrayGroup = rsObject.getJSONArray("rs");
            // The group width is taken from its first row and added to the main width for the
            // total column count.
            colSize += rowArrayGroup.getJSONObject(0).getJSONArray("cls").length();
        }
        String jsonStr = (String)tempsJsonStrings[1];
        if (!"".equals(jsonStr)) {
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONObject rsObject = jsonObject.getJSONObject("rs");
            JSONArray rowArray = rsObject.getJSONArray("rs");
            rowSize = rowArray.length();
            colSize += rowArray.getJSONObject(0).getJSONArray("cls").length();
            // The report starts as 1×1, so colSize - 1 columns and rowSize - 1 rows are added; for
            // example, a 3×4 grid adds 3 columns and 2 rows.
            reportDefine.addCol((short)(colSize - 1));
            reportDefine.addRow(rowSize - 1);
            Map<INormalCell, String> cellStyleMap = new HashMap<INormalCell, String>();
            for (int i = 0; i < rowSize; i++) {
                JSONArray colsArray = null;
                // 如果有group部分则需要进行合并，如果没有则不需要合并，打印所有网格
                colsArray = mergeRowCols(rowArrayGroup, rowArray, i);
                for (int j = 0; j < colSize; j++) {
                    JSONObject cellObject = colsArray.getJSONObject(j);
                    String dispValue = cellObject.getString("dp");
                    // 超链接下的结点
                    String hyperLinkValue = "";
                    if (cellObject.has("h")) {
                        hyperLinkValue = cellObject.getString("h");
                    }
                    int cSize = cellObject.getInt("cS");
                    int rSize = cellObject.getInt("rS");
                    INormalCell cell = reportDefine.getCell(i + 1, (short)(j + 1));

                    // 设置单元格的值
                    if (!cell.isMerged()) {
                        cell.setValue(dispValue);
                        cell.setDispValue(dispValue);
                        if (!"".equals(hyperLinkValue)) {
                            cell.setHyperlink(hyperLinkValue);
                        }
                        // 需要进行单元格合并的动作的操作
                        if (cSize != 1 || rSize != 1) {
                            int endCol = j + cSize > colSize ? colSize : j + cSize;
                            // Example: rowSize 4, i 2 and rS 5 give endRow 4 instead of 7, keeping
                            // the merge inside the grid.
                            int endRow = i + rSize > rowSize ? rowSize : i + rSize;
                            Area area = new Area(i + 1, (short)(j + 1), endRow, (short)endCol);
                            ReportUtils.mergeReport(reportDefine, area);
                            // Skips the merged columns in both the JSON row and the grid.
                            j = j + cSize - 1;
                        }
                        // 需要记录结点所在的位置的对应式样
                        String styleName = "".equals(cellObject.getString("sN").trim()) ? "ds" : cellObject
                                .getString("sN");
                        cellStyleMap.put(cell, styleName);
                    }
                }
            }
            // 填写单元格的式样,所有单元格收集后统一应用一次
            for (Map.Entry<INormalCell, String> entry : cellStyleMap.entrySet()) {
                applyStyle(entry.getKey(), entry.getValue(), styleMap);
            }
        }
        return rowSize;
    }

    /** 合并cols到一个JSONArray上 */
    private JSONArray mergeRowCols(JSONArray rowArrayGroup, JSONArray rowArray, int i) throws JSONException {
        JSONArray colsArray;
        if (rowArrayGroup != null) {
            colsArray = rowArrayGroup.getJSONObject(i).getJSONArray("cls");
            JSONArray tempArray = rowArray.getJSONObject(i).getJSONArray("cls");
            for (int k = 0; k < tempArray.length(); k++) {
                colsArray.put(tempArray.getJSONObject(k));
            }
        } else {
            colsArray = rowArray.getJSONObject(i).getJSONArray("cls");
        }
        return colsArray;
    }

    /**
     * 读取透视表样式文件，失败时返回null
     */
    public Document getStyleDoc(String styleName) {
        Document styleDoc = null;
        IDataReader dr = null;
        InputStream styleIs = null;
        try {
            dr = new SampleDataReader();
            styleIs = dr.getInputStream(NGRPathUtils.getPivotStyleXMLFilePath() + styleName + ".xml");
            styleDoc = (new SAXBuilder()).build(styleIs);
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (styleIs != null) {
                try {
                    styleIs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dr != null) {
                dr.close();
            }
        }
        return styleDoc;
    }

    /** 应用一个左上角的式样 */
    private void applyCornerCell(Document configDoc, String headTitle, ReportDefine reportDefine, Document styelDoc)
            throws JSONException {
        // 如果存在标题，标题行需要增加一行，找到第二行第一列的单元格
        INormalCell cell = null;
        // When a title exists, buildReport has inserted a row above the grid, so the corner is at
        // row 2.
        if (!"".equals(headTitle)) {
            cell = reportDefine.getCell(2, (short)1);
        } else {
            cell = reportDefine.getCell(1, (short)1);
        }
        // The foreground and background colors come from the "ColHeader" element of the named
        // style document, and the foreground also colors the diagonal.
        Element colHeaderElement = styelDoc.getRootElement().getChild("ColHeader");
        int foreColor = ReportToXMLUtil.getRAQColorNum(colHeaderElement.getAttributeValue("color"));
        int backColor = ReportToXMLUtil.getRAQColorNum(colHeaderElement.getAttributeValue("backgroundColor"));
        // The corner text joins the first row dimension, the first column dimension and the first
        // statistic field, for example "area,month,sales".
        cell.setValue(buildCornerText(configDoc));
        cell.setDispValue(buildCornerText(configDoc));
        cell.setDiagonalStyle((byte)24);
        cell.setDiagonalColor(foreColor);
        cell.setForeColor(foreColor);
        cell.setBackColor(backColor);
    }

    /**
     * Reads only the first child of rowDims, colDims and stats; an empty list throws
     * IndexOutOfBoundsException, and a missing element gives a NullPointerException.
     */
    private static String buildCornerText(Document configDoc) throws JSONException {
        Element root = configDoc.getRootElement();
        StringBuffer rlt = new StringBuffer();
        // Each field attribute is appended with a comma, except the last; a missing attribute
        // appears as "null".
        Element elementRow = (Element)root.getChild("rowDims").getChildren().get(0);
        rlt.append(elementRow.getAttributeValue("field") + ",");
        Element elementCol = (Element)root.getChild("colDims").getChildren().get(0);
        rlt.append(elementCol.getAttributeValue("field") + ",");
        Element elementStatics = (Element)root.getChild("stats").getChildren().get(0);
        rlt.append(elementStatics.getAttributeValue("field"));
        return rlt.toString();
    }
}
