/*
 * Turns pivot-report HTTP requests into text commands for a multidimensional-analysis engine and
 * shapes the engine's answers for the page. Each call decodes a pivotId and finds or builds an
 * MDAProcessor in the session's "processors" map, then sends it semicolon-separated commands such
 * as "sele", "metadata;size" and "show". execApply's select stores its result under the session
 * key "MDA_SELECT_STATE". The scope, expand/collapse and export paths read that key, so a select
 * must already have run in the same session before they can build a grid. Grids pass through
 * MDAToPivot with a style document and come back as one string joined by "-_-" markers.
 */
package com.ixrotor.pivot;

import com.ixrotor.DataSourceTools;
import com.ixrotor.MDAOperate;
import com.ixrotor.appalone.AloneUtils;
import com.ixrotor.appalone.utils.MD5Util;
import com.ixrotor.appalone.utils.MDAToPivot;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.mda.processor.ProcessorFactory;
import com.ixrotor.mda.processor.interfaces.MDAProcessor;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.show.domain.pivot.PivotReportConfig;
import com.ixrotor.tools.XMLTools;
import com.ixrotor.utils.FastPivotReportService;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.dom4j.DocumentException;
import org.jdom.Document;
import org.jdom.output.XMLOutputter;
import org.json.JSONObject;

// 多维分析功能的执行类
public class PivotMDAOperate extends MDAOperate {

    /**
     * Some parameters are read plainly (hp, vp, rowcount, colcount). Others are read through
     * Base64Util.Base64Decode by name (pivotId, command, filePath, sortPriorityStr).
     */
    private HttpServletRequest request; // 获取前台传来的值
    private Document pivotDoc; // 透视表配置文档
    /**
     * getProcessor sets this as a side effect whenever it builds a new processor; it holds the XML
     * text the processor was created from.
     */
    private String configXml = null;
    /**
     * Only execExport assigns this, and genDefaultStyle reads it, so on one instance
     * genDefaultStyle must be called after an export.
     */
    private MDAToPivot mdaToPivot = null;

    public PivotMDAOperate(HttpServletRequest request, Document doc) throws Exception {
        this.request = request;
        // The caller's document is cloned before "datasets" is removed, so the caller's copy keeps
        // its datasets.
        this.pivotDoc = (Document) doc.clone();
        this.pivotDoc.getRootElement().removeChild("datasets");
    }

    public PivotMDAOperate(HttpServletRequest request) throws Exception {
        this.request = request;
        // The decoded pivotId is not kept here; the pivot document comes from the report config
        // that FastPivotReportService looks up for this request.
        Base64Util.Base64Decode("pivotId", request);
        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService.getReportConfigFromManager(request);
        this.pivotDoc = pivotConfig.getDoc();
    }

