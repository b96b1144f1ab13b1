/*
 * Builds a report definition in memory from the fast-report configuration and query result tied to
 * the current request, then calculates it, caches the result and keeps the definition in the
 * session. save drives the flow: it reads request parameters, gets the result arrays and default
 * style JSON from FastMDAOperate, and hands them to buildReport, which fills grouped rows, the top
 * header and the data cells in that order before adding title and footer rows. Styles are parsed
 * once into a map from style name to property map and resolved per cell by applyStyle through
 * lookupStyle, so named styles override the "ds" default key by key. After layout and print setup
 * are applied, the definition is written under the resource path, may receive a graph row, and is
 * calculated by the engine. The request field is the only instance state, and save, addGraph and
 * the parameter lookups all read from it.
 */
package com.ixrotor.fastreport;

import com.runqian.mis2.util.ReadConfInfo;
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
import com.runqian.report4.usermodel.IRowCell;
import com.runqian.report4.usermodel.PrintSetup;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.appalone.AloneUtils;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.utils.FastPivotReportService;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快报生成到内存。
 */
public class FastRATToSession {

    /**
     * Passed as the last argument of buildReport, where only equality with
     * DONTADDRECORDTOTITLEANDFOOT triggers merging and styling the corner block.
     */
    public static final boolean ADDRECORDTOTITLEANDFOOT = true;
    public static final boolean DONTADDRECORDTOTITLEANDFOOT = false;
    public static final boolean SAVERAQ = false;
    public static final boolean DONTSAVERAQ = false;

    /**
     * Source of every request parameter, of the fast-report configuration lookup and of the
     * session that receives the finished definition; set once by the constructor.
     */
    private HttpServletRequest request;

