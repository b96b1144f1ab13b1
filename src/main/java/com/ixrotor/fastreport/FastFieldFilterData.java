/*
 * Builds the XML listing the candidate values of one report field, together with the values
 * already checked in that field's filter. The field's element is looked up in the report config,
 * first under selectFields and then under groupFields, and its dataFilter attribute is split into
 * the checked values. Candidate values come from the report's first dataset. For SQL datasets the
 * macros are expanded, parameters are substituted into the SQL and the datasource is queried. For
 * other datasets the dataset is computed and the values in the field's column are collected. Both
 * lists go to the inherited getDataFilterXmlInfo.
 */
package com.ixrotor.fastreport;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.ixrotor.DataSourceTools;
import com.ixrotor.FieldFilterData;
import com.ixrotor.appalone.AloneUtils;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.flexdesigner.vo.Param;
import com.ixrotor.ngr.data.managers.DataSetTools;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.utils.ConfigDocUtils;
import com.ixrotor.utils.FastPivotReportService;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;

public class FastFieldFilterData
  extends FieldFilterData
{
  private HttpServletRequest request;
  
  /**
   * Matches a signed decimal with an optional exponent, e.g. "-12", "3.", ".5" or "1e-3".
   */
  private static final String NUMBER_LITERAL = "[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][-+]?\\d+)?";
  
  /**
   * Either a number or a single-quoted string whose inner quotes are doubled, e.g. 'O''Brien'.
   */
  private static final String SQL_LITERAL = "(?:" + NUMBER_LITERAL + "|'(?:[^']|'')*')";
  
  private static final Pattern NUMBER_PATTERN = Pattern.compile(NUMBER_LITERAL);
  
  /**
   * Matches a whole comma-separated list of such literals with optional spaces, e.g. " 1, 'a'
   * ,2.5".
   */
  private static final Pattern LITERAL_LIST_PATTERN = Pattern.compile("\\s*" + SQL_LITERAL + "\\s*(?:,\\s*" + SQL_LITERAL + "\\s*)*");
  
  public FastFieldFilterData(HttpServletRequest request)
  {
    this.request = request;
    super.setRequest(request);
  }
  

  @Override
  public String getFieldDataXml()
    throws Exception
  {
    Base64Util.Base64Decode("FastRID", this.request);
    
    String fieldName = this.request.getParameter("fieldName");

    // The field name arrives URL-encoded and is decoded as UTF-8 before it is compared with the
    // config attributes.
    fieldName = URLDecoder.decode(fieldName, "UTF-8");
    FastReportConfig fastConfig = (FastReportConfig)FastPivotReportService.getReportConfigFromManager(this.request);
    Document configDoc = fastConfig.getDoc();
    // Null when the field is in neither section, and getUsedDataList then yields an empty list.
    Element fieldElement = findFieldElement(fieldName, configDoc);
    List<Object> dataList = genDataList();
    List<String> usedDataList = getUsedDataList(fieldElement, dataList);
    return getDataFilterXmlInfo(dataList, usedDataList);
  }
  

  /**
   * Takes the id and an already decoded field name instead of request parameters; the config
   * document itself is still looked up through the request.
   */
  public String getFieldDataXml(String FastRID, String fieldName)
    throws Exception
  {
    FastReportConfig fastConfig = (FastReportConfig)FastPivotReportService.getReportConfigFromManager(this.request);
    Document configDoc = fastConfig.getDoc();
    Element fieldElement = findFieldElement(fieldName, configDoc);
    List<Object> dataList = genDataList(FastRID, fieldName);
    List<String> usedDataList = getUsedDataList(fieldElement, dataList);
    return getDataFilterXmlInfo(dataList, usedDataList);
  }
  

  private Element findFieldElement(String fieldName, Document configDoc)
    throws Exception
  {
    // selectFields is searched first, so a name present in both sections resolves to its
    // selectFields element.
    Element fieldElement = findFieldInSection(configDoc, "selectFields", fieldName);
    if (fieldElement == null)
    {
      fieldElement = findFieldInSection(configDoc, "groupFields", fieldName);
      // Null here means the field was dragged from the available list into the list or group area
      // without applying, so it has no checked values.
      if (fieldElement == null)
      {
        Logger.debug("当前字段为从可选列表拖到列表或分组区且未执行应用，认为该字段无已勾选的数据值");
      }
    }
    return fieldElement;
  }
  

  private Element findFieldInSection(Document configDoc, String elementName, String fieldName)
    throws Exception
  {
    if (configDoc != null)
    {
      Element selectElement = configDoc.getRootElement().getChild(elementName);
      return selectElement == null ? null : searchField(selectElement, fieldName);
    }
    return null;
  }
  

  /**
   * Depth-first search: each child's descendants are searched before the child itself is compared,
   * and the first match in document order is returned.
   */
  private Element searchField(Element parent, String fieldName)
    throws Exception
  {
    List<Element> children = parent.getChildren();
    int len = children.size();
    for (int i = 0; i < len; i++)
    {
      Element ele = children.get(i);
      List<Element> tempList = ele.getChildren();
      int tempLen = tempList.size();
      // 应用后的字段下有样式子元素：先找子元素，未找到再比较元素本身
      if (tempLen != 0)
      {
        Element found = searchField(ele, fieldName);
        if (found != null) {
          return found;
        }
      }
      String tempName = "";
      // Elements for which isTarget with "dataType" holds are matched on their title attribute,
      // and all others on name.
      if (isTarget(ele, "dataType"))
      {
        tempName = ele.getAttributeValue("title");
        if (fieldName.equals(tempName)) {
          return ele;
        }
      }
      else
      {
        tempName = ele.getAttributeValue("name");
        if (fieldName.equals(tempName)) {
          return ele;
        }
      }
    }
    return null;
  }
  

  private List<String> getUsedDataList(Element fieldElement, List<Object> dataList)
    throws Exception
  {
    List<String> dataFilterList = new ArrayList();
    if (fieldElement != null)
    {
      String dataFilter = fieldElement.getAttributeValue("dataFilter");
      if ((dataFilter == null) || ("".equals(dataFilter))) {
        return dataFilterList;
      }
      // empty entries in the comma-separated filter stand for null values
      if (dataFilter.endsWith(",")) {
        // Examples: "a," becomes "a,null", ",a" becomes "null,a" and "a,,b" becomes "a,null,b";
        // only one of the three rewrites is applied.
        dataFilter = dataFilter + "null";
      } else if (dataFilter.startsWith(",")) {
        dataFilter = "null" + dataFilter;
      } else {
        dataFilter = dataFilter.replaceAll(",,", ",null,");
      }
      String[] datas = null;
      if (dataFilter.equals(",")) {
        dataFilter = dataFilter.substring(0, dataFilter.length() - 1);
      }
      // String.split drops trailing empty strings, so the null markers added above keep the empty
      // entries.
      datas = dataFilter.split(",");
      for (int n = 0; n < datas.length; n++) {
        dataFilterList.add(datas[n]);
      }
    }
    return dataFilterList;
  }
  

  @Override
  protected List<Object> genDataList()
    throws Exception
  {
    // Here the decoded FastRID is taken from the request and then passed on to the overload.
    String FastRID = Base64Util.Base64Decode("FastRID", this.request);
    String fieldName = this.request.getParameter("fieldName");
    fieldName = URLDecoder.decode(fieldName, "UTF-8");
    return genDataList(FastRID, fieldName);
  }
  

  public List<Object> genDataList(String FastRID, String fieldName)
    throws Exception
  {
    FastReportConfig fastConfig = (FastReportConfig)FastPivotReportService.getReportConfigFromManager(this.request);
    return genDataList(fastConfig.getDoc(), fieldName);
  }
  

  public List<Object> genDataList(Document doc, String fieldName)
    throws Exception
  {
    // Only the first dataset element under the first datasets child is used.
    Element datasetElement = doc.getRootElement().getChild("datasets").getChild("dataset");
    
    String querys = null;
    if (doc != null)
    {
      // The querys text is Base64-encoded; a missing or empty value becomes null before it reaches
      // the common-query parser.
      querys = doc.getRootElement().getChildText("querys");
      if ((querys != null) && (!"".equals(querys))) {
        querys = Base64Util.Base64Decode(querys);
      } else {
        querys = null;
      }
    }
    String datasourceName = datasetElement.getAttributeValue("datasource");
    String datasetName = datasetElement.getAttributeValue("name");
    
    Document datasetDoc = ConfigDocUtils.getDatasetDoc(datasourceName, datasetName);
    
    DataSetConfig dsc = DataSetTools.getDataSetConfig(datasourceName, datasetName);
    List<Object> resultList = new ArrayList();
    if ((dsc instanceof SQLDataSetConfig))
    {
      String sql = ((SQLDataSetConfig)dsc).getSQL();
      // CSQL datasets have condition macros replaced before non-condition ones, while plain SQL
      // datasets get only the non-condition pass.
      if ((dsc instanceof CSQLDataSetConfig))
      {
        sql = replaceConditionMacro(datasourceName, datasetName, sql);
        sql = replaceNonConditionMacro(datasetDoc, sql);
      }
      else
      {
        sql = replaceNonConditionMacro(datasetDoc, sql);
      }
      // Parameter substitution runs last, after all macros are expanded.
      sql = replaceParamMacros(datasetDoc, datasourceName, datasetName, sql, querys);
      DataSourceTools dst = null;
      try
      {
        dst = new DataSourceTools(datasourceName);
        resultList = getDataList(fieldName, sql, dst);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        throw new Exception(e.getMessage());
      }
      finally
      {
        // The datasource is closed on both success and failure.
        if (dst != null)
        {
          dst.close();
        }
      }
    }
    else
    {
      DataSet ds = DataSetTools.getDataSet(datasourceName, datasetName, this.request, true, "-1", "-1");
      if (ds == null) {
        throw new Exception("数据集运算失败!");
      }
      int index = findColumnIndex(fieldName, ds);
      if (index == -1) {
        throw new Exception("字段：[" + fieldName + "]不在数据集中!");
      }
      int rowCount = ds.getRowCount();
      // Rows are numbered from 1 to rowCount.
      for (int i = 1; i <= rowCount; i++)
      {
        Object obj = ds.getRowData(i)[(index - 1)];
        // Duplicates are dropped by equals, and values keep their first-seen order.
        if (!resultList.contains(obj)) {
          resultList.add(obj);
        }
      }
    }
    return resultList;
  }
  
  /**
   * Returns the zero-based position of the first column whose name equals fieldName, or -1 if none
   * does; null column names are skipped.
   */
  private int findColumnIndex(String fieldName, DataSet ds) {
    String[] colNames = ds.getColNames();
    int size = colNames.length;
    for (int i = 0; i < size; i++)
    {
      String tempName = colNames[i];
      if ((tempName != null) && (tempName.equals(fieldName))) {
        return i;
      }
    }
    return -1;
  }
  

  private String replaceParamMacros(Document datasetDoc, String datasourceName, String datasetName, String sql, String querys)
  {
    // fillParams pairs the i-th map of this list with the i-th ? placeholder and reads only the
    // first key of each map.
    List<Map<Param, Object>> datasetCalcedParamsList = DataSetTools.getDataSetParams(datasourceName, datasetName, true, this.request);
    
    List<Param> commonQueryParamList = new ArrayList();
    try
    {
      // If parsing fails, the error is logged and the list stays empty, so the dataset-calculated
      // values are used unchanged.
      commonQueryParamList = AloneUtils.getParamsValueByCommonqueryContent(querys);
    }
    catch (Exception e)
    {
      System.out.println("字段过滤解析通用查询配置文件出错!");
      e.printStackTrace();
    }
    return fillParams(sql, datasetCalcedParamsList, commonQueryParamList);
  }
  
  // replaces each ? placeholder with the formatted value of the matching dataset parameter
  private String fillParams(String sql, List<Map<Param, Object>> datasetCalcedParamList, List<Param> commonQueryParamsList)
  {
    StringBuffer sb = null;
    // Trace: "a=? and c=1" splits into ["a=", " and c=1"]; one parameter appends "a=" plus its
    // value, then the tail " and c=1" is added.
    String[] arr = sql.split("\\?");
    int len = arr.length;
    if ((arr != null) && (len > 0))
    {
      sb = new StringBuffer();
      

      int size = datasetCalcedParamList.size();
      for (int i = 0; i < size; i++)
      {
        Map<Param, Object> map = datasetCalcedParamList.get(i);
        Set set = map.keySet();
        Iterator iterator = set.iterator();
        if (iterator.hasNext())
        {
          Param param = (Param)iterator.next();
          // The data type is stored as a string, and a non-numeric value throws
          // NumberFormatException.
          int dataType = Integer.parseInt(param.getDataType());
          String paramName = param.getParamName();
          String paramValue = map.get(param).toString();
          String tempValue = findCommonQueryValue(paramName, commonQueryParamsList);
          // A non-empty common-query value with the same parameter name overrides the calculated
          // value.
          if ((tempValue != null) && (!"".equals(tempValue))) {
            paramValue = tempValue;
          }
          // formatParamValue returns null for empty values, and StringBuffer appends that null as
          // the text "null".
          String tempResult = formatParamValue(dataType, paramValue);
          sb.append(arr[i]).append(tempResult);
        }
      }
      // When sql ends with ?, split has already dropped the trailing empty piece, so there is no
      // tail to append.
      if (!sql.trim().endsWith("?")) {
        sb.append(arr[(len - 1)]);
      }
    }
    else
    {
      sb = new StringBuffer(sql);
    }
    return sb.toString();
  }
  
  private static String findCommonQueryValue(String paramName, List<Param> commonQueryParamsList)
  {
    int size = commonQueryParamsList.size();
    for (int i = 0; i < size; i++)
    {
      Param param = commonQueryParamsList.get(i);
      String tmpName = param.getParamName();
      if (paramName.equals(tmpName)) {
        return param.getValue();
      }
    }
    return null;
  }
  

  private String getParamValueSql(List<Map<Param, Object>> datasetCalcedParamList, int index, int dataType)
  {
    String rlt = "";
    Map<Param, Object> map = datasetCalcedParamList.get(index);
    Set<Param> set = map.keySet();
    Iterator<Param> iterator = set.iterator();
    if (iterator.hasNext())
    {
      Param paramTmp = iterator.next();
      rlt = formatParamValue(dataType, map.get(paramTmp).toString());
    }
    return rlt;
  }
  

  // numeric values stay bare, list types are wrapped in parentheses, everything else is quoted
  private String formatParamValue(int type, String paramValue)
  {
    // Empty input, null or the literal string "null" all yield null.
    if ((paramValue == null) || ("".equals(paramValue)) || ("null".equals(paramValue))) {
      return null;
    }
    String tempResult = "";
    // For types 1 through 7 the trimmed value must match NUMBER_LITERAL to stay bare, so "42"
    // stays 42 while "4a" becomes '4a'.
    if ((type == 1) || (type == 2) || (type == 3) || (type == 4) || (type == 5) || (type == 6) || (type == 7)) {
      if (NUMBER_PATTERN.matcher(paramValue.trim()).matches()) {
        tempResult = paramValue;
      } else {
        tempResult = quoteLiteral(paramValue);
      }
    } else if ((type == 51) || (type == 52) || (type == 53) || (type == 54) || (type == 55) || (type == 56) || (type == 57) || (type == 61) || (type == 59) || (type == 60) || (type == 58)) {
      // Codes 51 through 61 are wrapped, e.g. "1,a" becomes (1,'a').
      tempResult = "(" + formatListValue(paramValue) + ")";
    } else {
      tempResult = quoteLiteral(paramValue);
    }
    return tempResult;
  }
  
  public static String formatListValue(String paramValue)
  {
    // A value already in literal-list form is returned unchanged, e.g. "1,'x'".
    if (LITERAL_LIST_PATTERN.matcher(paramValue).matches()) {
      return paramValue;
    }
    // The limit of -1 keeps empty items, so "a,,1" becomes 'a','',1.
    String[] items = paramValue.split(",", -1);
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < items.length; i++)
    {
      if (i > 0) {
        sb.append(",");
      }
      String item = items[i].trim();
      if (NUMBER_PATTERN.matcher(item).matches()) {
        sb.append(item);
      } else {
        sb.append(quoteLiteral(item));
      }
    }
    return sb.toString();
  }
  
  private static String quoteLiteral(String value)
  {
    // Doubling each single quote keeps the value inside one SQL string literal, e.g. O'Brien
    // becomes 'O''Brien'.
    return "'" + value.replace("'", "''") + "'";
  }
}