    /**
     * 点数据区时执行方法
     * @return
     * @throws Exception
     */
    public String execScope() throws Exception {
        String pivotId = Base64Util.Base64Decode("pivotId", request);
        int yBegin = 0;
        int xBegin = 0;
        // "hp" sets yBegin and "vp" sets xBegin, and each defaults to 0 when absent. rowcount and
        // colcount are required: a missing or non-numeric value makes Integer.parseInt throw.
        String yBeginStr = request.getParameter("hp");
        String xBegingStr = request.getParameter("vp");
        if (yBeginStr != null) {
            yBegin = Integer.parseInt(yBeginStr);
        }
        if (xBegingStr != null) {
            xBegin = Integer.parseInt(xBegingStr);
        }
        int rowCount = Integer.parseInt(request.getParameter("rowcount"));
        int colCount = Integer.parseInt(request.getParameter("colcount"));

        int isShowDegreeValueCell = 1;
        int moreDegreeOrder = 1;
        MDAToPivot mdatp = new MDAToPivot();
        String result = "";
        // A null document reuses the processor cached for this pivotId, so the grid shows the
        // state left by earlier commands instead of querying again.
        MDAProcessor mpdp = this.getProcessor(null);
        JSONObject joSelect = (JSONObject) this.request.getSession().getAttribute("MDA_SELECT_STATE");
        JSONObject joSize = this.getSize(mpdp);
        JSONObject joShow = this.getShowJson(mpdp, joSelect, joSize, xBegin, yBegin, rowCount, colCount);
        Document styleDoc = AloneUtils.getPlatDoc(NGRPathUtils.getPivotStyleXMLFilePath(),
                this.pivotDoc.getRootElement().getChildText("style"));
        String mdaResult = mdatp.genTableGridJSON(joShow.toString(), this.pivotDoc, styleDoc, moreDegreeOrder,
                isShowDegreeValueCell, yBegin, xBegin);
        StringBuffer sb = new StringBuffer(mdaResult);
        // The grid JSON is followed, in a fixed order, by xsize, ysize, the header row count, the
        // header column count and the define file's MD5. For example, xsize 120, ysize 8, two
        // header rows and one header column give the tail "-_-120-_-8-_-2-_-1-_-" and then the
        // MD5, which is empty when the file is absent.
        sb.append("-_-").append(joSize.getInt("xsize")).append("-_-").append(joSize.getInt("ysize")).append("-_-").append(
                        mdatp.getColHeaderRowNum()).append("-_-")
                .append(mdatp.getRowHeaderColNum());
        sb.append("-_-").append(this.getFileMd5(pivotId));
        result = sb.toString();

        // The processor and the assembled string both go into the session, the string under a key
        // built from the pivotId.
        this.request.getSession().setAttribute("mdap", mpdp);
        this.request.getSession().setAttribute(pivotId + "_resultData", result);

        return result;
    }

    /**
     * define更改之后新生成报表的方法
     * @return
     * @throws Exception
     */
    public String execApply() throws Exception {
        String pivotId = Base64Util.Base64Decode("pivotId", this.request);
        // A non-null document forces a new processor that overwrites the cached one for this
        // pivotId.
        MDAProcessor mpdp = this.getProcessor(this.pivotDoc);
        this.executeSelect(mpdp);
        // The return value is the pivot document serialized as XML, not the select result; the
        // select result goes only to the session.
        String tempResult = new XMLOutputter().outputString(this.pivotDoc);
        // 将mdap存入到session中
        this.request.getSession().setAttribute("mdap", mpdp);
        this.request.getSession().setAttribute(pivotId + "_resultData", tempResult);

        return tempResult;
    }

    public String execExpaOrCol() throws Exception {
        String pivotId = Base64Util.Base64Decode("pivotId", this.request);
        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService.getReportConfigFromManager(request);
        Document configDoc = pivotConfig.getDoc();
        // The data source name is the "datasource" attribute of the XML stored as text inside the
        // config's realDataset element.
        Document datasetDoc = XMLTools.string2Doc(configDoc.getRootElement().getChild("realDataset").getText());
        String datasourceName = datasetDoc.getRootElement().getAttributeValue("datasource");

        DataSourceTools dst = null;
        String result = "";
        int yBegin = 0;
        int xBegin = 0;
        try {
            dst = new DataSourceTools(datasourceName);
            String yBeginStr = request.getParameter("hp");
            String xBegingStr = request.getParameter("vp");
            if (yBeginStr != null) {
                yBegin = Integer.parseInt(yBeginStr);
            }
            if (xBegingStr != null) {
                xBegin = Integer.parseInt(xBegingStr);
            }
            int rowCount = Integer.parseInt(request.getParameter("rowcount"));
            int colCount = Integer.parseInt(request.getParameter("colcount"));

            int isShowDegreeValueCell = 1;
            int moreDegreeOrder = 1;
            MDAToPivot mdatp = new MDAToPivot();
            MDAProcessor mpdp = this.getProcessor(null);
            // The request's command runs on the cached processor before the size query, so size
            // and show read the state after that command.
            this.executeCommand(mpdp, dst.getConnection());
            JSONObject joSelect = (JSONObject) this.request.getSession().getAttribute("MDA_SELECT_STATE");
            JSONObject joSize = this.getSize(mpdp);
            JSONObject joShow = this.getShowJson(mpdp, joSelect, joSize, xBegin, yBegin, rowCount, colCount);
            Document styleDoc = AloneUtils.getPlatDoc(NGRPathUtils.getFastStyleXMLFilePath(), configDoc
                    .getRootElement().getChildText("style"));
            String mdaResult = mdatp.genTableGridJSON(joShow.toString(), configDoc, styleDoc, moreDegreeOrder,
                    isShowDegreeValueCell, yBegin, xBegin);
            StringBuffer sb = new StringBuffer(mdaResult);
            sb.append("-_-").append(joSize.getInt("xsize")).append("-_-").append(joSize.getInt("ysize")).append("-_-")
                    .append(mdatp.getColHeaderRowNum()).append("-_-").append(mdatp.getRowHeaderColNum());
            sb.append("-_-").append(this.getFileMd5(pivotId));
            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            if (dst != null) {
                dst.close();
            }
        }
        return result;
    }

