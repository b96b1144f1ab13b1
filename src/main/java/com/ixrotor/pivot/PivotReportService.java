/*
 * Serves the pivot (cross-tab) analysis report screens: each public method answers one client
 * request with a string. Most methods decode Base64 request parameters, fetch the cached
 * PivotReportConfig for the request from FastPivotReportService.getReportConfigFromManager, and
 * read or change its JDOM document in place, so changes made by one call are seen by later calls
 * until the config is evicted. applyReport rebuilds that cached document from submitted XML
 * through buildConfigDoc before PivotMDAOperate computes the result. Graph methods run statistics,
 * split the output into category, series-name and series-value strings, delete earlier graph files
 * for the pivot and draw new ones. saveDefine, saveRaq and deleteCommonQuery persist the cached
 * document as XML, register resource and entity records, or both.
 */
package com.ixrotor.pivot;

import com.fendavik.resource.entity.service.IEntityService;
import com.fendavik.resource.entity.service.PivotReportEntityService;
import com.fendavik.resource.service.IResourceService;
import com.fendavik.resource.service.PivotReportResourceService;
import com.runqian.base4.util.Native2Ascii;
import com.runqian.mis2.access.UserInfo;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.Context;
import com.ixrotor.AReportService;
import com.ixrotor.DataSourceTools;
import com.ixrotor.FieldFilterData;
import com.ixrotor.MDAOperate;
import com.ixrotor.appalone.AloneUtils;
import com.ixrotor.appalone.utils.GraphUtils;
import com.ixrotor.appalone.utils.MDAToReport;
import com.ixrotor.appalone.utils.ReadFile;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.commonquery.CommonQueryTools;
import com.ixrotor.commqry.tag.CQConfigProcessor;
import com.ixrotor.fastreport.FastFieldFilterData;
import com.ixrotor.fastreport.FastReportService;
import com.ixrotor.fastreport.vo.FastReportField;
import com.ixrotor.flexdesigner.vo.Param;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.IDataSetManager;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.pivot.vo.PivotGraphInfo;
import com.ixrotor.pivot.vo.PivotInfo;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.show.domain.ReportConfigManager;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.show.domain.pivot.PivotReportConfig;
import com.ixrotor.tools.XMLTools;
import com.ixrotor.utils.ConfigDocUtils;
import com.ixrotor.utils.FastPivotReportService;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.utils.SampleDataReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

/**
 * Every handler takes the servlet request and response and returns a string; the response object
 * is only passed through, and each result is text for the client, such as XML, JSON, a file path
 * or a status word.
 */
public class PivotReportService extends AReportService {

