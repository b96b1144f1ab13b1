/*
 * Produces the value list for one pivot field's filter dialog. genDataList collects the distinct
 * values the field takes in the report's dataset, and getUsedDataList reads the values already
 * chosen for it from the configuration's filtrate section. The inherited getDataFilterXmlInfo
 * combines both lists into XML. The field's element is found by a depth-first search of rowDims,
 * then colDims. For SQL datasets the values come from running the dataset SQL with macros replaced
 * and each ? filled in order, overridden by matching common-query values; other datasets are
 * computed and scanned row by row.
 */
package com.ixrotor.pivot;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.ixrotor.DataSourceTools;
import com.ixrotor.FieldFilterData;
import com.ixrotor.appalone.AloneUtils;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.fastreport.FastFieldFilterData;
import com.ixrotor.flexdesigner.vo.Param;
import com.ixrotor.ngr.data.managers.DataSetTools;
import com.ixrotor.show.domain.pivot.PivotReportConfig;
import com.ixrotor.tools.XMLTools;
import com.ixrotor.utils.FastPivotReportService;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.utils.NGRStringUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.json.JSONException;

/**
 * 交叉报表字段过滤数据集
 * 用于需要修改交叉报表影响字段列表过滤条件时，获取该字段的明细列表
 */
public class PivotFieldFilterData extends FieldFilterData {
    /**
     * Kept here as well as passed to setRequest, because fieldName, sort and pivotId are read from
     * it directly.
     */
    private HttpServletRequest request;

    public PivotFieldFilterData(HttpServletRequest request) {
        this.request = request;
        super.setRequest(request);
    }

    @Override
    public String getFieldDataXml() throws Exception {
        Base64Util.Base64Decode("pivotId",request);
        // fieldName and sort are URL-decoded as UTF-8; a missing parameter makes decode throw.
        String fieldName = request.getParameter("fieldName");
        fieldName = URLDecoder.decode(fieldName, "UTF-8");
        String sort = request.getParameter("sort");
        sort = URLDecoder.decode(sort, "UTF-8");

        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService.getReportConfigFromManager(request);
        Document configDoc = pivotConfig.getDoc();
        Element fieldElement = findFieldElement(fieldName, configDoc);
        List<Object> dataList = genDataList();
        List<String> usedDataList =  getUsedDataList(fieldElement);

        return getDataFilterXmlInfo(dataList, usedDataList);
    }

    /**
     * Here fieldName only selects the configuration element, while genDataList still reads
     * fieldName from the request.
     */
    public String getFieldDataXml(String FastRID,String fieldName) throws Exception {
        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService.getReportConfigFromManager(request);
        Document configDoc = pivotConfig.getDoc();
        
        Element fieldElement = findFieldElement(fieldName, configDoc);
        List<Object> dataList = genDataList();
        List<String> usedDataList = getUsedDataList(fieldElement);

        return getDataFilterXmlInfo(dataList, usedDataList);
    }

    // 在配置文件中找到field元素
    private Element findFieldElement(String fieldName, Document configDoc) throws Exception {
        // rowDims is searched before colDims, so a field present in both resolves to its rowDims
        // element. A null result means no values are pre-checked.
        Element fieldElement = findFieldElementIn(configDoc, "rowDims", fieldName);
        if (fieldElement == null) {
            fieldElement = findFieldElementIn(configDoc, "colDims", fieldName);
            if (fieldElement == null) {
                Logger.debug("当前字段为从可选列表拖到列表或分组区且未执行应用，认为该字段无已勾选的数据值");
            }
        }
        return fieldElement;
    }

    // 在配置文件指定区域找到field元素
    private Element findFieldElementIn(Document configDoc, String elementName, String fieldName) throws Exception {
        if (configDoc != null) {
            Element selectElement = configDoc.getRootElement().getChild(elementName);
            // A missing section yields null instead of an error.
            return selectElement == null ? null : searchField(selectElement, fieldName);
        }
        return null;
    }

    // 递归查找field元素：先找子元素，未找到再比较元素本身（应用后的dim下有样式子元素）
    private Element searchField(Element parent, String fieldName) throws Exception {
        // Descendants are searched before an element itself is compared, so a matching descendant
        // wins over a matching parent.
        List<Element> children = parent.getChildren();
        int len = children.size();
        for (int i = 0; i < len; i++) {
            Element ele = children.get(i);
            List<Element> tempList = ele.getChildren();
            int tempLen = tempList.size();
            if (tempLen != 0) {
                Element found = searchField(ele, fieldName);
                if (found != null) {
                    return found;
                }
            }
            String tempName = "";
            // Elements for which isTarget(ele, "dataTypeNum") holds are matched on their field
            // attribute, and all others on fieldValue.
            if (isTarget(ele, "dataTypeNum")) {
                tempName = ele.getAttributeValue("field");
                if (fieldName.equals(tempName)) {
                    return ele;
                }
            } else {
                tempName = ele.getAttributeValue("fieldValue");
                if (fieldName.equals(tempName)) {
                    return ele;
                }
            }
        }
        return null;
    }