    public Object[] execExport() throws Exception {
        int moreDegreeOrder = 1;
        // With moreDegreeOrder fixed at 1 the condition is false, so isShowDegreeValueCell is 1;
        // only an order other than 1 or 2 would give 2.
        int isShowDegreeValueCell = moreDegreeOrder != 1 && moreDegreeOrder != 2 ? 2 : 1;

        // 获取session中存储的select的结果的信息
        JSONObject joSelect = (JSONObject) this.request.getSession().getAttribute("MDA_SELECT_STATE");
        // 处理本次请求
        MDAProcessor mpdp = this.getProcessor(null);

        JSONObject joSize = this.getSize(mpdp);
        // Export asks for the whole grid from 0,0 instead of a visible window, and returns the
        // array form of the grid.
        JSONObject joShow = this.getFullShowJson(mpdp, joSelect, joSize);
        this.mdaToPivot = new MDAToPivot();
        Document styleDoc = AloneUtils.getPlatDoc(NGRPathUtils.getPivotStyleXMLFilePath(),
                this.pivotDoc.getRootElement().getChildText("style"));
        return mdaToPivot.genTableGridJsonArr(joShow.toString(), this.pivotDoc, styleDoc,
                moreDegreeOrder, isShowDegreeValueCell, 0, 0);
    }

    public JSONObject execStatistics(String selectCommand, String seryColumn, String statColumn,
                                     String categorySelectAll) throws Exception {
        Base64Util.Base64Decode("pivotId", this.request);
        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService.getReportConfigFromManager(request);
        Document configDoc = pivotConfig.getDoc();
        Document datasetDoc = XMLTools.string2Doc(configDoc.getRootElement().getChild("realDataset").getText());
        String datasourceName = datasetDoc.getRootElement().getAttributeValue("datasource");

        DataSourceTools dst = null;
        Connection conn = null;
        JSONObject jo = null;
        try {
            // When the name is the literal "其他数据源", no connection is opened and the processor
            // receives a null connection.
            if (!"其他数据源".equals(datasourceName)) {
                dst = new DataSourceTools(datasourceName);
                conn = dst.getConnection();
            }
            MDAProcessor mpdp = this.getProcessor(configDoc);
            String sortPriorityStr = Base64Util.Base64Decode("sortPriorityStr", this.request);
            int moreDegreeOrder = 1;
            int isShowDegreeValueCell = 1;
            int mdaOrder = isShowDegreeValueCell == 1 ? moreDegreeOrder : 3;
            // mdaOrder is 1 here, so selectCommand "sele" with sortPriorityStr "a" gives
            // "sele;z;x;y;t;1;a".
            String seleCommand = selectCommand + ";z;x;y;t;" + mdaOrder + ";" + sortPriorityStr;

            jo = mpdp.process(seleCommand, conn, AloneUtils.getRequest(request));
            // This overwrites the select's result, and only the statistics answer is returned.
            // With seryColumn "s" and statColumn "v" the command is "statistics;s;;v", with an
            // empty third field.
            jo = mpdp.process("statistics;" + seryColumn + ";" + "" + ";" + statColumn, conn);
        } catch (Exception e) {
            e.printStackTrace();
            // The rethrown Exception carries only the message; the original type and stack are
            // printed, not chained.
            throw new Exception(e.getMessage());
        } finally {
            if (dst != null) {
                dst.close();
            }
        }
        return jo;
    }

