/*
 * Converts an MDA result held as a JSON string in mdaJson into the JSON text a report grid
 * renders: grid properties, a column list "cs", row lists "rs", and a style list "sns". State is
 * shared through fields. init() resets the span map and JSON buffers. valueMap holds per-cell
 * arrays keyed "row,col". The data area is built by genValuesList, splitValues and fillMdaData,
 * which interleave the CSV "Values" of every "data" entry by row or by column. Styles come from
 * the XML template set by setStyleDoc and are collected in cellStyleDetail. Link URLs and display
 * or alarm expressions are evaluated through the report4 Expression API.
 */
package com.ixrotor.appalone.utils;

import com.fendavik.exception.FendavikException;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.Context;
import com.ixrotor.appalone.AloneUtils;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.csv.CSVUtils;
import com.ixrotor.ngr.data.managers.DataSetTools;
import com.ixrotor.ngr.data.model.MyLink;
import com.ixrotor.ngr.link.dao.LinkDao;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

/**
 * 将mda的json数据转换成报表展现所需的json字符串
 */
public class MDAToReport {
	/**
	 * Type keys. genColHeaderProp compares its argument against DATAAREA, COLHEADER and ROWHEADER.
	 * ROWHEADER is also the JSON array key that hasRowHeader reads.
	 */
	protected static final String LEFTANDTOP = "leftandtop";
	protected static final String DATAAREA = "dataarea";
	protected static final String COLHEADER = "colheader";
	protected static final String ROWHEADER = "rowheader";
	protected static final String COLINDEX = "colIndex";
	protected static final String ROWINDEX = "rowIndex";
	protected static final String ROWSPAN = "rowSpan";
	protected static final String COLSPAN = "colSpan";
	/**
	 * These match the literal expType values "1" (code table lookup) and "2" (expression) that
	 * genDispValueMap tests.
	 */
	protected static final String CODETABLE = "1";
	protected static final String RQEXP = "2";
	/**
	 * Filled by setDBInfo from the realDataset XML; either can become null when that XML text is
	 * blank.
	 */
	protected String datasourceName = "";
	protected String datasetName = "";

	/**
	 * Parsed afresh on every call by hasWarn, getWarnInfo, genValuesList and fillMdaData (through
	 * getTestNum).
	 */
	protected String mdaJson; // 输入的json字符串
	protected int colCount; // 列的长度
	protected int rowCount; // 行的长度
	
	/**
	 * These must be set before getMDADataArray, which sizes the data array from them.
	 */
	protected int dataAreaColCount; //数据区域的列数量
	protected int dataAreaRowCount;//数据区域的行数量
	// 存放行列位置对应的特殊值,这里存放的是rowSpan和colSpan的值
	protected Map<String, Object[]> valueMap;

	//行表头合并单元格的值存放数组
	protected Map<String, int[]> mergeCellsMap;

	// <属性名称,{属性值,条件,无用字段,告警表达式}>
	protected LinkedHashMap<String, Object[]> fieldInfoMap = new LinkedHashMap<String, Object[]>();
	// <属性顺序,{列表头内容,数据条数(如果有上级需要设置为1),无用字段,无用字段,无用字段}>
	protected LinkedHashMap<String, Object[]> degreeFieldInfoMap = new LinkedHashMap<String, Object[]>();

	// 主要为多级行表头和列表头存放的json字符串
	protected StringBuffer colPartCellJson; // 列字符串
	/**
	 * init() replaces both buffers with empty ones.
	 */
	protected StringBuffer rowPartCellJson;
	protected StringBuffer dataPartCellJson;

	/**
	 * Holds the opening of the style list; addStyle appends entries each followed by a comma, and
	 * genDefaultStyle replaces the whole buffer.
	 */
	protected StringBuffer cellStyleDetail = new StringBuffer("{\"sns\":[");

	protected int colHeaderRowNum;

	protected int rowHeaderColNum;

	protected String[][] mdaDataArray;

	protected List<String> colPartTempRowNoList = new ArrayList<String>();

	protected int styleNo = 0;

	/**
	 * Cache for getTestNum; 0 means "not yet known", so an empty "data" array is re-counted on
	 * every call.
	 */
	protected int testNum = 0;

	/**
	 * getFieldName uses this as the cycle length over fieldInfoMap keys; with 1 it always returns
	 * the last key.
	 */
	protected int statNum = 1; // 填充值所需要跨越的列数

	/**
	 * Cache for hasRowHeader(String): 0 means not computed yet, 1 means row headers exist, 2 means
	 * none.
	 */
	protected int hasRowHeader = 0; // 是否有一级行表头 1为有 2为没有

	protected List<String> subSumList = new ArrayList<String>(); // 合计行集合

	protected List<String> sumList = new ArrayList<String>(); // 总计行集合

	/**
	 * Keys are row numbers written as decimal strings, as looked up by getCurrRowStyleList.
	 */
	protected Map<String, List<String>> rowNoAndStyleMap = new HashMap<String, List<String>>(); // 将每个单元格对应的样式列表和其所在的行号存起来

	protected List<String> testNumList = new ArrayList<String>();

	protected Map<String, String> dataAlarmStyle = new HashMap<String, String>(); // 用来存储数据告警的样式

	protected Map<String, String> customStyle = new HashMap<String, String>(); // 用来存储自定义格式的样式

	protected Map<String, String> hrefStyle = new HashMap<String, String>(); // 用来存储链接的样式

	/**
	 * fillMdaData checks for 2 to interleave data entries across columns; any other value
	 * interleaves them across rows.
	 */
	protected int moreDegreeValueOrder = 0; // 多度量值的放置方式，为2时按列交错放置

	/**
	 * genColHeaderProp appends the "cs" array here; init() must have created the buffer first.
	 */
	protected StringBuffer colJson; // 存放有多度量值的列字符串

	protected int isShowDegreeValueCell = 0; // 是否清除第二行度量值那个cell 0为不清除 1为清除

	/**
	 * While unset, getStyle returns null, so every template-based style element comes out as an
	 * empty string.
	 */
	protected Document styleDoc = null; // 格式模板文件xml文件的Document文档

	protected Map<String, String> degreeValueMapForFast=new HashMap<String, String>();// 用来存储度量值的信息

	/**
	 * genFieldStyle checks these flags: SUB, SUM and COLHEADER rows always take the first colour
	 * pair, and all other flags alternate colours by row.
	 */
	protected static final String SUB_STAT_FIELD_STYLE = "SUBSTATE";
	protected static final String SUM_STAT_FIELD_STYLE = "SUMSTATE";
	protected static final String DEGREE_FIELD_STYLE = "DEGREE";
	protected static final String COLHEADER_FIELD_STYLE = "COLHEADER";
	protected static final String DETAIL_FIELD_STYLE = "DETAIL";

	protected static final String SUBSUMINFO = " 合计";
	protected static final String SUMINFO = " 总计";

	protected static final int ODD_NUM = 0; // 奇数行
	protected static final int EVEN_NUM = 1; // 偶数行