    // 获取字段勾选的值列表
    private List<String> getUsedDataList(Element fieldElement) throws Exception {
        String useData = ""; 
        // 已过滤的值：filtrate 下 field 与该字段相同的 dim 的文本（逗号分隔）
        Element filtrate = fieldElement == null ? null : fieldElement.getDocument().getRootElement().getChild("filtrate");
        if (filtrate != null) {
            List<Element> dims = filtrate.getChildren("dim");
            for (Element dim : dims) {
                // There is no break, so if several dim elements match, the text of the last one is
                // used.
                if (fieldElement.getAttributeValue("field").equals(dim.getAttributeValue("field"))) {
                    useData = dim.getText();
                }
            }
        }
        List<String> usedataList = new ArrayList<String>();
        // Text such as a,b,c is passed through NGRStringUtils.deleteLastLetter with "," and then
        // split on commas into a, b and c.
        if (!"".equals(useData) && useData != null) {
            useData = NGRStringUtils.deleteLastLetter(useData, ",");
            String[] datas = useData.split(",");
            for (int n = 0; n < datas.length; n++) {
                usedataList.add(datas[n]);
            }
        }
        return usedataList;
    }

    @Override
    protected List<Object> genDataList() throws Exception {
        String pivotId = Base64Util.Base64Decode("pivotId",request);
        String fieldName = request.getParameter("fieldName");
        fieldName = URLDecoder.decode(fieldName, "UTF-8");

        String jsonPath = NGRPathUtils.getFastReportRaqFilePath() + pivotId +"_arg.json";

        PivotReportConfig pivotConfig = (PivotReportConfig) FastPivotReportService.getReportConfigFromManager(request);
        Document doc = pivotConfig.getDoc();

        // The dataset definition is parsed from the configuration's realDataset text, not from a
        // dataset file. Its root supplies the datasource and dataset names used below.
        Document datasetDoc = XMLTools.string2Doc(doc.getRootElement().getChild("realDataset").getText());

        String querys = null;
		if (null != doc) {
			// querys holds Base64-encoded common-query content. When it is empty or absent, null
			// is passed on to buildSql.
			querys = doc.getRootElement().getChildText("querys");
			if (null != querys && !"".equals(querys)) {
				querys = Base64Util.Base64Decode(querys);
			} else {
				querys = null;
			}
		}

		String datasourceName = datasetDoc.getRootElement().getAttributeValue("datasource");// 数据源名字
		String datasetName = datasetDoc.getRootElement().getAttributeValue("name");
		 
		DataSetConfig dsc = DataSetTools.getDataSetConfig(datasourceName, datasetName);
		List<Object> resultList = new ArrayList<Object>();
		// SQL-type configs run the dataset SQL directly. CSQLDataSetConfig also has its condition
		// macros replaced, before the non-condition macros.
		if (dsc instanceof SQLDataSetConfig) {
			String sql = ((SQLDataSetConfig) dsc).getSQL();
			if (dsc instanceof CSQLDataSetConfig) {
				sql = replaceConditionMacro(datasourceName, datasetName, sql);
				sql = replaceNonConditionMacro(datasetDoc, sql);
			} else {
				sql = replaceNonConditionMacro(datasetDoc, sql);
			}
			sql = buildSql(datasetDoc, datasourceName, datasetName, sql,querys);
			DataSourceTools dst = null;
			try{
				// The connection helper is closed in finally, and any failure is rethrown with its
				// message only.
				dst = new DataSourceTools(datasourceName);
				resultList = getDataList(fieldName, sql, dst);
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception(e.getMessage());
			} finally {
				if(dst != null){
					dst.close();
				}
			}
		} else {
			// Other dataset types are computed for the request. The column's values are then
			// collected once each, in first-seen order, using List.contains.
			DataSet ds = DataSetTools.getDataSet(datasourceName, datasetName,request,true,"-1","-1");
			if (ds == null) {
				throw new Exception("数据集运算失败!");
			}
			int index = indexOfColumn(fieldName, ds);
			if (index == -1) {
				throw new Exception("字段：[" + fieldName + "]不在数据集中!");
			}
			int rowCount = ds.getRowCount();
			for (int i = 1; i <= rowCount; i++) {
				Object obj = ds.getRowData(i)[index - 1];
				if (!resultList.contains(obj))
					resultList.add(obj);
			}
		}
        return resultList;
    }
    
    /**
     * Returns the zero-based position of the first column named exactly fieldName, skipping null
     * names, or -1 when there is none.
     */
    private int indexOfColumn(String fieldName, DataSet ds) {
		String[] colNames = ds.getColNames();
		int size = colNames.length;
		for (int i = 0; i < size; i++) {
			String tempName = colNames[i];
			if (tempName != null) {
				if (tempName.equals(fieldName)) {
					return i;
				}
			}
		}
		return -1;
	}

