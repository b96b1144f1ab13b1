/*
 * Serves a pivot report's basic settings, print settings and parameter list over HTTP, choosing
 * the branch from the action request parameter. Every branch starts from the JDOM configuration
 * document held by the report config that FastPivotReportService returns for the request.
 * initBasic reads that document into a dom4j root/node list, saveBasic and savePrint write request
 * values back into it, and any other action lists its parameters. The dom4j document built in the
 * branch is serialised and printed as the response. When the configuration document is null, a
 * fixed two-parameter sample is printed instead.
 */
package com.ixrotor.pivot;

import com.ixrotor.common.util.Base64Util;
import com.ixrotor.show.domain.pivot.PivotReportConfig;
import com.ixrotor.utils.FastPivotReportService;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.utils.SampleDataReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentHelper;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.json.JSONObject;

/**
 * 获取交叉报表参数信息，生成参数列表XML数据
 *
 */
public class GetPivotParamServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * GET requests take the same path as POST, so action and the other parameters may come from
     * the query string.
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doPost(req, resp);
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/html;charset=UTF-8");
        String pivotID = req.getParameter("pivotID");
        if (pivotID != null) {
            pivotID = Base64Util.Base64Decode(pivotID);
        }
        // The report config is looked up from the request; a failure in getDoc is rethrown as
        // ServletException before anything is written to the response.
        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService.getReportConfigFromManager(req);
        Document configDoc = null;
        try {
            configDoc = pivotConfig.getDoc();
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException(e);
        }
        String action = req.getParameter("action");
        String str = "";
        if (configDoc != null) {
            Element configDocRootElement = configDoc.getRootElement();
            // One dom4j output document serves every branch. The save branches add nothing to it,
            // so their response holds no root element.
            org.dom4j.Document doc = DocumentHelper.createDocument();
            doc.setXMLEncoding("UTF-8");
            if ("initBasic".equals(action)) {
                org.dom4j.Element rootElement = doc.addElement("root");
                org.dom4j.Element topTitle = rootElement.addElement("node");
                topTitle.addAttribute("name", "topTitle");
                // The config title wins. An absent or empty title falls back to the headContent
                // attribute of the Title element in the selected style file, which is loaded here
                // even when the config title is set.
                String title = configDocRootElement.getChildText("title");
                Document styleDoc = loadStyleDoc(configDocRootElement);
                Element titleElement = styleDoc.getRootElement().getChild("Title");
                if (title == null || "".equals(title)) {
                    title = titleElement.getAttributeValue("headContent");
                }
                topTitle.addText(title);

                org.dom4j.Element buttomTitle = rootElement.addElement("node");
                buttomTitle.addAttribute("name", "buttomTitle");
                // Same fallback for the footer, using footContent from the same Title element of
                // the style file.
                String buttomTitleStr = configDoc.getRootElement().getChildText("buttomTitle");
                if (buttomTitleStr == null || "".equals(buttomTitleStr)) {
                    buttomTitleStr = titleElement.getAttributeValue("footContent");
                }
                buttomTitle.addText(buttomTitleStr);

                org.dom4j.Element styleCBX = rootElement.addElement("node");
                styleCBX.addAttribute("name", "styleCBX");
                // targetName carries the currently selected style name, while the node text lists
                // every available style.
                styleCBX.addAttribute("targetName", configDocRootElement.getChildText("style"));
                String textStr = "";
                List<String> styleList = new SampleDataReader().getFileList(NGRPathUtils.getPivotStyleXMLFilePath());
                for (int i = 0; i < styleList.size(); i++) {
                    String style = styleList.get(i);
                    // Drops the last four characters, the .xml extension, so blue.xml becomes
                    // blue.
                    style = style.substring(0, style.length() - 4);
                    textStr += (style + ",");
                }
                // Removes the trailing comma, turning blue,red, into blue,red. With no style files
                // textStr is empty and substring(0, -1) throws.
                textStr = textStr.substring(0, textStr.length() - 1);
                styleCBX.addText(textStr);

                org.dom4j.Element rowHeightNS = rootElement.addElement("node");
                rowHeightNS.addAttribute("name", "rowHeightNS");
                // Appending "" turns a missing child into the text null instead of passing null to
                // addText; the same holds for colWidth and units below.
                rowHeightNS.addText(configDocRootElement.getChildText("rowHeight") + "");

                org.dom4j.Element colWidthNS = rootElement.addElement("node");
                colWidthNS.addAttribute("name", "colWidthNS");
                colWidthNS.addText(configDocRootElement.getChildText("colWidth") + "");

                org.dom4j.Element unitsCBX = rootElement.addElement("node");
                unitsCBX.addAttribute("name", "unitsCBX");
                unitsCBX.addText(configDocRootElement.getChildText("units") + "");
            } else if ("saveBasic".equals(action)) {
                // Title, footer and style name arrive Base64-encoded and are decoded before
                // storing; rowHeight, colWidth and units arrive as plain text.
                String topTitle = req.getParameter("topTitle");
                topTitle = Base64Util.Base64Decode(topTitle);

                String buttomTitle = req.getParameter("buttomTitle");
                buttomTitle = Base64Util.Base64Decode(buttomTitle);

                String styleName = req.getParameter("styleName");
                styleName = Base64Util.Base64Decode(styleName);

                String rowHeight = req.getParameter("rowHeight");
                String colWidth = req.getParameter("colWidth");
                String units = req.getParameter("units");

                // Each target child must already exist in the config, because getChild returns
                // null for a missing one.
                configDocRootElement.getChild("title").setText(topTitle);
                configDocRootElement.getChild("buttomTitle").setText(buttomTitle);
                configDocRootElement.getChild("style").setText(styleName);
                configDocRootElement.getChild("rowHeight").setText(rowHeight);
                configDocRootElement.getChild("colWidth").setText(colWidth);
                // Integer.valueOf normalises units, e.g. "007" is stored as "7"; a missing or
                // non-numeric value throws NumberFormatException out of doPost.
                configDocRootElement.getChild("units").setText(""+Integer.valueOf(units));
            } else if ("savePrint".equals(action)){
                // printInfo is a JSON object whose keys pageMode, pageRow, paper, orientation,
                // paperWidth, paperHeight, zoomModel, PT, PB, PL and PR are copied onto pageConfig
                // attributes, the first two under the names style and rowNum.
                String printInfo = req.getParameter("printInfo");
                try {
                    JSONObject printInfoJson = new JSONObject(printInfo);
                    Element pageConfigElement = configDocRootElement.getChild("pageConfig");

                    // getString throws on a missing key, and the catch below only prints the
                    // error. Attributes set before the failure stay changed: without paper, style
                    // and rowNum are already updated.
                    pageConfigElement.setAttribute("style", printInfoJson.getString("pageMode"));
                    pageConfigElement.setAttribute("rowNum", printInfoJson.getString("pageRow"));
                    pageConfigElement.setAttribute("paper", printInfoJson.getString("paper"));
                    pageConfigElement.setAttribute("orientation", printInfoJson.getString("orientation"));
                    pageConfigElement.setAttribute("paperWidth", printInfoJson.getString("paperWidth"));
                    pageConfigElement.setAttribute("paperHeight", printInfoJson.getString("paperHeight"));


                    pageConfigElement.setAttribute("zoomModel", printInfoJson.getString("zoomModel"));

                    pageConfigElement.setAttribute("PT", printInfoJson.getString("PT"));
                    pageConfigElement.setAttribute("PB", printInfoJson.getString("PB"));
                    pageConfigElement.setAttribute("PL", printInfoJson.getString("PL"));
                    pageConfigElement.setAttribute("PR", printInfoJson.getString("PR"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                // Default action: each params child whose paramType attribute is 0 becomes one
                // node, and the others are skipped. A missing paramType attribute makes parseInt
                // throw.
                List<Element> paramsList = configDocRootElement.getChild("params").getChildren();
                org.dom4j.Element element = doc.addElement("pivotparams");
                if (paramsList != null) {
                    for (int i = 0; i < paramsList.size(); i++) {
                        Element pp = paramsList.get(i);
                        int paramType = Integer.parseInt(pp.getAttributeValue("paramType"));
                        if (0 == paramType) {
                            org.dom4j.Element paramNode = element.addElement("node");
                            addParamNode(paramNode, pp);
                        }
                    }
                }
            }
            // Serialised with the UTF-8 encoding set on the document above.
            str = doc.asXML();
        } else {
            // Sample list used when no configuration document is available.
            str = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<pivotparams>"
                    + "<node paramName=\"arg1\" paramDescription=\"参数一\" paramType=\"1\" paramValue=\"test1\"/>"
                    + "<node paramName=\"arg2\" paramDescription=\"参数二\" paramType=\"2\" paramValue=\"test2\"/>"
                    + "</pivotparams>";
        }
        PrintWriter out = resp.getWriter();
        out.println(str);
        out.flush();
    }

    //加载样式文件
    private Document loadStyleDoc(Element configDocRootElement) {
        // Reads the style directory path plus the config's style name plus .xml through
        // SampleDataReader and parses it with SAXBuilder. Read or parse errors are only printed,
        // so null is returned in that case. The stream and the reader are closed in finally on
        // every path.
        Document styleDoc = null;
        IDataReader dr = null;
        InputStream styleIs = null;
        try {
            dr = new SampleDataReader();
            styleIs = dr.getInputStream(NGRPathUtils
                    .getPivotStyleXMLFilePath()
                    + configDocRootElement.getChildText("style")
                    + ".xml");
            try {
                styleDoc = new SAXBuilder().build(styleIs);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (JDOMException e1) {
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

    /**
     * Copies name, defaultValue, type and desc from a JDOM param element onto a dom4j node as
     * paramName, paramValue, paramType and paramDescription.
     */
    private void addParamNode(org.dom4j.Element element, Element pp) {
        String pname = pp.getAttributeValue("name");
        String pvalue = pp.getAttributeValue("defaultValue");
        String type = pp.getAttributeValue("type");
        String desc = pp.getAttributeValue("desc");
        // Only a leading @ is stripped, e.g. @startDate becomes startDate, while an @ elsewhere is
        // kept. A missing name attribute makes indexOf throw.
        if (pname.indexOf("@") == 0) {
            pname = pname.substring(1, pname.length());
        }
        element.addAttribute("paramName", pname);
        element.addAttribute("paramDescription", desc);
        element.addAttribute("paramType", type);
        element.addAttribute("paramValue", pvalue);
    }
}
