/*
 * Builds the placeholder output for a pivot report that has no data. It reads the row and column
 * dimension fields from a JDOM document and turns them into header-cell JSON strings. It pairs
 * these with a data-area JSON chosen by the warning code in an MDA JSON string. Both public
 * generators call initDims first, which stores the joined field lists and the two header strings
 * in instance fields. The header-count getters read those same fields, so they report the document
 * from the most recent generator call.
 */
package com.ixrotor.appalone.impl;

import com.ixrotor.appalone.interfaces.IShowNoDataForPivot;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomShowNoDataForPivot
        implements IShowNoDataForPivot
{
    private String colInfoJson = "";
    private String rowInfoJson = "";
    /**
     * Dimension fields joined with "-_-", e.g. "year-_-region"; the header-count getters split
     * these back apart.
     */
    private String colDimsStr = "";
    private String rowDimsStr = "";

    public String genNoDataJson(Document doc, String mdaJson)
    {
        initDims(doc);
        // The result has the form "-_-col-_-row-_-data-_-", and a null data part from an unknown
        // warning code is concatenated as the text "null".
        return "-_-" + this.colInfoJson + "-_-" + this.rowInfoJson + "-_-" + buildErrorJson(mdaJson) + "-_-";
    }

    public Object[] genNoDataObjectArr(Document doc, String mdaJson) {
        initDims(doc);
        // Slot 0 is empty and slot 4 stays null; slots 1 to 3 hold the column header, row header
        // and data-area JSON.
        Object[] dp = new Object[5];
        dp[0] = "";
        dp[1] = this.colInfoJson;
        dp[2] = this.rowInfoJson;
        dp[3] = buildErrorJson(mdaJson);

        return dp;
    }

    private void initDims(Document doc) {
        Element rootElement = doc.getRootElement();
        // Both dimension nodes must exist under the root, since readDimFields calls getChildren on
        // whatever getChild returns.
        this.rowDimsStr = readDimFields(rootElement, "rowDims");

        this.colDimsStr = readDimFields(rootElement, "colDims");

        buildColInfo(this.colDimsStr);
        buildRowInfo(this.rowDimsStr);
    }

    // Joins the "field" attributes of the named dimension's children with "-_-".
    private String readDimFields(Element rootElement, String keyName)
    {
        StringBuffer sb = new StringBuffer();
        Element dimsNode = rootElement.getChild(keyName);

        List dims = dimsNode.getChildren();
        for (int i = 0; i < dims.size(); i++) {
            Element dim = (Element)dims.get(i);
            String alias = dim.getAttributeValue("field");

            // A child without a field attribute is appended as the text "null".
            sb.append(alias).append("-_-");
        }

        // Example: fields year and region give "year-_-region-_-", trimmed to "year-_-region".
        sb = trimSuffix(sb, "-_-");

        return sb.toString();
    }

    private void buildColInfo(String fieldInfo)
    {
        // An empty dimension string still splits into one empty element, so one header row with
        // empty text is built.
        String[] fieldArr = fieldInfo.split("-_-");

        StringBuffer result = new StringBuffer("{\"vs\":\"1.0\",\"ft\":\"2\",\"cs\":[{\"p\":\"0\",\"ty\":\"-80\",\"w\":\"99\",\"cV\":\"true\",\"cP\":\"false\"}],\"rs\":{\"pN\":\"1\",\"pRC\":\"20\",\"rC\":\"20\",\"pAN\":\"1\",\"rs\":[");

        for (int i = 0; i < fieldArr.length; i++) {
            String tempName = fieldArr[i];
            // Each column dimension becomes its own header row, and rP and p are the 1-based
            // position, so the second field lands in row 2.
            StringBuffer temp = new StringBuffer("{\"gL\":\"1\",\"rV\":\"true\",\"cls\":[{\"dp\":\"").append(tempName).append("\",\"va\":\"").append(tempName).append("\",\"sN\":\"update_ColHeader\",\"cP\":\"1\",\"t\":\"").append(tempName).append("\",\"cS\":\"1\",\"rS\":\"1\",\"rP\":\"").append(i + 1).append("\"}]").append(",\"p\":\"").append(i + 1).append("\",\"ty\":\"-95\",\"ht\":\"32\",\"bP\":\"false\"}").append(",");

            result.append(temp);
        }
        result = trimSuffix(result, ",");
        result.append("]}}");

        System.out.println("genColInfo>" + result.toString());
        this.colInfoJson = result.toString();
    }

    private void buildRowInfo(String fieldInfo)
    {
        String[] fieldArr = fieldInfo.split("-_-");

        StringBuffer result = new StringBuffer("{\"vs\":\"1.0\",\"ft\":\"2\",\"cs\":[");
        StringBuffer tempCell = new StringBuffer();
        for (int i = 0; i < fieldArr.length; i++) {
            // Column definitions use a 0-based p while the matching cells use a 1-based cP, e.g.
            // field index 0 gets p 0 and cP 1.
            StringBuffer tempColInfo = new StringBuffer("{\"p\":\"").append(i).append("\",\"ty\":\"-80\",\"w\":\"99\",\"cV\":\"true\",\"cP\":\"false\"}");

            result.append(tempColInfo).append(",");

            String tempName = fieldArr[i];
            // Cells are gathered in tempCell so they can all be placed in a single header row
            // after the column list is closed.
            StringBuffer tempRowInfo = new StringBuffer("{\"rP\":\"1\",\"cP\":\"").append(i + 1).append("\",\"rS\":\"1\",\"cS\":\"1\",\"t\":\"").append(tempName).append("\",\"va\":\"").append(tempName).append("\",\"sN\":\"update_RowHeader\",\"dp\":\"").append(tempName).append("\"}").append(",");

            tempCell.append(tempRowInfo);
        }

        result = trimSuffix(result, ",");
        result.append("],\"rs\":{\"pN\":\"1\",\"pRC\":\"20\",\"rC\":\"20\",\"pAN\":\"1\",\"rs\":[{\"p\":\"1\",\"ty\":\"-91\",\"gL\":\"1\",\"rV\":\"true\",\"ht\":\"32\",\"bP\":\"false\",\"cls\":[");

        tempCell = trimSuffix(tempCell, ",");
        result.append(tempCell).append("]}]}}");

        System.out.println("genRowInfo>" + result.toString());
        this.rowInfoJson = result.toString();
    }

    // Picks the data-area JSON by the "WARNING" code; unknown codes give null.
    private String buildErrorJson(String mdaJson)
    {
        JSONObject jsonobj = null;
        int errorNo = -1;
        try {
            jsonobj = new JSONObject(mdaJson);
            // A WARNING value that is not an integer string throws NumberFormatException, which
            // this catch does not handle.
            errorNo = Integer.parseInt(jsonobj.getString("WARNING"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Codes 0 and 2 put a fixed message in a single cell and code 1 shows "0"; a JSON parse
        // failure leaves errorNo at -1 and falls through to null.
        if (errorNo == 0) {
            return "{\"vs\":\"1.0\",\"ft\":\"2\",\"cs\":[{\"p\":\"0\",\"ty\":\"-80\",\"w\":\"99\",\"cV\":\"true\",\"cP\":\"false\"}],\"rs\":{\"pN\":\"1\",\"pRC\":\"20\",\"rC\":\"20\",\"pAN\":\"1\",\"rs\":[{\"gL\":\"1\",\"rV\":\"true\",\"cls\":[{\"va\":\"报表运算出错，可能是因为数据量过大\",\"dp\":\"报表运算出错，可能是因为数据量过大\",\"sN\":\"\",\"cP\":\"1\",\"cS\":\"1\",\"rS\":\"1\",\"rP\":\"1\"}]}]}}";
        }

        if (errorNo == 1) {
            return "{\"vs\":\"1.0\",\"ft\":\"2\",\"cs\":[{\"p\":\"0\",\"ty\":\"-80\",\"w\":\"99\",\"cV\":\"true\",\"cP\":\"false\"}],\"rs\":{\"pN\":\"1\",\"pRC\":\"20\",\"rC\":\"20\",\"pAN\":\"1\",\"rs\":[{\"gL\":\"1\",\"rV\":\"true\",\"cls\":[{\"va\":\"0\",\"dp\":\"0\",\"sN\":\"\",\"cP\":\"1\",\"cS\":\"1\",\"rS\":\"1\",\"rP\":\"1\"}]}]}}";
        }

        if (errorNo == 2) {
            return "{\"vs\":\"1.0\",\"ft\":\"2\",\"cs\":[{\"p\":\"0\",\"ty\":\"-80\",\"w\":\"99\",\"cV\":\"true\",\"cP\":\"false\"}],\"rs\":{\"pN\":\"1\",\"pRC\":\"20\",\"rC\":\"20\",\"pAN\":\"1\",\"rs\":[{\"gL\":\"1\",\"rV\":\"true\",\"cls\":[{\"va\":\"数据量过大\",\"dp\":\"数据量过大\",\"sN\":\"\",\"cP\":\"1\",\"cS\":\"1\",\"rS\":\"1\",\"rP\":\"1\"}]}]}}";
        }

        return null;
    }

    private StringBuffer trimSuffix(StringBuffer sb, String symbol)
    {
        // Only one trailing occurrence is removed, and a buffer without the suffix is returned
        // unchanged.
        if ((sb != null) && (sb.toString().endsWith(symbol))) {
            return new StringBuffer(sb.toString().substring(0, sb.toString().length() - symbol.length()));
        }

        return sb;
    }

    public int getColHeaderRowNum()
    {
        System.out.println("getColHeaderRowNum>" + this.colDimsStr);
        // split drops trailing empty strings, but an empty colDimsStr still counts as 1, as it
        // does before initDims has ever run.
        return this.colDimsStr.split("-_-").length;
    }

    public int getRowHeaderColNum()
    {
        System.out.println("getColHeaderRowNum>" + this.rowDimsStr);
        // Counts row dimensions the same way, matching the number of header cells buildRowInfo
        // places in its single row.
        return this.rowDimsStr.split("-_-").length;
    }
}