	private String buildSql(Document datasetDoc, String datasourceName,
			String datasetName, String sql,String querys) {
		String tempSql = sql;
		List<Map<Param, Object>> datasetCalcedParamsList = DataSetTools.getDataSetParams(
				datasourceName, datasetName, true, request);

		List<Param> commonQueryParamList = new ArrayList<Param>();
		try {
			// A malformed querys value is printed and ignored. The override list then stays empty,
			// so the calculated values are used as they are.
			commonQueryParamList = AloneUtils.getParamsValueByCommonqueryContent(querys);
		} catch (JSONException e) {
			System.out.println("字段过滤解析通用查询配置文件出错!");
			e.printStackTrace();
		}
		tempSql = replaceQueryParams(tempSql, datasetCalcedParamsList,commonQueryParamList);
		return tempSql;
	}

	private String replaceQueryParams(String sql,List<Map<Param, Object>> datasetCalcedParamList,List<Param> commonQueryParamsList) {
		StringBuffer sb = null;
		// Splitting on ? gives the text pieces between placeholders, and String.split drops
		// trailing empty strings. So "a=? and b=?" gives [a=,  and b=] and "a=? order by c" gives
		// [a=,  order by c].
		String[] arr = sql.split("\\?");
		int len = arr.length;
		if (arr != null && len > 0) {
			sb = new StringBuffer();
			int size = datasetCalcedParamList.size();
			// The i-th calculated parameter fills the i-th placeholder: piece i is appended, then
			// the formatted value. The list must therefore be in placeholder order.
			for (int i = 0; i < size; i++) {
				Map<Param, Object> map = datasetCalcedParamList.get(i);
				Set set = map.keySet();
				Iterator iterator = set.iterator();
				// Only the first key of each map is used.
				if (iterator.hasNext()) {
					Param param = (Param) iterator.next();
					int dataType = Integer.parseInt(param.getDataType());
					String paramName = param.getParamName();
					String paramValue = map.get(param).toString();
					String tempValue = findCommonQueryValue(paramName,commonQueryParamsList);
					// A non-empty common-query value with the same parameter name replaces the
					// calculated value.
					if(tempValue != null && !"".equals(tempValue)){
						paramValue = tempValue;
					}
					// A null result from formatParamValue is appended by StringBuffer as the text
					// null.
					String tempResult = formatParamValue(dataType,paramValue);
					sb.append(arr[i]).append(tempResult);
				}
			}
			// 结尾不是?就直接添加最后一个数组元素
			if (sql.trim().endsWith("?")) {
			} else {
				sb.append(arr[len - 1]);
			}
		} else {
			sb = new StringBuffer(sql);
		}
		return sb.toString();
	}

	/**
	 * The first Param with an equal name wins. Null means no match, which keeps the calculated
	 * value in use.
	 */
	private static String findCommonQueryValue(String paramName,List<Param> commonQueryParamsList) {
		int size = commonQueryParamsList.size();
		for(int i = 0; i < size; i++){
			Param param = commonQueryParamsList.get(i);
			String tmpName = param.getParamName();
			if(paramName.equals(tmpName)){
				return param.getValue();
			}
		}
		return null;
	}

	private String getParamValueSql(List<Map<Param, Object>> datasetCalcedParamList, int index,int dataType) {
		String rlt = "";
		Map<Param, Object> map = datasetCalcedParamList.get(index);
		Set<Param> set = map.keySet();
		Iterator<Param> iterator = set.iterator();
		if (iterator.hasNext()) {
			rlt = formatParamValue(dataType, map.get(iterator.next()).toString());
		}
		return rlt;
	}

	private String formatParamValue(int type, String paramValue) {
		// Empty, absent and the literal text null all map to null.
		if(paramValue == null || "".equals(paramValue) || "null".equals(paramValue)){
			return null;
		}
		// Quoting doubles embedded single quotes, e.g. O'Neil becomes 'O''Neil'.
		String tempResult = "";
		// Codes 1 to 7 pass the value through unquoted only when PivotReportUtils.isNumericLiteral
		// accepts it; otherwise the value takes the quoted form below.
		if ((type == 1 || type == 2 || type == 3 || type == 4 || type == 5 || type == 6 || type == 7)
				&& PivotReportUtils.isNumericLiteral(paramValue)) {
			tempResult = paramValue;
		} else if (type == 51 || type == 52 || type == 53 || type == 54 || type == 55 || type == 56 || type == 57
				|| type == 61 || type == 59 || type == 60 || type == 58) {
			// Codes 51 to 61 are rendered as the text from FastFieldFilterData.formatListValue
			// wrapped in parentheses.
			tempResult = "(" + FastFieldFilterData.formatListValue(paramValue) + ")";
		} else {
			// 字符串值（及不是数的数值参数值）中的单引号需转义，避免破坏SQL语句
			tempResult = "'" + paramValue.replace("'", "''") + "'";
		}
		return tempResult;
	}
}
