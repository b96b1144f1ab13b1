/*
 * Turns an MDA-style result JSON and an XML settings document into the JSON for a pivot grid. The
 * result holds a column-header part, a row-header part, a data area and a style list.
 * genTableGridJSON and genTableGridJsonArr load stat and dimension settings from the document,
 * then run buildColJson, buildRowJson and the data builder in that order. The order matters
 * because the header passes set counts the data pass reads: rowHeaderColNum, colHeaderRowNum,
 * dataAreaColCount and dataAreaRowCount. They also fill sumList and subSumList, which the data
 * pass reads when it picks row and column styles. Header cells are kept in valueMap under
 * "row,col" keys, and merged-cell spans go in mergeCellsMap. Per-field style names are cached in
 * maps, and every generated style is appended to cellStyleDetail.
 */
package com.ixrotor.appalone.utils;

import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.Types;
import com.ixrotor.appalone.impl.DataTypeCellStyle;
import com.ixrotor.appalone.interfaces.ICustomCellStyle;
import com.ixrotor.appalone.interfaces.IShowNoDataForPivot;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDAToPivot extends MDAToReport{

	/**
	 * Offset added to the column position before picking a stat field name; only this offset is
	 * reduced modulo statNum (see getFieldNameAt).
	 */
	private int hPosition = 0;
	/**
	 * Offset added to the row position before picking a stat field name, used when
	 * moreDegreeValueOrder is 1.
	 */
	private int vPosition = 0;
	/**
	 * Caches the stat style name created for each data field, so later cells of the same field
	 * reuse it when judgeStyleName accepts it for the row parity.
	 */
	private Map<String, String> statStyleMap = new HashMap<String, String>();
	

	public MDAToPivot(){
		init();
	}	

	/**
	 * 组装colpart部分JSON串
	 * @return
	 */
	private String buildColJson() {	
		init();
		StringBuffer sb = new StringBuffer();
		// Opens a temporary "rs" array; rows are added to it as placeholders by padColPartRows
		// while collectColHeader walks the header tree.
		colPartCellJson.append("\"rs\":[");
		try {
			// A JSONException here is only printed, so the array below is still closed and
			// building goes on with whatever rows were collected.
			JSONObject jsonobj = new JSONObject(mdaJson);
			JSONArray colHeader = jsonobj.getJSONArray("colheader");		
			for (int i = 0; colHeader != null && i < colHeader.length(); i++){
				JSONObject temp = (JSONObject)colHeader.get(i);
				JSONArray values = temp.getJSONArray("Values");			
				String degreeValue = temp.getString("Name");
				collectColHeader(values, degreeValue);			
			}
		} catch (JSONException e) {			
			e.printStackTrace();
		}
		// Drops the trailing comma left by the last placeholder row before closing the array.
		colPartCellJson = removeLastSymbol(colPartCellJson, ",");
		colPartCellJson.append("]");
		
		// In this mode each leaf column is widened by getTestNum(mdaJson) columns, matching the
		// index scaling in putValueMap and recordMergeSpan; for example 4 leaves with getTestNum 2
		// give 8 data columns.
		if(moreDegreeValueOrder == 2 && isShowDegreeValueCell == 2){
			colCount = colCount * getTestNum(mdaJson);	
		}
		genColHeaderProp("colheader");
		// Saved for buildDataJson and buildDataJsonArr, which reset colCount to this width.
		dataAreaColCount = colCount;
		// Replaces the placeholder rows with rows that carry their "cls" cell arrays; the result
		// has no opening bracket, which is why it is appended right after
		// getFirstRowHeaderPropPrevious().
		colPartCellJson = new StringBuffer(buildColPartRows());
		sb.append(genGridPropJson()).append(colJson).append(",")
		.append(getFirstRowHeaderPropPrevious()).append(colPartCellJson).append("}}");		
		return sb.toString();
	}
	
	/**
	 * 组装rowpart部分JSON串
	 * @return
	 */
	private String buildRowJson() {	
		init();
		StringBuffer sb = new StringBuffer();
		// Counts non-empty dimensions and nested child levels as collectRowHeader recurses.
		int deepCol = 0;
		try {
			JSONObject jsonobj = new JSONObject(mdaJson);
			JSONArray rowHeader = jsonobj.getJSONArray("rowheader");		
			for (int i = 0; rowHeader != null && i < rowHeader.length(); i++){
				JSONObject temp = (JSONObject)rowHeader.get(i);
				JSONArray values = temp.getJSONArray("Values");	
				String degreeValue = temp.getString("Name");
				if(values != null && values.length() > 0){
					deepCol = deepCol + 1;
				}
				deepCol = collectRowHeader(values, degreeValue, (byte) -91, deepCol);						
			}
		} catch (JSONException e) {			
			e.printStackTrace();
		}
		// Removes the comma that appendHeaderRow leaves after every row.
		rowPartCellJson = removeLastSymbol(rowPartCellJson, ",");
		rowPartCellJson.append("]");
			
		// The row part is as wide as the row-header columns found while walking the tree, so the
		// grid properties below describe that width.
		colCount = rowHeaderColNum;
		// In this mode each leaf row is repeated getTestNum(mdaJson) times, so the data area is
		// that many times taller; 5 leaf rows with getTestNum 3 give 15 data rows.
		if(moreDegreeValueOrder == 1 && isShowDegreeValueCell == 2){
			rowCount = rowCount * getTestNum(mdaJson);	
		}
		// Read by the data builders as the number of data rows to emit.
		dataAreaRowCount = rowCount;
		genColHeaderProp("rowheader");
		sb.append(genGridPropJson()).append(colJson).append(",")
		.append(getFirstRowHeaderPropPrevious()).append(rowPartCellJson).append("}}");
		return sb.toString();
	}
	
	/**
	 * 组装dataArea部分JSON串
	 * @return
	 */
	private String buildDataJson() {	
		init();
		StringBuffer sb = new StringBuffer();
		// Restores the data width saved by buildColJson, since buildRowJson set colCount to the
		// row-header width.
		colCount = dataAreaColCount;
		genColHeaderProp("dataArea");
		// Data rows are 0-based here, unlike header rows, which start at 1.
		for(int i=0;i<dataAreaRowCount;i++){
			StringBuffer cellInfo = buildDataRowCells(i, colCount);
			cellInfo = removeLastSymbol(cellInfo, ",");
			appendDataRow(i, (byte) -91, cellInfo.toString());
		}
		
		// Only the trailing comma is removed; the rows array is closed by the "]" in the final
		// "]}}".
		dataPartCellJson = removeLastSymbol(dataPartCellJson, ",");		
		// Assembles grid properties, column properties, the row-header prefix and the data rows
		// into one object string.
		sb.append(genGridPropJson()).append(colJson).append(",")
		.append(getFirstRowHeaderPropPrevious()).append(dataPartCellJson).append("]}}");
		return sb.toString();
	}
	
	/**
	 * 组装dataArea部分JSON串数组
	 * @return
	 */
	private Object[] buildDataJsonArr() {	
		init();
		// Slots: 0 grid properties, 1 column properties, 2 the row-header prefix, 3 one JSON
		// string per data row.
		Object[] arr = new Object[4];
		colCount = dataAreaColCount;
		genColHeaderProp("dataArea");
		String[] rowArr = new String[dataAreaRowCount];
		for(int i=0;i<dataAreaRowCount;i++){
			StringBuffer cellInfo = buildDataRowCells(i, colCount);
			cellInfo = removeLastSymbol(cellInfo, ",");
			// Each entry is a complete row object without a trailing comma, unlike the rows
			// appendDataRow buffers.
			rowArr[i] = buildDataRowJson(i, (byte) -91, cellInfo.toString());
		}
		
		arr[0] = genGridPropJson();
		arr[1] = colJson.toString();
		arr[2] = getFirstRowHeaderPropPrevious();
		arr[3] = rowArr;
		return arr;
	}
	
	/**
	 * 组装leftAndTop部分JSON串
	 * @return
	 */
	private String buildLeftTopJson() {	
		init();
		StringBuffer sb = new StringBuffer();
		colCount = rowHeaderColNum;
		genColHeaderProp("leftandtop");
			
		// Emits a single row at position 1 whose cells name the dimension of each row-header
		// column.
		appendLeftTopRow(1, (byte) -95, rowHeaderColNum);

		rowPartCellJson = removeLastSymbol(rowPartCellJson, ",");
		rowPartCellJson.append("]");
	        
		sb.append(genGridPropJson()).append(colJson).append(",")
				.append(getFirstRowHeaderPropPrevious()).append(rowPartCellJson).append("}}");
		return sb.toString();
	}
	
	/**
	 * 组装一行数据单元格json串
	 * @param rowIndex
	 * @param colcount 
	 * @return
	 */
	private StringBuffer buildDataRowCells(int rowIndex, int colcount){
		StringBuffer cellInfo = new StringBuffer();
		// Collects every cell first so the row's style list can be applied to all of them in a
		// second pass.
		String []tempJsonArr = new String[colcount];
		String cellValue = "", degreeValue = "";
		for(int j=0;j<colcount;j++){
			// Both indices are 0-based and go straight into mdaDataArray.
			cellValue = getDataArrayValue(rowIndex, j);
			degreeValue = "";	
			tempJsonArr[j]  = buildCellJson(rowIndex, j, cellValue, degreeValue, null, null, "dataArea");
		}
		
		//增加样式
		if(rowNoAndStyleMap.containsKey(""+rowIndex)){
			List<String> styleList = rowNoAndStyleMap.get(""+rowIndex);
			for(int i=0;i<tempJsonArr.length;i++){
				JSONObject tjo = null;
				try {
					// A cell whose JSON fails to parse is left out of the row, because the append
					// sits inside the try.
					tjo = new JSONObject(tempJsonArr[i]);			
					String oldStyleName = tjo.getString("sN");
					StringBuffer newStyleName = genNewStyleName(styleList,oldStyleName);
					tjo.put("sN", newStyleName.toString());
					cellInfo.append(tjo.toString()).append(",");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{
			// Rows with no extra styles keep the cell JSON exactly as buildCellJson produced it.
			for(int i=0;i<tempJsonArr.length;i++){//无统计的情况
				cellInfo.append(tempJsonArr[i]).append(",");
			}
		}
		return cellInfo;
	}
	
	/**
	 * 获取数据部分一个单元格的值
	 * @param rowIndex 行索引
	 * @param colIndex 列索引
	 * @return
	 */
	private String getDataArrayValue(int rowIndex, int colIndex){
		// Loads the data matrix on first use and keeps it for the remaining cells.
		if(mdaDataArray == null){
			mdaDataArray = getMDADataArray();
		}
		// The indices must fall inside the matrix; an index past its bounds throws
		// ArrayIndexOutOfBoundsException.
		return mdaDataArray[rowIndex][colIndex];
	}
	
	/**
	 * 追加行信息
	 * @param currRowCount 当前行
	 * @param rowType 行类型
	 * @param colcount 
	 */
	private void appendHeaderRow(int currRowCount, Byte rowType, int colcount){
		 // Writes the fixed row properties, a 32 height among them; the "cls" array is appended
		 // straight after the last appendProp output with no separator added here.
		 StringBuffer sb = new StringBuffer();	
	        sb.append("{");
	        appendProp(sb, "p", ""+currRowCount);	     
	        appendProp(sb, "ty", ""+rowType);
	        appendProp(sb, "gL", "1");
	        appendProp(sb, "rV", "true");
	        appendProp(sb, "ht", "32");
	        appendProp(sb, "bP", "false");
	        sb.append(buildHeaderCells(currRowCount, colcount,"rowheader").toString());
	        // The trailing comma lets rows be concatenated; builders strip the last one before
	        // closing the array.
	        sb.append("}").append(",");
	        rowPartCellJson.append(sb);
	}		
	
	/**
	 * 
	 * 追加行信息 
	 * @param currRowCount 当前行
	 * @param rowType 行类型
	 * @param colcount 
	 */
	private void appendLeftTopRow(int currRowCount, Byte rowType, int colcount){
		 // Same row layout as appendHeaderRow, but the cells come from degreeValueMapForFast
		 // rather than from valueMap.
		 StringBuffer sb = new StringBuffer();	
	        sb.append("{");
	        appendProp(sb, "p", ""+currRowCount);	     
	        appendProp(sb, "ty", ""+rowType);
	        appendProp(sb, "gL", "1");
	        appendProp(sb, "rV", "true");	
	        appendProp(sb, "ht", "32");
	        appendProp(sb, "bP", "false");
	        sb.append(buildLeftTopCells(currRowCount, colcount).toString());
	        sb.append("}").append(",");
	        rowPartCellJson.append(sb);
	}	
	
	
	/**
	 * 追加dataArea部分行信息
	 * @param currRowCount
	 * @param rowType
	 */
	private void appendDataRow(int currRowCount, Byte rowType, String cellInfo){
		 // Appends to dataPartCellJson, which buildDataJson later closes.
		 StringBuffer sb = new StringBuffer();	
	        sb.append("{");
	        appendProp(sb, "p", ""+currRowCount);	     
	        appendProp(sb, "ty", ""+rowType);
	        appendProp(sb, "gL", "1");
	        appendProp(sb, "rV", "true");	
	        appendProp(sb, "ht", "32");
	        appendProp(sb, "bP", "false");
	        // cellInfo must already be a comma-separated list of cell objects with no trailing
	        // comma.
	        sb.append("\"cls\":["+cellInfo+"]");
	        sb.append("}").append(",");
	        dataPartCellJson.append(sb);
	}	
	
	/**
	 * 追加dataArea部分行信息,返回行json串
	 * @param currRowCount
	 * @param rowType
	 */
	private String buildDataRowJson(int currRowCount, Byte rowType, String cellInfo){
		 // Same layout as appendDataRow, but the row is returned with no trailing comma instead of
		 // being buffered.
		 StringBuffer sb = new StringBuffer();	
	        sb.append("{");
	        appendProp(sb, "p", ""+currRowCount);	     
	        appendProp(sb, "ty", ""+rowType);
	        appendProp(sb, "gL", "1");
	        appendProp(sb, "rV", "true");	
	        appendProp(sb, "ht", "32");
	        appendProp(sb, "bP", "false");
	        sb.append("\"cls\":["+cellInfo+"]");
	        sb.append("}");
	        return sb.toString();
	}	

	/**
	 * 创建单元格json(dataPart,rowPart,colPart部分都使用此方法)
	 * @param currRowCount 当前第几行
	 * @param colPos  当前第几列
	 * @param cellValue 单元格的value值
	 * @param degreeValue 单元格所属维度值，即MDA返回的Name
	 * @param dhsAndDhvsArr dhs和dhvs值
	 * @param type 用于区分类型 默认为dataArea，rowheader,colheader     
	 * @return
	 */
	private String buildCellJson(int currRowCount, int colPos, String cellValue, String degreeValue, String[] dhsAndDhvsArr, Object[] o,String type){
		// dispValue starts as the raw value; header cells may map it through calcDispValue before
		// it is formatted.
		String dispValue = cellValue;
		 StringBuffer sb = new StringBuffer();
		 sb.append("{");
			// The stat field name is taken from the row or the column position, depending on
			// moreDegreeValueOrder.
			String fieldName = getFieldNameAt(currRowCount, colPos);
			String titleName = getFieldTitle(fieldName);
			
	        // Spans come from getRowSpan/getColSpan here; applyMergeSpan may overwrite them later
	        // for header cells.
	        appendProp(sb, "rP", ""+currRowCount);         
	        appendProp(sb, "cP", ""+colPos);       
	        int rs = getRowSpan(currRowCount,colPos);
	        int cs = getColSpan(currRowCount,colPos);
	        appendProp(sb, "rS", ""+rs);
	        appendProp(sb, "cS", ""+cs);
	        // The o argument is replaced in both branches: data cells use stat field info, header
	        // cells use dimension info.
	        if("dataArea".equals(type)){
	        	o = getFieldInfo(fieldName);
	        	appendProp(sb, "t", ""+titleName);	
	        }else{
	        	appendProp(sb, "t", ""+degreeValue);	        
		        if(dhsAndDhvsArr!=null){
		        	appendProp(sb, "dhs", ""+dhsAndDhvsArr[0]);
		        	appendProp(sb, "dhvs", ""+dhsAndDhvsArr[1]);
		        }
	        	o = getDegreeFieldInfo(degreeValue);
	        	// Links are only generated when the dimension has an href in o[7]; values ending
	        	// in " 合计" or " 总计" never get one.
	        	if(!"".equals((String)o[7]) && !cellValue.endsWith(" 合计") && !cellValue.endsWith(" 总计")){//合计、总计不生成连接
	        		appendProp(sb, "h", ""+genLinkUrl((String)o[7], (String)o[8], datasourceName, datasetName, degreeValue, cellValue));
				}
	        	// Uses the dimension's value map or display expression from o[9], when present.
	        	dispValue = calcDispValue(cellValue, o);     	
	        }       
	               
	        // "va" keeps the raw value while "dp" below gets the formatted display value.
	        appendProp(sb, "va", ""+cellValue);
	        // Must run before formatting and before the data area is built: for header cells it
	        // also records total and subtotal rows and columns in sumList and subSumList.
	        appendProp(sb, "sN", buildStyleName(currRowCount, cellValue, dispValue, degreeValue, colPos, type, rs, cs, fieldName, o));		
	        // Data cells are formatted with the stat field's format; header cells with their
	        // dimension's format.
	        dispValue = formatCellValue(dispValue, degreeValue, type, fieldName);
			appendProp(sb, "dp", ""+dispValue);
			
	        sb =  removeLastSymbol(sb, ",");	        
	        sb.append("}");		        
		return sb.toString();
	}



	/**
	 * 计算显示值
	 * @param cellValue
	 * @param o
	 * @return
	 */
	private String calcDispValue(String cellValue, Object[] o) {
		// Returns cellValue unchanged unless o carries a tenth entry.
		String dispValue = cellValue;
		// Only dimension info built by initDims has 10 entries; the 9-entry default from
		// getDegreeFieldInfo skips this.
		if(o.length == 10){
			if(o[9]!=null){
				// A map holds value-to-label pairs; values not in the map keep their raw text.
				if(o[9] instanceof java.util.HashMap ){
					HashMap<String, String> valueMap = (HashMap)o[9];
					if(valueMap.get(cellValue)!=null){
						dispValue = valueMap.get(cellValue);
					}
				}else if(o[9] instanceof java.lang.String){
					String dispExp = o[9].toString();
					dispExp = this.mapToSmap(dispExp);
					String tempValue = dispExp.replace("当前值", cellValue);
					// For type numbers above 6 the value is inserted quoted, so "当前值+1" with value
					// 5 becomes "'5'+1".
					if(Integer.valueOf((String)o[6])>6){//如果是其他类型
						tempValue = dispExp.replace("当前值", "'"+cellValue+"'");
					}
					// A null result gives an empty display value.
					dispValue = getCalcResult2(tempValue)==null?"":getCalcResult2(tempValue).toString();
				}
			}
		}
		return dispValue;
	}
	
	/**
	 * 修改样式名称
	 * @param currRowCount
	 * @param cellValue
	 * @param dispValue
	 * @param degreeValue
	 * @param colPos
	 * @param type
	 * @param rs
	 * @param cs
	 * @param fieldName
	 * @param o
	 * @return
	 */
	private String buildStyleName(int currRowCount, String cellValue,
			String dispValue, String degreeValue, int colPos, String type,
			int rs, int cs, String fieldName, Object[] o) {
		// Style names are built as a comma-separated list; the first entry is the base style.
		String styleName = "";
		if("dataArea".equals(type)){
			boolean alerm = getIsAlarm(cellValue, o);
        	// Base data styles alternate by row: even rows (0, 2, …) get update_Data1 and odd rows
        	// get update_Data2.
        	styleName = "update_Data"+(currRowCount%2==0?1:2);
        	// The lists hold 0-based data indices such as "r:3" or "c:2", filled earlier while
        	// header cells were styled.
        	if(sumList.contains("r:"+currRowCount) || sumList.contains("c:"+colPos)){
        		styleName = "update_SumHeader";
        	}else if(subSumList.contains("r:"+currRowCount) || subSumList.contains("c:"+colPos)){
        		styleName = "update_SubSumHeader";
        	}
        	
        	//若oldStyleName的统计样式与需要的统计样式不一样,则添加新样式
        	styleName = addStatStyle(currRowCount, colPos, fieldName, o, styleName);
        	//告警样式
        	styleName = addAlarmStyle(currRowCount, fieldName, o, styleName, alerm);
        	//自定义样式
        	styleName = addCustomStyle(cellValue, dispValue, fieldName, styleName, o);
        }else{
        	// Any type other than "rowheader", including "ROWHEADER", is styled as a column
        	// header.
        	if("rowheader".equals(type)){
        		styleName = "update_RowHeader";
        	}else{
        		styleName =	"update_ColHeader";
        	}
        	// A total header cell marks the data rows or columns it covers; positions are stored
        	// minus one because header positions start at 1 and data indices at 0.
        	if(cellValue!=null && cellValue.indexOf(" 总计")!=-1){
        		styleName = "update_SumHeader";
        		if("colheader".equals(type)){
            		if(moreDegreeValueOrder == 2){
            			// Here one column header spans several data columns, so all cs columns are
            			// marked; colPos 5 with cs 3 marks c:4, c:5 and c:6.
            			for(int i=0;i<cs;i++){
            				sumList.add("c:"+(i+(colPos-1)));
            			}
            		}else{
            			sumList.add("c:"+(colPos-1));
            		}
        		}else{
        			if(moreDegreeValueOrder == 1){
        				for(int i=0;i<rs;i++){
            				sumList.add("r:"+(i+(currRowCount-1)));
            			}
        			}else{
        				sumList.add("r:"+(currRowCount-1));
        			}
        		}
        	}else if(cellValue!=null && cellValue.indexOf(" 合计")!=-1){
        		styleName = "update_SubSumHeader";
        		if("colheader".equals(type)){
        			if(moreDegreeValueOrder == 2){
            			for(int i=0;i<cs;i++){
            				subSumList.add("c:"+(i+(colPos-1)));
            			}
            		}else{
            			subSumList.add("c:"+(colPos-1));
            		}
        		}else{
        			if(moreDegreeValueOrder == 1){
        				for(int i=0;i<rs;i++){
            				subSumList.add("r:"+(i+(currRowCount-1)));
            			}
        			}else{
        				subSumList.add("r:"+(currRowCount-1));
        			}
        		}
        	}else if(moreDegreeValueOrder == 1 && isShowDegreeValueCell == 1){//重碟行表头合并单元格标记特殊
        		//MDA返回值把合计/总计标识去除了,根据存储的曾经有无，来确定是否添加合计/总计
        		if(sumList.contains("r:"+(currRowCount-1))){
        			styleName = "update_SumHeader";
        		}else if(subSumList.contains("r:"+(currRowCount-1))){
        			styleName = "update_SubSumHeader";
        		}
        	}else if(moreDegreeValueOrder == 2 && isShowDegreeValueCell == 1){//重碟列表头合并单元格标记特殊
        		if(sumList.contains("c:"+(colPos-1))){
        			styleName = "update_SumHeader";
        		}else if(subSumList.contains("c:"+(colPos-1))){
        			styleName = "update_SubSumHeader";
        		}
        	}
        	// Link styles are only added to ordinary values, matching the link rule in
        	// buildCellJson.
        	if(!cellValue.endsWith(" 合计") && !cellValue.endsWith(" 总计")){//维度或度量
        		styleName = addHrefStyle(degreeValue, styleName, o);
        	}
        	// Removes a leading comma left when the base style name is empty.
        	styleName = removeFirstSymbol(new StringBuffer(styleName), ",").toString();
        }
		return styleName;
	}

	/**
	 * 添加新的统计样式
	 * @param currRowCount
	 * @param currColCount
	 * @param fieldName
	 * @param o
	 * @param styleName
	 * @return 返回新的样式名称
	 */
	private String addStatStyle(int currRowCount, int currColCount, String fieldName,
			Object[] o, String styleName) {
		// Appends a stat-specific style when the field defines a style string in o[7]; otherwise
		// returns styleName unchanged.
		String newStyleName = "";
		// With one stat, styles are kept per row parity (0 or 1); with more stats, every row uses
		// 0.
		int rowNo = (statNum == 1? currRowCount%2 : 0);//只有一个统计指标时,按奇偶行生成独立的样式
		String styleValue = (String)o[7];			
		if(styleValue!=null && !"".equals(styleValue)){
			// A cached name is reused only when judgeStyleName accepts it for this row parity;
			// otherwise a new style is generated and replaces the cache entry.
			if(statStyleMap.containsKey(fieldName) && judgeStyleName(statStyleMap.get(fieldName),rowNo)){
				styleName = styleName + "," + statStyleMap.get(fieldName);
			}else{
				String oldStyleName = styleName;
				String flag = "";
				// The subtotal lists are checked before the total lists, so a cell in both gets
				// the flag of the first branch.
				if(subSumList.contains("r:"+currRowCount) || subSumList.contains("c:"+currColCount)){
        			flag = "SUMSTATE";
        		}else if(sumList.contains("r:"+currRowCount) || sumList.contains("c:"+currColCount)){
        			flag = "SUBSTATE";
        		}else{
        			flag = "DEGREE";
        		}				
				// Picks the part of the "||"-separated style string that matches the flag.
				String tempStyleValue = pickStatStyleValue(styleValue, oldStyleName, flag);
				// For example field "amt", flag DEGREE, row parity 1 gives
				// "add_statsn_DEGREE_amt_1".
				newStyleName = "add_statsn_"+flag+"_"+fieldName+"_"+rowNo;
				addStyle(genFieldStyleJsonStr(rowNo, newStyleName, fieldName, tempStyleValue, flag));
				styleName = oldStyleName + "," + newStyleName;
				statStyleMap.put(fieldName, newStyleName);
			}
		}
		return styleName;
	}

	/**
	 * 拾取统计样式,样式串用 || 分割
	 * @param styleValue
	 * @param oldStyleName
	 * @param flag 样式状态
	 * @return
	 */
	private String pickStatStyleValue(String styleValue, String oldStyleName, String flag){
		// The regex matches a literal "||", so "a||b||c" splits into three parts.
		String []propArr = styleValue.split("[|][|]");
		String tempStyleValue = "";
		// Any count other than exactly three parts yields an empty style value.
		if(propArr != null && propArr.length == 3){
			if("SUBSTATE".equals(flag)){
				tempStyleValue = propArr[1];
			}else if("SUMSTATE".equals(flag)){
				tempStyleValue = propArr[2];
			}else{
				tempStyleValue = propArr[0];
			}
		}
		return tempStyleValue;
	}

	/**
	 * 添加告警样式
	 * @param currRowCount
	 * @param fieldName
	 * @param o
	 * @param styleName
	 * @param alerm
	 * @return
	 */
	private String addAlarmStyle(int currRowCount, String fieldName,
			Object[] o, String styleName, boolean alerm) {
		// An alarm style is created once per field and reused for every later alarmed cell of that
		// field.
		if(alerm){
			String newStyleName = "";
			if(dataAlarmStyle.containsKey(fieldName)){
				styleName = styleName + "," + dataAlarmStyle.get(fieldName);
			}else{
				String oldStyleName = styleName;
				// styleNo is shared with addHrefStyle, so each new style gets a distinct number.
				styleNo = styleNo + 1;
				newStyleName = "add_sn"+styleNo;
				
				// o[4] and o[5] are the alarm foreground and background colours read from the
				// stats settings.
				addStyle(genStyleJsonStr(newStyleName, (String)o[4], (String)o[5], "", "", null));
				styleName = oldStyleName + "," + newStyleName;
				dataAlarmStyle.put(fieldName, newStyleName);
			}
		}
		return styleName;
	}

	/**
	 * 添加自定义样式
	 * @param cellValue
	 * @param dispValue
	 * @param fieldName
	 * @param styleName
	 * @param o
	 * @return
	 */
	private String addCustomStyle(String cellValue, String dispValue,
			String fieldName, String styleName, Object[] o) {
		// The first custom style found for a field is cached and then applied to every later cell
		// of that field, whatever its value.
		if(customStyle.containsKey(fieldName)){
			styleName = styleName + "," + customStyle.get(fieldName);
		}else{		
			// Empty values are passed on as "0".
			if("".equals(cellValue)) cellValue = "0";
			if("".equals(dispValue)) dispValue = "0";
			String oldStyleName = styleName;
			ICustomCellStyle ics = new DataTypeCellStyle();
			// DataTypeCellStyle is expected to return an array holding a style name and a JDOM
			// Element.
			Object[] custom = (Object[])ics.setCustomStyle(cellValue, dispValue);
			// Without a name and an Element nothing is added or cached, so the check runs again
			// for the next cell of the field.
			if(custom!=null && custom.length>1 && custom[0]!=null && custom[1]!=null && custom[1] instanceof Element){
				String customStyleName = (String)custom[0];
				addStyle(genStyleJsonStr(customStyleName, "", "", "", "", (Element)custom[1]));
				styleName = oldStyleName + "," + customStyleName;
				customStyle.put(fieldName, customStyleName);
			}
		}
		return styleName;
	}

	/**
	 * 添加超链接样式
	 * @param fieldName
	 * @param styleName
	 * @param o
	 * @return
	 */
	private String addHrefStyle(String fieldName, String styleName, Object[] o) {
		// o[7] holds the dimension's href; the cache key is the dimension name that buildStyleName
		// passes in.
		if(!"".equals((String)o[7])){
			String newStyleName = "";
			// Only one link style is created per dimension.
			if(hrefStyle.containsKey(fieldName)){
				styleName = styleName + "," + hrefStyle.get(fieldName);
			}else{
				String oldStyleName = styleName;
				styleNo = styleNo + 1;
				newStyleName = "add_hrefsn"+styleNo;
				addStyle(genStyleJsonStr(newStyleName, "", "", "true", "", null));
				styleName = oldStyleName + "," + newStyleName;
				hrefStyle.put(fieldName, newStyleName);
			}
		}
		return styleName;
	}
	
	//一组样式中更换第一个样式
	private String replaceFirstStyleName(String fieldName, String styleName, Map<String, String> map){
		// Replaces the first entry of the comma list stored for the field; "a,b,c" with styleName
		// "x" gives "x,b,c".
		String ts = map.get(fieldName);
		// The -1 limit keeps trailing empty entries, so the list keeps its length.
		String []tsa = ts.split(",",-1);
		if(tsa.length>0 && !tsa[0].equals(styleName)){
			tsa[0] = styleName;
		}
		StringBuffer tsb = new StringBuffer();
		for(int i=0;i<tsa.length;i++){
			tsb.append(tsa[i]).append(",");
		}
		tsb = removeLastSymbol(tsb, ",");
		styleName = tsb.toString();
		return styleName;
	}

	/**
	 * 根据两个值确定当前格字段名
	 * @param currRowCount
	 * @param colPos
	 * @return
	 */
	private String getFieldNameAt(int currRowCount, int colPos){
		// Stat fields repeat along the row axis when moreDegreeValueOrder is 1 and along the
		// column axis otherwise.
		String fieldName = "";
		if(moreDegreeValueOrder == 1){
			// Precedence makes this currRowCount + (vPosition % statNum); with statNum 3,
			// vPosition 4 and row 2 the index is 3. statNum must be non-zero here.
			fieldName = getFieldName(currRowCount+vPosition%statNum);			
		}else{
			fieldName = getFieldName(colPos+hPosition%statNum);
		}
		return fieldName;
	}
	
	/**
	 * 根据字段名得到标题
	 * @param fieldName
	 * @return
	 */
	private String getFieldTitle(String fieldName){
		// The key scan matches on equality, so it finds the same entry a direct map lookup would.
		String titleName = "";
		Iterator<String> it = fieldInfoMap.keySet().iterator();
		while (it.hasNext()) {
			if(fieldName.equals(it.next())){
				Object[] obj = fieldInfoMap.get(fieldName);
				titleName = (String)obj[0];
				break;
			}
		}	
		// Falls back to the field name when no title is found or the title is empty.
		if("".equals(titleName)){
			titleName = fieldName;
		}
		return titleName;
	}
	
	/**
	 * 根据数据部分值的字段名去fieldInfoMap中得到相关信息
	 * @param fieldName
	 * @return
	 */
	private Object[] getFieldInfo(String fieldName){
		// The default holds nine empty strings, so callers can read indices up to 8 without a null
		// check.
		Object[] o = {"","","","","","","","",""};
		if(fieldInfoMap.containsKey(fieldName)){
			o = fieldInfoMap.get(fieldName);
		} else {
			//fieldName可能不准确，换用查找到的字段名再取
			String tempFieldName = getSelectFieldNameFromFieldInfoMap(fieldName);
			if(fieldInfoMap.containsKey(tempFieldName)){
				o = fieldInfoMap.get(tempFieldName);
			}
		}
		return o;
	}
	
	/**
	 * 根据维要素值的字段名去degreeFieldInfoMap中得到相关信息
	 * @param fieldName
	 * @return
	 */
	private Object[] getDegreeFieldInfo(String fieldName){
		// Same defaults as getFieldInfo, with nine entries, so calcDispValue leaves values alone
		// for unknown dimensions.
		Object[] o = {"","","","","","","","",""};
		if(degreeFieldInfoMap.containsKey(fieldName)){
			o = degreeFieldInfoMap.get(fieldName);
		} else {
			//fieldName可能不准确，换用查找到的字段名再取
			String tempFieldName = getGroupFieldNameFromFieldInfoMap(fieldName);
			if(degreeFieldInfoMap.containsKey(tempFieldName)){
				o = degreeFieldInfoMap.get(tempFieldName);
			}
		}
		return o;
	}

	/**
	 * 重新分布colPartCellJson中每行的数据，为每行追加单元格信息
	 * @return
	 */
	private String buildColPartRows() {
		// Wraps the "rs":[…] fragment in braces so it parses as a JSON object.
		String rowInfo = "{"+colPartCellJson+"}";
		StringBuffer newColPartRowJson = new StringBuffer();
		JSONObject json = null;	
		try {
			json = new JSONObject(rowInfo);
			JSONArray rs = json.getJSONArray("rs");
			for (int i = 0; rs!=null && i < rs.length(); i++){
				JSONObject rso = rs.getJSONObject(i);
				int currRow = rso.getInt("p");
				// Each placeholder row gets a cell for every data column, using the row number p
				// stored in it.
				StringBuffer cellInfo = buildHeaderCells(currRow, colCount, "colheader");
				rso = appendCellInfo(rso, cellInfo);
				newColPartRowJson.append(rso.toString()).append(",");
			}
			// If parsing fails, the partly built text is returned without the closing bracket.
			newColPartRowJson = removeLastSymbol(newColPartRowJson, ",");
			newColPartRowJson.append("]");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return newColPartRowJson.toString();
	}
	
	/**
	 * 为每行数据追加单元格数组
	 * @param rso
	 * @param cellInfo
	 * @return
	 * @throws JSONException
	 */
	private JSONObject appendCellInfo(JSONObject rso, StringBuffer cellInfo) throws JSONException {
		// Splices the cells in as text: the final "}" is dropped and ",\"cls\":[…]}" is appended,
		// then the whole string is parsed again.
		String rsoJsonString = rso.toString();
		rso = new JSONObject(rsoJsonString.substring(0, rsoJsonString.length()-1)+","+cellInfo.toString()+"}");
		return rso;
	}
	
	/**
	 * 组装一行数据表头单元格json串
	 * @param rowIndex
	 * @param colcount 
	 * @param type column or row 用于判断使用何种样式
	 * @return
	 */
	private StringBuffer buildHeaderCells(int rowIndex, int colcount,String type){
		StringBuffer cellInfo = new StringBuffer();
		String cellValue = "", degreeValue = "";
		// Header columns are 1-based, so the loop runs from 1 to colcount inclusive.
		for(int j=1;j<=colcount;j++){
			Object[] o;
			cellValue = getCellValueFromValueMap(rowIndex, j);
			degreeValue = getDegreeValueFromValueMap(rowIndex, j);
			// Positions with no valueMap entry get an empty value and dimension name.
			String[] dhsAndDhvs = getDhsAndDhvs(rowIndex, j);
			o = new Object[] {"","","","","","","","",""};
			// Spans recorded for covered merge positions replace the defaults produced by
			// buildCellJson.
			String cellProp  = applyMergeSpan(buildCellJson(rowIndex, j, cellValue, degreeValue, dhsAndDhvs, o, type),type);
			cellInfo.append(cellProp).append(",");
		}
		cellInfo = removeLastSymbol(cellInfo, ",");
		// With colcount 0 this yields "\"cls\":[]".
		cellInfo = new StringBuffer("\"cls\":["+cellInfo.toString()+"]");
		return cellInfo;
	}
	
	/**
	 * 根据指定的rowIndex和colIndex精确获取cell的value值 适用于多维
	 * @param rowIndex 行索引
	 * @param colIndex 列索引
	 * @return
	 */
	@Override
	protected String getCellValueFromValueMap(int rowIndex, int colIndex){
		// Entries are the 5-element arrays written by putValueMap; index 1 is the escaped value.
		String value = "";
		if(valueMap.size() == 0){
			return "";
		}			
		// Keys use header-local coordinates, the same form putValueMap builds.
		StringBuffer pos = new StringBuffer("").append(rowIndex).append(",").append(colIndex);
		if(valueMap.get(pos.toString()) != null){
			Object []obj = valueMap.get(pos.toString());
			if(obj!=null && obj.length==5){
				value = obj[1].toString();	
			}
		}
		return value;
	}
	
	/**
	 * 根据指定的行列索引获取dhs和dhvs值
	 * @param rowIndex
	 * @param colIndex
	 * @return
	 */
	private String[] getDhsAndDhvs(int rowIndex, int colIndex){
		// Returns two nulls when there is no entry; otherwise entries 3 and 4 of the stored array.
		String []value = new String[2];
		if(valueMap.size() == 0){
			return value;
		}
		StringBuffer pos = new StringBuffer("").append(rowIndex).append(",").append(colIndex);
		if(valueMap.get(pos.toString()) != null){
			Object []obj = valueMap.get(pos.toString());
			if(obj!=null && obj.length==5){
				value[0] = obj[3].toString();
				value[1] = obj[4].toString();
			}
		}
		return value;
	}
	
	/**
	 * 生成leftandtop中的cls信息
	 * @param rowIndex
	 * @param colcount
	 * @return
	 */
	private StringBuffer buildLeftTopCells(int rowIndex, int colcount) {
		StringBuffer cellInfo = new StringBuffer();
		String cellValue = "", degreeValue = "";
		for(int j=1;j<=colcount;j++){
			Object[] o;
			// Keys are the MDA colIndex strings recorded by collectRowHeader, so column j shows
			// the dimension name last seen at that index.
			cellValue = degreeValueMapForFast.get(""+j);
			degreeValue = cellValue;	
			o = new Object[] {"","","","","","","","",""};
			// The upper-case type takes the header branch of buildCellJson but none of the
			// lower-case "rowheader" checks in buildStyleName.
			String cellProp = buildCellJson(rowIndex, j, cellValue, degreeValue, null, o, "ROWHEADER");
			cellInfo.append(cellProp).append(",");
		}
		cellInfo = removeLastSymbol(cellInfo, ",");
		cellInfo = new StringBuffer("\"cls\":["+cellInfo.toString()+"]");
		return cellInfo;
	}
	
	/**
	 * 根据记录的合并单元格信息修正单元格json中的rS、cS
	 * @param jsonstr
	 * @param type
	 * @return
	 */	
	private String applyMergeSpan(String jsonstr, String type){
			JSONObject jo = null;
			String result = jsonstr;
			try {
				// Values written back are strings; on any exception the original cell JSON is
				// returned.
				jo = new JSONObject(jsonstr);
				int ri = jo.getInt("rP");
				int ci = jo.getInt("cP");
				// mergeCellsMap only holds covered positions, so these branches copy the origin
				// cell's span onto the cells it covers.
				if("colheader".equals(type)){//列
					// In this mode each header column is widened by getTestNum columns.
					if(getTestNum(mdaJson)>1 && moreDegreeValueOrder == 2){//重碟列表头合并单元格标记特殊
						if(isShowDegreeValueCell == 2){
							// With isShowDegreeValueCell 2, a cell of width 1 is widened to
							// getTestNum columns; wider cells take the recorded width.
							if(jo.getInt("cS")==1){
								jo.put("cS", ""+getTestNum(mdaJson));							
								result = jo.toString();
							}else if(mergeCellsMap.get(ri+","+ci)!=null){
								jo.put("cS", ""+mergeCellsMap.get(ri+","+ci)[1]);								
								result = jo.toString();
							}
						}else if(mergeCellsMap.get(ri+","+ci)!=null){
							jo.put("cS", ""+mergeCellsMap.get(ri+","+ci)[1]);								
							result = jo.toString();
						}
					}else if(mergeCellsMap.get(ri+","+ci)!=null){
						jo.put("rS", ""+mergeCellsMap.get(ri+","+ci)[0]);
						jo.put("cS", ""+mergeCellsMap.get(ri+","+ci)[1]);							
						result = jo.toString();
					}					
				}else if("rowheader".equals(type)){//行
					// The row-header analogue: cells of height 1 grow to getTestNum rows when
					// isShowDegreeValueCell is 2.
					if(getTestNum(mdaJson)>1 && moreDegreeValueOrder == 1){//重碟行表头合并单元格标记特殊
						if(isShowDegreeValueCell == 2){
							if(jo.getInt("rS")==1){
								jo.put("rS", ""+getTestNum(mdaJson));							
								result = jo.toString();
							}else if(mergeCellsMap.get(ri+","+ci)!=null){
								jo.put("rS", ""+mergeCellsMap.get(ri+","+ci)[0]);								
								result = jo.toString();
							}
						}else if(mergeCellsMap.get(ri+","+ci)!=null){
							jo.put("rS", ""+mergeCellsMap.get(ri+","+ci)[0]);								
							result = jo.toString();
						}
					}else if(mergeCellsMap.get(ri+","+ci)!=null){
						jo.put("rS", ""+mergeCellsMap.get(ri+","+ci)[0]);
						jo.put("cS", ""+mergeCellsMap.get(ri+","+ci)[1]);							
						result = jo.toString();
					}
				}				
			} catch (Exception e) {			
				e.printStackTrace();
			}
			return result;
	}

	/**
	 * 收集colPart部分的所有纵向轴，并将MDA中解析出的value转化为Map集合信息
	 * @param values
	 * @param degreeValue
	 * @throws JSONException
	 */
	private void collectColHeader(JSONArray values, String degreeValue) throws JSONException{
		// Walks one dimension's values depth first; each value's children hold nested dimensions,
		// each with its own Name and Values.
		for(int i=0;values!=null&& i<values.length();i++){
			JSONObject jovalue = values.getJSONObject(i);
			int rowIndex = jovalue.getInt("rowIndex");
			// The first time a rowIndex appears, placeholder rows up to it are added so the "rs"
			// array has a row for every header level.
			if(!colPartTempRowNoList.contains(""+rowIndex)){//对位数不齐的问题进行填补
				padColPartRows(jovalue.getInt("rowIndex"), jovalue.getInt("rowSpan"), (byte) -95);
				colPartTempRowNoList.add(""+rowIndex);
			}
			if(jovalue!=null){ 
				putValueMap(jovalue, degreeValue, "colheader");
				// Only values that span more than one row or column have their covered positions
				// recorded.
				if(!"1".equals(jovalue.getString("colSpan")) || !"1".equals(jovalue.getString("rowSpan"))){
					recordMergeSpan(jovalue, "colheader");
				}
				// A value with colSpan 1 and no children is a leaf column; colHeaderRowNum becomes
				// its last row, so rowIndex 2 with rowSpan 1 gives 2.
				if(("1".equals(jovalue.getString("colSpan")) && jovalue.getJSONArray("children").length()==0)){
					colCount = colCount + 1;
					//支持多层轴
					colHeaderRowNum = jovalue.getInt("rowIndex")-1 + jovalue.getInt("rowSpan");
				}
				// Each child dimension is walked with its own Name as the dimension value.
				if(jovalue.getJSONArray("children").length()>0){
					//深度遍历
					JSONArray jsonArray = jovalue.getJSONArray("children");
					for(int j=0;jsonArray!=null && j<jsonArray.length();j++){
						JSONObject jo = jsonArray.getJSONObject(j);						
						String tempDegreeValue = jo.getString("Name");
						collectColHeader(jo.getJSONArray("Values"), tempDegreeValue);	
					}
				}
			}
		}			
	}
	
	/**
	 * 对位数不齐的问题进行填补
	 * @param currRowCount
	 * @param rowCount
	 * @param rowType
	 * @throws JSONException
	 */
	private void padColPartRows(int currRowCount, int rowCount, Byte rowType) throws JSONException {
		// Parses the buffer as it stands to count the rows already present.
		String t1 = "{"+removeLastSymbol(colPartCellJson, ",")+"]}";
		JSONObject jo = new JSONObject(t1);
		JSONArray ja = jo.getJSONArray("rs");
		// Rows are added only when fewer than currRowCount exist; with 1 row, rowIndex 2 and
		// rowSpan 2 add rows 2 and 3.
		if(ja.length() < currRowCount){
			// Placeholder rows have no "cls" yet; buildColPartRows adds the cells later.
			for(int i=0;i<rowCount;i++){
				 StringBuffer sb = new StringBuffer();	
			        sb.append("{");
			        appendProp(sb, "p", ""+(currRowCount+i));	     
			        appendProp(sb, "ty", ""+rowType);
			        appendProp(sb, "gL", "1");
			        appendProp(sb, "rV", "true");
			        appendProp(sb, "ht", "32");
			        appendProp(sb, "bP", "false");
			        sb = removeLastSymbol(sb, ",");
			        sb.append("}");
			        colPartCellJson.append(sb).append(",");
			}
		}
	}

	/**
	 * 记录合并单元格被覆盖位置的跨行跨列信息
	 * @param jo
	 * @param type
	 */
	private void recordMergeSpan(JSONObject jo, String type) {
		// Converts MDA indices to header-local ones, then stores the span under each covered
		// position.
		try {
			int ri = jo.getInt("rowIndex");
			int ci = jo.getInt("colIndex");
			int cs = jo.getInt("colSpan");
			int rs = jo.getInt("rowSpan");
			// Column headers lose the row-header columns from their column index; row indexes are
			// left as they are.
			if("colheader".equals(type)){//列
				if(moreDegreeValueOrder==2 && isShowDegreeValueCell != 1){
					// Scaled like putValueMap: with rowHeaderColNum 1, ci 3 and getTestNum 2, ci
					// becomes 3 and a colSpan of 2 becomes 4.
					ci = (ci-rowHeaderColNum-1)*getTestNum(mdaJson)+1;
					cs = cs*getTestNum(mdaJson);
				}else{
					ci = ci - rowHeaderColNum;//支持多层行轴
				}
			}else if("rowheader".equals(type)){//行
				// Row headers lose the column-header rows; in the repeated-row mode both index and
				// span are scaled by getTestNum.
				if(moreDegreeValueOrder==1){
					if(isShowDegreeValueCell == 1){
						ri = ri - colHeaderRowNum;
					}else{
						ri = (ri-colHeaderRowNum-1)*getTestNum(mdaJson)+1;
					}
					if(isShowDegreeValueCell == 2){
						rs = rs*getTestNum(mdaJson);
					}
				}else{
					ri = ri - colHeaderRowNum;//支持多层行轴
				}
			}
			// All covered positions share one {rowSpan, colSpan} array.
			int[] temp = new int[]{rs, cs};
			// Only the first row and first column of a merge are recorded; ri 1, ci 3 and cs 4
			// give "1,4", "1,5" and "1,6".
			if(cs>1){
				for(int i=ci+1;i<ci+cs;i++){
					String pos = ri+","+i;
					mergeCellsMap.put(pos, temp);
				}
			}
			if(rs>1){
				for(int i=ri+1;i<ri+rs;i++){
					String pos = i+","+ci;
					mergeCellsMap.put(pos, temp);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据行号和列号作为key,对应单元格的信息存于Object数组中
	 * @param jo
	 * @param degreeValue
	 * @param type
	 */
	private void putValueMap(JSONObject jo, String degreeValue, String type) {
		// Stores [span, value, dimension, dhs, dhvs] under a header-local "row,col" key.
		StringBuffer pos = new StringBuffer();
		int []span = new int[2];
		Object[] o = new Object[5];
		try {
			if("colheader".equals(type)){
				// The first column-header value fixes the row-header width from its colIndex;
				// colIndex 3 means two row-header columns.
				if(rowHeaderColNum==0 && hasRowHeader(mdaJson)==1){
					rowHeaderColNum = jo.getInt("colIndex")-1;
				}
				pos.append(jo.getInt("rowIndex")).append(",");
				int realColIndex = 0;
				// Column headers keep the MDA row index and shift or scale the column index.
				if(moreDegreeValueOrder == 2){
					if(isShowDegreeValueCell == 1){
						realColIndex = jo.getInt("colIndex")-rowHeaderColNum;
						span[1] = jo.getInt("colSpan");
					}else{
						// With rowHeaderColNum 2 and getTestNum 3, colIndex 4 maps to column 4 and
						// a span of 1 becomes 3.
						realColIndex = (jo.getInt("colIndex")-rowHeaderColNum-1)*getTestNum(mdaJson)+1;
						span[1] = jo.getInt("colSpan")*getTestNum(mdaJson);
					}
				}else{
					realColIndex = jo.getInt("colIndex")-rowHeaderColNum;//支持多层行轴
					span[1] = jo.getInt("colSpan");
				}
				pos.append(realColIndex);
				span[0] = Integer.parseInt(jo.getString("rowSpan"));				
			}else if("rowheader".equals(type)){
				// colHeaderRowNum is usually already set by collectColHeader; this fallback uses
				// the first row-header value's row.
				if(colHeaderRowNum==0){
					colHeaderRowNum =jo.getInt("rowIndex")-1;
				}
				int realRowIndex = 0;
				if(moreDegreeValueOrder == 1){
					if(isShowDegreeValueCell == 1){
						realRowIndex = jo.getInt("rowIndex")-colHeaderRowNum;
						span[0] = Integer.parseInt(jo.getString("rowSpan"));
					}else{
						// Scales the row index so each leaf occupies getTestNum rows, matching
						// collectRowHeader's row numbering.
						realRowIndex = (jo.getInt("rowIndex")-colHeaderRowNum-1)*getTestNum(mdaJson)+1;
						span[0] = Integer.parseInt(jo.getString("rowSpan"))*getTestNum(mdaJson);
					}
				}else{
					realRowIndex = jo.getInt("rowIndex")-colHeaderRowNum;//支持多层行轴
					span[0] = Integer.parseInt(jo.getString("rowSpan"));		
				}
				pos.append(realRowIndex).append(",");
				pos.append(jo.getInt("colIndex"));
				span[1] = jo.getInt("colSpan");
			}			
			// Only 5-element arrays are read back by getCellValueFromValueMap and getDhsAndDhvs.
			o[0] = span;
			// Doubles each backslash, so a\b is stored as a\\b, because the value is later pasted
			// into hand-built JSON text.
			o[1] = jo.getString("Value").replaceAll("\\\\", "\\\\\\\\");
			o[2] = degreeValue;
			o[3] = "";
			o[4] = "";
			if(jo.has("dhs")){
				o[3] = jo.getString("dhs");
			}
			if(jo.has("dhvs")){
				o[4] = jo.getString("dhvs");
			}			
			// A later value with the same key replaces an earlier one.
			valueMap.put(pos.toString(), o);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * 递归生成rowPart部分json串
	 * @param values
	 * @param degreeValue
	 * @param rowType
	 * @param deepCol
	 * @return
	 * @throws JSONException 
	 */
	private int collectRowHeader(JSONArray values, String degreeValue, Byte rowType,
			int deepCol) throws JSONException {	
		// Same depth-first walk as collectColHeader, but leaf values also emit row-part rows right
		// away.
		for(int i=0;values!=null&& i<values.length();i++){
			JSONObject jovalue = values.getJSONObject(i);
			if(jovalue!=null){
				putValueMap(jovalue, degreeValue, "rowheader");
				// Records the dimension name for each MDA column index; buildLeftTopCells reads it
				// back.
				degreeValueMapForFast.put(jovalue.getString("colIndex"), degreeValue);
				if(!"1".equals(jovalue.getString("colSpan")) || !"1".equals(jovalue.getString("rowSpan"))){
					recordMergeSpan(jovalue, "rowheader");
				}
				// A value with rowSpan 1 and no children is a leaf row; it raises rowCount and
				// sets the row-header width to its last column.
				if(isShowDegreeValueCell == 1){
					if(("1".equals(jovalue.getString("rowSpan")) && jovalue.getJSONArray("children").length()==0)){
						rowCount ++;
						//支持多层行轴
						rowHeaderColNum = jovalue.getInt("colIndex")-1+ jovalue.getInt("colSpan");
						appendHeaderRow(rowCount, rowType, rowHeaderColNum);
					}
				}else{
					if(("1".equals(jovalue.getString("rowSpan")) && jovalue.getJSONArray("children").length()==0)){
						rowCount ++;
						//支持多层行轴
						rowHeaderColNum = jovalue.getInt("colIndex")-1+ jovalue.getInt("colSpan");						
						// In the repeated-row mode each leaf emits getTestNum rows; with rowCount
						// 2 and getTestNum 3 the rows are 4, 5 and 6.
						if(moreDegreeValueOrder==1){
							// j counts down, so the rows are emitted in ascending order.
							for(int j=getTestNum(mdaJson);j>0;j--){
								int curRow = rowCount*getTestNum(mdaJson)-j+1;
								appendHeaderRow(curRow, rowType, rowHeaderColNum);
							}
						}else{
							appendHeaderRow(rowCount, rowType, rowHeaderColNum);
						}
					}
				}
				if(jovalue.getJSONArray("children").length()>0){
					//深度遍历
					JSONArray jsonArray = jovalue.getJSONArray("children");
					for(int j=0;jsonArray!=null && j<jsonArray.length();j++){
						JSONObject jo = jsonArray.getJSONObject(j);
						// Each child dimension adds one to deepCol when the current values array
						// is non-empty.
						if(values!=null&& values.length() > 0){
							deepCol = deepCol + 1;
						}
						String tempDegreeValue = jo.getString("Name");
						deepCol = collectRowHeader(jo.getJSONArray("Values"), tempDegreeValue, rowType, deepCol);	
					}
				}
			}
		}
		return deepCol;
	}
	
	/**
	 * 测试read
	 * @return
	 */
	private String readMdaJsonFromFile() {		
		// Reads the file line by line and joins the lines without separators; on an error,
		// whatever was read so far is returned.
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		String temp = "";
		StringBuffer sb = new StringBuffer();
		try {
			fis = new FileInputStream("d:/mdajson.txt");
			isr = new InputStreamReader(fis);
			br = new BufferedReader(isr);
			while((temp=br.readLine())!=null){
				sb.append(temp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return sb.toString();
	}
	
	/**
	 * 总入口，生成交叉表json串
	 * @param mdaJson
	 * @throws IOException 
	 * @throws JDOMException 
	 */
	public String genTableGridJSON(String mdaJson, Document doc, Document styleDoc, 
			int moreDegreeOrder, int isShowDegreeValueCell, int hPosition, int vPosition) throws JDOMException, IOException{			
		// Slot 0 stays empty; 1 to 3 hold the column, row and data parts; 4 holds the style list.
		String[] dp = new String[5];
		this.mdaJson = mdaJson;		
		this.moreDegreeValueOrder = moreDegreeOrder;
		this.isShowDegreeValueCell = isShowDegreeValueCell;
		this.styleDoc = styleDoc;		
		this.hPosition = hPosition;
		this.vPosition = vPosition;
		// Fills the database, stat-field and dimension settings that the builders read.
		initFromDocument(doc);
		// On a warning the no-data generator produces the output, and its header sizes are copied
		// so the getters below return them.
		if(hasWarn()){
			IShowNoDataForPivot isp = PivotShowManagerUtils.getPivotShowNoData();
			String tempR = isp.genNoDataJson(doc, mdaJson);
			this.colHeaderRowNum = isp.getColHeaderRowNum();
			this.rowHeaderColNum = isp.getRowHeaderColNum();
			return tempR;
		}
		// Must run first: it sets rowHeaderColNum, colHeaderRowNum, dataAreaColCount and the
		// column total marks.
		String colJson = buildColJson();
		// Must run before the data build: it sets dataAreaRowCount and the row total marks.
		String rowJson = buildRowJson();			
		String dataJson = buildDataJson();
		dp[0] = "";
		dp[1] = colJson;
		dp[2] = rowJson;
		dp[3] = dataJson;
		//清空末尾逗号
		cellStyleDetail = removeLastSymbol(cellStyleDetail, ",");
		// The closing "]}" is appended to cellStyleDetail itself, so getStyleJson returns the
		// closed list afterwards.
		dp[4] = cellStyleDetail.append("]}").toString();
		return genDataProvider(dp);
	}
	
	/**
	 * 总入口，生成交叉表json串,数据部分返回字符串数组
	 * @param mdaJson
	 * @throws IOException 
	 * @throws JDOMException 
	 */
	public Object[] genTableGridJsonArr(String mdaJson, Document doc, Document styleDoc, 
			int moreDegreeOrder, int isShowDegreeValueCell, int hPosition, int vPosition) throws JDOMException, IOException{			
		// Same sequence as genTableGridJSON, except that the data part is returned as an array
		// rather than one string.
		Object[] dp = new Object[5];
		this.mdaJson = mdaJson;		
		this.moreDegreeValueOrder = moreDegreeOrder;
		this.isShowDegreeValueCell = isShowDegreeValueCell;
		this.styleDoc = styleDoc;		
		this.hPosition = hPosition;
		this.vPosition = vPosition;
		initFromDocument(doc);
		if(hasWarn()){
			IShowNoDataForPivot isp = PivotShowManagerUtils.getPivotShowNoData();
			Object[] tempR = isp.genNoDataObjectArr(doc, mdaJson);
			this.colHeaderRowNum = isp.getColHeaderRowNum();
			this.rowHeaderColNum = isp.getRowHeaderColNum();
			return tempR;
		}
		String colJson = buildColJson();
		String rowJson = buildRowJson();			
		// This slot holds the Object[4] from buildDataJsonArr, with each data row as its own
		// string.
		Object[] dataJson = buildDataJsonArr();
		dp[0] = "";
		dp[1] = colJson;
		dp[2] = rowJson;
		dp[3] = dataJson;
		//清空末尾逗号
		cellStyleDetail = removeLastSymbol(cellStyleDetail, ",");
		dp[4] = cellStyleDetail.append("]}").toString();
		// Returned without going through genDataProvider.
		return dp;
	}
	/**
	 * Returns the style buffer as it stands; it is only closed after a generation call.
	 */
	public String getStyleJson(){
		return this.cellStyleDetail.toString();
	}
	/**
	 * Reflects the last generation call, including values copied from the no-data generator.
	 */
	public int  getColHeaderRowNum(){
		return this.colHeaderRowNum;
	}
	public int  getRowHeaderColNum(){
		return this.rowHeaderColNum;
	}
	
	/**
	 * 从文档中初始化数据库信息、统计字段信息和维度信息
	 * @param doc
	 * @throws JDOMException
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	private void initFromDocument(Document doc) throws JDOMException, IOException {
		// Reads DB info, then stat fields, then row and column dimensions.
		Element rootElement = doc.getRootElement();
		setDBInfo(rootElement);
		initStatFieldInfo(rootElement);
		initDimInfos(rootElement);
	}
	
	/**
	 * 取出统计字段集合，并构建fieldInfoMap
	 * @param rootElement
	 */
	@SuppressWarnings("unchecked")
	private void initStatFieldInfo(Element rootElement) {
		// Expects a "stats" child under the root element.
		Element stats = rootElement.getChild("stats");		
		List<Element> dims = stats.getChildren();
		// Used as the modulus in getFieldNameAt and as the single-stat test in addStatStyle.
		statNum = dims.size();
		for(int i=0;i<dims.size();i++){
			Element dim = dims.get(i);
			String fieldValue = dim.getAttributeValue("fieldValue");
			// Layout: title, stat expression, format, alarm expression, alarm foreground, alarm
			// background, type number, style string.
			Object[] o = new Object[8];
			o[0] = dim.getAttributeValue("field");
			o[1] = dim.getAttributeValue("statExp");		
			o[2] = dim.getAttributeValue("format");
			// An empty format falls back to the predefined format derived from the display
			// expression.
			if("".equals(o[2])){
				o[2] = this.getPreDefineDispFormat(dim.getAttributeValue("dispExp"));
			}
			o[3] = dim.getAttributeValue("alarmExp");
			o[4] = dim.getAttributeValue("alarmForeColor");
			o[5] = dim.getAttributeValue("alarmBackColor");
			o[6] = dim.getAttributeValue("dataTypeNum");
			o[7] = dim.getAttributeValue("styleString");
			// Keyed by the fieldValue attribute, while the title comes from the field attribute.
			fieldInfoMap.put(fieldValue, o);
		}			
	}
	
	/**
	 * 初始化行维集合和列维集合
	 * @param rootElement
	 */
	private void initDimInfos(Element rootElement){
		// Both axes share degreeFieldInfoMap, so a field in both keeps the column dimension's
		// entry.
		initDims(rootElement, "rowDims");
		initDims(rootElement, "colDims");
	}
	
	/**
	 * 行维列维通用
	 * @param rootElement
	 * @param keyName
	 */
	@SuppressWarnings("unchecked")
	private void initDims(Element rootElement, String keyName){
		Element dimsNode = rootElement.getChild(keyName);		
		List<Element> dims = dimsNode.getChildren();
		for(int i=0;i<dims.size();i++){
			Element dim = dims.get(i);
			// Dimensions are keyed by their field attribute.
			String fieldValue = dim.getAttributeValue("field");
			// Ten entries: the stat layout up to index 6, then href, exp, and the display map or
			// expression that calcDispValue reads.
			Object[] o = new Object[10];
			o[0] = dim.getAttributeValue("field");
			o[1] = dim.getAttributeValue("statExp");		
			o[2] = dim.getAttributeValue("format");
			if("".equals(o[2])){
				o[2] = this.getPreDefineDispFormat(dim.getAttributeValue("dispExp"));
			}
			o[3] = dim.getAttributeValue("alarmExp");
			o[4] = dim.getAttributeValue("alarmForeColor");
			o[5] = dim.getAttributeValue("alarmBackColor");
			o[6] = dim.getAttributeValue("dataTypeNum");
			o[7] = dim.getAttributeValue("href");
			o[8] = dim.getAttributeValue("exp");
			// Returns a map or an expression string; calcDispValue handles both forms.
			o[9] = genDispValueMap(dim.getAttributeValue("expType"), dim.getAttributeValue("datasourceName")
					,dim.getAttributeValue("dispExp"));
			degreeFieldInfoMap.put(fieldValue, o);
		}
	}
	
	/**
	 * 格式化单元格值
	 * @param cellValue
	 * @param degreeValue
	 * @param type
	 * @param fieldName
	 * @return
	 */
	private String formatCellValue(String cellValue, String degreeValue, String type, String fieldName){
		// Data cells use the format and type number of the stat field; any parse or format
		// exception leaves the value unformatted.
		if("dataArea".equals(type)){
			if(fieldInfoMap.containsKey(fieldName)){
				Object []obj = fieldInfoMap.get(fieldName);
				if(obj!=null){
					try {
						if(obj[2]!=null && !"".equals((String)obj[2])){
							// The type byte is the absolute value of dataTypeNum, so "-6" becomes
							// 6.
							cellValue = Variant2.format(Types.getProperData(Byte.parseByte(String.valueOf(Math.abs(Integer.parseInt(obj[6]
									.toString())))), cellValue), (String) obj[2]);
							// A null result from formatting becomes an empty string.
							cellValue = (cellValue==null?"":cellValue);
						}
					} catch (NumberFormatException e) {			
					}catch (Exception e) {			
					}
				}
			}
		}else{//表头单元格按维度字段信息格式化
			// Header cells are formatted with their dimension's settings.
			cellValue = formatDegreeValue(degreeValue, cellValue);
		}
		return cellValue;
	}

	/**
	 * 格式化维度值
	 * @param degreeValue
	 * @param cellValue
	 * @return
	 */
	private String formatDegreeValue(String degreeValue, String cellValue) {
		// Total and subtotal labels are returned unformatted.
		String result = cellValue;
		if(cellValue.indexOf(" 合计")==-1 && cellValue.indexOf(" 总计")==-1){
			if(degreeFieldInfoMap.containsKey(degreeValue)){
				Object []obj = degreeFieldInfoMap.get(degreeValue);
				if(obj!=null){
					try {
						// Only a non-empty format triggers formatting; any exception keeps the raw
						// value.
						if(!"".equals((String)obj[2])){
							result = Variant2.format(Types.getProperData(Byte.parseByte(String.valueOf(Math.abs(Integer.parseInt(obj[6]
									.toString())))), cellValue), (String) obj[2]);
						}
					} catch (NumberFormatException e) {			
					}catch (Exception e) {			
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Runs the three builders on JSON read from a local file, without a settings document.
	 */
	public static void main(String[] args) {
		MDAToPivot mdatp = new MDAToPivot();
		String mdaJson = mdatp.readMdaJsonFromFile();
		// Sets the row-stacking mode directly and skips initFromDocument, so the field and
		// dimension maps stay empty.
		mdatp.moreDegreeValueOrder = 1;
		mdatp.mdaJson = mdaJson;
		// Generates the default styles before any cell is built.
		mdatp.genDefaultStyle();
		// Follows the same col, row, data order as genTableGridJSON.
		String colJson = mdatp.buildColJson();			
		String rowJson = mdatp.buildRowJson();			
		String dataJson = mdatp.buildDataJson();
		String[] dp = new String[5];
		dp[0] = "";
		dp[1] = colJson;
		dp[2] = rowJson;
		dp[3] = dataJson;
		//清空末尾逗号
		mdatp.cellStyleDetail = mdatp.removeLastSymbol(mdatp.cellStyleDetail, ",");
		dp[4] = mdatp.cellStyleDetail.append("]}").toString();
		String dataProvider = mdatp.genDataProvider(dp);
		System.out.println(dataProvider);
		
	}
	
}