    /**
     * 获取多维分析引擎默认表格样式-执行方法
     * @return
     * @throws Exception
     */
    protected String genDefaultStyle() throws Exception {
        return this.mdaToPivot.genDefaultStyle();
    }

    private MDAProcessor getProcessor(Document configDoc) throws Exception {
        String pivotId = Base64Util.Base64Decode("pivotId", this.request);
        return this.getProcessor(pivotId, configDoc);
    }

    // 获取定义文件的MD5值
    private String getFileMd5(String fileName) throws IOException {
        String rlt = "";
        String filePath = Base64Util.Base64Decode("filePath", this.request);
        String newDefineName = fileName;
        // Only the text before the last ".raq" is kept, so "sales.raq" becomes "sales", and ".xml"
        // is appended under filePath.
        if (newDefineName.indexOf(".raq") != -1) {
            newDefineName = newDefineName.substring(0, newDefineName.lastIndexOf(".raq"));
        }
        IDataReader reader = null;
        InputStream is = null;
        IDataWriter writer = null;
        try {
            writer = IOManagerUtils.getWriter();
            String path = filePath + File.separator + newDefineName + ".xml";
            // The writer checks that the file exists and the reader opens it. A missing file or a
            // null stream leaves the result as the empty string.
            if (writer.fileExists(path)) {
                reader = IOManagerUtils.getReader();
                is = reader.getInputStream(path);
                if (is != null) {
                    rlt = MD5Util.getFileMD5String(is);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return rlt;
        } finally {
            // The stream, writer and reader are each closed here; an IOException from a close
            // propagates even though the catch above returned rlt.
            if (is != null) {
                is.close();
            }
            if (writer != null) {
                writer.close();
            }
            if (reader != null) {
                reader.close();
            }
        }
        return rlt;
    }

    /**
     * 执行select命令
     * @param mpdp 多维引擎处理器
     * @return
     * @throws Exception
     */
    private JSONObject executeSelect(MDAProcessor mpdp) throws Exception {
        String sortPriorityStr = Base64Util.Base64Decode("sortPriorityStr", this.request);
        Base64Util.Base64Decode("pivotId", this.request);
        int moreDegreeOrder = 1;
        int isShowDegreeValueCell = 1;
        int mdaOrder = isShowDegreeValueCell == 1 ? moreDegreeOrder : 3;
        // The default is "sele;z;x;y;t;1;" plus the decoded sortPriorityStr. A non-empty decoded
        // "command" parameter replaces it entirely.
        String seleCommand = "sele;z;x;y;t;" + mdaOrder + ";" + sortPriorityStr;
        String command = Base64Util.Base64Decode("command", this.request);
        if (command != null && !"".equals(command)) {
            seleCommand = command;
        }
        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService.getReportConfigFromManager(request);
        Document configDoc = pivotConfig.getDoc();
        Document datasetDoc = XMLTools.string2Doc(configDoc.getRootElement().getChild("realDataset").getText());
        String datasourceName = datasetDoc.getRootElement().getAttributeValue("datasource");

        // The DataSourceTools object is built for every name, but a connection is taken only for
        // names other than the literal above.
        DataSourceTools dst = new DataSourceTools(datasourceName);
        Connection conn = null;
        if (!"其他数据源".equals(datasourceName)) {
            conn = dst.getConnection();
        }
        JSONObject jo = mpdp.process(seleCommand, conn, this.getRequest(this.request));
        // 将select的结果存入到session中
        this.request.getSession().setAttribute("MDA_SELECT_STATE", jo);
        return jo;
    }

    /**
     * 获取mda格网数据大小
     * @param mpdp 多维引擎处理器
     * @return
     * @throws Exception
     */
    private JSONObject getSize(MDAProcessor mpdp) throws Exception {
        // The size query passes no connection. The "size" object it returns holds xsize and ysize,
        // which bound every show window.
        JSONObject jt = mpdp.process("metadata;size", null, this.getRequest(this.request));
        return jt.getJSONObject("size");
    }

    /**
     * 获取多维分析走show命令之后的数据
     * @param mpdp 多维引擎处理器
     * @param joSelect select之后返回的语句
     * @param joSize 走show命令时需要的数据集的大小
     * @return
     * @throws Exception
     */
    private JSONObject getShowJson(MDAProcessor mpdp, JSONObject joSelect, JSONObject joSize, int xBegin, int yBegin,
                                   int rowCount, int colCount) throws Exception {
        JSONObject joShow = null;
        int xsize = joSize.getInt("xsize");
        int ysize = joSize.getInt("ysize");
        // The counts are clamped to the grid but the start positions are not. For example, xBegin
        // 0, yBegin 10, rowCount 100, colCount 5, xsize 50 and ysize 8 give "show;0,10,50,5".
        colCount = colCount > ysize ? ysize : colCount;
        rowCount = rowCount > xsize ? xsize : rowCount;
        // STATE 200 runs show. STATE 201 yields an object holding only WARNING. Any other state
        // leaves the result null.
        if (joSelect.getInt("STATE") == 200) {
            joShow = mpdp.process(
                    "show;" + xBegin + "," + yBegin + "," + rowCount + "," + colCount, null, this
                            .getRequest(this.request));
        } else if (joSelect.getInt("STATE") == 201) {
            JSONObject newjo = new JSONObject();
            newjo.put("WARNING", joSelect.getInt("WARNING"));
            joShow = newjo;
        }
        return joShow;
    }

    /**
     * 全量取报表数据到页面
     * @param mpdp 多维引擎处理器
     * @param joSelect select语句之后返回的数据
     * @param joSize 走show命令时需要的数据集的大小
     * @return
     * @throws Exception
     */
    private JSONObject getFullShowJson(MDAProcessor mpdp, JSONObject joSelect, JSONObject joSize) throws Exception {
        JSONObject joShow = null;
        int xsize = joSize.getInt("xsize");
        int ysize = joSize.getInt("ysize");
        if (joSelect.getInt("STATE") == 200) {
            joShow = mpdp.process("show;" + 0 + "," + 0 + "," + xsize + "," + ysize, null, this
                    .getRequest(this.request));
        } else if (joSelect.getInt("STATE") == 201) {
            JSONObject newjo = new JSONObject();
            newjo.put("WARNING", joSelect.getInt("WARNING"));
            joShow = newjo;
        }
        return joShow;
    }

    /**
     * 执行传进来的命令语句
     * @param mpdp 多维引擎处理器
     * @param con 数据库连接
     * @throws Exception
     */
    private void executeCommand(MDAProcessor mpdp, Connection con) throws Exception {

        String command = Base64Util.Base64Decode("command", this.request);
        // The decoded command is passed unchanged and its result is discarded; only its effect on
        // the processor matters.
        mpdp.process(command, con, this.getRequest(this.request));
    }

    /**
     * 获取一个MDAProcessor示例
     * @param pivotId 透视表Id号
     * @param configDoc PivotReport配置Document；为null时取会话中的处理器，没有时按透视表配置文档新建
     * @return
     * @throws Exception
     */
    private MDAProcessor getProcessor(String pivotId, Document configDoc) throws Exception {
        MDAProcessor mpdp = null;
        // getSession(true) creates a session when none exists, so the processor map can always be
        // stored.
        HttpSession session = request.getSession(true);
        Map<String, MDAProcessor> processors = (java.util.HashMap<String, MDAProcessor>) session
                .getAttribute("processors");

        if (processors == null) {
            processors = new HashMap<String, MDAProcessor>();
            session.setAttribute("processors", processors);
        }
        try {
            // A non-null document always builds a new processor. A null document reuses the cached
            // one, or builds one from pivotDoc on first use.
            if (configDoc != null) {
                this.configXml = XMLTools.doc2Strng(configDoc);
                mpdp = ProcessorFactory.newInstance(configXml);
                processors.put(pivotId, mpdp);
            } else {
                mpdp = processors.get(pivotId);
                if (mpdp == null) {
                    this.configXml = XMLTools.doc2Strng(this.pivotDoc);
                    mpdp = ProcessorFactory.newInstance(configXml);
                    processors.put(pivotId, mpdp);
                }
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return mpdp;
    }

}