    public FastRATToSession(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Returns the report cache id of the calculated report, which is also the key-free handle
     * callers use to show it; the definition itself is stored in the session under resName. On any
     * failure the stack trace is printed and a new Exception carrying only the original message is
     * thrown, so the cause's type and stack are not passed to the caller. isFromPrintFlag only
     * decides whether a record count is appended to the title or footer text.
     */
    public String save(boolean saveFlag, boolean isFromPrintFlag) throws Exception {
        String cacheID = "";

        // FastRID names the .raq file, reportPath is the directory it is written to, and resName
        // keys both the report cache entry and the session attribute.
        String FastRID = Base64Util.Base64Decode("FastRID", request);
        String reportPath = Base64Util.Base64Decode("reportPath", request);
        String resName = Base64Util.Base64Decode("resName", request);
        String isFromCombineReport = request.getParameter("isFromCombineReport");

        // The configuration document read here drives everything below: title, foot, recodeConfig,
        // pageConfig, style, column widths and row heights all come from its root element.
        FastReportConfig fastConfig = (FastReportConfig) FastPivotReportService.getReportConfigFromManager(request);
        Document configDoc = fastConfig.getDoc();
        FastMDAOperate mdao = new FastMDAOperate(request, configDoc);
        int recordCount = mdao.getRowCount();
        // Indexes used by buildReport and its helpers: 0 is the grouped header JSON, 1 the grouped
        // rows JSON, 2 the top header JSON, 3 the data (a JSON string or an Object[] whose element
        // 3 is a String[] of row JSON) and 4 the overriding style JSON or null.
        Object[] allReaultArray = mdao.execExport();
        String defualtStyleJson = mdao.genDefaultStyle();
        Element root = configDoc.getRootElement();
        // Only read on the print path, so on that path the configuration must contain a
        // recodeConfig element or getAttributeValue is called on null.
        Element recodeConfig = root.getChild("recodeConfig");

        OutputStream os = null;
        OutputStream ost = null;

        try {
            String headTitle = root.getChildText("title");
            String footTitle = root.getChildText("foot");
            // The count is appended to the title when recodePosition is "top" and to the footer
            // when it is "bottom"; any other value leaves both unchanged.
            if (isFromPrintFlag == true) { //打印动作到达
                if ("yes".equals(recodeConfig.getAttributeValue("isPrintRecod"))) {
                    if ("top".equals(recodeConfig.getAttributeValue("recodePosition"))) {
                        // The shown count is recordCount minus one; for example recordCount 11
                        // appends （记录数：10） to the title text.
                        headTitle += "（记录数：" + (recordCount - 1) + "）";
                    } else if ("bottom".equals(recodeConfig.getAttributeValue("recodePosition"))) {
                        footTitle += "（记录数：" + (recordCount - 1) + "）";
                    }
                }
            }

            //快报解析结果，构造 ReportDefine
            ReportDefine reportDefine = buildReport(allReaultArray, headTitle, footTitle, defualtStyleJson,
                    AloneUtils.getPlatDoc(NGRPathUtils.getFastStyleXMLFilePath(), root.getChildText("style")), true);

            //导出配置
            ExportConfig exportConfig = new ExportConfig();
            reportDefine.setExportConfig(exportConfig);
            // Must run after buildReport because it sets a width on every column and a height on
            // every row the built definition has at this point; a graph row added later keeps the
            // height addGraph gives it.
            applyDocLayout(configDoc, reportDefine);

            // Every pageConfig attribute read below must be present and numeric; a missing or
            // malformed value throws from the parse call, which the catch block turns into the
            // rethrown Exception.
            Element pageConfig = root.getChild("pageConfig");
            //设置页面配置
            PrintSetup printSetup = new PrintSetup();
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
            reportDefine.setPrintSetup(printSetup);

            //报表文件只写在资源目录下
            if (!FastReportService.isInsideFolder(NGRPathUtils.getSWFPath(), reportPath + FastRID + ".raq")
                    || !FastReportService.isInsideFolder(NGRPathUtils.getSWFPath(), reportPath + "/" + FastRID + ".raq")) {
                // Both candidate file locations, with and without a separator between reportPath
                // and FastRID, must lie inside the SWF path; if either check fails, nothing has
                // been written yet and save fails with this IOException.
                throw new IOException("文件路径超出目录范围：" + reportPath + FastRID);
            }
            //来自组合报表时保存 raq 与计算后的 rat
            if ("1".equals(isFromCombineReport)) {
                // For combined reports the definition is calculated and both the .raq and the
                // calculated .rat are written to reportPath + FastRID without a separator; os
                // stays open until it is closed before the next write reuses the variable.
                Engine eng = new Engine(reportDefine, new Context());
                IReport ireport = eng.calc();
                IDataWriter dw = IOManagerUtils.getWriter();
                os = dw.getOutputStream(reportPath + FastRID + ".raq");
                ReportUtils.write(os, reportDefine);
                ost = dw.getOutputStream(reportPath + FastRID + ".rat");
                ReportUtils.write(ost, ireport);
            }

            saveFlag = true;
            // The .raq is written again at reportPath + "/" + FastRID; any stream left open by the
            // combine branch is closed first so it is not lost when os is reassigned.
            if (saveFlag) {
                IDataWriter dw = IOManagerUtils.getWriter();
                if (os != null) {
                    os.close();
                }
                os = dw.getOutputStream(reportPath + "/" + FastRID + ".raq");
                ReportUtils.write(os, reportDefine);
            }
            //添加图形
            Map data = getGraphSize(FastRID);
            if (data.size() > 0) {
                int width = (Integer) data.get("width");
                int height = (Integer) data.get("height");
                //图形写入报表开关
                if ("1".equals(ReadConfInfo.getPropery("conf_graphIntoRaq"))) {
                    // The graph row is added after the .raq has been written, so it appears in the
                    // calculated, cached report and in the session definition but not in the saved
                    // file.
                    addGraph(request, reportDefine, FastRID, width, height);
                }
            }

            // The calculation runs on the definition as it now stands, graph row included, and the
            // cache assigns the id that save returns.
            Engine eng = new Engine(reportDefine, new Context());
            IReport ireport = eng.calc();
            ReportCache cache = CacheManager.getInstance().cacheReport(resName, ireport);
            cacheID = cache.getId();
            request.getSession().setAttribute(resName, reportDefine);

        } catch (Exception e) {
            // The error text stored in cacheID is never returned, because the method throws right
            // after; callers only see the exception message.
            e.printStackTrace();
            cacheID = "error:" + e.getMessage();
            throw new Exception(e.getMessage());

        } finally {
            // Each stream is closed on its own and close failures are only printed, so a failed
            // close neither hides the original exception nor changes the returned id.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (ost != null) {
                try {
                    ost.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return cacheID;
    }


    /**
     * Builds the whole grid on a fresh 1x1 definition: fillGroupedRows returns the number of
     * grouped rows (rowStart), fillTopHeader returns the top header's column count (colStart), and
     * fillDataCells writes data offset by both. Title and footer rows are added last so their
     * merges span every column the earlier steps created. fileDoc supplies the Title, Foot and
     * Corner style elements.
     */
    private ReportDefine buildReport(Object[] allReaultArray, String headTitle, String footTitle,
                                     String defualtStyleJson, Document fileDoc, boolean typeFlag) throws Exception {//typeFlag 用于标记是否显示列头
        int rowStart = 0; //数据开始到的行
        int colStart = 0; //数据开始到的列
        JSONObject jsonObject = null;
        JSONObject rsObject = null;
        JSONArray rowArray = null;
        //完整结果模板
        ReportDefine rlt = new ReportDefine2(1, 1);
        rlt.setUnit((byte) 0);

        //构造样式
        Map styleMap = parseStyles(defualtStyleJson, (allReaultArray[4] == null) ? "" : (String) allReaultArray[4]);
        //构造分行显示列
        rowStart = fillGroupedRows(rlt, allReaultArray, styleMap);
        // The top header is filled only when element 2 is non-empty and its rs.rs array has at
        // least one row; otherwise colStart stays 0 and fillDataCells appends its own rows.
        if (!"".equals(allReaultArray[2])) { //存在上层列
            jsonObject = new JSONObject((String) allReaultArray[2]);
            rsObject = jsonObject.getJSONObject("rs");
            rowArray = rsObject.getJSONArray("rs");
            if (rowArray.length() > 0) {
                colStart = fillTopHeader(rlt, allReaultArray, styleMap);
            }
        }
        //加入数据(先加入数据才能合并表头)
        fillDataCells(rlt, allReaultArray[3], rowStart, colStart, styleMap);
        // save always passes true, so this branch only runs for callers passing false; it merges
        // rows 1..rowStart and columns 1..colStart into one corner cell styled by the Corner
        // element.
        if (typeFlag == DONTADDRECORDTOTITLEANDFOOT) { //不显示列头
            Area area = new Area(1, (short) 1, rowStart, (short) colStart);
            ReportUtils.mergeReport(rlt, area);
            INormalCell cornerCell = (INormalCell) rlt.getCell(1, (short) 1);
            applyCornerStyle(cornerCell, fileDoc); //应用角头样式
        }
        // Reset so the title and footer merges below start at column 1; the first merge covers
        // only the single cell (1,1) and the second spans from column 1 to the last column.
        colStart = 1;
        //加入报表头
        if (!"".equals(headTitle)) {
            // Inserting at row 1 shifts all filled rows down by one, which is why applyDocLayout
            // skips the first row when the configured title is non-empty.
            rlt.insertRow(1);
            Area headArea = new Area(1, (short) 1, 1, (short) colStart);
            ReportUtils.mergeReport(rlt, headArea);
            headArea = new Area(1, (short) colStart, 1, rlt.getColCount());
            ReportUtils.mergeReport(rlt, headArea);
            rlt.getCell(1, (short) colStart).setValue(headTitle);

            applyTitleStyle((INormalCell) rlt.getCell(1, (short) colStart), fileDoc); //应用标题样式
        }

        //加入尾注
        if (!"".equals(footTitle)) {
            // The footer always becomes the last row, and applyDocLayout excludes that last row
            // from row heights when the configured foot is non-empty.
            rlt.addRow();
            Area footArea = new Area(rlt.getRowCount(), (short) 1, rlt.getRowCount(), (short) colStart);
            ReportUtils.mergeReport(rlt, footArea);
            footArea = new Area(rlt.getRowCount(), (short) colStart, rlt.getRowCount(), rlt.getColCount());
            ReportUtils.mergeReport(rlt, footArea);
            rlt.getCell(rlt.getRowCount(), (short) colStart).setValue(footTitle);

            applyFootStyle((INormalCell) rlt.getCell(rlt.getRowCount(), (short) colStart), fileDoc); //应用尾注样式
        }
        return rlt;
    }

    /**
     * 根据报表style里添加样式信息
     *
     * @param defaultStyleJson
     * @param updateStyleJson
     * @return
     */
    private Map<String, Map<String, String>> parseStyles(String defaultStyleJson, String updateStyleJson) throws Exception {
        // Maps each style name to its property map, default styles first and then overriding ones.
        // A same-named override replaces the whole property map rather than merging keys: if "ds"
        // has bC and fS by default and the override "ds" has only bC, the result for "ds" has no
        // fS.
        Map rlt = new HashMap(); //返回Map

        JSONObject jsonObject = new JSONObject(defaultStyleJson);
        JSONArray defaultJsonArray = jsonObject.getJSONArray("sns");

        for (int i = 0; i < defaultJsonArray.length(); i++) {
            JSONObject jsObject = defaultJsonArray.getJSONObject(i);
            Map propMap = new HashMap(); //一个style内部信息

            String name = jsObject.getString("name");
            collectStyleProps(jsObject, propMap);
            //放入map
            rlt.put(name, propMap);
        }

        // updateStyleJson is "" when element 4 of the result array is null, in which case only the
        // defaults are used.
        if (!"".equals(updateStyleJson)) {
            jsonObject = new JSONObject(updateStyleJson);
            JSONArray updateJsonArray = jsonObject.getJSONArray("sns");

            for (int i = 0; i < updateJsonArray.length(); i++) {
                JSONObject jsObject = updateJsonArray.getJSONObject(i);
                Map propMap = new HashMap(); //一个style内部信息

                String name = jsObject.getString("name");
                collectStyleProps(jsObject, propMap);
                //放入map
                rlt.put(name, propMap);
            }
        }

        return rlt;
    }

    /**
     * 应用头部样式
     *
     * @param cell
     * @param doc
     */
    private void applyTitleStyle(INormalCell cell, Document doc) {
        // The style document must contain a Title element; applyCellStyle reads its attributes
        // directly.
        Element headElement = doc.getRootElement().getChild("Title");
        applyCellStyle(cell, headElement);
    }

    /**
     * Copies font, colors, alignment and borders from one XML element onto a cell; a missing
     * fontSize throws NumberFormatException from Short.valueOf.
     */
    private void applyCellStyle(INormalCell cell, Element headElement) throws NumberFormatException {
        //设置单元普通属性
        cell.setFontName(headElement.getAttributeValue("fontFamily"));
        cell.setFontSize(Short.valueOf(headElement.getAttributeValue("fontSize")));
        cell.setForeColor(ReportToXMLUtil.getRAQColorNum(headElement.getAttributeValue("color")));
        cell.setBold("bold".equalsIgnoreCase(headElement.getAttributeValue("fontWeight")));
        // Italic is on for any fontStyle other than "normal", including an absent attribute.
        cell.setItalic(!"normal".equalsIgnoreCase(headElement.getAttributeValue("fontStyle")));

        // textAlign "left" and "right" pick their own codes; any other value, including a missing
        // attribute, falls back to the same code as the initial value. verticalAlign below follows
        // the same pattern.
        byte hAlign = -47;
        if ("left".equalsIgnoreCase(headElement.getAttributeValue("textAlign"))) {
            hAlign = -48;
        } else if ("right".equalsIgnoreCase(headElement.getAttributeValue("textAlign"))) {
            hAlign = -46;
        } else { //缺省
            hAlign = -47;
        }
        cell.setHAlign(hAlign);
        byte vAlign = -31;
        if ("top".equalsIgnoreCase(headElement.getAttributeValue("verticalAlign"))) {
            vAlign = -32;
        } else if ("bottom".equalsIgnoreCase(headElement.getAttributeValue("verticalAlign"))) {
            vAlign = -30;
        } else { //缺省
            vAlign = -31;
        }
        cell.setVAlign(vAlign);
        cell.setBackColor(ReportToXMLUtil.getRAQColorNum(headElement.getAttributeValue("backgroundColor")));

        // A single borderColor is applied to all four edges.
        int borderColor = ReportToXMLUtil.getRAQColorNum(headElement.getAttributeValue("borderColor"));
        cell.setTBColor(borderColor); //四边的颜色
        cell.setBBColor(borderColor);
        cell.setLBColor(borderColor);
        cell.setRBColor(borderColor);

        // The same fixed border style code is set on all four edges, matching the code applyStyle
        // sets for grid cells.
        cell.setTBStyle((byte) 83);
        cell.setBBStyle((byte) 83);
        cell.setLBStyle((byte) 83);
        cell.setRBStyle((byte) 83);
    }

    /**
     * 获取生成图形的大小信息
     *
     * @param fastId 快报id
     */
    private Map getGraphSize(String fastId) {
        // Reads <fastId>_graph.xml from the fast report raq path and returns its graphInfo width
        // and height rounded to whole numbers, for example "320.6" becomes 321. The map stays
        // empty when the file is absent, and any exception is printed and also yields the map as
        // filled so far. The writer is closed in every case.
        Map data = new HashMap();
        IDataWriter dw = null;
        try {
            dw = IOManagerUtils.getWriter();
            if (dw.fileExists(NGRPathUtils.getFastReportRaqFilePath() + fastId + "_graph.xml")) {
                Element root = readXmlRoot(NGRPathUtils.getFastReportRaqFilePath() + fastId + "_graph.xml");

                Element graphInfo = root.getChild("graphInfo");
                int width = Math.round(Float.parseFloat(graphInfo.getChildText("width")));
                int height = Math.round(Float.parseFloat(graphInfo.getChildText("height")));

                data.put("width", width);
                data.put("height", height);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return data;
        } finally {
            if (dw != null) {
                dw.close();
            }
        }
        return data;
    }

    /**
     * Parses the file as UTF-8 without validation and returns its root element; parse and read
     * errors propagate to the caller, while close errors are only printed.
     */
    private Element readXmlRoot(String filePath) throws Exception {
        Element rlt = null;
        IDataReader reader = IOManagerUtils.getReader();
        InputStream is = null;

        try {
            is = reader.getInputStream(filePath);
            // External general and parameter entities are switched off so the parser does not load
            // entity content from outside the file.
            SAXBuilder builder = new SAXBuilder(false);
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = builder.build(new InputStreamReader(is, "UTF-8"));
            rlt = doc.getRootElement();
        } finally {
            if (is != null) {
                try {
                    reader.close();
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return rlt;
    }

    /**
     * Appends one row whose height is the graph height, merges its cells across every column into
     * the cell at column 1, marks that cell with a fixed cell type code and sets its value to the
     * graph image path. The width argument is not used by the shown code.
     */
    private void addGraph(HttpServletRequest request, ReportDefine reportDefine, String fileName, float width, float height) throws Exception {
        //增加一行
        reportDefine.addRow();
        reportDefine.setUnit((byte) 0);
        IRowCell grapRow = reportDefine.getRowCell(reportDefine.getRowCount());
        //设置高度
        grapRow.setRowHeight(height);
        //单元格设置图形
        INormalCell graphCell = (INormalCell) reportDefine.getCell(reportDefine.getRowCount(), (short) 1);
        // The merge spans the full current column count, so it must happen after all columns have
        // been created by buildReport.
        graphCell.setMergedArea(new Area(reportDefine.getRowCount(), (short) 1, reportDefine.getRowCount(), reportDefine.getColCount()));
        graphCell.setCellType((byte) -63);

        // The stored name may differ from FastRID; the real graph directory is scanned to find the
        // image whose decoded name begins with it.
        fileName = resolveGraphFileName(PathUtils.getGezRealPath(request, NGRPathUtils.getFastGraphPath()), fileName);

        String imagePath = NGRPathUtils.getFastGraphPath() + fileName;

        graphCell.setValue(imagePath);
    }

    private void applyReportLayout(Element rootElement, ReportDefine reportDefine, String type) {
        // colWidth and rowHeight must be present and numeric, because Float.valueOf throws on null
        // or malformed text.
        float colWidth = Float.valueOf(rootElement.getChildText("colWidth")).floatValue();
        float rowHeight = Float.valueOf(rootElement.getChildText("rowHeight")).floatValue();
        String headTitle = rootElement.getChildText("title");
        // For type "fast" the footer comes from foot and per-column widths from
        // colWidthArrayString; for other types the footer comes from buttomTitle and every column
        // gets colWidth.
        String footTitle = "fast".equals(type) ? rootElement.getChildText("foot") : rootElement.getChildText("buttomTitle");

        String[] colWidthArray = new String[0];
        if ("fast".equals(type)) {
            String colWidthArrayString = rootElement.getChildText("colWidthArrayString");
            colWidthArray = colWidthArrayString.split(",");
        }
        int startIndex = 0, endIndex = reportDefine.getRowCount();

        for (int i = 0; i < reportDefine.getColCount(); i++) {
            // Entry i sizes column i + 1; an empty entry or a column beyond the list gets the
            // uniform width.
            if (i < colWidthArray.length && !"".equals(colWidthArray[i])) {
                reportDefine.getColCell((short) (i + 1)).setColWidth(Float.valueOf(colWidthArray[i]).floatValue());
            } else {
                reportDefine.getColCell((short) (i + 1)).setColWidth(colWidth);
            }
        }

        // Example: 5 rows with both a title and a footer gives startIndex 1 and endIndex 4, so
        // rows 2 to 4 get rowHeight and rows 1 and 5 keep theirs.
        if (!"".equals(headTitle))
            startIndex = 1;
        if (!"".equals(footTitle))
            endIndex--;
        for (int i = startIndex; i < endIndex; i++) {
            reportDefine.getRowCell(i + 1).setRowHeight(rowHeight);
        }

    }

    private void applyDocLayout(Document configDoc, ReportDefine reportDefine) {
        Element root = configDoc.getRootElement();
        // Defaults of 99 for width and 32 for height apply when the element is missing or empty; a
        // non-numeric value throws.
        float colWidth = 99;
        String colWidthStr = root.getChildText("colWidth");
        if (colWidthStr == null || ("").equals(colWidthStr)) {
        } else {
            colWidth = Float.parseFloat(colWidthStr);
        }

        String[] colWidthArray = new String[0];
        String colWidthArrayString = root.getChildText("colWidthArrayString");
        // colWidthArrayString must be present; for example "80,,120" on 4 columns gives widths 80,
        // the default, 120 and the default.
        colWidthArray = colWidthArrayString.split(",");

        for (int i = 0; i < reportDefine.getColCount(); i++) {
            if (i < colWidthArray.length && !"".equals(colWidthArray[i])) {
                reportDefine.getColCell((short) (i + 1)).setColWidth(Float.valueOf(colWidthArray[i]).floatValue());
            } else {
                reportDefine.getColCell((short) (i + 1)).setColWidth(colWidth);
            }
        }

        // The range excludes the title row when the configured title is non-empty and the footer
        // row when the configured foot is non-empty.
        int startIndex = 0, endIndex = reportDefine.getRowCount();

        String headTitle = root.getChildText("title");
        String footTitle = root.getChildText("foot");
        if (!"".equals(headTitle))
            startIndex = 1;
        if (!"".equals(footTitle))
            endIndex--;

        String rowHeightStr = root.getChildText("rowHeight");
        float rowHeight = 32;
        if (rowHeightStr == null || ("").equals(rowHeightStr)) {
        } else {
            rowHeight = Float.parseFloat(rowHeightStr);
        }

        // Example: 6 rows with title and foot sets heights on rows 2 to 5 only.
        for (int i = startIndex; i < endIndex; i++) {
            reportDefine.getRowCell(i + 1).setRowHeight(rowHeight);
        }
    }

    /**
     * 查找以报表名开头的图形文件，返回其文件名
     */
    private String resolveGraphFileName(String imagePath, String fileName) {
        // Returns the first matching graph image name, re-encoded with the _graph.png suffix, or
        // fileName unchanged when nothing matches or the directory cannot be listed.
        File file = new File(imagePath);
        File[] files = file.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.endsWith("_graph.png"))
                    return true;
                return false;
            }
        });
        if (files == null) {
            return fileName;
        }
        // listFiles gives no ordering guarantee, so when several decoded names begin with
        // fileName, which one is returned depends on the listing order.
        for (File pngFile : files) {
            String pngFileName = Base64Util.Base64Decode(pngFile.getName().replace("_graph.png", ""));
            // A prefix match is enough, so a decoded name that only starts with fileName is also
            // accepted.
            if (pngFileName.startsWith(fileName)) {
                fileName = Base64Util.Base64Encode(pngFileName) + "_graph.png";
                break;
            }
        }
        return fileName;
    }

    private void collectStyleProps(JSONObject jsObject, Map<String, String> propMap) throws Exception {
        // Only keys present in the JSON object are copied; an absent key stays out of the map so
        // lookupStyle can take it from an earlier style in the chain.
        if (jsObject.has("bC")) {
            propMap.put("bC", jsObject.getString("bC")); //背景色
        }
        if (jsObject.has("vb")) {
            propMap.put("vb", jsObject.getString("vb")); //是否可见Boolean
        }
        if (jsObject.has("fC")) {
            propMap.put("fC", jsObject.getString("fC")); //前景色
        }
        if (jsObject.has("hA")) {
            propMap.put("hA", jsObject.getString("hA")); //水平方向对齐方式
        }
        if (jsObject.has("vA")) {
            propMap.put("vA", jsObject.getString("vA")); //垂直方向对齐方式
        }

        if (jsObject.has("idt")) {
            propMap.put("idt", jsObject.getString("idt")); //空格缩进
        }
        if (jsObject.has("fN")) {
            propMap.put("fN", jsObject.getString("fN")); //字体名称
        }
        if (jsObject.has("fS")) {
            propMap.put("fS", jsObject.getString("fS")); //字号大小
        }
        if (jsObject.has("b")) {
            propMap.put("b", jsObject.getString("b")); //是否粗体
        }
        if (jsObject.has("i")) {
            propMap.put("i", jsObject.getString("i")); //是否斜体
        }
        if (jsObject.has("ul")) {
            propMap.put("ul", jsObject.getString("ul")); //是否下划线
        }
        if (jsObject.has("mf")) {
            propMap.put("mf", jsObject.getString("mf")); //是否修改过
        }

        if (jsObject.has("bdC")) {
            propMap.put("bdC", jsObject.getString("bdC")); //上下左右边框颜色
        }
        if (jsObject.has("bdT")) {
            propMap.put("bdT", jsObject.getString("bdT")); //上下左右边框样式
        }
        if (jsObject.has("bdW")) {
            propMap.put("bdW", jsObject.getString("bdW")); //上下左右边框宽度
        }
        if (jsObject.has("dC")) {
            propMap.put("dC", jsObject.getString("dC")); //斜线的颜色
        }
        if (jsObject.has("dS")) {
            propMap.put("dS", jsObject.getString("dS")); //斜线的样式
        }
        if (jsObject.has("dW")) {
            propMap.put("dW", jsObject.getString("dW")); //斜线的宽度
        }
    }

    /**
     * 应用尾注样式
     *
     * @param cell
     * @param doc
     */
    private void applyFootStyle(INormalCell cell, Document doc) {
        // The style document must contain a Foot element; its attributes are applied as for the
        // title.
        Element footElement = doc.getRootElement().getChild("Foot");
        applyCellStyle(cell, footElement);
    }

    /**
     * 应用角头样式
     *
     * @param cell
     * @param doc
     */
    private void applyCornerStyle(INormalCell cell, Document doc) {
        // The style document must contain a Corner element; used only by the corner merge in
        // buildReport.
        Element cornerElement = doc.getRootElement().getChild("Corner");
        applyCellStyle(cell, cornerElement);
    }

    /**
     * 填充所有数据单元格
     *
     * @param reportDefine
     * @param jsonStr
     * @param rowStart     行
     * @param colStart     列
     * @param styleMap
     */
    private void fillDataCells(ReportDefine reportDefine, Object jsonStr, int rowStart, int colStart, Map<String, Map<String, String>> styleMap) throws Exception {
        // Accepts two data shapes. An Object[] carries a String[] of row JSON at index 3, each
        // with a cls array; a plain string carries one row at rs.rs[0].cls. The column count comes
        // from the first row, so every row must have at least that many cells, and an empty
        // String[] throws on dataArray[0].
        String[] dataArray = null;
        int rowSize = 0, colSize = 0;
        // The single-string form always yields exactly one row.
        if (!(jsonStr instanceof String)) { //多行数据
            Object[] jsonArray = (Object[]) jsonStr;
            dataArray = (String[]) jsonArray[3];
            rowSize = dataArray.length;
            JSONObject jsonObject = new JSONObject(dataArray[0]);
            colSize = jsonObject.getJSONArray("cls").length();
        } else { //单个JSON串
            dataArray = new String[]{(String) jsonStr};
            rowSize = dataArray.length;
            JSONObject jsonObject = new JSONObject(dataArray[0]);
            colSize = jsonObject.getJSONObject("rs").getJSONArray("rs").getJSONObject(0).getJSONArray("cls").length();
        }

        //不存在上层列且报表不是初始空表时增加行
        if (colStart == 0 && (reportDefine.getColCount() != 1 || reportDefine.getRowCount() != 1 ||
                reportDefine.getCell(1, (short) 1).getValue() != null)) {
            // Rows are added only when there is no top header and the definition is no longer the
            // untouched 1x1 sheet with an empty cell; fillTopHeader has already added rows
            // otherwise, and on an untouched sheet data starts in row 1.
            reportDefine.addRow(rowSize);
        }

        //填充所有的单元格
        for (int i = 0; i < rowSize; i++) {
            JSONArray colsArray = null;
            if (!(jsonStr instanceof String)) { //多行数据
                colsArray = new JSONObject(dataArray[i]).getJSONArray("cls");
            } else { //单个JSON串
                colsArray = new JSONObject(dataArray[i]).getJSONObject("rs").getJSONArray("rs").getJSONObject(0).getJSONArray("cls");
            }

            for (int j = 0; j < colSize; j++) {
                JSONObject cellObject = colsArray.getJSONObject(j);
                String name = cellObject.getString("dp"); //单元格的显示值
                String hyperLinkValue = ""; //链接信息
                if (cellObject.has("h")) {
                    hyperLinkValue = cellObject.getString("h"); //超链接地址
                }

                // Example: rowStart 2 and colStart 3 put the first data cell (i 0, j 0) at row 3,
                // column 4.
                INormalCell cell = (INormalCell) reportDefine.getCell(rowStart + i + 1, (short) (colStart + j + 1));
                cell.setValue(name);
                cell.setDispValue(name);
                if (!"".equals(hyperLinkValue)) {
                    cell.setHyperlink(hyperLinkValue);
                }
                // The target window is set on every data cell, whether or not it received a
                // hyperlink.
                cell.setHyperlinkWindow("_blank");
                //应用其自身的样式属性
                String styleName = (cellObject.getString("sN")).trim().equals("") ? "ds" : cellObject.getString("sN");
                // A blank sN maps to "ds"; data cells are styled as they are filled, while header
                // cells are styled after all merges.
                applyStyle(cell, styleName, styleMap); //初始化自己的样式属性
            }
        }
    }

    /**
     * Appends the top header rows below the rows already present, filling columns 1 to colSize and
     * merging cells from each cell's cS and rS spans, then styles every filled cell. Returns the
     * header's column count, taken from its first row, or 0 when element 2 is empty.
     */
    private int fillTopHeader(ReportDefine reportDefine, Object[] tempsJsonStrings, Map<String, Map<String, String>> styleMap) throws Exception {
        int oldRowCount;
        int colSize = 0;

        String jsonStr = (String) tempsJsonStrings[2];
        if (!"".equals(jsonStr)) { //存在顶层列
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONObject rsObject = jsonObject.getJSONObject("rs");
            JSONArray rowArray = rsObject.getJSONArray("rs");
            int rowSize = rowArray.length();
            colSize = rowArray.getJSONObject(0).getJSONArray("cls").length();

            //增加行
            oldRowCount = reportDefine.getRowCount();

            //应该增加多少列
            String groupStr = (String) tempsJsonStrings[0];
            // Columns are inserted at the front only when there is no grouped header; with one,
            // fillGroupedRows has already created the columns.
            if ("".equals(groupStr)) {
                reportDefine.insertCol((short) 1, (short) colSize);
            }
            // rowSize rows are appended, so the header occupies rows oldRowCount + 1 to
            // oldRowCount + rowSize.
            reportDefine.addRow(rowSize);

            //缓存各单元格的样式名
            Map<INormalCell, String> cellStyleMap = new HashMap<INormalCell, String>();
            //根据行显示
            for (int i = 0; i < rowSize; i++) {
                JSONArray colsArray = rowArray.getJSONObject(i).getJSONArray("cls");
                for (int j = 0; j < colSize; j++) {
                    JSONObject cellObject = colsArray.getJSONObject(j);
                    String dispValue = cellObject.getString("dp");
                    String hyperLinkValue = ""; //链接信息
                    if (cellObject.has("h")) {
                        hyperLinkValue = cellObject.getString("h");
                    }

                    int cSize = cellObject.getInt("cS"); //列
                    int rSize = cellObject.getInt("rS"); //行

                    // Cell row is oldRowCount + i + 1 and column j + 1, so JSON index j and grid
                    // column stay aligned.
                    INormalCell cell = (INormalCell) reportDefine.getCell(oldRowCount + i + 1, (short) (j + 1));
                    // Cells already covered by an earlier merge are skipped and receive no value
                    // or style.
                    if (!cell.isMerged()) {
                        cell.setValue(dispValue);
                        cell.setDispValue(dispValue);
                        if (!"".equals(hyperLinkValue)) {
                            cell.setHyperlink(hyperLinkValue);
                        }

                        if (cSize != 1 || rSize != 1) {
                            //cs指定了的合并列，
                            int endCol = (j + cSize) > colSize ? colSize : (j + cSize);
                            int endRow = (oldRowCount + i + rSize) > (rowSize + oldRowCount) ? (rowSize + oldRowCount) : (oldRowCount + i + rSize);
                            Area area = new Area(oldRowCount + i + 1, (short) (j + 1), endRow, (short) endCol);
                            ReportUtils.mergeReport(reportDefine, area);
                            // Skips the columns the merge covers, so the JSON cls array must hold
                            // an entry for every grid column, including covered ones.
                            j = j + cSize - 1;
                        }
                        //应用其自身的样式属性
                        String styleName = (cellObject.getString("sN")).trim().equals("") ? "ds" : cellObject.getString("sN");
                        cellStyleMap.put(cell, styleName);
                    }
                }
            }
            // Styles are applied only once every header cell has been filled and merged; the map
            // is keyed by cell, so each cell is styled once.
            Iterator<Map.Entry<INormalCell, String>> iterator = cellStyleMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<INormalCell, String> entry = iterator.next();
                applyStyle(entry.getKey(), entry.getValue(), styleMap);
            }
        }
        return colSize;
    }

    /**
     * 报表默认样式 <- 应用单元格自身样式 <- 应用表格整体样式
     *
     * @param cell
     * @param styleName
     * @param styleMap  包含默认样式及应用到的各个别的单元格样式
     */
    private void applyStyle(INormalCell cell, String styleName, Map<String, Map<String, String>> styleMap) {
        // Resolves each style property through lookupStyle and applies only those found, where
        // "-_-" means no style in the chain defines the key. Colors get a "#" prefix before
        // conversion. Nothing is changed when the map has no "ds" entry.
        String valueString = "";

        Map<String, String> defaultMap = styleMap.get("ds");

        // Without a "ds" style the cell keeps whatever style it already has, including the border
        // style codes below.
        if (defaultMap != null) {
            valueString = lookupStyle(styleMap, styleName, "bC");
            if (!"-_-".equals(valueString)) //设计器生成的
                cell.setBackColor(ReportToXMLUtil.getRAQColorNum("#" + valueString)); //内部单元格的背面色
            valueString = lookupStyle(styleMap, styleName, "vb");
            if (!"-_-".equals(valueString)) //设计器生成的
                cell.setVisible(Boolean.valueOf(valueString)); //是否可见
            valueString = lookupStyle(styleMap, styleName, "fC");
            if (!"-_-".equals(valueString)) //设计器生成的
                cell.setForeColor(ReportToXMLUtil.getRAQColorNum("#" + valueString)); //前景色
            valueString = lookupStyle(styleMap, styleName, "hA");
            if (!"-_-".equals(valueString)) //设计器生成的
                cell.setHAlign(Byte.valueOf(valueString)); //水平方向对齐方式
            valueString = lookupStyle(styleMap, styleName, "vA");
            if (!"-_-".equals(valueString)) //设计器生成的
                cell.setVAlign(Byte.valueOf(valueString)); //垂直方向对齐方式

            valueString = lookupStyle(styleMap, styleName, "idt");
            if (!"-_-".equals(valueString)) //设计器生成的
                cell.setIndent(Float.valueOf(valueString)); //空格缩进
            valueString = lookupStyle(styleMap, styleName, "fN");
            if (!"-_-".equals(valueString)) //设计器生成的
                cell.setFontName(valueString); //字体名称
            valueString = lookupStyle(styleMap, styleName, "fS");
            if (!"-_-".equals(valueString)) //设计器生成的
                cell.setFontSize(Short.valueOf(valueString)); //字号大小
            valueString = lookupStyle(styleMap, styleName, "b");
            if (!"-_-".equals(valueString)) //设计器生成的
                cell.setBold(Boolean.valueOf(valueString)); //是否粗体
            valueString = lookupStyle(styleMap, styleName, "i");
            if (!"-_-".equals(valueString)) //设计器生成的
                cell.setItalic(Boolean.valueOf(valueString)); //是否斜体
            valueString = lookupStyle(styleMap, styleName, "ul");
            if (!"-_-".equals(valueString)) //设计器生成的
                cell.setUnderline(Boolean.valueOf(valueString)); //是否下划线
            valueString = lookupStyle(styleMap, styleName, "mf");
            if (!"-_-".equals(valueString)) //设计器生成的
                cell.setModified(Boolean.valueOf(valueString)); //是否修改过

            // bdC and bdW hold four comma-separated values in top, bottom, left, right order;
            // fewer than four throws ArrayIndexOutOfBoundsException.
            valueString = lookupStyle(styleMap, styleName, "bdC"); //上下左右边框颜色
            if (!"-_-".equals(valueString)) {
                String[] tempArray = valueString.split(",");
                cell.setTBColor(ReportToXMLUtil.getRAQColorNum("#" + tempArray[0]));
                cell.setBBColor(ReportToXMLUtil.getRAQColorNum("#" + tempArray[1]));
                cell.setLBColor(ReportToXMLUtil.getRAQColorNum("#" + tempArray[2]));
                cell.setRBColor(ReportToXMLUtil.getRAQColorNum("#" + tempArray[3]));
            }

            valueString = lookupStyle(styleMap, styleName, "bdT"); //上下左右边框样式
            if (!"-_-".equals(valueString)) {
                //边框样式不应用
            }
            // Each width is parsed with Float.valueOf, so a non-numeric part throws
            // NumberFormatException.
            valueString = lookupStyle(styleMap, styleName, "bdW"); //上下左右边框宽度
            if (!"-_-".equals(valueString)) {
                String[] tempArray = valueString.split(",");
                cell.setTBWidth(Float.valueOf(tempArray[0]));
                cell.setBBWidth(Float.valueOf(tempArray[1]));
                cell.setLBWidth(Float.valueOf(tempArray[2]));
                cell.setRBWidth(Float.valueOf(tempArray[3]));
            }

            valueString = lookupStyle(styleMap, styleName, "dC"); //斜线的颜色
            if (!"-_-".equals(valueString)) {
                cell.setDiagonalColor(ReportToXMLUtil.getRAQColorNum("#" + valueString));
            }
            valueString = lookupStyle(styleMap, styleName, "dS"); //斜线的样式
            if (!"-_-".equals(valueString)) {
                cell.setDiagonalStyle(Byte.valueOf(valueString));
            }
            valueString = lookupStyle(styleMap, styleName, "dW"); //斜线的宽度
            if (!"-_-".equals(valueString)) {
                cell.setDiagonalWidth(Float.valueOf(valueString));
            }

            // The fixed border style code is set on all four edges whenever "ds" exists,
            // regardless of bdT.
            cell.setTBStyle((byte) 83);
            cell.setBBStyle((byte) 83);
            cell.setLBStyle((byte) 83);
            cell.setRBStyle((byte) 83);
        }
    }

    /**
     * 根据默认样式，单元格设置样式，整体样式设置，从高级到低一级获取样式
     *
     * @param styleMap
     * @param styleName
     * @param key
     * @return
     */
    private String lookupStyle(Map<String, Map<String, String>> styleMap, String styleName, String key) {
        // Returns the value from the last style in the chain "ds", then each comma-separated name
        // in styleName, that defines key, or "-_-" when none does.
        String rlt = "-_-"; //返回值
        if ("".equals(styleName)) {
            styleName = "ds"; //默认样式
        } else {
            styleName = "ds" + "," + styleName;
        }
        String[] tempString = styleName.split(",");
        // Later names overwrite earlier ones; example: styleName "s1,s2" checks ds, s1 and s2, so
        // if ds and s2 both define fC, s2's value wins.
        for (int i = 0; i < tempString.length; i++) {
            Map currentMap = styleMap.get(tempString[i]);
            if (currentMap != null && currentMap.containsKey(key)) {
                rlt = (String) currentMap.get(key);
            }
        }
        return rlt;
    }


    /**
     * Fills rows starting at row 1 of the fresh 1x1 definition, combining grouped header cells
     * (element 0) and grouped row cells (element 1) into one row each, merging by cS and rS, then
     * styling. Returns the number of grouped rows, which is 0 when element 1 is empty even if
     * element 0 is not.
     */
    private int fillGroupedRows(ReportDefine reportDefine, Object[] tempsJsonStrings, Map<String, Map<String, String>> styleMap) throws Exception {
        JSONObject jsonObject;
        JSONObject rsObject;
        int rowSize = 0; //行数
        JSONArray rowArrayGroup = null; //多层头数据
        int colSize = 0; //多层头的数据大小
        String groupStr = (String) tempsJsonStrings[0]; //多层头
        // Only the first row's cell count is read here; it adds to the total width of each
        // combined row.
        if (!"".equals(groupStr)) { //存在多层头
            jsonObject = new JSONObject(groupStr);
            rsObject = jsonObject.getJSONObject("rs");
            rowArrayGroup = rsObject.getJSONArray("rs");
            colSize += rowArrayGroup.getJSONObject(0).getJSONArray("cls").length();
        }

        JSONArray rowArray = null; //多层数据
        String jsonStr = (String) tempsJsonStrings[1]; //多层分组
        if (!"".equals(jsonStr)) { //存在多层分组
            jsonObject = new JSONObject(jsonStr);
            rsObject = jsonObject.getJSONObject("rs");
            rowArray = rsObject.getJSONArray("rs");

            //插入行
            rowSize = rowArray.length();
            // Example: 2 grouped header columns and 3 grouped row columns give colSize 5.
            colSize += rowArray.getJSONObject(0).getJSONArray("cls").length();

            //插入列
            reportDefine.addCol((short) (colSize - 1));
            // Growth is by colSize - 1 columns and rowSize - 1 rows because the definition starts
            // as 1x1; example: 5 columns and 4 rows add 4 columns and 3 rows.
            reportDefine.addRow(rowSize - 1);
            //缓存style
            Map<INormalCell, String> cellStyleMap = new HashMap<INormalCell, String>();
            //根据行显示
            for (int i = 0; i < rowSize; i++) {
                // Each combined row holds the header cells for row i followed by the row cells for
                // row i, so JSON index j matches grid column j + 1.
                JSONArray colsArray = null;
                //要不要合并多层表头
                colsArray = mergeRowCells(rowArrayGroup, rowArray, i);

                for (int j = 0; j < colSize; j++) {
                    JSONObject cellObject = colsArray.getJSONObject(j);
                    String dispValue = cellObject.getString("dp");
                    String hyperLinkValue = ""; //链接信息
                    if (cellObject.has("h")) {
                        hyperLinkValue = cellObject.getString("h");
                    }

                    int cSize = cellObject.getInt("cS"); //列
                    int rSize = cellObject.getInt("rS"); //行

                    // Row i + 1 and column j + 1 start from the top-left corner, since this method
                    // runs first on the fresh definition.
                    INormalCell cell = (INormalCell) reportDefine.getCell(i + 1, (short) (j + 1));
                    if (!cell.isMerged()) {
                        cell.setValue(dispValue);
                        cell.setDispValue(dispValue);

                        if (!"".equals(hyperLinkValue)) {
                            cell.setHyperlink(hyperLinkValue);
                        }
                        if (cSize != 1 || rSize != 1) {
                            //cs指定了的合并列，
                            int endCol = (j + cSize) > colSize ? colSize : (j + cSize);
                            int endRow = (i + rSize) > rowSize ? rowSize : (i + rSize);
                            Area area = new Area(i + 1, (short) (j + 1), endRow, (short) endCol);
                            ReportUtils.mergeReport(reportDefine, area);
                            // As in fillTopHeader, the loop skips covered columns, so each
                            // combined row must hold an entry for every grid column.
                            j = j + cSize - 1;
                        }
                        //应用其自身的样式属性
                        String styleName = (cellObject.getString("sN")).trim().equals("") ? "ds" : cellObject.getString("sN");
                        cellStyleMap.put(cell, styleName);
                    }


                }

            }
            // Styles are applied after all grouped cells have been filled and merged, once per
            // cell.
            Iterator<Map.Entry<INormalCell, String>> iterator = cellStyleMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<INormalCell, String> entry = iterator.next();
                applyStyle(entry.getKey(), entry.getValue(), styleMap);
            }
        }
        return rowSize;
    }

    /**
     * With a grouped header, row i's cells are appended to the header's row i array in place, so
     * that header array must have at least as many rows as the row array and is changed by the
     * call. Without one, the row's own cls array is returned.
     */
    private JSONArray mergeRowCells(JSONArray rowArrayGroup, JSONArray rowArray, int i) throws JSONException {
        JSONArray colsArray;
        if (rowArrayGroup != null) {
            colsArray = rowArrayGroup.getJSONObject(i).getJSONArray("cls");
            JSONArray tempArray = rowArray.getJSONObject(i).getJSONArray("cls");
            for (int k = 0; k < tempArray.length(); k++) {
                // put appends at the end, keeping header cells first and row cells after them.
                colsArray.put(tempArray.getJSONObject(k));
            }
        } else {
            colsArray = rowArray.getJSONObject(i).getJSONArray("cls");
        }
        return colsArray;
    }
}