	/**
	 * 初始化各内部变量
	 */
	protected void init() {
		// Only spans, counters and JSON buffers are reset. cellStyleDetail, the field maps and the
		// cached testNum and hasRowHeader values survive a second call on the same instance.
		this.valueMap = new HashMap<String, Object[]>();
		this.mergeCellsMap = new HashMap<String, int[]>();
		this.colCount = 0;
		this.rowCount = 0;
		this.colJson = new StringBuffer();
		this.colPartCellJson = new StringBuffer();
		this.rowPartCellJson = new StringBuffer();
		this.dataPartCellJson = new StringBuffer();
	}

	/**
	 * 判断是否有告警信息返回
	 * 
	 * @return
	 */
	protected boolean hasWarn() {
		// getString throws JSONException when "WARNING" is absent, and a parse failure throws it
		// too; both cases clear the flag.
		boolean warning = true;
		try {
			JSONObject jsonobj = new JSONObject(this.mdaJson);
			jsonobj.getString("WARNING");
		} catch (JSONException e) {
			warning = false;
		}
		return warning;
	}

	/**
	 * 获得告警信息
	 * 
	 * @return
	 */
	protected String getWarnInfo() {
		// errorNo stays -1 if the JSON cannot be read, so the method returns null. A non-numeric
		// WARNING makes parseInt throw NumberFormatException, which is not caught here.
		int errorNo = -1;
		try {
			JSONObject jsonobj = new JSONObject(this.mdaJson);
			errorNo = Integer.parseInt(jsonobj.getString("WARNING"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Codes 0, 1 and 2 each return a complete one-cell grid whose text reads, in order,
		// "report calculation error, possibly because the data volume is too large", "no records"
		// and "data volume too large"; any other code yields null.
		if (errorNo == 0) {
			return "{\"vs\":\"1.0\",\"ft\":\"2\",\"cs\":[{\"p\":\"0\",\"ty\":\"-80\",\"w\":\"99\",\"cV\":\"true\",\"cP\":\"false\"}],\"rs\":{\"pN\":\"1\",\"pRC\":\"20\",\"rC\":\"20\",\"pAN\":\"1\",\"rs\":[{\"gL\":\"1\",\"rV\":\"true\",\"cls\":[{\"va\":\"报表运算出错，可能是因为数据量过大\",\"dp\":\"报表运算出错，可能是因为数据量过大\",\"sN\":\"\",\"cP\":\"1\",\"cS\":\"1\",\"rS\":\"1\",\"rP\":\"1\"}]}]}}";
		}

		if (errorNo == 1) {
			return "{\"vs\":\"1.0\",\"ft\":\"2\",\"cs\":[{\"p\":\"0\",\"ty\":\"-80\",\"w\":\"99\",\"cV\":\"true\",\"cP\":\"false\"}],\"rs\":{\"pN\":\"1\",\"pRC\":\"20\",\"rC\":\"20\",\"pAN\":\"1\",\"rs\":[{\"gL\":\"1\",\"rV\":\"true\",\"cls\":[{\"va\":\"无记录\",\"dp\":\"无记录\",\"sN\":\"\",\"cP\":\"1\",\"cS\":\"1\",\"rS\":\"1\",\"rP\":\"1\"}]}]}}";
		}

		if (errorNo == 2) {
			return "{\"vs\":\"1.0\",\"ft\":\"2\",\"cs\":[{\"p\":\"0\",\"ty\":\"-80\",\"w\":\"99\",\"cV\":\"true\",\"cP\":\"false\"}],\"rs\":{\"pN\":\"1\",\"pRC\":\"20\",\"rC\":\"20\",\"pAN\":\"1\",\"rs\":[{\"gL\":\"1\",\"rV\":\"true\",\"cls\":[{\"va\":\"数据量过大\",\"dp\":\"数据量过大\",\"sN\":\"\",\"cP\":\"1\",\"cS\":\"1\",\"rS\":\"1\",\"rP\":\"1\"}]}]}}";
		}

		return null;
	}

	/**
	 * 生成表格的一些属性到json格式的字符串上
	 * 
	 * @return
	 */
	protected String genGridPropJson() {
		// The opening is left with a trailing comma so the caller can append "cs" and "rs"
		// directly.
		StringBuffer sb = new StringBuffer();
		sb.append("{\"vs\":\"1.0\",\"ft\":\"2\",");
		return sb.toString();
	}

	/**
	 * 生成主要表格的rs元素的头几个属性，就是不确定的属性放在前面单独放
	 * 
	 * @return
	 */
	protected String getFirstRowHeaderPropPrevious() {
		// Opens the "rs" object with fixed paging values and then opens its inner "rs" array; the
		// caller must close both with "]}".
		StringBuffer sb = new StringBuffer();
		sb.append("\"rs\":{");
		appendProp(sb, "pN", "1");
		appendProp(sb, "pRC", "20");
		appendProp(sb, "rC", "20");
		appendProp(sb, "pAN", "1");
		sb.append("\"rs\":[");
		return sb.toString();
	}

	/**
	 * 生成表格的列数属性 主要是在cs元素上进行列的循环生成,一次生成所有
	 */
	protected void genColHeaderProp(String type) {
		// Emits one column object per colCount with width 99. ty is -80 for COLHEADER or ROWHEADER
		// and -79 otherwise. For example, colCount 2 gives "cs":[{"p":"0",...},{"p":"1",...}], and
		// colCount 0 gives "cs":[].
		colJson.append("\"cs\":[");
		for (int i = 0; i < colCount; i++) {
			StringBuffer sb = new StringBuffer();
			sb.append("{");
			appendProp(sb, "p", "" + i);
			if (DATAAREA.equals(type)) {
				appendProp(sb, "ty", "-79");
			} else if (COLHEADER.equals(type) || ROWHEADER.equals(type)) {
				appendProp(sb, "ty", "-80");
			}else{
				appendProp(sb, "ty", "-79");
			}

			appendProp(sb, "w", "99");

			appendProp(sb, "cV", "true");
			appendProp(sb, "cP", "false");
			// appendProp leaves a comma after every pair. removeLastSymbol returns a new buffer
			// when it trims, so the result must be reassigned.
			sb = removeLastSymbol(sb, ",");
			sb.append("}");
			colJson.append(sb).append(",");
		}
		// Drops the comma after the last column object; nothing is removed when no columns were
		// written.
		colJson = removeLastSymbol(colJson, ",");
		colJson.append("]");
	}

	/**
	 * 生成列部分中一行的行属性
	 * 
	 * @param currRowCount
	 *            行号
	 * @param rowType
	 *            行类型
	 */
	protected void genRowHeaderPropForCol(int currRowCount, Byte rowType) {
		// Appends one row descriptor with height 32 to colPartCellJson, followed by a comma that
		// the caller must trim after the last row. A null rowType is written as "null".
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		appendProp(sb, "p", "" + currRowCount);
		appendProp(sb, "ty", "" + rowType);
		appendProp(sb, "gL", "1");
		appendProp(sb, "rV", "true");
		appendProp(sb, "ht", "32");
		appendProp(sb, "bP", "false");
		sb = removeLastSymbol(sb, ",");
		sb.append("}");
		colPartCellJson.append(sb).append(",");
	}

	/**
	 * 根据在valueMap中存放的索引值信息,返回对应的值
	 * 
	 * @param rowIndex
	 * @param colIndex
	 * @return String 所对应的值
	 */
	protected String getCellValueFromValueMap(int rowIndex, int colIndex) {
		// The key is "row,col", so (2,3) looks up "2,3". Only a 3-element entry yields a value,
		// taken from index 1; anything else gives "".
		String value = "";
		if (this.valueMap.size() == 0) {
			return "";
		}
		StringBuffer pos = new StringBuffer("").append(rowIndex).append(",").append(colIndex);
		if (this.valueMap.get(pos.toString()) != null) {
			Object[] obj = this.valueMap.get(pos.toString());
			if ((obj != null) && (obj.length == 3)) {
				value = obj[1].toString();
			}
		}
		return value;
	}
	/**
	 * 根据mda格式文件内容判断是否有级别行表头
	 * 
	 * @return
	 */
	protected int hasRowHeader(String mdaJson) {
		// The answer is cached after the first call. A missing "rowheader" key throws
		// JSONException, leaving len at 0, so the result is 2.
		if (this.hasRowHeader != 0) {
			return this.hasRowHeader;
		}
		JSONObject jo = null;
		int len = 0;
		try {
			jo = new JSONObject(mdaJson);
			JSONArray joa = jo.getJSONArray(ROWHEADER);
			if (joa != null) {
				len = joa.length();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (len == 0) {
			this.hasRowHeader = 2;
		} else {
			this.hasRowHeader = 1;
		}
		return this.hasRowHeader;
	}
	/**
	 * 根据在valueMap中存放的索引值信息,返回对应的度量值
	 * 
	 * @param rowIndex
	 * @param colIndex
	 * @return String 所对应的值
	 */
	protected String getDegreeValueFromValueMap(int rowIndex, int colIndex) {
		// Same lookup as getCellValueFromValueMap, but only a 5-element entry counts, and the
		// value is read from index 2.
		String value = "";
		if (this.valueMap.size() == 0) {
			return "";
		}
		StringBuffer pos = new StringBuffer("").append(rowIndex).append(",").append(colIndex);
		if (this.valueMap.get(pos.toString()) != null) {
			Object[] obj = this.valueMap.get(pos.toString());
			if ((obj != null) && (obj.length == 5)) {
				value = obj[2].toString();
			}
		}
		return value;
	}
	/**
	 * 在另一个样式名称上添加每个单元格示范上的命名
	 * 
	 * @param styleList
	 * 
	 * @param oldStyleName
	 * @return
	 */
	protected StringBuffer genNewStyleName(List<String> styleList, String oldStyleName) {
		// Each style in styleList not already found as a substring of oldStyleName is added. With
		// exactly two parts it is appended; with more it is inserted at position 1; with one part
		// (including an empty name) it is ignored. For example, "a,b" with [x,y] becomes a,b,x and
		// then a,y,b,x.
		StringBuffer newStyleName = new StringBuffer();
		String[] arr = oldStyleName.split(",", -1);
		LinkedList<String> ll = new LinkedList<String>();
		for (int i = 0; i < arr.length; i++) {
			ll.add(arr[i]);
		}
		for (int j = 0; (styleList != null) && (j < styleList.size()); j++) {
			String addStyleName = styleList.get(j);
			if (oldStyleName.indexOf(addStyleName) == -1) {
				if (ll.size() == 2) {
					ll.add(addStyleName);
				} else if (ll.size() > 1) {
					ll.add(1, addStyleName);
				}
			}
		}
		for (int k = 0; k < ll.size(); k++) {
			newStyleName.append(ll.get(k)).append(",");
		}
		newStyleName = removeLastSymbol(newStyleName, ",");
		return newStyleName;
	}

	/**
	 * When statNum is not 1, both branches give index = j % statNum, because j % statNum == 0
	 * leaves index at 0. With statNum 3 and j=4, the second key is returned; if there are too few
	 * keys, "" is returned. statNum 0 would throw ArithmeticException.
	 */
	protected String getFieldName(int j) {
		String fieldName = "";
		if (statNum != 1) {
			int count = 0;
			int index = 0;
			if ((j % statNum) == 0) {
				index = index / statNum;
			} else {
				index = j % statNum;
			}
			// 循环取对应的字段
			for (Iterator<String> it = fieldInfoMap.keySet().iterator(); it.hasNext();) {
				if (count == index) {
					fieldName = it.next();
					break;
				}
				it.next();
				count++;
			}
		} else {
			// Walks to the end so fieldName ends as the last key, or "" when fieldInfoMap is
			// empty.
			for (Iterator<String> it = fieldInfoMap.keySet().iterator(); it.hasNext();) {
				fieldName = it.next();
			}
		}
		return fieldName;
	}

	/**
	 * 删除StringBuffer末尾的指定符号
	 * 
	 * @param sb
	 * @param symbol
	 * @return
	 */
	protected StringBuffer removeLastSymbol(StringBuffer sb, String symbol) {
		// Removes a single trailing occurrence only. It returns a new buffer when it trims and the
		// same instance otherwise; null is returned unchanged.
		if ((sb != null) && sb.toString().endsWith(symbol)) {
			return new StringBuffer(sb.toString().substring(0, sb.toString().length() - symbol.length()));
		}
		return sb;
	}

	/**
	 * Mirror of removeLastSymbol for one leading occurrence.
	 */
	protected StringBuffer removeFirstSymbol(StringBuffer sb, String symbol) {
		if ((sb != null) && sb.toString().startsWith(symbol)) {
			return new StringBuffer(sb.toString().substring(symbol.length(), sb.toString().length()));
		}
		return sb;
	}

	/**
	 * 获得mda报表的数据区域二维数组
	 * 
	 * @return String[][]
	 */
	protected String[][] getMDADataArray() {
		// dataAreaRowCount and dataAreaColCount must already be set; fillMdaData allocates and
		// returns the array actually used.
		String[][] mdaData = new String[this.dataAreaRowCount][this.dataAreaColCount];
		List<String> valuesList = genValuesList();
		mdaData = fillMdaData(this.dataAreaRowCount, this.dataAreaColCount, valuesList);
		return mdaData;
	}

	/**
	 * Collects the CSV "Values" string of each "data" entry in order. Any exception ends the loop
	 * and keeps the entries gathered so far.
	 */
	protected List<String> genValuesList() {
		List<String> valuesList = new ArrayList<String>();
		JSONObject jsonobj = null;
		try {
			jsonobj = new JSONObject(this.mdaJson);
			JSONArray data = jsonobj.getJSONArray("data");
			for (int i = 0; (data != null) && (i < data.length()); i++) {
				JSONObject jo = data.getJSONObject(i);
				// The regex replaces each backslash with two, so a\b becomes a\\b and survives
				// later embedding in JSON text.
				valuesList.add(jo.getString("Values").replaceAll("\\\\", "\\\\\\\\"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return valuesList;
	}

	/**
	 * Entry m fills every testNum-th row, or column when moreDegreeValueOrder is 2, starting at
	 * offset m, row-major, with "" once its values run out. With testNum 2 and rnum 4, entry 0
	 * fills rows 0 and 2 and entry 1 fills rows 1 and 3. Because the division rounds down, rows
	 * left over when rnum is not a multiple of testNum stay null.
	 */
	private String[][] fillMdaData(int rnum, int cnum, List<String> valuesList) {
		String[][] mdaData = new String[rnum][cnum];
		if (valuesList == null) {
			return mdaData;
		}
		for (int m = 0; m < valuesList.size(); m++) {
			String values = valuesList.get(m);
			LinkedList<String> ll = splitValues(values);
			if (this.moreDegreeValueOrder == 2) {
				for (int i = 0; i < rnum; i++) {
					for (int j = 0; j < (cnum / this.getTestNum(this.mdaJson)); j++) {
						if (ll.size() > 0) {
							mdaData[i][(j * this.getTestNum(this.mdaJson)) + m] = ll.removeFirst();
						} else {
							mdaData[i][(j * this.getTestNum(this.mdaJson)) + m] = "";
						}
					}
				}
			} else {
				for (int i = 0; i < (rnum / this.getTestNum(this.mdaJson)); i++) {
					for (int j = 0; j < cnum; j++) {
						if (ll.size() > 0) {
							mdaData[(i * this.getTestNum(this.mdaJson)) + m][j] = ll.removeFirst();
						} else {
							mdaData[(i * this.getTestNum(this.mdaJson)) + m][j] = "";
						}
					}
				}
			}
		}
		return mdaData;
	}

	private LinkedList<String> splitValues(String values) {
		// Values are queued in CSV order so fillMdaData can take them from the front.
		String[] data = CSVUtils.splitCSV(values, true);
		LinkedList<String> ll = new LinkedList<String>();
		for (int m = 0; m < data.length; m++) {
			ll.add(data[m]);
		}
		return ll;
	}

	/**
	 * 获取表测试次数
	 * 
	 * @return
	 */
	protected int getTestNum(String mdaJson) {
		// Counts the "data" entries and caches the result; on parse failure the cached 0 is
		// returned.
		if (this.testNum != 0) {
			return this.testNum;
		}
		JSONObject jo = null;
		try {
			jo = new JSONObject(mdaJson);
			JSONArray joa = jo.getJSONArray("data");
			if (joa != null) {
				this.testNum = joa.length();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this.testNum;
	}
	
	/**
	 * Joins the entries with "-_-", so {"a","b"} gives "a-_-b"; null or empty input gives "".
	 */
	protected String genDataProvider(String[] dp) {
		StringBuffer result = new StringBuffer("");
		if ((dp == null) || (dp.length == 0)) {
			return result.toString();
		}
		for (int i = 0; i < dp.length; i++) {
			result.append(dp[i]).append("-_-");
		}
		result = removeLastSymbol(result, "-_-");
		return result.toString();
	}
	
	/**
	 * Builds the style list as the fixed default style "ds" followed by the template-based
	 * "update_" styles. It replaces cellStyleDetail, so styles added earlier through addStyle are
	 * dropped.
	 */
	public String genDefaultStyle(){
		StringBuffer sb=new StringBuffer();
		
		sb.append("{\"sns\":[{\"name\":\"ds\",");
		appendProp(sb, "bC", "ffffff");
		appendProp(sb, "vb", "true");
		appendProp(sb, "fC", "000000");
		appendProp(sb, "hA", "-47");
		appendProp(sb, "vA", "-31");
		appendProp(sb, "idt", "0.0");
		appendProp(sb, "fN", "Dialog");
		appendProp(sb, "fS", "12");
		appendProp(sb, "b", "false");
		appendProp(sb, "i", "false");
		appendProp(sb, "ul", "false");
		appendProp(sb, "mf", "false");
		appendProp(sb, "bdC", "D0D7E5,D0D7E5,D0D7E5,D0D7E5");
		appendProp(sb, "bdT", "83,83,83,83");
		appendProp(sb, "bdW", "1,1,1,1");
		appendProp(sb, "dC", "000000");
		appendProp(sb, "dS", "80");
		appendProp(sb, "dW", "1.0");
		
		sb = removeLastSymbol(sb, ",");
		sb.append("}");
		
		appendStyleParts(sb);
		
		// Template elements that are missing from the style template produce "", leaving commas at
		// the end; all of them are stripped before the list is closed.
		while(sb.toString().endsWith(",")){
			sb = removeLastSymbol(sb, ",");
		}
		
		sb.append("]}");
		cellStyleDetail=sb;
		return sb.toString();
	}

	/**
	 * 拼装样式元素
	 * 
	 * @param sb
	 */
	private void appendStyleParts(StringBuffer sb) {		
		// Adds seven elements in a fixed order (Data1, Data2, SumHeader, SubSumHeader, ColHeader,
		// RowHeader, Corner), each named "update_" plus the element name and each preceded by a
		// comma.
		sb.append(",");
		StringBuffer data1 = genStyleElement("Data1");
		sb.append(data1);
		
		sb.append(",");
		StringBuffer data2 = genStyleElement("Data2");
		sb.append(data2);
		
		sb.append(",");
		StringBuffer sumHeader = genStyleElement("SumHeader");
		sb.append(sumHeader);
		
		sb.append(",");
		StringBuffer subSumHeader = genStyleElement("SubSumHeader");
		sb.append(subSumHeader);
		
		sb.append(",");
		StringBuffer colHeader = genStyleElement("ColHeader");
		sb.append(colHeader);
		
		sb.append(",");
		StringBuffer rowHeader = genStyleElement("RowHeader");
		sb.append(rowHeader);
		
		sb.append(",");
		StringBuffer corner = genStyleElement("Corner");
		sb.append(corner);
	}

	private StringBuffer genStyleElement(String elementName){
		StringBuffer data=new StringBuffer();
		data.append(genElementStyleJson("update_"+elementName,this.getStyle(elementName)));	
		return data;
	}
	/**
	 * Returns {rowSpan, colSpan}, defaulting to {1,1}. Element 0 of a valueMap entry must be an
	 * int[], otherwise the cast throws ClassCastException.
	 */
	protected int[] getSpan(int rowIndex, int colIndex) {
		int[] span = { 1, 1 };
		if (this.valueMap.size() == 0) {
			return span;
		}
		String pos = rowIndex + "," + colIndex;
		if (this.valueMap.get(pos) != null) {
			span = (int[]) this.valueMap.get(pos)[0];
		}
		return span;
	}
	protected int getColSpan(int rowIndex, int colIndex) {
		return getSpan(rowIndex, colIndex)[1];
	}

	protected int getRowSpan(int rowIndex, int colIndex) {
		return getSpan(rowIndex, colIndex)[0];
	}

	/**
	 * 获取当前行的样式列表,并加入新的样式名称
	 * 
	 * @param currRowCount
	 * @param newStyleName
	 * @return
	 */
	protected List<String> getCurrRowStyleList(int currRowCount, String newStyleName) {
		// For a known row, the stored list is changed in place and returned. For a new row, a
		// fresh list is returned that is not put into rowNoAndStyleMap, so the caller must store
		// it.
		List<String> list = new ArrayList<String>();
		if (this.rowNoAndStyleMap.containsKey("" + currRowCount)) {
			list = this.rowNoAndStyleMap.get("" + currRowCount);
			if (!list.contains(newStyleName)) {
				list.add(newStyleName);
			}
		} else {
			list.add(newStyleName);
		}
		return list;
	}

	/**
	 * Used with genMoreStyle: "a,update_x,b" becomes [a,null,b] there and "a,b" here.
	 */
	protected StringBuffer getNonUpdateStyleStr(String[] temp) {
		StringBuffer sn = new StringBuffer();
		for (int j = 0; j < temp.length; j++) {
			if (temp[j] != null) {
				sn.append(temp[j]).append(",");
			}
		}
		sn = removeLastSymbol(sn, ",");
		return sn;
	}

	/**
	 * 将样式名称中含update的部分置空,其余部分保留
	 * 
	 * @param styleName
	 * @return
	 */
	protected String[] genMoreStyle(String styleName) {
		String[] temp = styleName.split(",", -1);
		for (int i = 0; i < temp.length; i++) {
			if (temp[i].indexOf("update") != -1) {
				temp[i] = null;
			}
		}
		return temp;
	}

	/**
	 * Each non-empty entry is followed by a comma that must be trimmed before the list is closed.
	 */
	protected void addStyle(String styleDetail) {
		if ("".equals(styleDetail)) {
			return;
		}
		this.cellStyleDetail.append(styleDetail).append(",");
	}

	/**
	 * o[3] holds the alarm expression, which must contain the "current value" placeholder. Every
	 * placeholder is replaced by the cell value, and the Chinese words for "and" and "or" become
	 * && and or. For example, a cell value of 150 turns the placeholder conditions into 150>100 &&
	 * 150<200.
	 */
	protected boolean getIsAlarm(String cellValue, Object[] o) {
		String alermExp = (String) o[3];
		if (alermExp.indexOf("当前值") == -1) {
			return false;
		}
		alermExp = alermExp.replace("当前值", cellValue);
		alermExp = alermExp.replaceAll("并且", " && ");
		alermExp = alermExp.replaceAll("或者", " or ");
		return getCalcResult(alermExp);
	}

	/**
	 * 获取样式模板中指定名称的样式元素
	 * 
	 * @return
	 */
	protected Element getStyle(String elementName) {
		// Returns null when no template is set or when the root has no child of that name.
		if (this.styleDoc != null) {
			Element olapStyle = this.styleDoc.getRootElement();
			return olapStyle.getChild(elementName);
		}
		return null;
	}

	/**
	 * Maps template attributes to short style keys, for example color="0xFF0000" to "fC":"FF0000".
	 * It returns "" when the element is null or has none of the listed attributes, so callers can
	 * tell that nothing was styled.
	 */
	private String genElementStyleJson(String sn, Element e) {
		if (e == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer("{\"name\":\"");
		String result = "";
		boolean hasStyle = false;
		sb.append(sn).append("\",");
		if (e.getAttributeValue("color") != null) {
			hasStyle = true;
			sb.append("\"fC\":\"").append(removePre(e.getAttributeValue("color"))).append("\",");
		}
		if (e.getAttributeValue("backgroundColor") != null) {
			hasStyle = true;
			sb.append("\"bC\":\"").append(removePre(e.getAttributeValue("backgroundColor"))).append("\",");
		}
		if (e.getAttributeValue("fontFamily") != null) {
			hasStyle = true;
			sb.append("\"fN\":\"").append(e.getAttributeValue("fontFamily")).append("\",");
		}
		if (e.getAttributeValue("fontSize") != null) {
			hasStyle = true;
			sb.append("\"fS\":\"").append(e.getAttributeValue("fontSize")).append("\",");
		}
		if (e.getAttributeValue("fontWeight") != null) {
			hasStyle = true;
			sb.append("\"fw\":\"").append(e.getAttributeValue("fontWeight")).append("\",");
		}
		if (e.getAttributeValue("fontStyle") != null) {
			hasStyle = true;
			sb.append("\"fSe\":\"").append(e.getAttributeValue("fontStyle")).append("\",");
		}
		if (e.getAttributeValue("textDecoration") != null) {
			hasStyle = true;
			sb.append("\"td\":\"").append(e.getAttributeValue("textDecoration")).append("\",");
		}
		if (e.getAttributeValue("indent") != null) {
			hasStyle = true;
			sb.append("\"idt\":\"").append(e.getAttributeValue("indent")).append("\",");
		}
		if (e.getAttributeValue("textAlign") != null) {
			hasStyle = true;
			sb.append("\"hA\":\"").append(getHAlign(e.getAttributeValue("textAlign"))).append("\",");
		}
		if (e.getAttributeValue("verticalAlign") != null) {
			hasStyle = true;
			sb.append("\"vA\":\"").append(getVAlign(e.getAttributeValue("verticalAlign"))).append("\",");
		}
		if (e.getAttributeValue("borderColor") != null) {
			hasStyle = true;
			// The single border colour is repeated four times, once for each side of the cell.
			sb.append("\"bdC\":\"").append(removePre(e.getAttributeValue("borderColor"))).append(",").append(removePre(e.getAttributeValue("borderColor"))).append(",").append(removePre(e.getAttributeValue("borderColor")))
					.append(",").append(removePre(e.getAttributeValue("borderColor"))).append("\",");
		}
		sb = removeLastSymbol(sb, ",");
		sb.append("}");
		if (hasStyle) {
			result = sb.toString();
		}
		return result;
	}

	/**
	 * "left" maps to -48 and "center" to -47; every other value, including "right", maps to -46.
	 */
	protected String getHAlign(String info) {
		if (info.equals("left")) {
			return "-48";
		} else if (info.equals("center")) {
			return "-47";
		} else {
			return "-46";
		}
	}

	/**
	 * "top" maps to -32 and "middle" to -31; any other value maps to -30.
	 */
	protected String getVAlign(String info) {
		if (info.equals("top")) {
			return "-32";
		} else if (info.equals("middle")) {
			return "-31";
		} else {
			return "-30";
		}
	}

	/**
	 * styleValue needs at least 13 comma-separated fields: font name, Chinese size name, three
	 * flags, vertical and horizontal alignment, indent, two decimal colour pairs, and the border
	 * colour. Fewer fields throw ArrayIndexOutOfBoundsException, and split(",") drops trailing
	 * empty fields.
	 */
	protected void genFieldStyle(int currRowCount, String styleValue, String fieldName, StringBuffer sb, String flag) {
		String[] arr = styleValue.split(",");
		sb.append("\"fN\":\"").append(arr[0]).append("\",");
		sb.append("\"fS\":\"").append(fontSizeCode(arr[1])).append("\",");
		sb.append("\"b\":\"").append(arr[2]).append("\",");
		sb.append("\"i\":\"").append(arr[3]).append("\",");
		sb.append("\"ul\":\"").append(arr[4]).append("\",");
		sb.append("\"vA\":\"").append(arr[5]).append("\",");
		sb.append("\"hA\":\"").append(arr[6]).append("\",");
		sb.append("\"idt\":\"").append(arr[7]).append("\",");
		// 如果不是合计行也不是列标题，根据当前行的行号判断该行的颜色
		if(!SUB_STAT_FIELD_STYLE.equals(flag) && !SUM_STAT_FIELD_STYLE.equals(flag) && !COLHEADER_FIELD_STYLE.equals(flag)){
			// Only row 0 gets the first colour pair; every later row uses fields 10 and 11,
			// whatever its parity.
			if(currRowCount == 0){
				sb.append("\"fC\":\"").append(toHex(arr[8])).append("\",");
				sb.append("\"bC\":\"").append(toHex(arr[9])).append("\",");
			}else{
				sb.append("\"fC\":\"").append(toHex(arr[10])).append("\",");
				sb.append("\"bC\":\"").append(toHex(arr[11])).append("\",");
			}
		}else{
			sb.append("\"fC\":\"").append(toHex(arr[8])).append("\",");
			sb.append("\"bC\":\"").append(toHex(arr[9])).append("\",");
		}
		sb.append("\"bdC\":\"").append(toHex(arr[12])).append(",").append(toHex(arr[12])).append(",").append(toHex(arr[12])).append(",").append(toHex(arr[12])).append("\",");
		sb.append("\"bdT\":\"").append(83).append(",").append(83).append(",").append(83).append(",").append(83).append("\",");
		sb.append("\"bdW\":\"").append(1).append(",").append(1).append(",").append(1).append(",").append(1).append("\",");
		// "t" is written without a trailing comma, and the caller closes the object.
		if (!"".equals(fieldName)) {
			sb.append("\"t\":\"").append(fieldName).append("\"");
		}
	}

	/**
	 * Parses a decimal value and writes it as unpadded hex, so "16711680" becomes "ff0000" and
	 * "255" becomes "ff".
	 */
	private String toHex(String value) {
		return Integer.toHexString(Integer.parseInt(value));
	}

	/**
	 * 将中文字号名称转换成对应的字体大小
	 */
	private String fontSizeCode(String fontSize) {
		// Maps the traditional Chinese type-size names to point sizes; unknown names fall back to
		// 14.
		String fontCode = "14";
		if ("初号".equals(fontSize)) {
			fontCode = "42";
		} else if ("小初".equals(fontSize)) {
			fontCode = "36";
		} else if ("一号".equals(fontSize)) {
			fontCode = "26";
		} else if ("小一".equals(fontSize)) {
			fontCode = "24";
		} else if ("二号".equals(fontSize)) {
			fontCode = "22";
		} else if ("小二".equals(fontSize)) {
			fontCode = "18";
		} else if ("三号".equals(fontSize)) {
			fontCode = "16";
		} else if ("小三".equals(fontSize)) {
			fontCode = "15";
		} else if ("四号".equals(fontSize)) {
			fontCode = "14";
		} else if ("小四".equals(fontSize)) {
			fontCode = "12";
		} else if ("五号".equals(fontSize)) {
			fontCode = "10";
		} else if ("小五".equals(fontSize)) {
			fontCode = "9";
		} else if ("六号".equals(fontSize)) {
			fontCode = "7";
		} else {
			fontCode = "14";
		}
		return fontCode;
	}

	/**
	 * 去除颜色代码的开头部分
	 * 
	 * @param colorStr
	 * @return
	 */
	protected String removePre(String colorStr) {
		// Cuts everything up to and including the first "0x", then the first "#", wherever they
		// occur; "#FF0000" becomes "FF0000".
		if (colorStr.indexOf("0x") != -1) {
			colorStr = colorStr.substring(colorStr.indexOf("0x") + 2);
		}
		if (colorStr.indexOf("#") != -1) {
			colorStr = colorStr.substring(colorStr.indexOf("#") + 1);
		}
		return colorStr;
	}

	/**
	 * Neither the name nor the value is escaped, and a comma is always left after the pair.
	 */
	protected void appendProp(StringBuffer sb, String propName, String propValue) {
		sb.append("\"" + propName + "\":\"" + propValue + "\"").append(",");
	}

	/**
	 * 根据字段的链接信息,生成链接的url地址
	 * 
	 * @param linkId
	 * @param exp
	 * @param dataSourceName
	 * @param datasetName
	 * @param columnName
	 * @param cellValue
	 * @return
	 */
	protected String genLinkUrl(String linkId, String exp, String dataSourceName, String datasetName, String columnName, String cellValue) {
		String url = "";
		// A linkId starting with "-" is an expression link built from text. Any other linkId is
		// looked up as a stored short link.
		if (linkId.indexOf("-") == 0) {
			// 去掉linkId中_|_及其后面的部分
			if (linkId.indexOf("_|_") != -1) {
				linkId = linkId.substring(0, linkId.indexOf("_|_"));
			}
			// Unless "link" appears at index 3 or 4 of the trimmed linkId, a non-empty exp is used
			// with its leading "-=" or first character removed. Otherwise the URL is the app path
			// plus "/mis2" joined to linkId without its leading "-".
			if (!(linkId.indexOf("link") == 4) && !(linkId.indexOf("link") == 3) && !"".equals(exp)) {
				// 链接表达式以-=开头时去掉前两个字符,否则去掉第一个字符
				if(exp.indexOf("-=")==0){
					url = exp.substring(2).replace("value()", cellValue).replaceAll("&amp;", "&");
				}else{
					url = exp.substring(1).replace("value()", cellValue).replaceAll("&amp;", "&");
				}
			} else {
				url = "\"" + PathUtils.getAppName() + "/mis2\" + " + linkId.substring(1).replace("value()", cellValue).replaceAll("&amp;", "&");
			}
			//去转义符
			url=url.replaceAll("\\'","\"");
			url=url.replace("\\","");
			// 计算url参数中拼接的表达式,用计算结果替换
			if (url.indexOf("?") > 0) {
				String[] tempStr = url.split("\\?")[1].split("\\=\\\" \\+ ");
				for (int i = 1; i < tempStr.length; i++) {
					if (i != (tempStr.length - 1)) {
						url = url.replace("\" + " + tempStr[i].split(" \\+ ")[0] + " + \"", calcExpValue(tempStr[i].split(" \\+ ")[0].replaceAll("\"", "'"), "", ""));
					} else {
						url = url.replace("\" + " + tempStr[i].split(" \\+ ")[0], calcExpValue(tempStr[i].split(" \\+ ")[0].replaceAll("\"", "'"), "", ""));
					}
				}
			}
			// Removes the remaining concatenation operators and quotes, leaving a plain URL
			// string.
			url = url.replace(" + ", "").replaceAll("\"", "");
		} else {
			// The relation JSON for this column and link decides which parameters take the clicked
			// cell value.
			LinkDao linkDao = new LinkDao();
			MyLink ml = null;
			try {
				ml = linkDao.getMyLinkByShortLink("/" + linkId);
			} catch (FendavikException e) {
				e.printStackTrace();
			}
			String relationString=AloneUtils.getFieldLinkExp(columnName,dataSourceName,datasetName,ml.getShortLink());
			url = PathUtils.getAppName() + ml.getShortLink() + buildUrlParams(ml.getParams(), relationString, cellValue);
		}
		return url;
	}

	/**
	 * Evaluates the expression in a fresh report4 Context and returns the value as text.
	 */
	private static String calcExpValue(String exp, String dataSourceName, String datasetName) {
		Context ctx = new Context();
		Expression param = new Expression(ctx, exp);
		Object result1 = null;
		try {
			result1 = Variant2.getValue(param.calculate(ctx, false), false, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result1.toString();
	}

	/**
	 * Shows the dispExp rewrite used elsewhere: single quotes become double quotes and backticks
	 * become single quotes before JSON parsing.
	 */
	public static void main(String[] arg1) {
		JSONObject jo = null;
		try {
			String s = "{'format':'','codeCol':'','displayCol':'','exp':'map(list(`华北`,`华南`,`华东`),list(`hb`,`hn`,`hd`))',\n" + "'dataset':''}";
			s = s.replaceAll("'", "\"").replaceAll("`", "\'");
			jo = new JSONObject(s);
			System.out.println(jo.getString("exp"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * args has the form "p1,v1;p2,v2". Each value may be replaced by the cell value through
	 * resolveParamValue, then it is Base64-encoded, giving for example ?p1=<b64>&p2=<b64>. Empty
	 * segments are skipped.
	 */
	private String buildUrlParams(String args, String jsonStr, String cellValue) {
		if (args == null) {
			return "";
		}
		String[] argArr = args.split(";");
		StringBuffer sb = new StringBuffer("");
		for (int i = 0; i < argArr.length; i++) {
			if ("".equals(argArr[i])) {
				continue;
			}
			String pn = argArr[i].split(",", -1)[0];
			String pv = argArr[i].split(",", -1)[1];
			pv = resolveParamValue(jsonStr, pn, pv, cellValue);
			if (i == 0) {
				sb.append("?");
			} else {
				sb.append("&");
			}
			sb.append(pn).append("=").append(Base64Util.Base64Encode(pv));
		}
		return sb.toString();
	}

	/**
	 * The first relation object whose "param" matches decides the value: the cell value if its
	 * "exp" is exactly "value()", otherwise the default. Unreadable JSON also keeps the default.
	 */
	private String resolveParamValue(String jsonStr, String paramName, String defaultValue, String cellValue) {
		String rlt = defaultValue;
		try {
			JSONArray relationArray = new JSONArray(jsonStr);

			for (int i = 0; i < relationArray.length(); i++) {
				JSONObject jsObject = relationArray.getJSONObject(i);
				if (paramName.equals(jsObject.getString("param"))) {
					if ("value()".equals(jsObject.getString("exp"))) {
						rlt = cellValue;
					}
					break;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return rlt;
	}

	/**
	 * Returns the raw calcExcelExp result; exceptions propagate to the caller.
	 */
	protected Object getCalcResult2(String exp) {
		Context con = new Context();
		Expression paramTrueValue = new Expression(con, exp);
		return paramTrueValue.calcExcelExp(con, false);
	}

	/**
	 * False on a null result, a "null" result or any exception. Boolean.parseBoolean gives true
	 * only for "true", ignoring case.
	 */
	protected boolean getCalcResult(String exp) {
		try {
			Context con = new Context();
			Expression paramTrueValue = new Expression(con, exp);

			Object result = Variant2.getValue(paramTrueValue.calculate(con, false), false, false);
			if ((result == null) || "null".equals(result.toString())) {
				return false;
			}
			return Boolean.parseBoolean(result.toString());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Must be called before genDefaultStyle or getStyle for template styles to appear.
	 */
	public void setStyleDoc(Document styleDoc) {
		this.styleDoc = styleDoc;
	}

	/**
	 * 处理展示的表达式
	 * @param expType
	 * @param datasourceName
	 * @param dispExp
	 */
	protected Object genDispValueMap(String expType, String datasourceName, String dispExp) {
		// Returns a code-to-display HashMap for type "1", the "exp" string for type "2", and null
		// for anything else. Newlines are removed first.
		HashMap<String, String> hm = new HashMap<String, String>();
		dispExp = dispExp.replace("\n", "");
		if ("1".equals(expType)) {
			// 码表
			String newDispExp = dispExp.replaceAll("'", "\"");
			// 加载数据至map中
			hm = loadDispValueMap(newDispExp, datasourceName);
			return hm;
		} else if ("2".equals(expType)) {
			// 返回表达式的exp属性
			JSONObject jo = null;
			String tempResult = dispExp.trim().replaceAll("'", "\"").replaceAll("`", "'");
			try {
				jo = new JSONObject(tempResult);
				tempResult = jo.getString("exp");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// If the JSON cannot be parsed, the quote-converted text itself is returned instead of
			// "exp".
			return tempResult;
		}
		return null;
	}

	/**
	 * 判断是不是以map开头，形如map(list(a,b),list(c,d))这个格式的就这样转换成smap(‘当前值’,list(a,b),list(c,d))
	 * 
	 * @param exp
	 * @return
	 */
	protected String mapToSmap(String exp) {
		// For example, map(list(1,2),list(a,b)) becomes smap('当前值',list(1,2),list(a,b)). The
		// original closing parenthesis of map now closes smap, and the added first argument is the
		// "current value" placeholder.
		String tempExp = exp.trim().toLowerCase();
		if ((tempExp.indexOf("map") != -1) && tempExp.startsWith("map")) {
			int sp = exp.toLowerCase().indexOf("map(") + 4;
			String last = exp.substring(sp);
			String result = "smap('当前值',";
			result = result + last;
			return result;
		}
		return exp;
	}

	/**
	 * 获取数值区域字段的预定义格式，来自于dispExp表达式，是format属性处
	 * 形如{'format':'intdisp2','codeCol':'','displayCol':'','exp':'\nsmap(list(13,20),list(a,bbb
	 * )) \n','dataset':''}的 format属性处才能定义
	 * 
	 * @param dispExp
	 * @return
	 */
	protected String getPreDefineDispFormat(String dispExp) {
		// Empty input gives "". If parsing fails, the quote-converted input text is returned
		// rather than a format name.
		JSONObject jo = null;
		if ("".equals(dispExp)) {
			return "";
		}
		String tempResult = dispExp.replace("'", "\"").replaceAll("`", "'");
		try {
			jo = new JSONObject(tempResult);
			tempResult = jo.getString("format");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tempResult;
	}

	/**
	 * Reads the dataset's rows 1 to getRowCount, which are 1-based, as are column numbers, hence
	 * the -1. Each code value maps to its display value as text, and later duplicate codes
	 * overwrite earlier ones. Any failure returns whatever was loaded so far.
	 */
	private HashMap<String, String> loadDispValueMap(String jsonString, String datasourceName) {
		HashMap<String, String> hm = new HashMap<String, String>();
		JSONObject jo = null;
		String datasetName = "";
		String codecol = "";
		String displayCol = "";

		try {
			jo = new JSONObject(jsonString);
			datasetName = jo.getString("dataset");
			codecol = jo.getString("codeCol");
			displayCol = jo.getString("displayCol");
			// 获取数据集
			DataSet ds = DataSetTools.getDataSet(datasourceName, datasetName, null, true, "-1", "-1");
			// 将行列塞进map里
			for (int i = 1; i <= ds.getRowCount(); i++) {
				Object[] row = ds.getRowData(i);
				hm.put("" + row[ds.getColNo(codecol) - 1], "" + row[ds.getColNo(displayCol) - 1]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hm;
	}

	/**
	 * Reverse lookup from a title (obj[0]) to its field key, returning the title itself when no
	 * entry matches.
	 */
	protected String getSelectFieldNameFromFieldInfoMap(String titleName) {
		for (Iterator<String> it = fieldInfoMap.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			Object[] obj = fieldInfoMap.get(key);
			if (titleName.equals(obj[0])) {
				return key;
			}
		}
		return titleName;
	}
	
	/**
	 * Same reverse lookup over degreeFieldInfoMap, with the same fallback to the title.
	 */
	protected String getGroupFieldNameFromFieldInfoMap(String titleName) {
		for (Iterator<String> it = degreeFieldInfoMap.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			Object[] obj = degreeFieldInfoMap.get(key);
			if (titleName.equals(obj[0])) {
				return key;
			}
		}
		return titleName;
	}
	
	protected String genFieldStyleJsonStr(int currRowCount, String sn, String fieldName, String styleValue, String flag) {
		StringBuffer sb = new StringBuffer("{\"name\":\"");
		sb.append(sn).append("\",");
		this.genFieldStyle(currRowCount, styleValue, fieldName,sb,flag);
		// Trims the trailing comma left when fieldName is empty and no "t" was written.
		sb = removeLastSymbol(sb, ",");
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Takes the text between the first and last underscore, so "s_3_2" matches row 3. A name needs
	 * at least two underscores, or substring throws.
	 */
	protected boolean judgeStyleName(String styleName, int rowNo){
		String styleRowNo = styleName.substring(styleName.indexOf("_") + 1, styleName.lastIndexOf("_"));
		if((rowNo+"").equals(styleRowNo)){
			return true;
		}
		return false;
	}
	
	/**
	 * Like genElementStyleJson, but colours come from the arguments, underline is set only for
	 * "true", and degreeValue becomes "t". It returns "" when nothing beyond the name would be
	 * written.
	 */
	protected String genStyleJsonStr(String sn, String foreColor, String backColor, String underLine, String degreeValue, Element e) {
		StringBuffer sb = new StringBuffer("{\"name\":\"");
		String result = "";
		boolean hasStyle = false;
		sb.append(sn).append("\",");
		if (!"".equals(foreColor)) {
			hasStyle = true;
			sb.append("\"fC\":\"").append(removePre(foreColor)).append("\",");
		}
		if (!"".equals(backColor)) {
			hasStyle = true;
			sb.append("\"bC\":\"").append(removePre(backColor)).append("\",");
		}
		if (!"".equals(underLine)) {
			if ("true".equals(underLine)) {
				hasStyle = true;
				sb.append("\"ul\":\"").append("true").append("\",");
			}
		}
		if (e != null) {
			if (e.getAttributeValue("fontFamily") != null) {
				hasStyle = true;
				sb.append("\"fN\":\"").append(e.getAttributeValue("fontFamily")).append("\",");
			}
			if (e.getAttributeValue("fontSize") != null) {
				hasStyle = true;
				sb.append("\"fS\":\"").append(e.getAttributeValue("fontSize")).append("\",");
			}
			if (e.getAttributeValue("indent") != null) {
				hasStyle = true;
				sb.append("\"idt\":\"").append(e.getAttributeValue("indent")).append("\",");
			}
			if (e.getAttributeValue("textAlign") != null) {
				hasStyle = true;
				sb.append("\"hA\":\"").append(getHAlign(e.getAttributeValue("textAlign"))).append("\",");
			}
			if (e.getAttributeValue("verticalAlign") != null) {
				hasStyle = true;
				sb.append("\"vA\":\"").append(getVAlign(e.getAttributeValue("verticalAlign"))).append("\",");
			}
			if (e.getAttributeValue("borderColor") != null) {
				hasStyle = true;
				sb.append("\"bdC\":\"").append(removePre(e.getAttributeValue("borderColor"))).append(",").append(removePre(e.getAttributeValue("borderColor"))).append(",")
					.append(removePre(e.getAttributeValue("borderColor"))).append(",").append(removePre(e.getAttributeValue("borderColor"))).append("\",");
			}
		}
		if (!"".equals(degreeValue)) {
			hasStyle = true;
			sb.append("\"t\":\"").append(degreeValue).append("\"");
		}
		sb = removeLastSymbol(sb, ",");
		sb.append("}");
		if (hasStyle) {
			result = sb.toString();
		}
		return result;
	}
	
	/**
	 * 获取数据集属性
	 * 
	 * @throws JDOMException
	 * @throws IOException
	 */
	private String getRealDatasetAttr(String name,Element rootElement) throws JDOMException, IOException {
		// The realDataset element's text is itself an XML document; the requested attribute is
		// read from its root. Blank text gives null.
		Element dataset = rootElement.getChild("realDataset");
		String realDataSetXMLInfo = dataset.getText();
		
		if (realDataSetXMLInfo != null && !"".equals(realDataSetXMLInfo.trim())) {
			StringReader  sr = new StringReader(realDataSetXMLInfo);
			InputSource is = new InputSource(sr);
			SAXBuilder builder = new SAXBuilder();
			// 不解析外部实体
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder
					.build(is);
			return doc.getRootElement().getAttributeValue(name);
		}
		return null;
	}
	
	protected void setDBInfo(Element rootElement) throws JDOMException, IOException{
		// The realDataset text is parsed once for each of the two attributes.
		this.datasourceName=getRealDatasetAttr("datasource",rootElement);
		this.datasetName=getRealDatasetAttr("name",rootElement);
	}

	protected String getLegalStyleName(String styleName) {
		// Commas become underscores, so "a,b" becomes "a_b".
		return styleName.replaceAll(",", "_");
	}
}
