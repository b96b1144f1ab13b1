/*
 * Builds a pivot-table report model from an exported query result and an XML configuration, then
 * computes it and stores it in the report cache and the HTTP session. save drives the flow. It
 * reads request values and rejects identifiers that contain path separators or ".." segments. It
 * then takes a row count, default style JSON and a positional result array from FastMDAOperate and
 * hands them to createReportDefine. That method lays out data rows (fillDataRows), the block from
 * element 2 (fillHeaderCells) and cell values (fillCellValues), then adds optional title and
 * footer rows. Styles are parsed into a name-to-properties map whose "ds" entry is the base layer
 * that each cell's own style names override. Column widths, row heights, print setup and an
 * optional graph image row are applied before calculation, and .raq/.rat files are written for
 * combine-report calls or when saveFlag is set.
 */
package com.ixrotor;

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
import com.ixrotor.fastreport.FastMDAOperate;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.fastreport.ReportToXMLUtil;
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
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 数据透视表 RAT生成RAQ
 */
public class RATToSession {
  
  public final static boolean ADDRECORDTOTITLEANDFOOT = true;// 将记录数写入标题与标尾
  public final static boolean DONTADDRECORDTOTITLEANDFOOT = false;// 不将记录数写入标题与标尾
  public final static boolean SAVERAQ = true;// 保存生成的raq
  public final static boolean DONTSAVERAQ = false;// 不保存生成的raq
  
  /**
   * The single request this instance serves: the source of every parameter and of the
   * configuration lookup, and the session that receives the built definition.
   */
  private HttpServletRequest request;
  
  public RATToSession(HttpServletRequest request) {
    this.request = request;
  }
  