    /**
     * 读取xml配置文件
     *
     * @param request  request
     * @param response response
     * @return 配置文件内容字符串
     * @throws Exception
     */
    @Override
    public String readConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The document fetched here is the cached one, so the graphInfo and querys sections added
        // below stay in the cache and are also returned. The pivotId names the side files
        // pivotId_graph.xml and pivotId_arg.json that sit in the pivot report directory.
        String pivotId = Base64Util.Base64Decode("pivotId", request);
        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService.getReportConfigFromManager(request);
        Document configDoc = pivotConfig.getDoc();
        Element graphInfo = configDoc.getRootElement().getChild("graphInfo");
        // A graphInfo element that exists but has no children counts as missing, so only then is
        // the side graph file consulted; an existing non-empty graph definition is never replaced
        // from disk.
        if (graphInfo == null || graphInfo.getChildren().size() <= 0) {
            String graphFile = NGRPathUtils.getPivotReportRaqFilePath() + pivotId + "_graph.xml";
            IDataReader reader = IOManagerUtils.getReader();
            IDataWriter writer = IOManagerUtils.getWriter();
            InputStream graphInput = null;
            try {
                // Existence is tested through the writer rather than the reader. When the graph
                // file is absent the document is returned without graphInfo and nothing fails.
                if (writer.fileExists(graphFile)) {
                    graphInput = reader.getInputStream(graphFile);
                    SAXBuilder sax = new SAXBuilder();
                    Document graphDoc = sax.build(graphInput);
                    Element newElement = graphDoc.getRootElement().getChild("graphInfo");
                    // JDOM lets an element have only one parent, and newElement still belongs to
                    // graphDoc, so a clone is added instead of the element itself.
                    configDoc.getRootElement().addContent((Element) newElement.clone());
                }

            } catch (Exception e) {
                // The exception is rethrown unchanged; the finally block still closes the reader,
                // the writer and the stream whether parsing succeeded or not.
                throw e;
            } finally {
                if (reader != null) {
                    reader.close();
                }
                if (writer != null) {
                    writer.close();
                }
                if (graphInput != null) {
                    graphInput.close();
                }
            }
        }
        Element querys = configDoc.getRootElement().getChild("querys");
        // The arg file text is stored Base64-encoded, the same form saveCommonQuery writes and
        // getCommonQueryInfo decodes, so every reader of querys can treat it alike.
        if (querys == null) {
            String argFile = NGRPathUtils.getPivotReportRaqFilePath() + pivotId + "_arg.json";
            String argContent = ReadFile.getCustomFileContent(argFile);
            querys = new Element("querys");
            querys.setText(Base64Util.Base64Encode(argContent));
            configDoc.getRootElement().addContent(querys);
        }
        return XMLTools.doc2Strng(configDoc);
    }

    /**
     * 产生分析结果
     *
     * @param request  request
     * @param response response
     * @return 解析结果
     * @throws Exception
     */
    @Override
    public String applyReport(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // An absent parameter or the exact value "false" rebuilds the config and runs the
        // analysis; any other value, for example "true" or "False", returns "OK" and leaves the
        // cached config as it was.
        String notCreateData = request.getParameter("notCreateData");
        String result = "";
        if (notCreateData == null || "false".equals(notCreateData)) {
            // buildConfigDoc replaces the cached document and reloads the config before
            // PivotMDAOperate is built, so the analysis runs on the freshly submitted layout.
            Document configDoc = buildConfigDoc(request);
            PivotMDAOperate pmda = new PivotMDAOperate(request, configDoc);
            result = pmda.execApply();
        } else {
            result = "OK";
        }
        return result;
    }


    /**
     * 保存公共查询
     *
     * @param request  request
     * @param response response
     * @return 结果
     * @throws Exception
     */
    @Override
    public String saveCommonQuery(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String raqID = Base64Util.Base64Decode("raqID", request);
        String jsonStr = Base64Util.Base64Decode("jsonStr", request);
        // Only the cached document changes here: the querys text is overwritten with the Base64 of
        // jsonStr, or a new querys element is added. Nothing reaches disk until savePivotXml runs,
        // for example from saveDefine.
        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService.getReportConfigFromManager(request);
        Document configDoc = pivotConfig.getDoc();
        if (configDoc.getRootElement().getChild("querys") != null) {
            Element e = configDoc.getRootElement().getChild("querys");
            e.setText(Base64Util.Base64Encode(jsonStr));
        } else {
            Element element = new Element("querys");
            element.setText(Base64Util.Base64Encode(jsonStr));
            configDoc.getRootElement().addContent(element);
        }
        return "{\"result\":\"success\"}";
    }


    /**
     * Writes the cached config to filePath as pivotId.xml and evicts it from the report manager.
     * Then, unless a flagStr parameter is present with any value, even an empty one, it runs the
     * customer hook from IOManagerUtils with the pivot id and snapshot name.
     */
    @Override
    public String saveDefine(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String pivotId = Base64Util.Base64Decode("pivotId", request);
        String fp = Base64Util.Base64Decode("filePath", request);
        String resName = Base64Util.Base64Decode("snapshotName", request);
        String flagStr = request.getParameter("flagStr");
        savePivotXml(pivotId, fp, request);
        if (flagStr == null) {
            IOManagerUtils.getCustomerACE().execute(pivotId, resName);
        }
        return "1";
    }

    /**
     * Saves the cached config along two axes. An empty realResID means the report is new and
     * records are added; otherwise existing records are updated. useModel "integrat" also keeps a
     * resource registry entry, "alone" saves only the entity file, and any other value throws. The
     * JSON result may carry realResID, error, updateType and modifyTime.
     */
    @Override
    public String saveRaq(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject result = new JSONObject();
        String pivotId = Base64Util.Base64Decode("pivotId", request);
        String useModel = request.getParameter("useModel");
        String realPivotRID = Base64Util.Base64Decode("realResID", request);
        String realFilePath = Base64Util.Base64Decode("realFilePath", request);
        String isFromCombineReport = request.getParameter("isFromCombineReport");
        String modifyTime = request.getParameter("modifyTime");
        String fp = Base64Util.Base64Decode("filePath", request);
        String resName = "";
        String flagStr = request.getParameter("flagStr");
        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService
                .getReportConfigFromManager(request);
        Document configDoc = pivotConfig.getDoc();
        String resourceInfo = Base64Util.Base64Decode("resourceInfo", request);
        Map<String, Object> paramsMap = new HashMap<String, Object>();

        if ("".equals(realPivotRID)) {
            if ("integrat".equals(useModel)) {
                // resourceInfo must be a JSON object with resName, fileName, filePath, resDirId,
                // resDesc and fileExtName; getString throws a JSONException when any of them is
                // missing, and this branch stops before anything is added.
                JSONObject resourceInfoJson = new JSONObject(resourceInfo);
                resName = resourceInfoJson.getString("resName");
                String fileName = resourceInfoJson.getString("fileName");
                String filePath = resourceInfoJson.getString("filePath");
                String userName = "";
                // The logged-in user comes from the session attribute sys_UserInfo; with no user,
                // creator and modifyUser are stored as empty strings.
                UserInfo ui = (UserInfo) request.getSession()
                                                .getAttribute("sys_UserInfo");
                if (ui != null) {
                    userName = ui.getUserId();
                }
                paramsMap.put("name", resName);
                paramsMap.put("fatherId", resourceInfoJson.getString("resDirId"));
                paramsMap.put("description", resourceInfoJson.getString("resDesc"));
                paramsMap.put("path", getShowPivotPath(resourceInfoJson));
                paramsMap.put("configDoc", configDoc);
                // These are fixed field values for the new resource record. Type 14 matches the
                // sys_docType=14 that getShowPivotPath puts into the show URL.
                paramsMap.put("type", 14);
                paramsMap.put("order", 10);
                paramsMap.put("isLeaf", 0);
                paramsMap.put("isEncodePath", 0);
                paramsMap.put("inherited", 0);
                paramsMap.put("sysStatus", 1);
                paramsMap.put("haspostil", "");
                paramsMap.put("isAbsolute", 0);
                paramsMap.put("isMenu", 0);
                paramsMap.put("creator", userName);
                paramsMap.put("showLeaf", 0);
                paramsMap.put("urlTarget", "");
                paramsMap.put("appointResId", 0);
                paramsMap.put("modifyUser", userName);
                paramsMap.put("createDate", getCurrentDateTime());
                paramsMap.put("modifyDate", getCurrentDateTime());
                paramsMap.put("openWith", 0);
                paramsMap.put("alias", "");
                paramsMap.put("domainId", 0);
                paramsMap.put("serverPath", getServerPath(resourceInfoJson));
                paramsMap.put("fileName", fileName);
                paramsMap.put("filePath", filePath);
                IResourceService irs = new PivotReportResourceService();
                // The resource service answers with a JSON string whose id is the new resource id.
                // It becomes realPivotRID and is returned to the client, so the client's next save
                // carries it and takes the update branch.
                String tempResult = irs.add(paramsMap);
                JSONObject tempJo = new JSONObject(tempResult);
                realPivotRID = tempJo.getString("id");
                result.put("realResID", realPivotRID);
                IEntityService ies = new PivotReportEntityService();
                paramsMap.put("realFilePath", realFilePath);
                tempResult = ies.add(paramsMap);
                // When the entity file cannot be added, the resource record just created is
                // removed again by its integer id, so no resource is left pointing at a missing
                // file. The error is reported while realResID is still in the result.
                if ("fail".equals(tempResult)) {
                    paramsMap.put("id", Integer.parseInt(realPivotRID));
                    irs.remove(paramsMap);
                    result.put("error", "增加实体文件失败!");
                }
                result.put("modifyTime", System.currentTimeMillis());
            } else if ("alone".equals(useModel)) {
                // The alone model keeps no resource registry entry, so only the entity service is
                // called, with the config document and its real file path.
                IEntityService ies = new PivotReportEntityService();
                paramsMap.put("configDoc", configDoc);
                paramsMap.put("realFilePath", realFilePath);
                String tempResult = ies.add(paramsMap);
                if ("fail".equals(tempResult)) {
                    paramsMap.put("id", pivotId);
                    result.put("error", "增加实体文件失败!");
                }
                result.put("modifyTime", System.currentTimeMillis());
            } else {
                throw new Exception("未支持的类型");
            }
        } else {
            if ("integrat".equals(useModel)) {
                result.put("realResID", realPivotRID);
                String userName = "";
                UserInfo ui = (UserInfo) request.getSession()
                                                .getAttribute("sys_UserInfo");
                if (ui != null) {
                    userName = ui.getUserId();
                }
                // The existing resource id must be numeric; Integer.parseInt throws
                // NumberFormatException otherwise, before any update is attempted.
                paramsMap.put("id", Integer.parseInt(realPivotRID));
                paramsMap.put("modifyDate", getCurrentDateTime());
                paramsMap.put("modifyUser", userName);
                // The client's modifyTime goes to the resource update. An empty answer means the
                // resource update failed. The answer "saveAs" is passed back as updateType and the
                // entity file is then left untouched. Any other answer goes on to update the
                // entity file.
                paramsMap.put("modifyTime", modifyTime);
                IResourceService irs = new PivotReportResourceService();
                String tempResult = irs.update(paramsMap);
                if (!"".equals(tempResult)) {
                    if ("saveAs".equals(tempResult)) {
                        result.put("updateType", "saveAs");
                    } else {
                        IEntityService ies = new PivotReportEntityService();
                        paramsMap.put("configDoc", configDoc);
                        paramsMap.put("realFilePath", realFilePath);
                        tempResult = ies.update(paramsMap);
                        if ("fail".equals(tempResult)) {
                            // When updating the entity file fails, the entity service's remove is
                            // called with the same parameter map before the error is reported.
                            ies.remove(paramsMap);
                            result.put("error", "更新实体文件失败");
                        }
                    }
                } else {
                    result.put("error", "更新资源失败");
                }
                result.put("modifyTime", System.currentTimeMillis());
            } else if ("alone".equals(useModel)) {
                IEntityService ies = new PivotReportEntityService();
                paramsMap.put("realFilePath", realFilePath);
                paramsMap.put("configDoc", configDoc);
                String tempResult = ies.update(paramsMap);
                // The alone update has the same answers as the integrat path, without a resource
                // record: "saveAs" is passed back as updateType and "fail" becomes an error entry.
                if ("saveAs".equals(tempResult)) {
                    result.put("updateType", "saveAs");
                } else if ("fail".equals(tempResult)) {
                    result.put("error", "更新实体文件失败");
                }
                result.put("modifyTime", System.currentTimeMillis());
            } else {
                throw new Exception("未支持的类型");
            }
        }
        // This runs after every branch that did not throw and evicts the saved report entry keyed
        // by realFilePath, whether or not an error was recorded.
        ReportConfigManager.getInstance().removeSavedReport(realFilePath, pivotConfig);
        // Only the exact value "1" stores the report in the session for combined reports. resName
        // is filled only in the new-integrat branch, so every other branch passes an empty name.
        if ("1".equals(isFromCombineReport)) {
            PivotRATToSession rats = new PivotRATToSession(request);
            rats.save(false, fp, resName);
        }
        // Same rule as in saveDefine: any flagStr value, even an empty one, skips the customer
        // hook.
        if (flagStr == null) {
            IOManagerUtils.getCustomerACE().execute(pivotId, resName);
        }
        return result.toString();
    }

    /**
     * Builds the show URL for an integrat resource. The file name is Base64-encoded so it is safe
     * as a query value, for example fileName "sales" becomes resName=Base64("sales"), followed by
     * sys_docType=14.
     */
    private String getShowPivotPath(JSONObject resourceInfoJson)
            throws JSONException {
        return NGRPathUtils.getSWFPath()
                + "pivot/autoreport/showPivot.jsp?usemodel=integrat&resName="
                + Base64Util.Base64Encode(resourceInfoJson.getString("fileName"))
                + "&sys_docType=14";
    }

    /**
     * Formats the current time as yyyy-MM-dd HH:mm:ss. A new SimpleDateFormat is created on each
     * call because that class is not thread-safe and handlers may run concurrently.
     */
    private static String getCurrentDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());
        return sdf.format(date);
    }

    /**
     * Joins filePath, a slash, fileName, a dot and fileExtName, for example "rep/dir", "sales" and
     * "xml" give "rep/dir/sales.xml"; a filePath ending in "/" produces a double slash.
     */
    private String getServerPath(JSONObject resourceInfoJson)
            throws JSONException {
        return resourceInfoJson.getString("filePath")
                .concat("/")
                .concat(resourceInfoJson.getString("fileName"))
                .concat(".")
                .concat(resourceInfoJson.getString("fileExtName"));
    }


    /**
     * 查询公共查询
     *
     * @param request  request
     * @param response response
     * @return 配置结果
     * @throws Exception
     */
    @Override
    public String getCommonQueryInfo(HttpServletRequest request,
                                     HttpServletResponse response) throws Exception {

        // Looks for the common query in three places in order: the Base64 querys element of the
        // cached document, then the pivotId_arg.json file, then JSON built from the report's
        // dataset by CommonQueryTools. A found value is written back into querys, so later calls
        // stop at the first source.
        String queryStr = "";
        String pivotID = Base64Util.Base64Decode("pivotId", request);
        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService.getReportConfigFromManager(request);
        Document configDoc = null;
        if (pivotConfig != null) {
            configDoc = pivotConfig.getDoc();
            if (configDoc != null && configDoc.getRootElement().getChild("querys") != null) {
                Element querys = configDoc.getRootElement().getChild("querys");
                queryStr = Base64Util.Base64Decode(querys.getText());
            }
        }
        // queryStr stays empty when there is no cached config, no document, no querys element, or
        // a querys element whose decoded text is empty.
        if ("".equals(queryStr)) {
            String jsonPath = NGRPathUtils.getPivotReportRaqFilePath() + pivotID + "_arg.json";
            boolean fileExist = false;
            IDataWriter writerJSON = null;
            try {
                writerJSON = IOManagerUtils.getWriter();
                // The writer is used only to test whether the file exists; it is closed in finally
                // before the file is read through ReadFile.
                fileExist = writerJSON.fileExists(jsonPath);
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception(e.getMessage());
            } finally {
                if (writerJSON != null) {
                    writerJSON.close();
                }
            }
            if (fileExist) {
                queryStr = ReadFile.getCustomFileContent(jsonPath);
            } else {
                // realDataset holds the dataset definition as XML text, so it is parsed again to
                // read the datasource and name attributes of its root.
                Document datasetDoc = XMLTools.string2Doc(configDoc.getRootElement().getChild("realDataset").getText());
                String datasourceName = datasetDoc.getRootElement().getAttributeValue("datasource");
                String datasetName = datasetDoc.getRootElement().getAttributeValue("name");
                queryStr = CommonQueryTools.getQueryJson(datasourceName, datasetName, request);
            }
        }
        // An empty result is not stored, so a later call searches all three sources again.
        if (!"".equals(queryStr)) {
            Element querys = configDoc.getRootElement().getChild("querys");
            if (querys == null) {
                querys = new Element("querys");
                configDoc.getRootElement().addContent(querys);
            }
            querys.setText(Base64Util.Base64Encode(queryStr));
        }
        return queryStr;
    }

    /**
     * 获取字段过滤数据
     *
     * @param request  request
     * @param response response
     * @return 结果xml
     * @throws Exception
     */
    @Override
    public String getFieldFiterData(HttpServletRequest request,
                                    HttpServletResponse response) throws Exception {
        // The filter values XML comes entirely from PivotFieldFilterData, which reads what it
        // needs from the request.
        FieldFilterData ffd = new PivotFieldFilterData(request);
        return ffd.getFieldDataXml();
    }

    /**
     * 属性链接
     *
     * @param request  request
     * @param response response
     * @return 链接内容
     * @throws Exception
     */
    @Override
    public String getFieldLink(HttpServletRequest request,
                               HttpServletResponse response) throws Exception {
        String pivotId = Base64Util.Base64Decode("pivotId", request);
        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService.getReportConfigFromManager(request);
        Document configDoc = pivotConfig.getDoc();
        // The field link expression is looked up by field name within the datasource and dataset
        // named on the root of the stored realDataset XML.
        Document datasetDoc = XMLTools.string2Doc(configDoc.getRootElement().getChild("realDataset").getText());
        String fieldName = Base64Util.Base64Decode("fieldName", request);
        String datasourceName = datasetDoc.getRootElement().getAttributeValue("datasource");
        String datasetName = datasetDoc.getRootElement().getAttributeValue("name");
        return AloneUtils.getFieldLinkExp(fieldName, datasourceName, datasetName);
    }

    /**
     * 属性替换值
     *
     * @param request  request
     * @param response response
     * @return 替换后的值
     * @throws Exception
     */
    @Override
    public String getDispValueSet(HttpServletRequest request,
                                  HttpServletResponse response) throws Exception {
        IDataSetManager idataset = null;
        String result = "";
        try {
            // dsName and colName must both be present and URL-encoded in UTF-8; URLDecoder.decode
            // throws a NullPointerException on a missing parameter. That exception is rethrown as
            // a plain Exception carrying only its message, and the dataset manager is released in
            // finally either way.
            String datasetName = java.net.URLDecoder.decode(
                    request.getParameter("dsName"), "UTF-8");
            String colName = java.net.URLDecoder.decode(
                    request.getParameter("colName"), "UTF-8");
            idataset = DataManagerUtils.newDSManager();
            result = idataset.getFieldRelatedDataSet(datasetName, colName);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        } finally {
            if (idataset != null) {
                idataset.release();
            }
        }

        return result;
    }


    /**
     * 获取图形分类信息
     *
     * @param request  request
     * @param response response
     * @return 以"&&"分隔的分类信息
     * @throws Exception
     */
    public String getGraphCategory(HttpServletRequest request,
                                   HttpServletResponse response) throws Exception {
        // Runs the statistics with "sele_unlimited", empty series and stat arguments and "false"
        // as the last argument, then joins six JSON fields with "&&" in a fixed order:
        // categoryJSON, categoryFieldName, seryFieldNames, statAlias, cateFieldnamesAndTypes,
        // seryFieldNamesAndTypes. The client gets them back by splitting on "&&", so the order
        // must not change.
        MDAOperate mdao = new PivotMDAOperate(request);
        JSONObject jo = mdao.execStatistics("sele_unlimited", "", "", "false");
        StringBuffer sb = new StringBuffer();
        sb.append(jo.getString("categoryJSON")).append("&&")
          .append(jo.getString("categoryFieldName")).append("&&")
          .append(jo.getString("seryFieldNames")).append("&&")
          .append(jo.getString("statAlias")).append("&&")
          .append(jo.getString("cateFieldnamesAndTypes")).append("&&")
          .append(jo.getString("seryFieldNamesAndTypes"));
        return sb.toString();
    }


    /**
     * 生成序列数据
     *
     * @param request  request
     * @param response response
     * @return 序列Json
     * @throws Exception
     */
    public String getGraphSery(HttpServletRequest request,
                               HttpServletResponse response) throws Exception {
        // Runs the same statistics call as getGraphCategory but returns only the seryJSON field.
        MDAOperate mdao = new PivotMDAOperate(request);
        JSONObject jo = mdao.execStatistics("sele_unlimited", "", "", "false");
        return jo.getString("seryJSON");
    }

    /**
     * 将报表保存到缓存
     *
     * @param request  request
     * @param response response
     * @return 缓存ID
     * @throws Exception
     */
    @Override
    public String getASCII(HttpServletRequest request,
                           HttpServletResponse response) throws Exception {
        String reportPath = Base64Util.Base64Decode("reportPath", request);
        String resName = Base64Util.Base64Decode("resName", request);
        // PivotRATToSession stores the report in the session and its save call returns the id used
        // to fetch it again; false is passed as the first argument here as well as in saveRaq.
        PivotRATToSession rats = new PivotRATToSession(request);
        return rats.save(false, reportPath, resName);
    }

    /**
     * 获得ASCII名字
     *
     * @param request  request
     * @param response response
     * @return URL编码后的ASCII名字
     * @throws Exception
     */
    public String getASCIIName(HttpServletRequest request,
                               HttpServletResponse response) throws Exception {
        String resName = Base64Util.Base64Decode("resName", request);
        // The name is first converted by Native2Ascii and then URL-encoded with the
        // single-argument URLEncoder.encode, which uses the platform default charset.
        return URLEncoder.encode(Native2Ascii.encode(resName));
    }


    public String getDataSetType(HttpServletRequest request,
                                 HttpServletResponse response) throws Exception {
        // Returns the type attribute of the realDataset root, which is the same value
        // buildConfigDoc stores as datasetType.
        String pivotId = Base64Util.Base64Decode("pivotId", request);
        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService.getReportConfigFromManager(request);
        Document configDoc = pivotConfig.getDoc();
        Document datasetDoc = XMLTools.string2Doc(configDoc.getRootElement().getChild("realDataset").getText());
        return datasetDoc.getRootElement().getAttributeValue("type");
    }

    /**
     * 范围筛选
     *
     * @param request  request
     * @param response response
     * @return 返回xml
     * @throws Exception
     */
    @Override
    public String getScopeData(HttpServletRequest request,
                               HttpServletResponse response) throws Exception {
        // PivotMDAOperate builds the scope filter XML from the request alone; the cached document
        // is not passed in here.
        MDAOperate mdao = new PivotMDAOperate(request);
        return mdao.execScope();
    }

    /**
     * 设置表头表尾
     *
     * @param request  request
     * @param response response
     * @return xml内容
     * @throws Exception
     */
    @Override
    public String setTitleAndFoot(HttpServletRequest request,
                                  HttpServletResponse response) throws Exception {
        String pivotId = Base64Util.Base64Decode("pivotId", request);
        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService.getReportConfigFromManager(request);
        Document configDoc = pivotConfig.getDoc();
        Element root = null;
        String styleName = "style_default.xml";
        if (configDoc != null) {
            // The style file is the config's style value plus ".xml"; style_default.xml is used
            // only when the document is null.
            styleName = configDoc.getRootElement().getChildText("style") + ".xml";
        }
        String filePath = NGRPathUtils.getPivotStyleXMLFilePath() + styleName;
        // The Title and Foot elements of the style are returned as XML text, and the Title
        // element's headContent and footContent attributes serve as default header and footer
        // text.
        Element styleRoot = loadStyleRoot(filePath);
        String titleString = AloneUtils.getXMLString(styleRoot
                .getChild("Title"));
        String footString = AloneUtils
                .getXMLString(styleRoot.getChild("Foot"));
        String head = "";
        String foot = "";

        if (configDoc == null) {
            head = styleRoot.getChild("Title").getAttributeValue("headContent");
            foot = styleRoot.getChild("Title").getAttributeValue("footContent");
        } else {
            root = configDoc.getRootElement();
            head = root.getChildText("title");
            foot = root.getChildText("buttomTitle");
            // A missing title or buttomTitle is filled from the style defaults and also added to
            // the cached document, so later reads and saves carry the default text.
            if (head == null) {
                head = styleRoot.getChild("Title").getAttributeValue("headContent");
                ConfigDocUtils.addToDocument(configDoc, "title", head);
            }
            if (foot == null) {
                foot = styleRoot.getChild("Title").getAttributeValue("footContent");
                ConfigDocUtils.addToDocument(configDoc, "buttomTitle", foot);
            }
        }

        // Four parts are joined with "-_-" in this order: title XML, foot XML, header text, footer
        // text. A part that itself contains "-_-" would shift the client's split.
        return titleString + "-_-" + footString + "-_-" + head + "-_-" + foot;
    }

    /**
     * 获取报表样式
     *
     * @param request        request
     * @param response       response
     * @return 样式Json
     * @throws Exception
     */
    @Override
    public String getReportStyle(HttpServletRequest request,
                                 HttpServletResponse response) throws Exception {
        String pivotId = Base64Util.Base64Decode("pivotId", request);
        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService.getReportConfigFromManager(request);
        Document configDoc = pivotConfig.getDoc();
        String style = "";
        if (configDoc != null) {
            style = configDoc.getRootElement().getChildText("style");
        } else {
            style = "style_default";
        }
        // A non-empty styleName request parameter takes precedence over the config's style; null
        // or empty falls back to it, and to style_default when there is no document.
        String styleName = request.getParameter("styleName");
        MDAToReport mdatr = new MDAToReport();
        styleName = (styleName == null || "".equals(styleName)) ? style : styleName;
        Document styleDoc = AloneUtils.getPlatDoc(NGRPathUtils.getPivotStyleXMLFilePath(), styleName);
        mdatr.setStyleDoc(styleDoc);
        return mdatr.genDefaultStyle();
    }

    /**
     * 校验警戒值表达式
     *
     * @param request        request
     * @param response       response
     * @return 结果
     * @throws Exception
     */
    @Override
    public String checkExp(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Turns the Chinese alarm-expression keywords into engine syntax: the word for the current
        // value becomes the constant 1, the word for "and" becomes &&, and the word for "or"
        // becomes or. For example 当前值>5并且当前值<10 becomes "1> 5 && 1<10"-style text that can be
        // calculated.
        String exp = Base64Util.Base64Decode("exp", request);
        String result = "表达式语法未检查出错误";
        exp = exp.replaceAll("当前值", "1");
        exp = exp.replaceAll("并且", " && ");
        exp = exp.replaceAll("或者", " or ");
        Context con = new Context();
        Expression paramTrueValue = new Expression(con, exp);
        // Only the syntax is checked: the calculated value is discarded, and any exception while
        // evaluating gives the error message. The Expression is built outside the try, so an
        // exception thrown while building it goes to the caller instead.
        try {
            Variant2.getValue(paramTrueValue.calculate(con, false), false, false);
        } catch (Exception e) {
            result = "警戒值表达式语法有误!";
        }
        return result;
    }

    /**
     * 保存成简单报表模板
     *
     * @param request        request
     * @param response       response
     * @return 结果
     * @throws Exception
     */
    public String saveFastConfigFile(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String pivotId = Base64Util.Base64Decode("pivotId", request);
        String configName = Base64Util.Base64Decode("configName", request);
        String reportPath = Base64Util.Base64Decode("reportPath", request);
        String dimAndValues = Base64Util.Base64Decode("dimAndValues", request);
        String degreeValue = Base64Util.Base64Decode("degreeValue", request);
        String filterString = Base64Util.Base64Decode("filterString", request);
        // filterString is an XML fragment containing a filtrate element; dimAndValues is
        // "dim:values;dim:values". Both become maps that buildFastReportDoc uses to fill each
        // field's dataFilter.
        Map<String, String> filterMap = parseFilterMap(filterString);
        Map<String, String> map = parseDimAndValues(dimAndValues);
        Document fdoc = buildFastReportDoc(request, pivotId, map, filterMap, degreeValue, configName, reportPath);
        String xmlStr = AloneUtils.getStringXML(fdoc);
        String filePath = NGRPathUtils.getFastReportRaqFilePath();
        // The fast report file is named configName.xml in the fast report directory, and
        // writeXmlFile rejects names that resolve outside it.
        writeXmlFile(configName, filePath, xmlStr);
        return "ok";
    }

    /**
     * 得到报表分析图表数据
     *
     * @param request        request
     * @param response       response
     * @return 结果
     * @throws Exception
     */
    @Override
    public String getGraphData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        MDAOperate mdao = new PivotMDAOperate(request);
        // statExp arrives URL-encoded with "-" in place of ",", for example "amount-count" becomes
        // "amount,count" before the statistics run; the last argument is "true" here, unlike the
        // category and series lookups.
        String statExp = java.net.URLDecoder.decode(request.getParameter("statExp"), "UTF-8").replace("-", ",");
        JSONObject jo = mdao.execStatistics("sele_unlimited", "", statExp, "true");
        return jo.getString("seryJSON");


    }

    /**
     * 预览画面图形
     *
     * @param request  request
     * @param response response
     * @return 图形路径
     * @throws Exception
     */
    public String previewFlashGraph(HttpServletRequest request,
                                    HttpServletResponse response) throws Exception {
        String imagePath = "";
        String pivotId = Base64Util.Base64Decode("pivotId", request);
        String width = request.getParameter("width");
        String height = request.getParameter("height");
        String categoryJson = request.getParameter("categoryJson");
        String seryJson = request.getParameter("seryJson");
        String graphType = request.getParameter("graphType");
        String reportModelName = request.getParameter("reportModelName");
        String title = request.getParameter("title");
        String xTitle = request.getParameter("xTitle");
        String yTitle = request.getParameter("yTitle");
        String alarm = request.getParameter("alarm");
        String paramValue = Base64Util.Base64Decode("valueMap", request);
        // categoryJson, seryJson, graphType and reportModelName are decoded unconditionally and
        // must be present; the titles and alarm are decoded only when they are non-empty.
        categoryJson = URLDecoder.decode(categoryJson, "UTF-8");
        seryJson = URLDecoder.decode(seryJson, "UTF-8");

        graphType = java.net.URLDecoder.decode(graphType, "UTF-8");
        reportModelName = java.net.URLDecoder.decode(reportModelName, "UTF-8");
        if (title != null && !"".equals(title)) {
            title = java.net.URLDecoder.decode(title, "UTF-8");
        }
        if (xTitle != null && !"".equals(xTitle)) {
            xTitle = java.net.URLDecoder.decode(xTitle, "UTF-8");
        }
        if (yTitle != null && !"".equals(yTitle)) {
            yTitle = java.net.URLDecoder.decode(yTitle, "UTF-8");
        }
        if (alarm != null && !"".equals(alarm)) {
            alarm = java.net.URLDecoder.decode(alarm, "UTF-8");
        }
        try {

            String categorySring = new JSONObject(categoryJson)
                    .getString("category");
            String seryInfo = new JSONObject(seryJson).getString("sery");

            // seryInfo holds rows separated by ";" with comma-separated cells. Column 0 of every
            // row goes to serString and the other columns go to serValueString column by column.
            // For "A,1,2;B,3,4" that gives serString "A,B" and serValueString "1,3,2,4". The
            // column count comes from the first row, so a shorter later row raises
            // ArrayIndexOutOfBoundsException.
            String[] tempArray = seryInfo.split(";");
            String serString = "";
            String serValueString = "";
            for (int j = 0; j < tempArray[0].split(",").length; j++) {
                for (int i = 0; i < tempArray.length; i++) {
                    String[] subArray = tempArray[i].split(",");
                    if (j == 0) {
                        serString += subArray[j] + ",";
                    } else {
                        serValueString += subArray[j] + ",";
                    }
                }
            }

            // Each cell was appended with a trailing comma, so one final comma is cut; an empty
            // result stays empty.
            if (serString.endsWith(",")) {
                serString = serString.substring(0, serString.length() - 1);
            }
            if (serValueString.endsWith(",")) {
                serValueString = serValueString.substring(0,
                        serValueString.length() - 1);
            }
            // The flash graph XML always goes to the same file name in the pivot graph directory;
            // each call rewrites it and returns its path.
            String xmlPath = NGRPathUtils.getPivotGraphPath()
                    + "dataAnalysisTemp_FlshGraph.xml";

            // width and height must be integer strings for Integer.valueOf; a value such as
            // "900.5" throws and is rethrown with only its message.
            GraphUtils.buildFashGraphXml(xmlPath, graphType, categorySring,
                    serString, serValueString, Integer.valueOf(width),
                    Integer.valueOf(height), title, xTitle, yTitle, alarm,
                    paramValue);
            return xmlPath;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 预览分析图形
     * @param request        request
     * @param response       response
     * @return 结果
     * @throws Exception
     */
    @Override
    public String previewGraph(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String imagePath = "";
        String pivotId = Base64Util.Base64Decode("pivotId", request);
        String width = request.getParameter("width");
        String height = request.getParameter("height");
        String categoryJson = request.getParameter("categoryJson");
        String seryJson = request.getParameter("seryJson");
        String graphType = request.getParameter("graphType");
        String reportModelName = request.getParameter("reportModelName");
        String title = request.getParameter("title");
        String xTitle = request.getParameter("xTitle");
        String yTitle = request.getParameter("yTitle");
        String alarm = request.getParameter("alarm");
        String paramValues = Base64Util.Base64Decode("valueMap", request);
        // Unlike previewFlashGraph, a null valueMap becomes an empty string before it reaches the
        // graph drawer.
        paramValues = paramValues == null ? "" : paramValues;
        categoryJson = URLDecoder.decode(categoryJson, "UTF-8");
        seryJson = URLDecoder.decode(seryJson, "UTF-8");

        graphType = java.net.URLDecoder.decode(graphType, "UTF-8");
        reportModelName = java.net.URLDecoder.decode(reportModelName,
                "UTF-8");
        if (title != null && !"".equals(title)) {
            title = java.net.URLDecoder.decode(title, "UTF-8");
        }
        if (xTitle != null && !"".equals(xTitle)) {
            xTitle = java.net.URLDecoder.decode(xTitle, "UTF-8");
        }
        if (yTitle != null && !"".equals(yTitle)) {
            yTitle = java.net.URLDecoder.decode(yTitle, "UTF-8");
        }
        if (alarm != null && !"".equals(alarm)) {
            alarm = java.net.URLDecoder.decode(alarm, "UTF-8");
        }
        try {

            String categorySring = new JSONObject(categoryJson)
                    .getString("category");
            String seryInfo = new JSONObject(seryJson).getString("sery");

            String[] tempArray = seryInfo.split(";");
            String serString = "";
            String serValueString = "";
            for (int j = 0; j < tempArray[0].split(",").length; j++) {
                for (int i = 0; i < tempArray.length; i++) {
                    String[] subArray = tempArray[i].split(",");
                    if (j == 0) {
                        serString += subArray[j] + ",";
                    } else {
                        serValueString += subArray[j] + ",";
                    }
                }
            }

            if (serString.endsWith(",")) {
                serString = serString.substring(0, serString.length() - 1);
            }
            if (serValueString.endsWith(",")) {
                serValueString = serValueString.substring(0,
                        serValueString.length() - 1);
            }
            // The image name is the Base64 of pivotId plus the timestamp to the second, with
            // "_graph.png" added, so each preview gets a new file name. Earlier images for the
            // same pivot are deleted first, so the new file is written after the cleanup and is
            // not removed by it.
            Date currentTime = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            String dateString = formatter.format(currentTime);
            imagePath = NGRPathUtils.getPivotGraphPath() + Base64Util.Base64Encode(pivotId + dateString)
                    + "_graph.png";
            deleteGraphFiles(pivotId, NGRPathUtils.getPivotGraphPath());
            GraphUtils.processGraph(imagePath, graphType, reportModelName,
                    categorySring, serString, serValueString,
                    Integer.valueOf(width), Integer.valueOf(height), title, xTitle,
                    yTitle, alarm, paramValues);
            return imagePath;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 创建报表分析图形
     *
     * @param request        request
     * @param response       response
     * @return 创建结果
     * @throws Exception
     */
    @Override
    public String saveGraph(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String pivotId = Base64Util.Base64Decode("pivotId", request);
        String graphConfigStyle = request.getParameter("graphConfigStyle");
        String graphColorStyle = request.getParameter("graphColorStyle");
        String paramValues = Base64Util.Base64Decode("valueMap", request);
        String width = request.getParameter("width");
        String height = request.getParameter("height");
        String targetPictureStr = request.getParameter("targetPictureStr");
        String raqName = request.getParameter("encodeRaqName");
        // encodeRaqName is Base64-decoded only when it is non-empty; ".raq" is then appended for
        // both the real and the displayed raq name.
        if (!"".equals(raqName) && raqName != null) {
            raqName = Base64Util.Base64Decode(raqName);
        }
        String encodePivotCategoryFieldNames = request
                .getParameter("encodePivotCategoryFieldName");
        String encodePivotSeryFieldNames = request
                .getParameter("encodePivotSeryFieldName");
        String encodePivotStatFieldNames = request
                .getParameter("encodePivotStatFieldNames");
        String encodePivotSeryNames = request
                .getParameter("encodePivotSeryNames");
        String pivotGraphCategoryNum = request
                .getParameter("pivotGraphCategoryNum");
        String graphType = request.getParameter("graphType");
        // reportModelName, title, xTitle, yTitle, alarm, the four encoded field-name lists,
        // sumComboboxIndex and pivotGraphCategoryNum are all required here: decoding or parsing a
        // missing one throws.
        String reportModelName = URLDecoder.decode(
                request.getParameter("reportModelName"), "UTF-8");
        String title = URLDecoder.decode(request.getParameter("title"), "UTF-8");
        String xTitle = URLDecoder.decode(request.getParameter("xTitle"),
                "UTF-8");
        String yTitle = URLDecoder.decode(request.getParameter("yTitle"),
                "UTF-8");
        String alarm = URLDecoder.decode(request.getParameter("alarm"), "UTF-8");
        String pivotCategoryFieldNames = "";
        String pivotSeryFieldNames = "";
        String pivotStatFieldNames = "";
        String pivotSeryNames = "";
        pivotCategoryFieldNames = java.net.URLDecoder.decode(
                encodePivotCategoryFieldNames, "UTF-8");
        pivotSeryFieldNames = java.net.URLDecoder.decode(
                encodePivotSeryFieldNames, "UTF-8");
        pivotStatFieldNames = java.net.URLDecoder.decode(
                encodePivotStatFieldNames, "UTF-8");
        pivotSeryNames = java.net.URLDecoder.decode(encodePivotSeryNames,
                "UTF-8");
        // sery_num defaults to 0 when absent; a present value must be an integer string.
        String sery_num_s = request.getParameter("sery_num");
        int sery_num = 0;
        if (sery_num_s != null) {
            sery_num = Integer.parseInt(sery_num_s);
        }
        String category_value_s = request.getParameter("categoryValues");
        String categorySelectAll = request.getParameter("categorySelectAll");
        if (category_value_s != null) {
            category_value_s = java.net.URLDecoder.decode(category_value_s,
                    "UTF-8");
        }
        String sery_value_s = request.getParameter("seryNamesValue");
        if (sery_value_s != null) {
            sery_value_s = java.net.URLDecoder
                    .decode(sery_value_s, "UTF-8");
        }
        String md5 = request.getParameter("md5");
        PivotGraphInfo info = new PivotGraphInfo();
        info.setParamValues(paramValues);
        info.setGraphConfigStyle(graphConfigStyle);
        info.setGraphColorStyle(graphColorStyle);
        info.setSeryValueIndex(Integer.parseInt(request
                .getParameter("sumComboboxIndex")));
        info.setSery_value_s(sery_value_s);
        info.setSery_num(sery_num);
        info.setCategory_value_s(category_value_s);
        info
                .setCategorySelectAll(categorySelectAll == null ? false
                        : Boolean.parseBoolean(categorySelectAll));
        info.setTargetPictureStr(targetPictureStr);
        info.setRealRaqName(raqName + ".raq");
        info.setRaqName(raqName + ".raq");
        info.setPivotCategoryFieldNames(pivotCategoryFieldNames);
        info.setPivotSeryFieldNames(pivotSeryFieldNames);
        info.setPivotStatFieldNames(pivotStatFieldNames);
        info.setPivotSeryNames(pivotSeryNames);
        info.setPivotGraphCategoryNum(Integer
                .parseInt(pivotGraphCategoryNum));
        info.setGraphType(graphType);

        info.setReportModelName(reportModelName);
        info.setTitle(title);
        info.setHtitle(xTitle);
        info.setNumtitle(yTitle);
        info.setWarm(alarm);
        // The block size is parsed as Double, so fractional widths such as "640.5" are accepted
        // here, unlike in the preview methods.
        info.setCurrBlockWidth(Double.valueOf(width));
        info.setCurrBlockHeight(Double.valueOf(height));
        info.setMd5(md5);
        // The collected settings are handed to GraphUtils together with the pivot id and request;
        // the result is always "create_succ" when nothing threw.
        GraphUtils.buildPivotGraphXmlInfo(info, pivotId, request);
        return "create_succ";
    }


    /**
     * 获取样式列表
     *
     * @param request        request
     * @param response       response
     * @return 样式列表
     * @throws Exception
     */
    public String getStyleList(HttpServletRequest request,
                               HttpServletResponse response) throws Exception {
        IDataReader idr = null;
        StringBuffer sb = new StringBuffer("");
        try {
            // Lists the style directory through SampleDataReader and joins the entries with
            // commas, cutting the trailing one. An empty directory gives "", and errors are
            // rethrown with their message only.
            idr = new SampleDataReader();
            List<String> datasetList = idr.getFileList(NGRPathUtils
                    .getPivotStyleXMLFilePath());
            for (int i = 0; i < datasetList.size(); i++) {
                sb.append(datasetList.get(i)).append(",");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        } finally {
            if (idr != null) {
                idr.close();
            }
        }
        String result = sb.toString();
        if (result.endsWith(",")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }


    /**
     * 删除图形
     *
     * @param request        request
     * @param response       response
     * @return 删除结果
     * @throws Exception
     */
    @Override
    public String deleteGraph(HttpServletRequest request,
                              HttpServletResponse response) throws Exception {
        String del_rlt = "";
        String pivotId = Base64Util.Base64Decode("pivotId", request);
        try {
            // Removes graphInfo from the cached document, which drops the graph from the next
            // save, and deletes the pivot's image and raq files. Any exception is caught and
            // reported as "fail" instead of being thrown.
            PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService.getReportConfigFromManager(request);
            Document xmlDoc = pivotConfig.getDoc();
            xmlDoc.getRootElement().removeChild("graphInfo");
            deleteGraphFiles(pivotId, NGRPathUtils.getPivotGraphPath());
            del_rlt = "succ";
        } catch (Exception e) {
            e.printStackTrace();
            del_rlt = "fail";
        }
        return del_rlt;
    }


    /**
     * 获取图形是否存在
     *
     * @param request        request
     * @param response       response
     * @return yes/no
     * @throws Exception
     */
    @Override
    public String graphExist(HttpServletRequest request,
                             HttpServletResponse response) throws Exception {

        String pivotId = Base64Util.Base64Decode("pivotId", request);
        String exists = "no";
        try {
            try {
                // "yes" only when the cached document has a graphInfo element with at least one
                // child; every exception is swallowed and leaves "no".
                PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService.getReportConfigFromManager(request);
                Document doc = pivotConfig.getDoc();
                if (doc != null) {
                    Element root = doc.getRootElement();
                    Element child = root.getChild("graphInfo");
                    if (child != null && child.getChildren().size() > 0) {
                        exists = "yes";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return exists;
        } finally {
        }
    }


    /**
     * 获取图形路径
     *
     * @param request        request
     * @param response       response
     * @return 图片路径
     * @throws Exception
     */
    @Override
    public String getGraphImagePath(HttpServletRequest request,
                                    HttpServletResponse response) throws Exception {
        String pivotId = Base64Util.Base64Decode("pivotId", request);
        // The default image path is the Base64 of the bare pivotId plus "_graph.png". When the
        // graph directory exists, findGraphFileName searches it; an answer equal to pivotId leaves
        // the default, and any other answer is used as the file name in the graph directory.
        String imagePath = NGRPathUtils.getPivotGraphPath() + Base64Util.Base64Encode(pivotId)
                + "_graph.png";
        String folder = PathUtils.getGezRealPath(request, NGRPathUtils.getPivotGraphPath());
        // 还没有画过图时图表目录不存在
        String fileName = new File(folder).isDirectory() ? FastReportService.findGraphFileName(folder, pivotId) : pivotId;
        if (!fileName.equals(pivotId)) {
            imagePath = NGRPathUtils.getPivotGraphPath() + fileName;
        }

        return imagePath;
    }

    /**
     * 静态检查
     *
     * @param request        request
     * @param response       response
     * @return 检查结果
     * @throws Exception
     */
    @Override
    public String staticCheck(HttpServletRequest request,
                              HttpServletResponse response) throws Exception {
        String pivotId = Base64Util.Base64Decode("pivotId", request);
        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService.getReportConfigFromManager(request);
        Document configDoc = pivotConfig.getDoc();
        String result = "";
        if (isStatExpConsistent(configDoc)) {
            result = "success";
        } else {
            result = "failure";
        }
        return result;
    }

    /**
     * 获得图表配置信息
     *
     * @param request        request
     * @param response       response
     * @return 配置信息
     * @throws Exception
     */
    @Override
    public String getGraphConfig(HttpServletRequest request,
                                 HttpServletResponse response) throws Exception {
        String rlt = "";
        String app_name = request.getParameter("app_name");
        Document doc = null;
        // app_name picks the source: "fastRP" and "pivotRP" use the cached fast or pivot config,
        // and any other value reads a combined-graph XML file named by the URL-encoded
        // encodeXmlName parameter.
        if ("fastRP".equals(app_name)) {
            String fastID = Base64Util.Base64Decode("FastRID", request);
            FastReportConfig fastConfig = (FastReportConfig) FastPivotReportService.getReportConfigFromManager(request);
            doc = fastConfig.getDoc();
        } else if ("pivotRP".equals(app_name)) {
            PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService.getReportConfigFromManager(request);
            doc = pivotConfig.getDoc();
        } else {
            SAXBuilder sax = null;
            IDataWriter dw = null;
            IDataReader dr = null;
            InputStream is = null;
            try {
                String encodeXmlName = request.getParameter("encodeXmlName");
                if (encodeXmlName != null && !"".equals(encodeXmlName)) {
                    String decodeXmlName = URLDecoder.decode(encodeXmlName,
                            "UTF-8");
                    String xmlDir = NGRPathUtils.getCombinGraphXmlFilePath();
                    String xmlRealPath = xmlDir + decodeXmlName;
                    dw = IOManagerUtils.getWriter();
                    dr = IOManagerUtils.getReader();
                    // A name that resolves outside the combined-graph directory, such as
                    // "../x.xml", or a file that does not exist, leaves doc null, and the method
                    // then returns "".
                    if (!isInsideDir(xmlDir, xmlRealPath) || !dw.fileExists(xmlRealPath)) {
                        rlt = "";
                    } else {
                        is = dr.getInputStream(xmlRealPath);
                        sax = new SAXBuilder();
                        doc = sax.build(is);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception(e.getMessage());
            } finally {
                if (is != null) {
                    is.close();
                }
                if (dw != null) {
                    dw.close();
                }
            }
        }
        // The selected document is serialized with default XMLOutputter settings; with no document
        // the result is an empty string.
        XMLOutputter xmlOut = new XMLOutputter();
        if (doc != null) {
            rlt = xmlOut.outputString(doc);
        }
        return rlt;
    }


    /**
     * 检查MD5
     *
     * @param request        request
     * @param response       response
     * @return 成功或失败
     * @throws Exception
     */
    @Override
    public String checkGraphMD5(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // "success" only when the md5 parameter equals the md5 text stored in graphInfo. A missing
        // graphInfo or a missing md5 parameter throws a NullPointerException, which is caught and
        // leaves "fail".
        String pivotId = Base64Util.Base64Decode("pivotId", request);
        String result = "fail";
        String md5 = request.getParameter("md5");
        try {
            PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService
                    .getReportConfigFromManager(request);
            Document doc = pivotConfig.getDoc();
            Element root = doc.getRootElement();
            String md5InGraph = root.getChild("graphInfo").getChildText("md5");
            if (md5.equals(md5InGraph)) {
                result = "success";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 图形图片
     *
     * @param request        request
     * @param response       response
     * @return 图片路径
     * @throws Exception
     */
    @Override
    public String createGraphImageByDefine(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String pivotId = Base64Util
                .Base64Decode("pivotId", request);
        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService
                .getReportConfigFromManager(request);
        Document xmlDoc = pivotConfig.getDoc();
        // The graph definition saved in graphInfo drives the rerun: its seryColumn, statColumn
        // (with "-" turned back into ",") and categorySelectAll go to execStatistics.
        // proGraphByDefineData then returns categories, series names and series values as elements
        // 0, 1 and 2.
        Element graphInfoElement = xmlDoc.getRootElement().getChild(
                "graphInfo");
        String statColumn = graphInfoElement.getChildText("statColumn");
        String seryColumn = graphInfoElement.getChildText("seryColumn");
        String categorySelectAll = graphInfoElement
                .getChildText("categorySelectAll");
        MDAOperate mdao = new PivotMDAOperate(request);
        JSONObject jo = mdao.execStatistics("sele_unlimited", seryColumn,
                statColumn.replace("-", ","), categorySelectAll);
        String[] datas = AloneUtils.proGraphByDefineData(xmlDoc, jo);
        String graphType = graphInfoElement.getChildText("graphType");
        String reportModelName = graphInfoElement
                .getChildText("reportModelName");
        String categoryValues = datas[0];
        String serString = datas[1];
        String serValueString = datas[2];
        String width = request.getParameter("width");
        String height = request.getParameter("height");
        String title = graphInfoElement.getChildText("title");
        String xTitle = graphInfoElement.getChildText("xTitle");
        String yTitle = graphInfoElement.getChildText("yTitle");
        String alarm = graphInfoElement.getChildText("alarm");
        String paramValues = graphInfoElement.getChildText("paramValues");
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(currentTime);
        // The PNG and the raq wrapper share the name stem Base64(pivotId + timestamp); the PNG
        // goes to the pivot graph directory and the raq to the report engine's main directory,
        // after older files for this pivot are deleted.
        String imagePath = NGRPathUtils.getPivotGraphPath() + Base64Util.Base64Encode(pivotId + dateString)
                + "_graph.png";
        String raqPath = Context.getMainDir() + "/" + Base64Util.Base64Encode(pivotId + dateString)
                + "_graph.raq";
        deleteGraphFiles(pivotId, NGRPathUtils.getPivotGraphPath());
        String result = "";
        try {
            // Width and height come from the request and may be fractional: they are parsed as
            // Double and cut to int for drawing and to short for the raq. A drawing or saving
            // failure gives "noRaq" instead of an exception.
            GraphUtils.processGraph(imagePath, graphType, reportModelName,
                    categoryValues, serString, serValueString,
                    Double.valueOf(width).intValue(),
                    Double.valueOf(height).intValue(), title, xTitle,
                    yTitle, alarm, paramValues);
            AloneUtils.saveGraphRaq(raqPath, imagePath, Double.valueOf(width)
                    .shortValue(), Double.valueOf(height).shortValue());
            result = imagePath;
        } catch (Exception e) {
            e.printStackTrace();
            result = "noRaq";
        }
        return result;
    }


    /**
     * Runs the same statistics and the same three-way data split as createGraphImageByDefine but
     * draws nothing; only categoryValues, serString and serValueString are returned as a JSON
     * object.
     */
    public JSONObject createGraphData(HttpServletRequest request) throws Exception {
        String pivotId = Base64Util
                .Base64Decode("pivotId", request);
        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService
                .getReportConfigFromManager(request);
        Document xmlDoc = pivotConfig.getDoc();
        Element graphInfoElement = xmlDoc.getRootElement().getChild(
                "graphInfo");
        String statColumn = graphInfoElement.getChildText("statColumn");
        String seryColumn = graphInfoElement.getChildText("seryColumn");
        String categorySelectAll = graphInfoElement
                .getChildText("categorySelectAll");
        MDAOperate mdao = new PivotMDAOperate(request);
        JSONObject jo = mdao.execStatistics("sele_unlimited", seryColumn,
                statColumn.replace("-", ","), categorySelectAll);
        String[] datas = AloneUtils.proGraphByDefineData(xmlDoc, jo);
        String graphType = graphInfoElement.getChildText("graphType");
        String reportModelName = graphInfoElement
                .getChildText("reportModelName");
        String categoryValues = datas[0];
        String serString = datas[1];
        String serValueString = datas[2];
        String width = "900";
        String height = "440";
        String title = graphInfoElement.getChildText("title");
        String xTitle = graphInfoElement.getChildText("xTitle");
        String yTitle = graphInfoElement.getChildText("yTitle");
        String alarm = graphInfoElement.getChildText("alarm");

        JSONObject graphJson = new JSONObject();
        graphJson.put("categoryValues", categoryValues);
        graphJson.put("serString", serString);
        graphJson.put("serValueString", serValueString);

        return graphJson;
    }


    /**
     * 按照图形定义创建图形
     *
     * @param request        request
     * @param response       response
     * @return 图形raq文件名
     * @throws Exception
     */
    @Override
    public String createGraphByDefine(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String pivotId = Base64Util
                .Base64Decode("pivotId", request);
        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService
                .getReportConfigFromManager(request);
        Document xmlDoc = pivotConfig.getDoc();
        Element graphInfoElement = xmlDoc.getRootElement().getChild(
                "graphInfo");
        String statColumn = graphInfoElement.getChildText("statColumn");
        String seryColumn = graphInfoElement.getChildText("seryColumn");
        String categorySelectAll = graphInfoElement
                .getChildText("categorySelectAll");
        MDAOperate mdao = new PivotMDAOperate(request);
        JSONObject jo = mdao.execStatistics("sele_unlimited", seryColumn,
                statColumn.replace("-", ","), categorySelectAll);
        String[] datas = AloneUtils.proGraphByDefineData(xmlDoc, jo);
        String graphType = graphInfoElement.getChildText("graphType");
        // A graphType holding "|" uses the part after the first "|", for example "bar|line" gives
        // "line"; a plain "bar" is used as it is.
        if (graphInfoElement.getChildText("graphType").split("\\|").length > 1) {
            graphType = graphInfoElement.getChildText("graphType").split("\\|")[1];
        }

        String reportModelName = graphInfoElement
                .getChildText("reportModelName");
        String categoryValues = datas[0];
        String serString = datas[1];
        String serValueString = datas[2];
        // Unlike createGraphImageByDefine, the size comes from the saved graphInfo and not from
        // the request, so a stored graph is rebuilt at its saved dimensions.
        String width = graphInfoElement.getChildText("width");
        String height = graphInfoElement.getChildText("height");
        String title = graphInfoElement.getChildText("title");
        String xTitle = graphInfoElement.getChildText("xTitle");
        String yTitle = graphInfoElement.getChildText("yTitle");
        String alarm = graphInfoElement.getChildText("alarm");
        String paramValues = graphInfoElement.getChildText("paramValues");
        // A graph saved without paramValues gets an empty string, so the drawer never receives
        // null for it.
        if (paramValues == null) {
            paramValues = "";
        }
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(currentTime);
        String imagePath = NGRPathUtils.getPivotGraphPath()
                + Base64Util.Base64Encode(pivotId + dateString)
                + "_graph.png";
        String raqPath = Context.getMainDir() + "/"
                + Base64Util.Base64Encode(pivotId + dateString)
                + "_graph.raq";
        deleteGraphFiles(pivotId, NGRPathUtils.getPivotGraphPath());
        String result = "";
        try {
            GraphUtils.processGraph(imagePath, graphType, reportModelName,
                    categoryValues, serString, serValueString,
                    Double.valueOf(width).intValue(),
                    Double.valueOf(height).intValue(), title, xTitle,
                    yTitle, alarm, paramValues);
            AloneUtils.saveGraphRaq(raqPath, imagePath, Double
                    .valueOf(width).shortValue(), Double.valueOf(height)
                    .shortValue());
            // Only the raq file name is returned, not its directory; the caller finds it in the
            // report engine's main directory.
            result = Base64Util.Base64Encode(pivotId + dateString)
                    + "_graph.raq";
        } catch (Exception e) {
            e.printStackTrace();
            result = "noRaq";
        }
        return result;
    }

    /**
     * 单击行或者列
     *
     * @param request        request
     * @param response       response
     * @return 数据
     * @throws Exception
     */
    @Override
    public String singleExpaOrCol(HttpServletRequest request,
                                  HttpServletResponse response) throws Exception {
        String pivotId = Base64Util
                .Base64Decode("pivotId", request);
        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService
                .getReportConfigFromManager(request);
        Document configDoc = pivotConfig.getDoc();
        // The single-click and expand-or-collapse-all handlers both run execExpaOrCol on the
        // cached document; nothing in this class tells the two apart.
        PivotMDAOperate mdao = new PivotMDAOperate(request, configDoc);
        return mdao.execExpaOrCol();
    }

    /**
     * 全部展开或折叠行或者列
     *
     * @param request        request
     * @param response       response
     * @return 数据
     * @throws Exception
     */
    @Override
    public String totleExpaOrColl(HttpServletRequest request,
                                  HttpServletResponse response) throws Exception {
        String pivotId = Base64Util
                .Base64Decode("pivotId", request);
        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService
                .getReportConfigFromManager(request);
        Document configDoc = pivotConfig.getDoc();
        PivotMDAOperate mdao = new PivotMDAOperate(request, configDoc);
        return mdao.execExpaOrCol();
    }

    /**
     * 删除公共查询
     *
     * @param request        request
     * @param response       response
     * @return 数据
     * @throws Exception
     */
    @Override
    public String deleteCommonQuery(HttpServletRequest request,
                                    HttpServletResponse response) throws Exception {
        String pivotId = Base64Util
                .Base64Decode("pivotId", request);
        String filePath = Base64Util
                .Base64Decode("reportPath", request);
        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService
                .getReportConfigFromManager(request);
        // The querys text is blanked rather than removed, and the config is written to reportPath
        // at once. Without a cached config nothing happens, and "1" is still returned.
        if (pivotConfig != null) {
            Document configDoc = pivotConfig.getDoc();
            setOrAddElementText(configDoc, "querys", "");
            savePivotXml(pivotId, filePath, request);
        }
        return "1";
    }

    /**
     * Rebuilds the pivot config from the submitted "data" XML fragment. It keeps the cached graph
     * definition, adds display expressions and common-query JSON, sets the derived elements, then
     * replaces and reloads the cached config. The cached document must already hold realDataset,
     * because its text is parsed before the submitted data is read.
     */
    private Document buildConfigDoc(HttpServletRequest request) throws Exception {
        String pivotId = Base64Util.Base64Decode("pivotId", request);
        String sortPriorityStr = Base64Util.Base64Decode("sortPriorityStr", request);


        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService.getReportConfigFromManager(request);
        Document cachedDoc = pivotConfig.getDoc();
        Element graphInfo = null;
        if (cachedDoc != null) {
            graphInfo = cachedDoc.getRootElement().getChild("graphInfo");
        }
        Element querys = null;
        if (cachedDoc != null) {
            querys = cachedDoc.getRootElement().getChild("querys");
        }
        Document datasetDoc = XMLTools.string2Doc(cachedDoc.getRootElement().getChild("realDataset").getText());
        String dataStr = Base64Util.Base64Decode("data", request);
        // 用当前定义中的图形配置替换提交数据中的graphInfo
        if (graphInfo != null) {
            // The graph definition in the cache always wins. When the submitted data has no
            // graphInfo, the cached one is appended. When it has one, that part is cut out and the
            // cached one is appended instead.
            if (dataStr.indexOf("<graphInfo>") == -1) {
                dataStr += XMLTools.doc2Strng(graphInfo);
            } else {
                // The extra space keeps the text after "</graphInfo>" non-empty, because
                // String.split drops trailing empty strings. For
                // "<rowDims/><graphInfo>x</graphInfo>" plus " ", the halves "<rowDims/>" and " "
                // are joined and trimmed to "<rowDims/>"; without the space, index 1 would not
                // exist.
                dataStr += " ";
                dataStr = dataStr.split("<graphInfo>")[0]
                        + dataStr.split("</graphInfo>")[1];
                dataStr = dataStr.trim();
                dataStr += XMLTools.doc2Strng(graphInfo);
            }
        } else {
            // With no cached graph, any graphInfo the client sent is cut out the same way, so the
            // rebuilt document has no graph at all.
            if (dataStr.indexOf("<graphInfo>") != -1) {
                dataStr += " ";
                dataStr = dataStr.split("<graphInfo>")[0]
                        + dataStr.split("</graphInfo>")[1];
                dataStr = dataStr.trim();
            }
        }
        // The submitted fragment has several top-level elements, and XML needs a single root, so
        // it is wrapped in a pivot element before parsing.
        dataStr = "<pivot>" + dataStr + "</pivot>";
        Document configDoc = XMLTools.string2Doc(dataStr);


        // 查找字段的显示值
        setDispValue(configDoc, datasetDoc.getRootElement().getAttributeValue("datasource"), datasetDoc.getRootElement().getAttributeValue("name"));

        // The dataset's datasource, name and type attributes are read once here and copied into
        // mainDataSourceName, mainDatasetName and datasetType below.
        Element root = datasetDoc.getRootElement();
        String datasourceName = root.getAttributeValue("datasource");
        String datasetName = root.getAttributeValue("name");
        String dataSetType = root.getAttributeValue("type");
        // Called after setDispValue and before querys is overwritten, so it sees only the querys
        // the client sent; with none, it may add commonJson from the pivotId_arg.json file.
        getCommonQueryJson(configDoc, pivotId, request);
        setOrAddElementText(configDoc, "mainDataSourceName", datasourceName);
        setOrAddElementText(configDoc, "mainDatasetName", datasetName);
        setOrAddElementText(configDoc, "sortPriorityStr", sortPriorityStr);
        // The column width string is reset to empty on every apply, so widths from an earlier
        // layout do not carry over.
        setOrAddElementText(configDoc, "colWidthArrayString", "");
        Element datasetElement = (Element) datasetDoc.getRootElement().clone();
        // The dataset definition is stored as a real element under the name "dataset", while
        // realDataset further down keeps the same definition as XML text.
        copyElementToRoot(configDoc, datasetElement, "dataset");
        // querys is copied as raw text from the cached document, still Base64-encoded, so the
        // common query saved earlier survives the rebuild.
        setOrAddElementText(configDoc, "querys", getQuerys(pivotConfig, pivotId));
        setOrAddElements(configDoc, "params", buildParamElements(request));
        setOrAddElementText(configDoc, "datasetType", dataSetType);
        // canPick, canFilter and canAggregate are fixed to 1, 2 and 4 on every rebuild.
        setOrAddElementText(configDoc, "canPick", "1");
        setOrAddElementText(configDoc, "canFilter", "2");
        setOrAddElementText(configDoc, "canAggregate", "4");
        // The database type number is stored as text; a failed lookup stores "0".
        setOrAddElementText(configDoc, "dbType", getDbTypeString(datasourceName));
        setOrAddElementText(configDoc, "realDataset", XMLTools.doc2Strng(datasetDoc));
        // The cached config now holds the new document, and reload receives the request through
        // the custom map, so the next handlers of this pivot work on the rebuilt definition.
        pivotConfig.setDoc(configDoc);
        Map<String, Object> customMap = new HashMap<>();
        customMap.put("request", request);
        pivotConfig.reload(configDoc, customMap);
        return configDoc;
    }


    /**
     * Returns the querys text as stored, still Base64-encoded: an empty string when the config has
     * no document, and null when the root has no querys child, because JDOM's getChildText returns
     * null for a missing child.
     */
    public String getQuerys(PivotReportConfig pivotConfig, String pivotId) throws Exception {
        Document configDocs = pivotConfig.getDoc();
        String querys = "";
        if (configDocs != null) {
            Element roots = configDocs.getRootElement();
            querys = roots.getChildText("querys"); // 得到在定义树里面的公共查询信息
        }
        return querys;
    }


    /**
     * 设置表达式的显示值
     */
    public void setDispValue(Document doc, String dataSourcename, String datasetName) throws Exception {
        // For each dim under rowDims, colDims and stats, asks the dataset manager for the field's
        // related-dataset string, an "@"-separated value whose part 0 is the expression type and
        // part 2 the display expression, and stores these on the dim together with the datasource
        // name. All three sections must be present in the document.
        Element rootElement = doc.getRootElement();
        XMLOutputter xo = new XMLOutputter();

        // 显示在横向的解析
        Element rowDims = rootElement.getChild("rowDims");
        List rowList = rowDims.getChildren("dim");
        for (int i = 0; i < rowList.size(); i++) {
            Element row = (Element) rowList.get(i);
            // A fresh dataset manager is created for each dim and released after that dim's
            // lookup.
            IDataSetManager idataset = DataManagerUtils.newDSManager();
            String result = idataset.getFieldRelatedDataSet(datasetName, row.getAttributeValue("fieldValue"));
            if (!"".equals(result)) {
                // The limit of -1 keeps trailing empty parts, so "t@x@" splits into three parts
                // and index 2 exists as an empty string. Empty parts leave the attribute unset.
                String expType = result.split("@", -1)[0]; // 得到表达式类型
                if (!"".equals(expType)) {
                    row.setAttribute("expType", expType);
                }
                row.setAttribute("datasourceName", dataSourcename);
                // Single quotes become backquotes first, then double quotes become single quotes;
                // for a"b'c this gives a'b`c. Swapping the two steps would turn the new single
                // quotes into backquotes as well.
                String dispExp = result.split("@", -1)[2].replaceAll("'", "`").replaceAll("\"", "'");
                if (!"".equals(dispExp)) {
                    row.setAttribute("dispExp", dispExp);
                }
            }
            idataset.release();
        }

        // 显示在纵向的解析
        Element colDims = rootElement.getChild("colDims");
        List colList = colDims.getChildren("dim");
        for (int i = 0; i < colList.size(); i++) {
            Element col = (Element) colList.get(i);
            IDataSetManager idataset = DataManagerUtils.newDSManager();
            String result = idataset.getFieldRelatedDataSet(datasetName, col.getAttributeValue("fieldValue"));
            if (!"".equals(result)) {
                String expType = result.split("@", -1)[0]; // 得到表达式类型
                if (!"".equals(expType)) {
                    col.setAttribute("expType", expType);
                }
                col.setAttribute("datasourceName", dataSourcename);
                String dispExp = result.split("@", -1)[2].replaceAll("'", "`").replaceAll("\"", "'");
                if (!"".equals(dispExp)) {
                    col.setAttribute("dispExp", dispExp);
                }
            }
            idataset.release();
        }

        //统计字段的解析
        Element statsDims = rootElement.getChild("stats");
        List<Element> statsList = statsDims.getChildren("dim");
        for (int i = 0; i < statsList.size(); i++) {
            Element stats = statsList.get(i);
            IDataSetManager idataset = DataManagerUtils.newDSManager();
            String result = idataset.getFieldRelatedDataSet(datasetName, stats.getAttributeValue("fieldValue"));
            if (!"".equals(result)) {
                // Stats dims get all three attributes whenever a result exists, even empty values,
                // unlike row and column dims, which skip empty expType and dispExp.
                stats.setAttribute("expType", result.split("@")[0]);
                stats.setAttribute("datasourceName", dataSourcename);
                stats.setAttribute("dispExp", result.split("@")[2].replaceAll("'", "`").replaceAll("\"", "'"));
            }
            idataset.release();
        }
    }


    /**
     * When the document has no querys, or it decodes to empty, reads fileName_arg.json from the
     * pivot report directory, optionally passes it through a processor, and stores it as
     * commonJson. Any exception is printed and the same document object is returned, possibly
     * unchanged.
     */
    public Document getCommonQueryJson(Document doc, String fileName, HttpServletRequest req) {

        String content = "";
        IDataWriter dw = null;
        IDataReader dr = null;
        try {
            Element querys = doc.getRootElement().getChild("querys");
            if (querys != null) {
                content = Base64Util.Base64Decode(querys.getText());
            }
            // 如果没有保存过公共查询的话，就从_arg.json文件读取
            if ("".equals(content)) {
                dw = IOManagerUtils.getWriter();
                dr = IOManagerUtils.getReader();
                boolean xmlFileExist = dw.fileExists(NGRPathUtils.getPivotReportRaqFilePath() + fileName
                        + "_arg.json");
                if (xmlFileExist) {
                    content = readStream(dr.getInputStream(NGRPathUtils.getPivotReportRaqFilePath()
                            + fileName + "_arg.json"));
                    Properties prop = new Properties();
                    // common_query.properties is looked up on the classpath. When it is absent, or
                    // configProcessor is blank, the arg file text is stored unchanged.
                    InputStream is = this.getClass().getClassLoader().getResourceAsStream("common_query.properties");
                    // 配置了处理器时，用其处理公共查询内容
                    if (is != null) {
                        prop.load(is);
                        String configProcessor = prop.getProperty("configProcessor");
                        if (configProcessor != null && !"".equals(configProcessor)) {
                            // The processor class is loaded by name and needs a public no-argument
                            // constructor; a class that does not implement CQConfigProcessor
                            // causes a ClassCastException, which the catch below turns into the
                            // unchanged-document return.
                            CQConfigProcessor processor = (CQConfigProcessor) Class.forName(
                                    configProcessor).newInstance();
                            processor.setRequest(req);
                            content = processor.process(content);
                        }
                    }
                    setOrAddElementText(doc, "commonJson", content);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return doc;
        } finally {
            if (dw != null) {
                dw.close();
            }
            if (dr != null) {
                dr.close();
            }
        }
        return doc;

    }

    /**
     * Both paths are made canonical, so ".." segments and symbolic links are resolved before
     * comparing. The separator is added to the prefix so that "/data/rep2/x" is not taken as
     * inside "/data/rep".
     */
    private boolean isInsideDir(String dir, String path) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Decodes the stream as UTF-8 line by line and ends every line with "\n", including a last
     * line that had none. A null stream or a read error gives "".
     */
    private String readStream(InputStream is) {
        if (is == null) {
            return "";
        }
        InputStreamReader isr = new InputStreamReader(is,
                Charset.forName("UTF-8"));
        BufferedReader br = new BufferedReader(isr);
        String temp = "";
        StringBuffer content = new StringBuffer();
        try {
            while ((temp = br.readLine()) != null) {
                content.append(temp).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return content.toString();
    }


    /**
     * Sets the text of the first child with that name; when none exists, appends a new child
     * followed by a newline text node so that serialized output keeps one element per line.
     */
    private void setOrAddElementText(Document doc, String nodeName, String nodeValue) {
        Element rootElement = doc.getRootElement();
        if (rootElement.getChild(nodeName) != null) {
            Element e = rootElement.getChild(nodeName);
            e.setText(nodeValue);
        } else {
            Element newElement = new Element(nodeName);
            newElement.setText(nodeValue);
            rootElement.addContent(newElement);
            rootElement.addContent("\n");
        }
    }

    /**
     * An existing element has all its content replaced by the list; otherwise a new element
     * holding the list is appended, followed by a newline.
     */
    private void setOrAddElements(Document doc, String nodeName, List<Element> nodeValues) {
        Element rootElement = doc.getRootElement();
        if (rootElement.getChild(nodeName) != null) {
            Element e = rootElement.getChild(nodeName);
            e.setContent(nodeValues);
        } else {
            Element newElement = new Element(nodeName);
            newElement.addContent(nodeValues);
            rootElement.addContent(newElement);
            rootElement.addContent("\n");
        }
    }

    /**
     * Same pattern as setOrAddElements for a single element; setContent replaces everything the
     * existing element held.
     */
    private void setOrAddElement(Document doc, String nodeName, Element nodeValue) {
        Element rootElement = doc.getRootElement();
        if (rootElement.getChild(nodeName) != null) {
            Element e = rootElement.getChild(nodeName);
            e.setContent(nodeValue);
        } else {
            Element newElement = new Element(nodeName);
            newElement.addContent(nodeValue);
            rootElement.addContent(newElement);
            rootElement.addContent("\n");
        }
    }

    /**
     * nodeName only chooses which existing child, the first with that name, is removed. The clone
     * keeps the name of nodeElement, so the replacement works only when both names match.
     */
    private void copyElementToRoot(Document doc, Element nodeElement, String nodeName) {
        Element rootElement = doc.getRootElement();
        if (rootElement.getChild(nodeName) != null) {
            rootElement.removeChild(nodeName);
        }
        rootElement.addContent((Element) nodeElement.clone());
        rootElement.addContent("\n");
    }

    private List<Element> buildParamElements(HttpServletRequest request) {
        List<Element> paramElementList = new ArrayList<>();
        String pivotId = Base64Util.Base64Decode("pivotId", request);
        PivotInfo pi = (PivotInfo) request.getSession().getAttribute(pivotId);
        if (pi == null) {
            return null;
        }
        List<Param> paramList = pi.getPivotParams();
        for (int pl = 0; paramList != null && pl < paramList.size(); pl++) {
            Param param = paramList.get(pl);
            String pName = param.getParamName();
            if (pName.startsWith("@")) {
                pName = pName.substring(1, pName.length());
            }
            String desc = param.getDescription();
            String defaultValue = param.getValue();
            String dataType = param.getDataType();
            String paramType = param.getParamType();
            Element paramElement = new Element("param");
            paramElement.setAttribute("desc", desc);
            paramElement.setAttribute("defaultValue", defaultValue);
            paramElement.setAttribute("type", dataType);
            paramElement.setAttribute("paramType", paramType);
            paramElement.setAttribute("name", pName);
            paramElement.setAttribute("value", defaultValue);
            paramElementList.add(paramElement);
        }
        return paramElementList;
    }

    /**
     * Description：得到数据源db类型
     */
    private String getDbTypeString(String datasourceName) {
        // Reads the database type through DataSourceTools and closes it in finally; any failure is
        // printed and the result stays "0".
        int dbType = 0;
        DataSourceTools dst = null;
        try {
            dst = new DataSourceTools(datasourceName);
            dbType = dst.getDBType();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dst != null) {
                dst.close();
            }
        }
        return dbType + "";
    }

    /**
     * Serializes the cached document with default XMLOutputter settings, writes it as pivotId.xml
     * under fp, and then evicts the saved report keyed by pivotId.
     */
    private void savePivotXml(String pivotId, String fp,
                                HttpServletRequest request) throws Exception {
        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService.getReportConfigFromManager(request);
        Document doc = pivotConfig.getDoc();
        XMLOutputter xo = new XMLOutputter();
        String content = xo.outputString(doc);
        writeXmlFile(pivotId, fp, content);
        ReportConfigManager.getInstance().removeSavedReport(pivotId, pivotConfig);
    }

    /**
     * Writes content as UTF-8 to defineName.xml in filePath, adding a slash only when filePath
     * lacks one, so "rep/" and "rep" both give "rep/a.xml" for "a". The file must resolve inside
     * filePath, and the file must also lie inside the report resource root; otherwise an
     * IOException is raised and rethrown as a plain Exception with its message.
     */
    private void writeXmlFile(String defineName, String filePath,
                              String content) throws Exception {
        IDataWriter dataWriter = null;
        OutputStream os = null;
        try {
            dataWriter = IOManagerUtils.getWriter();
            String path = "";
            if (filePath.endsWith("/")) {
                path = filePath + defineName + ".xml";
            } else {
                path = filePath + "/" + defineName + ".xml";
            }
            // 文件须在所给目录之内，目录须在报表资源目录之内
            if (!isInsideDir(filePath, path) || !isInsideDir(IOManagerUtils.getFile(NGRPathUtils.getSWFPath()).getPath(), IOManagerUtils.getFile(path).getPath())) {
                throw new IOException("文件路径超出目录范围：" + path);
            }
            os = dataWriter.getOutputStream(path);
            os.write(content.getBytes("utf-8"));
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (dataWriter != null) {
                    dataWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the style file as UTF-8 without DTD validation and returns its root element. Parse
     * errors propagate to the caller.
     */
    private Element loadStyleRoot(String filePath) throws Exception {
        Element rlt = null;
        IDataReader reader = new SampleDataReader();
        InputStream is = null;
        try {
            is = reader.getInputStream(filePath);
            SAXBuilder builder = new SAXBuilder(false);
            Document doc = builder.build(new java.io.InputStreamReader(is,
                    "UTF-8"));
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
     * Wraps the filter fragment in a pivot root, parses it with external entities turned off, and
     * maps each child of filtrate from its field attribute to its text; a repeated field keeps the
     * last text. Parse errors or a missing filtrate are printed and give an empty or partial map.
     */
    private Map<String, String> parseFilterMap(String filterXml) {
        Map<String, String> rlt = new HashMap<String, String>();
        String filterWrapped = "<pivot>" + filterXml + "</pivot>";
        StringReader sr = new StringReader(filterWrapped);
        InputSource is = new InputSource(sr);
        Document doc;
        try {
            SAXBuilder builder = new SAXBuilder();
            // 不解析外部实体
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            doc = builder.build(is);
            List<Element> filterList = doc.getRootElement().getChild("filtrate")
                                          .getChildren();
            for (int i = 0; filterList != null && i < filterList.size(); i++) {
                Element filterElement = filterList.get(i);
                rlt
                        .put(filterElement.getAttributeValue("field"), filterElement.getText());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rlt;
    }

    /**
     * Parses "dim:values" pairs separated by ";", for example "a:1,2;b:3" gives a to "1,2" and b
     * to "3". Pairs without exactly one colon, such as "c" or "c:1:2", and the single empty string
     * from empty input, are skipped.
     */
    private Map<String, String> parseDimAndValues(String dimAndValues) {
        Map<String, String> map = new HashMap<String, String>();
        String[] pairs = dimAndValues.split(";");
        for (int i = 0; pairs != null && i < pairs.length; i++) {
            String[] pair = pairs[i].split(":");
            if (pair != null && pair.length == 2) {
                map.put(pair[0], pair[1]);
            }
        }

        return map;
    }

    /**
     * Turns the cached pivot config into a fast report definition. It clones the document, renames
     * the root to fastreport, swaps pivot-only nodes for fast-report ones, updates params from the
     * common query, caches the result as a FastReportConfig, builds selectFields from the dims and
     * the chosen statistic, and finally removes the pivot dim sections.
     */
    private Document buildFastReportDoc(HttpServletRequest request, String pivotId,
                                        Map<String, String> degreeValueMap,
                                        Map<String, String> filterMap, String degreeValue,
                                        String fastId, String reportPath) throws Exception {
        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService.getReportConfigFromManager(request);
        Document pConfigDoc = pivotConfig.getDoc();
        Document pDatasetDoc = XMLTools.string2Doc(pConfigDoc.getRootElement().getChild("realDataset").getText());
        Element pDocRoot = pConfigDoc.getRootElement();
        String datasourceName = pDatasetDoc.getRootElement().getAttributeValue("datasource");
        String datasetName = pDatasetDoc.getRootElement().getAttributeValue("name");
        Document fDatasetDoc = ConfigDocUtils.getDatasetDoc(datasourceName, datasetName);
        // The whole document is cloned so the cached pivot definition is not changed by the edits
        // below.
        Document fdoc = (Document) pConfigDoc.clone();
        Element datasetElement = (Element) fDatasetDoc.getRootElement().clone();
        ConfigDocUtils.addToDocument(fdoc, "datasets", datasetElement);
        ConfigDocUtils.addToDocument(fdoc, "realDataset", XMLTools.doc2Strng(fDatasetDoc));
        Element fDocRoot = fdoc.getRootElement();

        fDocRoot.removeChild("layout");
        fdoc.getRootElement().setName("fastreport");
        // buttomTitle is turned into a foot element carrying the same text, and recodeConfig,
        // statPosition and groupStyle are added with fixed values.
        Element foot = new Element("foot");
        foot.setText(pDocRoot.getChildText("buttomTitle"));
        fDocRoot.removeChild("buttomTitle");    // fastreport中无此节点
        fDocRoot.addContent(foot);
        Element recodeConfig = new Element("recodeConfig");
        recodeConfig.setAttribute("recodePosition", "no");
        recodeConfig.setAttribute("isPrintRecod", "no");
        fDocRoot.addContent(recodeConfig);
        Element statPosition = new Element("statPosition");
        statPosition.setText("2");
        fDocRoot.addContent(statPosition);
        Element groupStyle = new Element("groupStyle"); // 分析表中无此字段
        groupStyle.setText("1");
        fDocRoot.addContent(groupStyle);
        // mainDataSourceName must already exist in the clone, as buildConfigDoc sets it; otherwise
        // getChild returns null and this line throws.
        fDocRoot.getChild("mainDataSourceName").setText(pDocRoot.getChildText("mainDataSourceName"));
        Element mainDatasetName = new Element("mainDatasetName");
        mainDatasetName.setText(pDocRoot.getChildText("mainDatasetName"));
        fDocRoot.removeChild("mainDataset");
        fDocRoot.addContent(mainDatasetName);


        updateFastParams(fdoc, fastId, reportPath);

        // 更新数据集内容
        Element datasets = new Element("datasets");
        addDatasetClone(pDocRoot, datasets);
        fDocRoot.addContent(datasets);

        Map<String, Object> customMap = new HashMap<>();
        customMap.put("request", request);
        FastReportConfig fastReportConfig = new FastReportConfig(fdoc, customMap);
        // The fast config is cached and its id is put into the request as reportDefineId before
        // the field filters are computed below.
        String fastDefineId = ReportConfigManager.getInstance().cacheReportConfig(fastReportConfig);
        request.setAttribute("reportDefineId", fastDefineId);

        Element selectFields = new Element("selectFields");
        // Column dims are added before row dims, so that is the field order in selectFields; the
        // statistic field comes last.
        addDimFields(fdoc, "colDims", selectFields, degreeValueMap, filterMap, request, fastId);
        addDimFields(fdoc, "rowDims", selectFields, degreeValueMap, filterMap, request, fastId);
        addStatField(fdoc, "stats", selectFields, degreeValue, getDataFilter(request, fdoc, degreeValue));
        fDocRoot.addContent(selectFields);

        Element groupFields = new Element("groupFields");
        groupFields.setAttribute("showDetail", "yes");
        fdoc.getRootElement().addContent(groupFields);

        // The pivot dim, filter and stats sections are removed only now, because addDimFields and
        // addStatField read them from the same document.
        fdoc.getRootElement().removeChild("rowDims");
        fdoc.getRootElement().removeChild("colDims");
        fdoc.getRootElement().removeChild("filtrate");
        fdoc.getRootElement().removeChild("stats");
        return fdoc;
    }

    /**
     * 删除该报表的图片文件和Raq文件
     */
    private void deleteGraphFiles(String pivotId, String path) {
        // Two passes: entries in the graph directory listing that contain "graphImagePath/" and
        // belong to this pivot's PNGs are deleted by the name that follows that marker; then
        // "_graph" raq files of this pivot in the main directory are deleted by the part after the
        // main directory path. Errors are printed and do not reach the caller.
        IDataReader ir = null;
        IDataWriter iw = null;
        try {
            ir = IOManagerUtils.getReader();
            iw = IOManagerUtils.getWriter();
            List<String> fileList1 = ir.getFileList(path);
            String key1 = "graphImagePath/";
            int len1 = fileList1.size();
            for (int i = 0; i < len1; i++) {
                String temp = fileList1.get(i);
                if (temp.indexOf(key1) != -1 && FastReportService.isGraphFileOf(pivotId, temp, "_graph.png")) {
                    int pos = temp.indexOf(key1);
                    String tempName = temp.substring(pos + key1.length());
                    Logger.debug("删除的图片文件路径：" + path + tempName);
                    iw.deleteFile(path + tempName);
                }
            }
            List<String> fileList2 = ir.getFileList(Context.getMainDir());
            String key2 = "_graph";
            int len2 = fileList2.size();
            for (int i = 0; i < len2; i++) {
                String temp = fileList2.get(i);
                if (temp.indexOf(key2) != -1 && temp.endsWith(".raq") && FastReportService.isGraphFileOf(pivotId, temp, "_graph.raq")) {
                    int pos = temp.indexOf(Context.getMainDir());
                    String tempName = temp.substring(pos + Context.getMainDir().length());
                    Logger.debug("删除的RAQ文件路径：" + Context.getMainDir() + tempName);
                    iw.deleteFile(Context.getMainDir() + tempName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ir != null) {
                ir.close();
            }
            if (iw != null) {
                iw.close();
            }
        }
    }


    /**
     * 检查统计配置一致性
     */
    private boolean isStatExpConsistent(Document configDoc) {
        // Collects leaf elements under rowDims and colDims. Only when both sides have more than
        // one leaf are the statExp attributes of the first leaf on each side compared. For example
        // two row leaves and one column leaf always count as consistent.
        boolean rlt = true;

        // rowDims -> fieldValue -> statExp
        List<Element> rowDimFieldList = new ArrayList<>();
        Element rowDimFields = configDoc.getRootElement().getChild("rowDims");
        collectLeafElements(rowDimFields.getChildren(), rowDimFieldList);

        // colDims -> fieldValue -> statExp
        List<Element> colDimFieldList = new ArrayList<>();
        Element colDimFields = configDoc.getRootElement().getChild("colDims");
        collectLeafElements(colDimFields.getChildren(), colDimFieldList);

        //是多维
        if ((rowDimFieldList != null && rowDimFieldList.size() > 1) && (colDimFieldList != null && colDimFieldList.size() > 1)) {
            if (!rowDimFieldList.get(0).getAttributeValue("statExp").equals(colDimFieldList.get(0).getAttributeValue("statExp"))) {
                rlt = false;
            }
        }
        return rlt;
    }


    /**
     * Depth-first walk that adds elements with no child elements to list in document order; inner
     * elements contribute only their leaves.
     */
    private void collectLeafElements(List<Element> children, List<Element> list) {
        int len = children.size();
        for (int i = 0; i < len; i++) {
            Element ele = children.get(i);
            List<Element> tempList = ele.getChildren();
            int tempLen = tempList.size();
            if (tempLen == 0) { //无子节点，则为叶子节点
                list.add(ele);
            } else {
                collectLeafElements(tempList, list);
            }

        }
    }

    /**
     * For every param: desc is cleared, defaultValue takes the current value, and value is
     * replaced by the common query's editorArg for the same name when one exists. The params
     * element must exist.
     */
    private void updateFastParams(Document fdoc,
                                  String savedFastName, String savedPath) {
        // 更新参数
        Map<String, String> pm = loadCommonQueryParams(savedFastName, savedPath, fdoc);
        List<Element> pp = fdoc.getRootElement().getChild("params").getChildren();
        for (int i = 0; i < pp.size(); i++) {
            Element param = pp.get(i);
            String paramName = param.getAttributeValue("name");
            String paramValue = param.getAttributeValue("value");
            param.setAttribute("desc", "");
            param.setAttribute("defaultValue", paramValue);
            if (pm.containsKey(paramName)) {
                param.setAttribute("value", pm.get(paramName));
            } else {
                param.setAttribute("value", paramValue);
            }
        }
    }

    /**
     * Copies a clone of the pivot's dataset element, which buildConfigDoc put there, into the new
     * datasets element.
     */
    private void addDatasetClone(Element pDocRoot, Element datasets) {
        datasets.addContent((Element) pDocRoot.getChild("dataset").clone());
    }

    /**
     * Adds one field element per child of the given dim section. dataFilter comes from
     * degreeValueMap by the dim's field attribute, falling back to filterMap, with one trailing
     * comma cut ("a,b," becomes "a,b"). A null filter is written as "ALLDATA". The XML name
     * attribute takes fieldValue and the title takes field; dataTypeNum must be an integer string.
     */
    private void addDimFields(Document pConfigDoc, String key, Element selectFields,
                              Map<String, String> degreeValueMap, Map<String, String> filterMap,
                              HttpServletRequest req, String fastId) {
        List<FastReportField> list = new ArrayList<FastReportField>();
        Element dims = pConfigDoc.getRootElement().getChild(key);
        List dimsList = dims.getChildren();
        for (int i = 0; i < dimsList.size(); i++) {
            Element dim = (Element) dimsList.get(i);
            Element field = new Element("field");
            FastReportField frf = new FastReportField();
            String dataFilter = "";
            if (degreeValueMap.get(dim.getAttributeValue("field")) == null) {
                dataFilter = filterMap.get(dim.getAttributeValue("field"));
            } else {
                dataFilter = degreeValueMap.get(dim.getAttributeValue("field"));
            }
            if (dataFilter != null && dataFilter.endsWith(",")) {
                dataFilter = dataFilter.substring(0, dataFilter.length() - 1);
            }
            field.setAttribute("name", dim.getAttributeValue("fieldValue"));
            frf.setName(dim.getAttributeValue("field"));
            field.setAttribute("title", dim.getAttributeValue("field"));
            frf.setTitle(dim.getAttributeValue("fieldValue"));
            field.setAttribute("dataType", dim.getAttributeValue("dataTypeNum"));
            frf.setDataType(Integer.parseInt(dim.getAttributeValue("dataTypeNum")));
            field.setAttribute("order", "no");
            frf.setOrder("no");
            field.setAttribute("width", "99");
            frf.setWidth(99.0F);
            field.setAttribute("dispFormat", "");
            frf.setDispFormat("");
            field.setAttribute("dispExp", "");
            frf.setDispExp("");
            field.setAttribute("dispDatasets", "");
            frf.setDispDatasets("");
            field.setAttribute("dispDatasetsAlias", "");
            frf.setDispDatasetsAlias("");
            field.setAttribute("isCompute", "no");
            frf.setCompute(false);
            field.setAttribute("statExp", "no");
            frf.setStatExp("no");
            field.setAttribute("statFormat", "");
            frf.setStatFormat("");
            if (dataFilter == null) {
                field.setAttribute("dataFilter", "ALLDATA");
            } else {
                field.setAttribute("dataFilter", dataFilter);
            }


            frf.setDataFilter(dataFilter);
            field.setAttribute("href", "");
            frf.setHref("");
            field.setAttribute("param", "");
            frf.setParam("");
            field.setAttribute("exp", "");
            frf.setExp("");
            field.setAttribute("nullValue", dim.getAttributeValue("nullValue"));
            selectFields.addContent(field);

            list.add(frf);
        }
    }

    /**
     * Computes the data filter from the fast config that the manager returns for this request.
     */
    private String getDataFilterFromFastConfig(HttpServletRequest request,
                                               String fastId, String degreeValue) throws Exception {
        FastReportConfig fastConfig = (FastReportConfig) FastPivotReportService
                .getReportConfigFromManager(request);
        return getDataFilter(request, fastConfig.getDoc(), degreeValue);
    }

    /**
     * Asks FastFieldFilterData for the values of the chosen statistic as XML and joins the text of
     * every data element with commas, for example "x,y,z". A parse failure is printed and gives
     * "".
     */
    private String getDataFilter(HttpServletRequest request,
                                 Document doc, String degreeValue)
            throws Exception {
        String dataFilter = "";
        FastFieldFilterData ffd = new FastFieldFilterData(request);
        List<Object> dataList = ffd.genDataList(doc, degreeValue);
        List<String> usedDataList = new ArrayList<String>();
        String strXML = ffd.getDataFilterXmlInfo(dataList, usedDataList);
        org.dom4j.Document doc4j = null;
        StringBuffer sb = new StringBuffer();
        try {
            doc4j = DocumentHelper.parseText(strXML);
            org.dom4j.Element datas4j = doc4j.getRootElement();
            for (int i = 0; i < datas4j.elements("data").size(); i++) {
                org.dom4j.Element data4j = (org.dom4j.Element) datas4j.elements("data").get(i);
                sb.append(data4j.getText());
                if (i != datas4j.elements("data").size() - 1) {
                    sb.append(",");
                }
            }
            dataFilter = sb.toString();
        } catch (DocumentException e) {
            e.printStackTrace();
        }

        return dataFilter;
    }

    /**
     * Adds a field only for the first stat whose fieldValue equals fieldName; no match adds
     * nothing. When the filter has more than 1000 comma-separated values, "ALLDATA" is stored
     * instead: 1001 values give ALLDATA, and 1000 are kept as they are.
     */
    private void addStatField(Document fdoc, String key, Element selectFields,
                              String fieldName, String dataFilter) {
        Element stats = fdoc.getRootElement().getChild(key);
        List statsList = stats.getChildren();
        for (int i = 0; i < statsList.size(); i++) {
            Element stat = (Element) statsList.get(i);
            if (fieldName.equals(stat.getAttributeValue("fieldValue"))) {
                Element field = new Element("field");
                field.setAttribute("name", stat.getAttributeValue("fieldValue"));
                field.setAttribute("title", stat.getAttributeValue("field"));
                field.setAttribute("dataType", stat.getAttributeValue("dataTypeNum"));
                field.setAttribute("order", "no");
                field.setAttribute("width", "99");
                field.setAttribute("dispFormat", "");
                field.setAttribute("dispExp", "");
                field.setAttribute("dispDatasets", "");
                field.setAttribute("dispDatasetsAlias", "");
                field.setAttribute("isCompute", "no");
                field.setAttribute("statExp", "no");
                field.setAttribute("statFormat", "");
                if (dataFilter.split(",").length > 1000) {
                    field.setAttribute("dataFilter", "ALLDATA");
                } else {
                    field.setAttribute("dataFilter", dataFilter);
                }
                field.setAttribute("href", "");
                field.setAttribute("param", "");
                field.setAttribute("exp", "");
                selectFields.addContent(field);
                break;
            }
        }
    }

    /**
     * Takes the common query from Base64 querys or else from the saved arg file, and maps each
     * filter in the group named with the Chinese word for parameters from its name to its
     * editorArg. Any failure, including a JSON error, is printed and returns what was collected so
     * far.
     */
    private Map<String, String> loadCommonQueryParams(String savedFastName,
                                                      String savedPath, Document fdoc) {
        Map<String, String> commonQryParams = new HashMap<String, String>();
        IDataWriter idw = null;
        try {
            String queryStr = "";
            Element querys = fdoc.getRootElement().getChild("querys");
            if (querys != null) {
                queryStr = Base64Util.Base64Decode(querys.getText());
            }
            // 如果没有保存过公共查询的话，就从_arg.json文件读取
            if ("".equals(queryStr)) {
                idw = IOManagerUtils.getWriter();
                // The source arg file drops the text from the last "(" onward and the copy keeps
                // the full name: for "sales(2)" that gives "sales_arg.json" and
                // "sales(2)_arg.json". A name without "(" makes substring throw, which leaves the
                // map empty.
                String configName = savedFastName.substring(0, savedFastName
                        .lastIndexOf("("))
                        + "_arg.json";
                String destName = savedFastName + "_arg.json";
                // savedPath is joined to the file name with no separator, so it must end with one;
                // copyFile, by contrast, puts "/" between directory and name itself.
                if (idw.fileExists(savedPath + configName)) {
                    copyFile(savedPath, configName, NGRPathUtils.getFastReportRaqFilePath(),
                            destName);
                    queryStr = ReadFile.getCustomFileContent(savedPath + configName);
                }
            }
            if (!"".equals(queryStr)) {
                JSONObject jsonObject = new JSONObject(queryStr);
                JSONArray jsonGroupArray = jsonObject.getJSONArray("groups");
                for (int i = 0; i < jsonGroupArray.length(); i++) {
                    JSONObject jsonGroupObject = jsonGroupArray.getJSONObject(i);
                    if ("参数".equals(jsonGroupObject.getString("name"))) {
                        JSONArray jsonFiltersArray = jsonGroupObject
                                .getJSONArray("filters");
                        for (int j = 0; j < jsonFiltersArray.length(); j++) {
                            JSONObject jsonFilterObject = jsonFiltersArray
                                    .getJSONObject(j);
                            String paramName = jsonFilterObject.getString("name");
                            String paramValue = jsonFilterObject
                                    .getString("editorArg");
                            commonQryParams.put(paramName, paramValue);
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return commonQryParams;
    }

    /**
     * Copies the file in 1 KB chunks through the platform reader and writer. Read or write errors
     * are printed rather than thrown, while errors during closing reach the caller.
     */
    private void copyFile(String sourcePath, String sourceName, String destPath,
                          String destFileName) throws IOException {
        IDataWriter writer = null;
        IDataReader reader = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            writer = IOManagerUtils.getWriter();
            reader = IOManagerUtils.getReader();
            is = reader.getInputStream(sourcePath + "/" + sourceName);
            os = writer.getOutputStream(destPath + "/" + destFileName);
            byte[] buf = new byte[1024];
            int inst = 0;
            while ((inst = is.read(buf)) != -1) {
                os.write(buf, 0, inst);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                os.close();
            }
            if (is != null) {
                is.close();
            }
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Concatenates the dataset XML files of every dataset in the PivotInfo. On each file's first
     * line, a line containing "encoding" (normally the XML declaration) is dropped, so no
     * declaration appears in the middle of the text. Every line ends with "\n" and every file with
     * one more. A missing file only prints an error.
     */
    private String readDataSetXmls(PivotInfo pi) {
        StringBuffer sb = new StringBuffer();
        // 将内存中取出runqian.eai.DataSetInfo的Map -> datasetmap
        Map datasetmap = pi.getDataSets();
        // 分配datasetmap的keyIterator 到 itera
        Iterator itera = datasetmap.keySet().iterator();
        IDataReader pdr = new SampleDataReader();
        while (itera.hasNext()) {
            InputStream is = pdr
                    .getInputStream(NGRPathUtils.getDataSetXMLFilePath()
                            + AloneUtils.getDataSetConfigName(pi
                            .getMainDataSourceName(), itera.next().toString()));
            if (is != null) {
                try {
                    BufferedReader tBufferedReader = new BufferedReader(
                            new InputStreamReader(is, "UTF-8"));
                    StringBuffer tStringBuffer = new StringBuffer();
                    String sTempOneLine = "";
                    int m = 0;
                    while ((sTempOneLine = tBufferedReader.readLine()) != null) {
                        if (m == 0) {
                            if (sTempOneLine.indexOf("encoding") == -1) {
                                tStringBuffer.append(sTempOneLine);
                            }
                        } else {
                            tStringBuffer.append(sTempOneLine);
                        }
                        tStringBuffer.append("\n");
                        m++;
                    }
                    sb.append(new String(tStringBuffer.toString()) + "\n");
                    tBufferedReader.close();
                    is.close();
                } catch (IOException ioe) {
                    System.out.println("[Error]: 读取数据集文件出错！");
                    ioe.printStackTrace();
                }
            } else {
                System.out.println("[Error]: 读取数据集文件出错！");
            }
        }
        return sb.toString();
    }

}