  /**
   * 生成报表并放入缓存与session中,同时保存为raq文件
   *
   * @param saveFlag 是否保存为raq文件
   * @param isFromPrintFlag 是否来自打印
   * @return 缓存ID
   * @throws Exception 异常
   */
  public String save(boolean saveFlag, boolean isFromPrintFlag) throws Exception {
    /* 返回的缓存ID */
    String cacheID = "";
    // FastRID and reportPath come from the request through Base64Util and are later joined into
    // file paths, which is why both are checked right after reading.
    String FastRID = Base64Util.Base64Decode("FastRID", request);
    String reportPath = Base64Util.Base64Decode("reportPath", request);
    // FastRID is used as a bare file-name part, so any '/' or '\\' rejects it, as does a ".."
    // segment. A null FastRID passes this check.
    if (FastRID != null && (FastRID.indexOf('/') >= 0 || FastRID.indexOf('\\') >= 0 || hasParentSegment(FastRID))) {
      throw new IllegalArgumentException("Invalid FastRID");
    }
    // reportPath may contain separators, but not a segment that is exactly "..". For example
    // "a/../b" is rejected and "a/..b" is accepted.
    if (hasParentSegment(reportPath)) {
      throw new IllegalArgumentException("Invalid reportPath");
    }
    // 组件ID
    String resName = Base64Util.Base64Decode("resName", request);
    // 是否从组合报表中调用
    String isFromCombineReport = request.getParameter("isFromCombineReport");
    // One configuration document feeds both the query in FastMDAOperate and the title, foot,
    // recodeConfig, pageConfig, style and layout values read below.
    FastReportConfig fastConfig = (FastReportConfig) FastPivotReportService.getReportConfigFromManager(request);
    Document configDoc = fastConfig.getDoc();
    FastMDAOperate mdao = new FastMDAOperate(request, configDoc);
    // recordCount is used only for the record-count suffix, which shows recordCount - 1. For
    // example, a row count of 101 prints 100.
    int recordCount = mdao.getRowCount();
    String defualtStyleJson = mdao.genDefaultStyle();
    // The array is positional. 0 holds group rows JSON, 1 holds value rows JSON, 2 is the block
    // laid out by fillHeaderCells, 3 holds cell values and 4 holds style overrides or null.
    Object[] allReaultArray = mdao.execExport();
    Element root = configDoc.getRootElement();
    // recodeConfig is only read when isFromPrintFlag is true, so the element must exist for print
    // calls.
    Element recodeConfig = root.getChild("recodeConfig");
    // 程序运行结果
    IReport ireport = null;
    ReportDefine reportDefine = null;
    OutputStream os = null;
    OutputStream ost = null;
    try {
      /* 前台信息 */
      // 表格名称
      String headTitle = root.getChildText("title");
      String footTitle = root.getChildText("foot");
      // The suffix is added only when printing and isPrintRecod is "yes". Position "top" appends
      // it to the title, "bottom" to the footer, and any other value adds nothing.
      if (isFromPrintFlag && "yes".equals(recodeConfig.getAttributeValue("isPrintRecod"))) {
        if ("top".equals(recodeConfig.getAttributeValue("recodePosition"))) {
          headTitle += ("（" + "记录数：" + (recordCount - 1) + "）");
        } else if ("bottom".equals(recodeConfig.getAttributeValue("recodePosition"))) {
          footTitle += ("（" + "记录数：" + (recordCount - 1) + "）");
        }
      }
      /* 报文件生成和二进制化 */
      // 生成RAQ
      reportDefine =
          createReportDefine(allReaultArray, headTitle, footTitle, defualtStyleJson,
              AloneUtils.getPlatDoc(NGRPathUtils.getFastStyleXMLFilePath(), root.getChildText("style")), true);
      // 导出设置
      ExportConfig exportCfg = new ExportConfig();
      // The definition above is built with typeFlag true, so no corner merge or corner style is
      // applied. The style document from getPlatDoc supplies only the title and footer styles.
      reportDefine.setExportConfig(exportCfg);
      // applyLayout runs after the title and footer rows exist, because it skips row 1 and the
      // last row based on the config's title and foot. It also runs before the graph row is
      // appended, so that row keeps the graph height.
      applyLayout(configDoc, reportDefine);
      /* 页面设置项赋值 */
      Element pageConfig = root.getChild("pageConfig");
      PrintSetup printSetup = new PrintSetup();
      // Every pageConfig attribute must be present and parse as its number type; a missing or bad
      // value throws and save rethrows it.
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
      
      /* 组合报表调用时生成文件 */
      if (isFromCombineReport != null && "1".equals(isFromCombineReport)) {
        Engine eng = new Engine(reportDefine, new Context());
        ireport = eng.calc();
        // 写出到文件
        IDataWriter dw = IOManagerUtils.getWriter();
        os = dw.getOutputStream(reportPath + FastRID + ".raq");
        ReportUtils.write(os, reportDefine);
        ost = dw.getOutputStream(reportPath + FastRID + ".rat");
        ReportUtils.write(ost, ireport);
      }
      if (saveFlag) {
        // 写出到文件
        IDataWriter dw = IOManagerUtils.getWriter();
        // If the combine-report branch already opened os, it is closed before os is reused for
        // this .raq. ost stays open until the finally block.
        if (os != null) {
          os.close();
        }
        os = dw.getOutputStream(reportPath + "/" + FastRID + ".raq");
        ReportUtils.write(os, reportDefine);
      }
      // graph
      Map<String, Integer> data = this.readGraphSize(FastRID);
      // readGraphSize returns an empty map when no graph XML exists or reading fails. The graph
      // row is therefore added only when both sizes were read and the conf_graphIntoRaq property
      // is "1".
      if (data.size() > 0) {
        int width = data.get("width");
        int height = data.get("height");
        if ("1".equals(ReadConfInfo.getPropery("conf_graphIntoRaq"))) {
          addGraphRow(request, reportDefine, FastRID, width, height);// 曲线图插进RAQ
        }
      }
      /* 以下是一些报表计算过程，将计算好的报表放入缓存与session中 */
      // 表达式解析计算报表
      Engine eng = new Engine(reportDefine, new Context());
      // This calculation uses the final definition, including title, footer, layout, print setup
      // and any graph row. The computed report is cached under resName, and the definition is put
      // in the session under the same name.
      ireport = eng.calc();
      ReportCache cache = CacheManager.getInstance().cacheReport(resName, ireport);
      cacheID = cache.getId();
      // 放入session
      request.getSession().setAttribute(resName, reportDefine);
    } catch (Exception e) {
      // Failures are printed and rethrown as a plain Exception carrying only the message, so the
      // caller loses the original type. The "error:" cacheID is not returned on this path.
      e.printStackTrace();
      cacheID = "error:" + e.getMessage();
      throw new Exception(e.getMessage());
    } finally {
      // 写到磁盘后，将流关闭
      if (os != null)
        try {
          // Both streams are closed here on success and failure alike; a close error is only
          // printed, so it cannot hide the exception from the try block.
          os.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      if (ost != null)
        try {
          ost.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
    }
    // The cache id from CacheManager, which the caller uses to find the computed report.
    return cacheID;
  }
  
  /**
   * 根据配置报文件和数据文件创建模型文件
   *
   * @param allReaultArray   结果数组
   * @param headTitle        标题
   * @param footTitle        脚
   * @param defualtStyleJson 默认样式json
   * @param fileDoc          配置文件
   * @param typeFlag         为false时合并左上角并设置样式
   * @return 报表模型
   * @throws Exception 异常
   */
  private ReportDefine createReportDefine(Object[] allReaultArray, String headTitle, String footTitle,
      String defualtStyleJson, Document fileDoc, boolean typeFlag) throws Exception {
    // The model starts as a 1x1 grid. fillDataRows grows it to the data block, fillHeaderCells
    // then inserts or appends its block, and fillCellValues writes values at the resulting
    // offsets.
    ReportDefine rlt = new ReportDefine2(1, 1);
    rlt.setUnit((byte) 0);
    // A null element 4 becomes "", which parseStyleMap treats as having no overrides.
    Map<String, Map<String, String>> styleMap = parseStyleMap(defualtStyleJson, allReaultArray[4] == null ? ""
        : (String) allReaultArray[4]);
    // rowStart is the number of value rows from element 1, or 0 when that JSON is empty.
    int rowStart = fillDataRows(rlt, allReaultArray, styleMap);
    int colStart = 0;
    // fillHeaderCells runs only when element 2 is non-empty and its rs.rs array has at least one
    // row. Otherwise colStart stays 0 and fillCellValues places values from column 1.
    if (!"".equals(allReaultArray[2])) {
      JSONObject jsonObject = new JSONObject((String) allReaultArray[2]);
      JSONObject rsObject = jsonObject.getJSONObject("rs");
      JSONArray rowArray = rsObject.getJSONArray("rs");
      
      if (rowArray.length() > 0) {
        colStart = fillHeaderCells(rlt, allReaultArray, styleMap);
      }
    }
    // Values land at row rowStart + i + 1 and column colStart + j + 1, which puts them below and
    // to the right of the blocks already placed.
    fillCellValues(rlt, allReaultArray[3], rowStart, colStart, styleMap);
    // With typeFlag false, the area from (1,1) to (rowStart, colStart) is merged into one corner
    // cell and styled from the Corner element.
    if (!typeFlag) {
      Area area = new Area(1, (short) 1, rowStart, (short) colStart);
      ReportUtils.mergeReport(rlt, area);
      // 给左上角一个样式
      applyCornerStyle(rlt.getCell(1, (short) 1), fileDoc);
    }
    // colStart is reset to 1 so the title and footer start at column 1. The second merge then
    // spans from column 1 to the last column; for example, a 5-column model gets one merged cell
    // across columns 1 to 5.
    colStart = 1;
    /* 标题操作 */
    if (!"".equals(headTitle)) {
      // insertRow(1) shifts every existing row down by one, so the title becomes row 1.
      rlt.insertRow(1);
      Area headArea = new Area(1, (short) 1, 1, (short) colStart);
      ReportUtils.mergeReport(rlt, headArea);
      headArea = new Area(1, (short) colStart, 1, rlt.getColCount());
      ReportUtils.mergeReport(rlt, headArea);
      rlt.getCell(1, (short) colStart).setValue(headTitle);
      // 给报表标题一个样式
      applyTitleStyle(rlt.getCell(1, (short) colStart), fileDoc);
    }
    /* 尾操作 */
    if (!"".equals(footTitle)) {
      // The footer is appended as the new last row, and getRowCount after addRow gives its index.
      rlt.addRow();
      Area footArea = new Area(rlt.getRowCount(), (short) 1, rlt.getRowCount(), (short) colStart);
      ReportUtils.mergeReport(rlt, footArea);
      footArea = new Area(rlt.getRowCount(), (short) colStart, rlt.getRowCount(), rlt.getColCount());
      ReportUtils.mergeReport(rlt, footArea);
      rlt.getCell(rlt.getRowCount(), (short) colStart).setValue(footTitle);
      // 给报表标尾一个样式
      applyFootStyle(rlt.getCell(rlt.getRowCount(), (short) colStart), fileDoc);
    }
    return rlt;
  }
  
  /**
   * 解析以RAT的json样式描述
   *
   * @param defaultStyleJson 默认样式json数组
   * @param updateStyleJson  更新样式json数组
   * @return 样式Map
   * @throws Exception 异常
   */
  private Map<String, Map<String, String>> parseStyleMap(String defaultStyleJson, String updateStyleJson)
      throws Exception {
    // Entries are keyed by each JSON object's "name". An override entry with the same name
    // replaces the whole default property map instead of merging keys into it.
    Map<String, Map<String, String>> rlt = new HashMap<String, Map<String, String>>();
    // 默认json对象
    JSONArray defaultJsonArray = new JSONObject(defaultStyleJson).getJSONArray("sns");
    JSONObject jsObject = null;
    for (int i = 0; i < defaultJsonArray.length(); i++) {
      jsObject = defaultJsonArray.getJSONObject(i);
      Map<String, String> propMap = new HashMap<String, String>();
      String name = jsObject.getString("name");
      copyStyleProps(jsObject, propMap);
      rlt.put(name, propMap);
    }
    // 更新的样式
    if (!"".equals(updateStyleJson)) {
      JSONArray updateJsonArray = new JSONObject(updateStyleJson).getJSONArray("sns");
      for (int i = 0; i < updateJsonArray.length(); i++) {
        jsObject = updateJsonArray.getJSONObject(i);
        Map<String, String> propMap = new HashMap<String, String>();
        String name = jsObject.getString("name");
        copyStyleProps(jsObject, propMap);
        rlt.put(name, propMap);
      }
    }
    return rlt;
  }
  
  /**
   * 给报表标题一个样式
   *
   * @param cell 标题单元格
   * @param doc  配置文件
   */
  private void applyTitleStyle(INormalCell cell, Document doc) {
    Element headElement = doc.getRootElement().getChild("Title");
    // applyStyleFromElement needs fontSize to parse as a short. It sets bold only for "bold" and
    // italic for any fontStyle other than "normal", including a missing one.
    applyStyleFromElement(cell, headElement);
  }
  
  /**
   * 给出元素，以及单元格,然后填充样式
   *
   * @param headElement 主页中选择的样式元素
   * @param cell        单元格
   * @throws NumberFormatException 异常
   */
  private void applyStyleFromElement(INormalCell cell, Element headElement) throws NumberFormatException {
    // 字体
    cell.setFontName(headElement.getAttributeValue("fontFamily"));
    // 字号
    cell.setFontSize(Short.valueOf(headElement.getAttributeValue("fontSize")));
    // 字体颜色
    cell.setForeColor(ReportToXMLUtil.getRAQColorNum(headElement.getAttributeValue("color")));
    // 加粗
    cell.setBold("bold".equalsIgnoreCase(headElement.getAttributeValue("fontWeight")));
    // 斜体
    cell.setItalic(!"normal".equalsIgnoreCase(headElement.getAttributeValue("fontStyle")));
    // 左右对齐
    byte hAlign = (byte) 0xd1;
    // A textAlign other than "left" or "right", including a missing one, keeps the default value
    // 0xd1.
    if ("left".equalsIgnoreCase(headElement.getAttributeValue("textAlign"))) {
      hAlign = (byte) 0xd0;
    } else if ("right".equalsIgnoreCase(headElement.getAttributeValue("textAlign"))) {
      hAlign = (byte) 0xd2;
    } else {
      hAlign = (byte) 0xd1;
    }
    cell.setHAlign(hAlign);
    // 上下对齐
    byte vAlign = (byte) 0xe1;
    // Same pattern for verticalAlign: only "top" and "bottom" change the default value 0xe1.
    if ("top".equalsIgnoreCase(headElement.getAttributeValue("verticalAlign"))) {
      vAlign = (byte) 0xe0;
    } else if ("bottom".equalsIgnoreCase(headElement.getAttributeValue("verticalAlign"))) {
      vAlign = (byte) 0xe2;
    } else {
      vAlign = (byte) 0xe1;
    }
    cell.setVAlign(vAlign);
    // 背景色
    cell.setBackColor(ReportToXMLUtil.getRAQColorNum(headElement.getAttributeValue("backgroundColor")));
    // 填充边框颜色
    int borderColor = ReportToXMLUtil.getRAQColorNum(headElement.getAttributeValue("borderColor"));
    
    // All four sides share one border colour, and each side gets the fixed border style value
    // 5*16+3, which is 83.
    cell.setTBColor(borderColor);
    cell.setBBColor(borderColor);
    cell.setLBColor(borderColor);
    cell.setRBColor(borderColor);
    // 填充边框样式，直接5*16+3
    cell.setTBStyle((byte) (5 * 16 + 3));
    cell.setBBStyle((byte) (5 * 16 + 3));
    cell.setLBStyle((byte) (5 * 16 + 3));
    cell.setRBStyle((byte) (5 * 16 + 3));
  }
  
  /**
   * 读取曲线图的宽和高
   *
   * @param fastId    fastId
   * @return map-width和height
   */
  private Map<String, Integer> readGraphSize(String fastId) {
    // The file looked for is the fast-report raq path plus fastId + "_graph.xml". Width and height
    // are parsed as floats and rounded, so "300.6" becomes 301.
    Map<String, Integer> data = new HashMap<String, Integer>();
    IDataWriter dw = null;
    try {
      dw = IOManagerUtils.getWriter();
      // 判断一下是否有_graph.xml
      if (dw.fileExists(NGRPathUtils.getFastReportRaqFilePath() + fastId + "_graph.xml")) {
        Element root = readGraphXml(NGRPathUtils.getFastReportRaqFilePath() + fastId + "_graph.xml");
        Element graphInfo = root.getChild("graphInfo");
        int width = Math.round(Float.parseFloat(graphInfo.getChildText("width")));
        int height = Math.round(Float.parseFloat(graphInfo.getChildText("height")));
        // Both puts follow both parses, so the map holds either both sizes or neither. That is why
        // save can read "width" and "height" once size is above 0.
        data.put("width", width);
        data.put("height", height);
      }
    } catch (Exception e) {
      // Any failure, including a missing graphInfo child, is printed and yields the empty map, so
      // a missing or broken graph file never stops save.
      e.printStackTrace();
      // 错误不允许外抛
      return data;
    } finally {
      if (dw != null) {
        // The writer obtained only for fileExists is closed on every path.
        dw.close();
      }
    }
    return data;
  }
  
  /**
   * 读取xml配置文件
   *
   * @param filePath 文件路径
   * @return 元素
   * @throws Exception 异常
   */
  private Element readGraphXml(String filePath) throws Exception {
    Element rlt = null;
    IDataReader reader = IOManagerUtils.getReader();
    InputStream is = null;
    try {
      is = reader.getInputStream(filePath);
      // The builder is non-validating, with external entity and external DTD loading turned off,
      // so only the file's own content is parsed.
      SAXBuilder builder = new SAXBuilder(false);
      // 禁止外部实体
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // The stream is wrapped as a UTF-8 reader, so the bytes are decoded as UTF-8 whatever
      // encoding the XML declaration names.
      Document doc = builder.build(new InputStreamReader(is, "UTF-8"));
      rlt = doc.getRootElement();
    } finally {
      if (is != null) {
        try {
          // The reader is closed before the stream. An IOException from either is printed, not
          // thrown, so a parsed root is still returned.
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
   * 添加图像行
   *
   * @param request     http请求
   * @param reportDefine 报表配置
   * @param fileName    文件名称
   * @param width       宽度
   * @param height      高度
   * @throws Exception 异常
   */
  private void addGraphRow(HttpServletRequest request, ReportDefine reportDefine, String fileName, float width,
      float height) throws Exception {
    // Appends a row below everything else, so it must run after the title and footer have been
    // added. Its height is the graph height, and its first cell is merged across all columns.
    reportDefine.addRow();
    reportDefine.setUnit((byte) 0);
    IRowCell grapRow = reportDefine.getRowCell(reportDefine.getRowCount());
    // 设置行高
    grapRow.setRowHeight(height);
    INormalCell graphCell = reportDefine.getCell(reportDefine.getRowCount(), (short) 1);
    graphCell.setMergedArea(new Area(reportDefine.getRowCount(), (short) 1, reportDefine.getRowCount(), reportDefine
        .getColCount()));
    // 设置单元格类型为图片
    graphCell.setCellType((byte) 193);
    // The stored file name may carry more than FastRID, so it is resolved from the graph
    // directory. If nothing matches, fileName stays FastRID and the image path uses it unchanged.
    fileName = findGraphFileName(PathUtils.getGezRealPath(request, NGRPathUtils.getFastGraphPath()), fileName);
    String imagePath = NGRPathUtils.getFastGraphPath() + fileName;
    graphCell.setValue(imagePath);
  }
  
  /**
   * 对报表的布局进行设置
   *
   * @param configDoc    配置文件
   * @param reportDefine 报表配置
   */
  private void applyLayout(Document configDoc, ReportDefine reportDefine) {
    
    Element root = configDoc.getRootElement();
    
    // 列宽
    String colWidthArrayString = root.getChildText("colWidthArrayString");
    if (colWidthArrayString == null) {
      colWidthArrayString = "";
    }
    // colWidthArrayString is a comma-separated list by column: entry i sets column i + 1, and a
    // blank or missing entry falls back to colWidth, which is 99 if unset. For example, "80,,120"
    // on 4 columns gives widths 80, 99, 120 and 99.
    String[] colWidthArray = colWidthArrayString.split(",");
    String colWidthStr = root.getChildText("colWidth");
    int colWidth = 99;
    if (colWidthStr != null && !"".equals(colWidthStr)) {
      colWidth = Integer.parseInt(colWidthStr);
    }
    for (int i = 0; i < reportDefine.getColCount(); i++) {
      if (i < colWidthArray.length && !"".equals(colWidthArray[i])) {
        reportDefine.getColCell((short) (i + 1)).setColWidth(Float.valueOf(colWidthArray[i]));
      } else {
        reportDefine.getColCell((short) (i + 1)).setColWidth(colWidth);
      }
    }
    
    // 下面为行高操作
    int startIndex = 0;
    // Heights apply to rows startIndex + 1 through endIndex. For example, 10 rows with both title
    // and foot set give rows 2 to 9 the height, and rows 1 and 10 keep theirs.
    int endIndex = reportDefine.getRowCount();
    String headTitle = root.getChildText("title");
    String footTitle = root.getChildText("foot");
    // A null title from getChildText is also not equal to "", so a missing title element skips row
    // 1 as well.
    if (!"".equals(headTitle)) {
      startIndex = 1;
    }
    
    if (!"".equals(footTitle)) {
      endIndex -= 1;
    }
    
    String rowHeightStr = root.getChildText("rowHeight");
    // The row height defaults to 32 when the rowHeight element is missing or empty; a non-numeric
    // value throws NumberFormatException.
    int rowHeight = 32;
    if (rowHeightStr != null && !"".equals(rowHeightStr)) {
      rowHeight = Integer.parseInt(rowHeightStr);
    }
    
    for (int i = startIndex; i < endIndex; i++) {
      reportDefine.getRowCell(i + 1).setRowHeight(rowHeight);
    }
    
  }
  
  /**
   * 根据文件名前缀从路径中查找图片文件名
   *
   * @param imagePath 图片目录
   * @param fileName  文件名
   * @return 找到的文件名，找不到时为原文件名
   */
  private String findGraphFileName(String imagePath, String fileName) {
    File file = new File(imagePath);
    // Only names ending in "_graph.png" are listed.
    File[] files = file.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        if (name.endsWith("_graph.png")) {
          return true;
        }
        return false;
      }
    });
    for (File pngFile : files) {
      // The part before the suffix is decoded through Base64Util and compared with fileName as a
      // prefix. The first match is re-encoded with the suffix and returned. When several files
      // match, the order returned by listFiles decides which one wins.
      String pngFileName = Base64Util.Base64Decode(pngFile.getName().replace("_graph.png", ""));
      if (pngFileName.startsWith(fileName)) {
        fileName = Base64Util.Base64Encode(pngFileName) + "_graph.png";
        break;
      }
    }
    return fileName;
  }
  
  /**
   * 从json中解析出属性
   *
   * @param jsObject json对象
   * @param propMap  属性map
   * @throws Exception error
   */
  private void copyStyleProps(JSONObject jsObject, Map<String, String> propMap) throws Exception {
    // Copies only the listed keys that are present, as strings. Absent keys stay absent, so
    // lookupStyleValue can fall back to an earlier layer.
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
    if (jsObject.has("idt")) {
      propMap.put("idt", jsObject.getString("idt"));
    }
    if (jsObject.has("fN")) {
      propMap.put("fN", jsObject.getString("fN"));
    }
    if (jsObject.has("fS")) {
      propMap.put("fS", jsObject.getString("fS"));
    }
    if (jsObject.has("b")) {
      propMap.put("b", jsObject.getString("b"));
    }
    if (jsObject.has("i")) {
      propMap.put("i", jsObject.getString("i"));
    }
    if (jsObject.has("ul")) {
      propMap.put("ul", jsObject.getString("ul"));
    }
    if (jsObject.has("mf")) {
      propMap.put("mf", jsObject.getString("mf"));
    }
    if (jsObject.has("bdC")) {
      propMap.put("bdC", jsObject.getString("bdC"));
    }
    if (jsObject.has("bdT")) {
      propMap.put("bdT", jsObject.getString("bdT"));
    }
    if (jsObject.has("bdW")) {
      propMap.put("bdW", jsObject.getString("bdW"));
    }
    if (jsObject.has("dC")) {
      propMap.put("dC", jsObject.getString("dC"));
    }
    if (jsObject.has("dS")) {
      propMap.put("dS", jsObject.getString("dS"));
    }
    if (jsObject.has("dW")) {
      propMap.put("dW", jsObject.getString("dW"));
    }
  }
  
  /**
   * 给报表表脚一个样式
   *
   * @param cell 表尾单元格
   * @param doc  配置报文件
   */
  private void applyFootStyle(INormalCell cell, Document doc) {
    // Like Title and Corner, the Foot element comes from the style document chosen by the config's
    // style name, not from the report configuration.
    Element footElement = doc.getRootElement().getChild("Foot");
    applyStyleFromElement(cell, footElement);
  }
  
  /**
   * 给报表左上角一个样式
   *
   * @param cell 角单元格
   * @param doc  配置报文件
   */
  private void applyCornerStyle(INormalCell cell, Document doc) {
    // Used only when createReportDefine is called with typeFlag false.
    Element cornerElement = doc.getRootElement().getChild("Corner");
    applyStyleFromElement(cell, cornerElement);
  }
  
  /**
   * 填充报表 json填充单元格值
   *
   * @param reportDefine 报表模型
   * @param jsonStr      数据json字符串或数组
   * @param rowStart     开始行
   * @param colStart     开始列
   * @param styleMap     样式Map
   * @throws Exception error
   */
  private void fillCellValues(ReportDefine reportDefine, Object jsonStr, int rowStart, int colStart,
      Map<String, Map<String, String>> styleMap) throws Exception {
    
    String[] dataArray = null;
    int rowSize = 0;
    int colSize = 0;
    
    // Element 3 takes one of two forms. It is either an array whose index 3 is a String[] of JSON
    // rows, each with a "cls" array, or a single JSON string whose rs.rs[0].cls is the only row.
    // The column count comes from the first row in both cases.
    if (!(jsonStr instanceof String)) {
      Object[] jsonArray = ((Object[]) jsonStr);
      dataArray = (String[]) jsonArray[3];
      rowSize = dataArray.length;
      colSize = new JSONObject(dataArray[0]).getJSONArray("cls").length();
    } else {
      dataArray = new String[] { (String) jsonStr };
      rowSize = dataArray.length;
      colSize =
          new JSONObject(dataArray[0]).getJSONObject("rs").getJSONArray("rs").getJSONObject(0).getJSONArray("cls")
              .length();
    }
    // 在原有基础上添加记录
    if (colStart == 0 && (reportDefine.getColCount() != 1 || reportDefine.getRowCount() != 1 || reportDefine.getCell(1, (short) 1).getValue() != null)) {
      reportDefine.addRow(rowSize);
    }
    JSONArray colsArray = null;
    String name = null;
    String hyperLinkValue = "";
    JSONObject cellObject = null;
    INormalCell cell = null;
    String styleName;
    for (int i = 0; i < rowSize; i++) {
      colsArray = null;
      if (!(jsonStr instanceof String)) {
        colsArray = new JSONObject(dataArray[i]).getJSONArray("cls");
      } else {
        colsArray =
            new JSONObject(dataArray[i]).getJSONObject("rs").getJSONArray("rs").getJSONObject(0)
                .getJSONArray("cls");
      }
      
      for (int j = 0; j < colSize; j++) {
        cellObject = colsArray.getJSONObject(j);
        name = cellObject.getString("dp");
        hyperLinkValue = "";
        if (cellObject.has("h")) {
          hyperLinkValue = cellObject.getString("h");
        }
        // For example, rowStart 3 and colStart 2 put value (0,0) at row 4, column 3.
        cell = reportDefine.getCell(rowStart + i + 1, (short) (colStart + j + 1));
        cell.setValue(name);
        if (!"".equals(hyperLinkValue)) {
          cell.setHyperlink(hyperLinkValue);
        }
        // Every value cell gets the "_blank" target window, whether or not it has a hyperlink.
        cell.setHyperlinkWindow("_blank");
        // 获取其中的样式
        styleName = "".equals(cellObject.getString("sN").trim()) ? "ds" : cellObject.getString("sN");
        applyStyle(cell, styleName, styleMap);
      }// for
    }// for
  }
  
  /**
   * 填充表头文本,单元格样式最后统一处理
   *
   * @param reportDefine     报表模型
   * @param tempsJsonStrings 数据json字符串数组
   * @param styleMap         样式Map
   * @return 表头列数
   * @throws Exception error
   */
  private int fillHeaderCells(ReportDefine reportDefine, Object[] tempsJsonStrings,
      Map<String, Map<String, String>> styleMap) throws Exception {
    int colSize = 0;// 全部列数
    String jsonStr = (String) tempsJsonStrings[2];
    // 如果为空，则不进行填充，否则在下面进行填充
    if (!"".equals(jsonStr)) {
      JSONObject jsonObject = new JSONObject(jsonStr);
      JSONObject rsObject = jsonObject.getJSONObject("rs");
      JSONArray rowArray = rsObject.getJSONArray("rs");
      int rowSize = rowArray.length();
      colSize = rowArray.getJSONObject(0).getJSONArray("cls").length();
      JSONArray colsArray = null;
      String dispValue = null;
      String hyperLinkValue = "";
      JSONObject cellObject = null;
      int cSize = 0;
      int rSize = 0;
      INormalCell cell = null;
      // oldRowCount is taken before rows are added, so this block starts directly below the rows
      // already present.
      int oldRowCount = reportDefine.getRowCount();
      String groupStr = (String) tempsJsonStrings[0];
      // With no group JSON, colSize columns are inserted at the left so this block sits before the
      // value columns. With a group JSON, no columns are inserted.
      if ("".equals(groupStr)) {
        reportDefine.insertCol((short) 1, (short) colSize);
      }
      
      // 添加行
      reportDefine.addRow(rowSize);
      // 将style放入一个map中，最后进行逐个设置
      Map<INormalCell, String> cellStyleMap = new HashMap<INormalCell, String>();
      for (int i = 0; i < rowSize; i++) {
        colsArray = rowArray.getJSONObject(i).getJSONArray("cls");
        for (int j = 0; j < colSize; j++) {
          cellObject = colsArray.getJSONObject(j);
          dispValue = cellObject.getString("dp");// 获取显示值
          hyperLinkValue = "";
          if (cellObject.has("h")) {
            hyperLinkValue = cellObject.getString("h");
          }
          cSize = cellObject.getInt("cS");
          rSize = cellObject.getInt("rS");
          cell = reportDefine.getCell(oldRowCount + i + 1, (short) (j + 1));
          // Cells already covered by an earlier merge are skipped, so their dp, link and style are
          // dropped.
          if (!cell.isMerged()) {
            cell.setValue(dispValue);
            if (!"".equals(hyperLinkValue)) {
              cell.setHyperlink(hyperLinkValue);
            }
            // 设置合并项
            if (!(cSize == 1 && rSize == 1)) {
              // The merge area is clipped to this block. For example, with colSize 4, j = 2 and cS
              // = 3 the end column is 4, not 5, and the end row cannot pass rowSize + oldRowCount.
              int endCol = (j + cSize) > colSize ? colSize : (j + cSize);
              int endRow = (oldRowCount + i + rSize) > (rowSize + oldRowCount) ? (rowSize + oldRowCount)
                  : (oldRowCount + i + rSize);
              Area area = new Area(oldRowCount + i + 1, (short) (j + 1), endRow, (short) (endCol));
              ReportUtils.mergeReport(reportDefine, area);
              // Moving j past the spanned columns means that, after the loop's j++, the next cell
              // visited is column j + cS.
              j = j + cSize - 1;
            }
            // 获取其中的样式
            String styleName = "".equals(cellObject.getString("sN").trim()) ? "ds" : cellObject.getString("sN");
            // 处理数据列的style，放在Map中等待应用到单元格
            cellStyleMap.put(cell, styleName);
          }
        }// for
      }// for
       // 处理style
      for (Map.Entry<INormalCell, String> entry : cellStyleMap.entrySet()) {
        // Styles are applied only after every merge is done. Each entry touches just its own cell,
        // so the HashMap's iteration order does not change the result.
        applyStyle(entry.getKey(), entry.getValue(), styleMap);
      }
    }
    return colSize;
  }
  
  /**
   * 将从服务器端得到的数据转换成单元格的样式
   *
   * @param cell     单元格
   * @param styleStr 样式字符串
   * @param styleMap 样式Map
   */
  private void applyStyle(INormalCell cell, String styleStr, Map<String, Map<String, String>> styleMap) {
    // Without a "ds" entry nothing is applied at all, even when the named style exists in the map.
    Map<String, String> defaultMap = styleMap.get("ds");
    if (defaultMap == null) {
      return;
    } else {
      String valueString = null;
      // 背景色
      valueString = lookupStyleValue(styleMap, styleStr, "bC");
      // "-_-" is the marker lookupStyleValue returns when no layer defines the key, so that
      // property is left as it is.
      if (!"-_-".equals(valueString)) {
        // Colours are stored without '#', so the prefix is added before conversion.
        cell.setBackColor(ReportToXMLUtil.getRAQColorNum("#" + valueString));
      }
      // 是否显示
      valueString = lookupStyleValue(styleMap, styleStr, "vb");
      if (!"-_-".equals(valueString)) {
        cell.setVisible(Boolean.valueOf(valueString));
      }
      // 字体色
      valueString = lookupStyleValue(styleMap, styleStr, "fC");
      if (!"-_-".equals(valueString)) {
        cell.setForeColor(ReportToXMLUtil.getRAQColorNum("#" + valueString));
      }
      // 水平对齐
      valueString = lookupStyleValue(styleMap, styleStr, "hA");
      if (!"-_-".equals(valueString)) {
        // hA and vA hold numeric byte codes that are passed straight through, unlike
        // applyStyleFromElement, which maps words to codes.
        cell.setHAlign(Byte.valueOf(valueString));
      }
      // 竖直对齐
      valueString = lookupStyleValue(styleMap, styleStr, "vA");
      if (!"-_-".equals(valueString)) {
        cell.setVAlign(Byte.valueOf(valueString));
      }
      // 缩进
      valueString = lookupStyleValue(styleMap, styleStr, "idt");
      if (!"-_-".equals(valueString)) {
        cell.setIndent(Float.valueOf(valueString));
      }
      // 字体
      valueString = lookupStyleValue(styleMap, styleStr, "fN");
      if (!"-_-".equals(valueString)) {
        cell.setFontName(valueString);
      }
      // 字号
      valueString = lookupStyleValue(styleMap, styleStr, "fS");
      if (!"-_-".equals(valueString)) {
        cell.setFontSize(Short.valueOf(valueString));
      }
      // 是否加粗
      valueString = lookupStyleValue(styleMap, styleStr, "b");
      if (!"-_-".equals(valueString)) {
        cell.setBold(Boolean.valueOf(valueString));
      }
      // 是否倾斜
      valueString = lookupStyleValue(styleMap, styleStr, "i");
      if (!"-_-".equals(valueString)) {
        cell.setItalic(Boolean.valueOf(valueString));
      }
      // 是否下划线
      valueString = lookupStyleValue(styleMap, styleStr, "ul");
      if (!"-_-".equals(valueString)) {
        cell.setUnderline(Boolean.valueOf(valueString));
      }
      // 是否被修改过
      valueString = lookupStyleValue(styleMap, styleStr, "mf");
      if (!"-_-".equals(valueString)) {
        cell.setModified(Boolean.valueOf(valueString));
      }
      // 边框颜色
      valueString = lookupStyleValue(styleMap, styleStr, "bdC");
      if (!"-_-".equals(valueString)) {
        // bdC and bdW each hold four comma-separated values in top, bottom, left, right order.
        // Fewer than four values throws ArrayIndexOutOfBoundsException.
        String[] tempArray = valueString.split(",");
        cell.setTBColor(ReportToXMLUtil.getRAQColorNum("#" + tempArray[0]));
        cell.setBBColor(ReportToXMLUtil.getRAQColorNum("#" + tempArray[1]));
        cell.setLBColor(ReportToXMLUtil.getRAQColorNum("#" + tempArray[2]));
        cell.setRBColor(ReportToXMLUtil.getRAQColorNum("#" + tempArray[3]));
      }
      // 边框类型
      valueString = lookupStyleValue(styleMap, styleStr, "bdT");
      if (!"-_-".equals(valueString)) {
      }
      // 边框宽度
      valueString = lookupStyleValue(styleMap, styleStr, "bdW");
      if (!"-_-".equals(valueString)) {
        String[] tempArray = valueString.split(",");
        cell.setTBWidth(Float.valueOf(tempArray[0]));
        cell.setBBWidth(Float.valueOf(tempArray[1]));
        cell.setLBWidth(Float.valueOf(tempArray[2]));
        cell.setRBWidth(Float.valueOf(tempArray[3]));
      }
      // 斜线颜色
      valueString = lookupStyleValue(styleMap, styleStr, "dC");
      if (!"-_-".equals(valueString)) {
        cell.setDiagonalColor(ReportToXMLUtil.getRAQColorNum("#" + valueString));
      }
      // 斜线位置
      valueString = lookupStyleValue(styleMap, styleStr, "dS");
      if (!"-_-".equals(valueString)) {
        cell.setDiagonalStyle(Byte.valueOf(valueString));
      }
      // 斜线宽度
      valueString = lookupStyleValue(styleMap, styleStr, "dW");
      if (!"-_-".equals(valueString)) {
        cell.setDiagonalWidth(Float.valueOf(valueString));
      }
      // 设置好边框类型
      cell.setTBStyle((byte) (5 * 16 + 3));
      cell.setBBStyle((byte) (5 * 16 + 3));
      cell.setLBStyle((byte) (5 * 16 + 3));
      cell.setRBStyle((byte) (5 * 16 + 3));
    }
    
  }
  
  /**
   * 从样式组中查找样式
   *
   * @param styleMap  样式Map
   * @param styleName 样式名称
   * @param key       key
   * @return 样式value
   */
  private String lookupStyleValue(Map<String, Map<String, String>> styleMap, String styleName, String key) {
    // The search checks "ds" first, then each comma-separated name in styleName, and the last
    // layer that defines key wins. For example, "h1,red" with bC in both ds and red returns red's
    // bC. A name missing from styleMap is skipped.
    String rlt = "-_-";
    styleName = "".equals(styleName) ? "ds" : "ds," + styleName;
    String[] tempString = styleName.split(",");
    for (int i = 0; i < tempString.length; i++) {
      Map<String, String> currentMap = styleMap.get(tempString[i]);
      if (currentMap != null && currentMap.containsKey(key)) {
        rlt = currentMap.get(key);
      }
    }
    return rlt;
  }
  
  /**
   * 填充数据行 从A列开始使用
   *
   * @param reportDefine     报表模型
   * @param tempsJsonStrings 返回的结果json字符串数组
   * @param styleMap         样式Map
   * @return 填充的行数
   * @throws Exception error
   */
  private int fillDataRows(ReportDefine reportDefine, Object[] tempsJsonStrings, Map<String, Map<String, String>> styleMap)
      throws Exception {
    int rowSize = 0;
    JSONArray rowArrayGroup = null;
    int colSize = 0;
    // Group columns come from element 0 and value columns from element 1. Both are placed from A1
    // with group columns first, and the group column count is taken from the first group row.
    String groupStr = (String) tempsJsonStrings[0];
    if (!"".equals(groupStr)) {// 前提要保证分组在前，数值在后 不为空进行处理
      JSONObject jsonObject = new JSONObject(groupStr);
      JSONObject rsObject = jsonObject.getJSONObject("rs");
      rowArrayGroup = rsObject.getJSONArray("rs");
      colSize = colSize + rowArrayGroup.getJSONObject(0).getJSONArray("cls").length();
    }
    String jsonStr = (String) tempsJsonStrings[1];
    // 为空则跳过
    if (!"".equals(jsonStr)) {
      JSONObject jsonObject = new JSONObject(jsonStr);
      JSONObject rsObject = jsonObject.getJSONObject("rs");
      JSONArray rowArray = rsObject.getJSONArray("rs");
      // The row count comes only from element 1. Group rows are read with the same index, so the
      // group JSON needs at least that many rows.
      rowSize = rowArray.length();
      colSize = colSize + rowArray.getJSONObject(0).getJSONArray("cls").length();
      JSONArray colsArray = null;
      String dispValue = null;
      String hyperLinkValue = "";
      JSONObject cellObject = null;
      int cSize = 0;
      int rSize = 0;
      INormalCell cell = null;
      int columnLength = colSize;
      // 添加列-1
      reportDefine.addCol((short) (colSize - 1));
      // 添加行-1
      reportDefine.addRow(rowSize - 1);
      // 将style放入一个map中，最后进行逐个设置
      Map<INormalCell, String> cellStyleMap = new HashMap<INormalCell, String>();
      for (int i = 0; i < rowSize; i++) {
        // The combined array is the group row followed by the value row. Its length must reach
        // columnLength, or getJSONObject throws.
        colsArray = mergeRowColumns(rowArrayGroup, rowArray, i);// 合并rowArrayGroup与rowArray
        for (int j = 0; j < columnLength; j++) {
          cellObject = colsArray.getJSONObject(j);
          dispValue = cellObject.getString("dp");// 获取显示值
          hyperLinkValue = "";
          if (cellObject.has("h")) {
            hyperLinkValue = cellObject.getString("h");
          }
          cSize = cellObject.getInt("cS");
          rSize = cellObject.getInt("rS");
          cell = reportDefine.getCell(i + 1, (short) (j + 1));
          if (!cell.isMerged()) {
            cell.setValue(dispValue);
            if (!"".equals(hyperLinkValue)) {
              cell.setHyperlink(hyperLinkValue);
            }
            // 设置合并项
            if (!(cSize == 1 && rSize == 1)) {
              int endCol = (j + cSize) > columnLength ? columnLength : (j + cSize);
              // Merges are clipped to the data block. For example, i = 8 with rS = 5 in a 10-row
              // block ends at row 10.
              int endRow = (i + rSize) > rowSize ? rowSize : (i + rSize);
              Area area = new Area(i + 1, (short) (j + 1), endRow, (short) (endCol));
              ReportUtils.mergeReport(reportDefine, area);
              j = j + cSize - 1;
            }
            // 获取其中的样式
            String styleName = "".equals(cellObject.getString("sN").trim()) ? "ds" : cellObject.getString("sN");
            // 处理数据列的style，放在Map中等待应用到单元格
            cellStyleMap.put(cell, styleName);
          }
        }
      }
      // 处理style
      for (Map.Entry<INormalCell, String> entry : cellStyleMap.entrySet()) {
        applyStyle(entry.getKey(), entry.getValue(), styleMap);
      }
    }
    // Returns 0 when element 1 is empty, in which case no cells are written even if group JSON was
    // present.
    return rowSize;
  }
  
  /**
   * Splits on both '/' and '\\' and returns true only for a segment that is exactly "..". Null
   * gives false. For example, "x\\..\\y" gives true and "..." gives false.
   */
  private static boolean hasParentSegment(String path) {
    if (path == null) {
      return false;
    }
    for (String part : path.split("[/\\\\]")) {
      if ("..".equals(part)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * With group rows, returns the group row's own cls array after appending row i's value cells to
   * it. That parsed array is changed in place, so calling this twice for the same i would append
   * the value cells again.
   */
  private JSONArray mergeRowColumns(JSONArray rowArrayGroup, JSONArray rowArray, int i) throws JSONException {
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
  
}
