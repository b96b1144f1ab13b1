/*
 * Converts a multidimensional-analysis JSON and an XML field description into grid JSON. The JSON
 * holds nested colheader and rowheader trees whose Values carry rowIndex, colIndex, rowSpan,
 * colSpan and children. The output is a column-header part, a row-header part, a data-area part, a
 * top-left corner part and an accumulated style list. parseDocument first fills the select-field
 * and group-field info maps. The header builders then walk the trees recursively, storing each
 * header value in valueMap by grid position, covered merge positions in mergeCellsMap, and sum or
 * subtotal rows and columns in sumList and subSumList. The builders share counters, so the column
 * pass must run before the row pass, and both before the data and corner passes; every cell is
 * rendered by buildCellJson.
 */
package com.ixrotor.appalone.utils;

import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.Types;
import com.ixrotor.appalone.impl.DataTypeCellStyle;
import com.ixrotor.appalone.interfaces.ICustomCellStyle;
import com.ixrotor.csv.CSVUtils;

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

/**
 * Most working state lives in inherited instance fields (colPartCellJson, rowPartCellJson,
 * dataPartCellJson, valueMap, mergeCellsMap, sumList, subSumList and the style caches), written by
 * one builder and read by later ones.
 */
public class MDAToFast extends MDAToReport{
    /**
     * Offset added to the column position before the field name is looked up in buildCellJson;
     * only genTableGridJSON sets it, so it stays 0 for genTableGridJsonArr on a fresh instance.
     */
    private int hPosition=0;

	/**
	 * Field key to title pairs, searched by value in findFieldKeyByTitle as the last fallback of
	 * getDegreeFieldInfo.
	 */
	private Map<String, String> fieldTitles = new HashMap<String, String>();
	/**
	 * Cache from field name to the generated field style name, so applyFieldStyle registers a
	 * style once and then appends the cached name while judgeStyleName accepts it for the row
	 * parity.
	 */
	protected Map<String, String> selecteFieldStyle = new HashMap<String, String>();
    public MDAToFast(){
        init();
    }

    /**
     * Stand-alone driver: loads the JSON from a local file, fixes the order mode to 1 and runs the
     * four builders in the order their shared counters require, printing each part and the raw
     * style buffer. It skips parseDocument, so field lookups fall back to the empty defaults.
     */
    public static void main(String[] args){
        MDAToFast mtf = new MDAToFast();
        String mdaJson = mtf.readMdaJsonFile();

        mtf.moreDegreeValueOrder=1;
        mtf.mdaJson = mdaJson;
        mtf.genDefaultStyle();
        String colJson = mtf.buildColHeaderJson();
        System.out.println("colPart:"+colJson);
        String rowJson = mtf.buildRowHeaderJson();
        System.out.println("rowPart:"+rowJson);
        String dataJson = mtf.buildDataAreaJson();
        System.out.println("dataPart:"+dataJson);
        String leftAndTopJson = mtf.buildLeftAndTopJson();
        System.out.println("leftAndTop:"+leftAndTopJson);
        System.out.println("styleJson:"+mtf.cellStyleDetail.toString());
    }
    /**
     * Joins the file's lines with no separator, so line breaks vanish from the JSON text; on any
     * exception it prints the trace and returns whatever was read, possibly an empty string.
     */
    private String readMdaJsonFile(){
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        String temp = "";
        StringBuffer sb = new StringBuffer();
        try {
            fis = new FileInputStream("d:/mdajson.txt");
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);
            while ((temp = br.readLine()) != null) {
                sb.append(temp);
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Walks every top-level colheader entry through collectColHeader, which appends row stubs to
     * colPartCellJson and fills valueMap, mergeCellsMap, colCount and colHeaderRowNum. It then
     * closes the stub array and has buildColPartRows attach the cells to each stub.
     */
    private String buildColHeaderJson(){
        init();
        StringBuffer sb = new StringBuffer();

        colPartCellJson.append("\"rs\":[");

        try {
            JSONObject jsonobj = new JSONObject(mdaJson);
            JSONArray colHeader = jsonobj.getJSONArray("colheader");
            // getJSONArray throws when the key is absent, so a missing colheader ends in the catch
            // below and leaves only the opening of the rs array.
            for(int i=0;colHeader!=null&&i<colHeader.length();i++){
               JSONObject temp =(JSONObject) colHeader.get(i);
               JSONArray values = temp.getJSONArray("Values");
               String degreeValue = temp.getString("Name");
               collectColHeader(values,degreeValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each stub is appended with a trailing comma, so the last one must be removed before the
        // array is closed, or the JSON would not parse in buildColPartRows.
        colPartCellJson = removeLastSymbol(colPartCellJson, ",");
        colPartCellJson.append("]");
        genColHeaderProp("colheader");


        // Captured here because buildRowHeaderJson later overwrites colCount with the row-header
        // width, and the data area needs the number of leaf columns counted in this pass.
        dataAreaColCount = colCount;
        // The rebuilt rows end with a closing bracket but carry no opening one; the prefix from
        // getFirstRowHeaderPropPrevious precedes them in the output.
        colPartCellJson = new StringBuffer(buildColPartRows());
        sb.append(genGridPropJson()).append(colJson).append(",").append(getFirstRowHeaderPropPrevious()).append(colPartCellJson).append("}}");
        return sb.toString();
    }
    
    /**
     * Recursively collects each rowheader entry. collectRowHeader appends one row object per data
     * row to rowPartCellJson and advances rowCount and rowHeaderColNum. deepCol is increased for
     * each non-empty level visited.
     */
    private String buildRowHeaderJson(){
        init();
        StringBuffer sb = new StringBuffer();
        int deepCol = 0;
        try {
            JSONObject jsonobj = new JSONObject(mdaJson);
            JSONArray rowHeader = jsonobj.getJSONArray("rowheader");
            for(int i=0;rowHeader!=null&&i<rowHeader.length();i++){
               JSONObject temp =(JSONObject) rowHeader.get(i);
               JSONArray values = temp.getJSONArray("Values");
               String degreeValue = temp.getString("Name");
               if(values != null && values.length() > 0) deepCol++;
               deepCol = collectRowHeader(values,degreeValue,Byte.valueOf((byte)-91),deepCol);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        rowPartCellJson = removeLastSymbol(rowPartCellJson, ",");
        rowPartCellJson.append("]");
        // rowHeaderColNum is the right edge of the last leaf seen, colIndex - 1 + colSpan; a leaf
        // at colIndex 2 with colSpan 1 gives two row-header columns.
        colCount=rowHeaderColNum;
        // With order mode 1 and isShowDegreeValueCell 2, each header row stands for
        // getTestNum(mdaJson) data rows. For example, 4 header rows and a count of 3 give 12 data
        // rows, matching the scaled spans stored by recordValue.
        if(moreDegreeValueOrder == 1
            &&isShowDegreeValueCell==2){
            rowCount = rowCount*getTestNum(mdaJson);
        }
        // The data area takes its row count from here; buildDataAreaJson only derives one from the
        // values when this is 0.
        dataAreaRowCount = rowCount;
        genColHeaderProp("rowheader");
        sb.append(genGridPropJson()).append(colJson).append(",").append(getFirstRowHeaderPropPrevious()).append(rowPartCellJson).append("}}");
        return sb.toString();
    }

    /**
     * Renders one row per data row using the counts saved by the header passes. Sum and subtotal
     * rows and columns detected while building header cells decide the styles and formats here, so
     * both header builders must have run first.
     */
    private String buildDataAreaJson(){
        init();
        StringBuffer sb = new StringBuffer();
        colCount = dataAreaColCount;
        genColHeaderProp("dataarea");
        List<String> list = genValuesList();
        // When no row header produced rows, the count comes from the first values entry. For
        // example, 12 CSV fields with statNum 3 select fields give 4 rows.
        if(dataAreaRowCount == 0
           &&(list!=null&&list.size()>0))
           dataAreaRowCount = CSVUtils.splitCSV(list.get(0).toString(), true).length/statNum;
        
        for(int i=0;i<dataAreaRowCount;i++){
            StringBuffer cellInfo = buildDataRowCells(i,colCount);
            cellInfo = removeLastSymbol(cellInfo, ",");
            appendDataRow( i,Byte.valueOf((byte)-91),cellInfo.toString());
        }

        dataPartCellJson = removeLastSymbol(dataPartCellJson, ",");
        // dataPartCellJson holds no closing bracket of its own, so the array and the two enclosing
        // objects are all closed here.
        sb.append(genGridPropJson()).append(colJson).append(",").append(getFirstRowHeaderPropPrevious()).
                append(dataPartCellJson).append("]}}");
        return sb.toString();
    }
    
    /**
     * Same steps as buildDataAreaJson, but it returns the parts separately: grid properties,
     * column properties, first-row prefix, and an array with one JSON string per row. The fallback
     * row count here splits on every comma, keeping trailing empty fields, instead of parsing CSV.
     * A quoted comma therefore adds to the count.
     */
    private Object[] buildDataAreaArray(){
        init();
        Object[] arr = new Object[4];
        colCount = dataAreaColCount;
        genColHeaderProp("dataarea");
        List<String> list = genValuesList();
        if(dataAreaRowCount == 0
           &&(list!=null&&list.size()>0))
           dataAreaRowCount = list.get(0).toString().split(",",-1).length/statNum;
        String[] rowArr = new String[dataAreaRowCount];
        for(int i=0;i<dataAreaRowCount;i++){
            StringBuffer cellInfo = buildDataRowCells(i,colCount);
            cellInfo = removeLastSymbol(cellInfo, ",");
            rowArr[i] =  buildDataRow( i,Byte.valueOf((byte)-91),cellInfo.toString());
        }
        arr[0]=genGridPropJson();
        arr[1]=colJson.toString();
        arr[2]=getFirstRowHeaderPropPrevious();
        arr[3]=rowArr;
        return arr;
    }

    /**
     * Emits one corner row per column-header row, numbered from 1, each with rowHeaderColNum cells
     * labelled by the degree names that collectRowHeader stored per column. buildCellJson gives
     * every corner cell a row span of colHeaderRowNum, so it covers the whole header height.
     */
    private String buildLeftAndTopJson(){
        init();
        StringBuffer sb = new StringBuffer();
        colCount = rowHeaderColNum;
        genColHeaderProp("leftandtop");
        for(int i=0;i<colHeaderRowNum;i++){
            appendLeftTopRow( i+1,Byte.valueOf((byte)-95),rowHeaderColNum);
        }
        rowPartCellJson = removeLastSymbol(rowPartCellJson, ",");
        rowPartCellJson.append("]");
        sb.append(genGridPropJson()).append(colJson).append(",").append(getFirstRowHeaderPropPrevious()).append(rowPartCellJson).append("}}");
        return sb.toString();
    }

    /**
     * First renders every cell of the row, then rewrites each sN if rowNoAndStyleMap has this row.
     * The map is filled by applyAlarmStyle while those same cells are rendered. Checking only
     * after the loop lets a whole-line alarm found in any column, even the last, restyle every
     * cell of the row.
     */
    private StringBuffer buildDataRowCells(int rowIndex,int colcount){
        StringBuffer cellInfo = new StringBuffer();
        String[] tempJsonArr = new String[colcount];
        for(int j=0;j<colcount;j++){
            String cellValue = getMdaDataCell(rowIndex,j);
            // Cells are assembled as JSON text by concatenation, so embedded double quotes must be
            // escaped to keep the cell parseable by applyMergeSpan and the reparse below.
            cellValue = cellValue.replace("\"","\\\"");
            String degreeValue = "";
            // Data cells get an empty degree value, which routes buildCellJson to select-field
            // info and formatCellValue to its data-area branch.
            tempJsonArr[j] = buildCellJson(rowIndex,j,cellValue, degreeValue,null,null,"dataArea", "0");
        }
        
        if(rowNoAndStyleMap.containsKey(rowIndex+"")){
            List<String> styleList = rowNoAndStyleMap.get(rowIndex+"");
            for(int i=0;i<tempJsonArr.length;i++){
                JSONObject tjo = null;
                try {
                    tjo = new JSONObject(tempJsonArr[i]);
                    String oldStyleName = tjo.getString("sN");
                    StringBuffer newStyleName = genNewStyleName(styleList, oldStyleName);
                    tjo.put("sN", newStyleName.toString());
                    cellInfo.append(tjo.toString()).append(",");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else{
            for(int i=0;i<tempJsonArr.length;i++){
                cellInfo.append(tempJsonArr[i]).append(",");
            }
        }
        return cellInfo;
        
    }

    /**
     * Loads the value matrix lazily and reloads it when it is smaller than the current data
     * dimensions. Only the width of row 0 is checked.
     */
    private String getMdaDataCell(int rowIndex,int colIndex){
        if(mdaDataArray == null){
            mdaDataArray = getMDADataArray();
        }

        if(mdaDataArray.length < dataAreaRowCount
           || mdaDataArray[0].length < dataAreaColCount )
            mdaDataArray = getMDADataArray();
        return mdaDataArray[rowIndex][colIndex];
    }

    /**
     * Row wrapper with fixed property values around the row-header cells; the trailing comma lets
     * rows be chained, and the caller strips the last one.
     */
    private void appendRowHeaderRow(int currRowCount, Byte rowType,int colcount){
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        appendProp(sb, "p", ""+currRowCount);
        appendProp(sb, "ty", ""+rowType);
        appendProp(sb, "gL", "1");
        appendProp(sb, "rV", "true");
        appendProp(sb, "ht", "32");
        appendProp(sb, "bP", "false");
        sb.append(buildHeaderCells(currRowCount,colcount,"rowheader").toString());
        sb.append("}").append(",");
        rowPartCellJson.append(sb);
    }

    /**
     * Same fixed row wrapper as the row-header rows, filled with corner cells from
     * buildLeftTopCells.
     */
    private void appendLeftTopRow(int currRowCount, Byte rowType,int colcount){
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        appendProp(sb, "p", ""+currRowCount);
        appendProp(sb, "ty", ""+rowType);
        appendProp(sb, "gL", "1");
        appendProp(sb, "rV", "true");
        appendProp(sb, "ht", "32");
        appendProp(sb, "bP", "false");
        sb.append(buildLeftTopCells(currRowCount,colcount).toString());
        sb.append("}").append(",");
        rowPartCellJson.append(sb);
    }
    /**
     * cellInfo has already lost its trailing comma; the row keeps one so rows can be chained in
     * dataPartCellJson.
     */
    private void appendDataRow(int currRowCount, Byte rowType,String cellInfo){
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        appendProp(sb, "p", ""+currRowCount);
        appendProp(sb, "ty", ""+rowType);
        appendProp(sb, "gL", "1");
        appendProp(sb, "rV", "true");
        appendProp(sb, "ht", "32");
        appendProp(sb, "bP", "false");
        sb.append("\"cls\":["+cellInfo+"]");
        sb.append("}").append(",");
        dataPartCellJson.append(sb);
    }

    /**
     * Same row as appendDataRow but returned without the trailing comma, because
     * buildDataAreaArray stores each row as its own array element.
     */
    private String buildDataRow(int currRowCount, Byte rowType,String cellInfo){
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
     * Builds one cell object with the position, spans, an optional link, the raw value va, the
     * style list sN and the display text dp. Data and column-header cells use select-field info,
     * while row-header and corner cells use group-field info found through the degree name. Header
     * columns start at 1 and data columns at 0, so column-header lookups subtract 1 to reach the
     * matching field.
     */
    private String buildCellJson(int currRowCount,int colPos, String cellValue, String degreeValue
    		,String [] dhsAndDhvsArr,Object [] o,String type, String showBtn){
        String dispValue = cellValue;
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        String fieldName = getFieldNameAt(currRowCount,colPos+hPosition);

        if("colheader".equals(type)){
           fieldName = getFieldNameAt(currRowCount,colPos-1+hPosition);
        }

        appendProp(sb, "rP", ""+currRowCount);
        appendProp(sb, "cP", ""+colPos);
        int rs = getRowSpan(currRowCount,colPos);
        int cs = getColSpan(currRowCount,colPos);
        // Corner cells always span every column-header row and carry the show-button flag; other
        // types use the span reported by getRowSpan.
        if("leftandtop".equals(type)){
            appendProp(sb, "rS", ""+colHeaderRowNum);
            appendProp(sb, "sb", ""+showBtn);
        }else
            appendProp(sb, "rS", ""+rs);
        appendProp(sb, "cS", ""+cs);
        // The incoming o is always replaced here, so callers' placeholder arrays are never read.
        if("dataArea".equals(type)||"colheader".equals(type))
            o = getFieldInfo(fieldName);
        else{
        	o = getDegreeFieldInfo(degreeValue);
        	// The measures pseudo-dimension and an empty degree name skip display mapping and the
        	// dhs and dhvs properties.
        	if(!"MEASURES".equals(degreeValue)
					  &&!"".equals(degreeValue)){
        		dispValue = formatDisplayValue(cellValue, o);
        		if(dhsAndDhvsArr != null){
	                appendProp(sb, "dhs", ""+dhsAndDhvsArr[0]);
	                appendProp(sb, "dhvs", ""+dhsAndDhvsArr[1]);
        		}
            }
        	if(type.equals("colheader"))
                appendProp(sb, "sb", ""+showBtn);
        }

        if("dataArea".equals(type)||"colheader".equals(type)){
        	// Sum and subtotal rows and columns keep their raw value here. These lists are filled
        	// by buildStyleName while header cells are built, with indexes shifted to data
        	// coordinates.
        	if(subSumList.contains("r:"+currRowCount)||subSumList.contains("c:"+colPos)
		   	||sumList.contains("r:"+currRowCount)||sumList.contains("c:"+colPos))
	        ;
        	else
        		dispValue = formatDisplayValue(cellValue, o);
        }
        if(type.equals("colheader"))
            appendProp(sb, "sb", ""+showBtn);
        // A link is added only when the field has an href, the value is not a total or subtotal
        // cell, and the cell is not in the corner. If an href window is set, the href is written
        // with hyphens removed together with hw; otherwise genLinkUrl builds the target.
        if(!"".equals((String)o[6])
           && o[6]!=null
           && !cellValue.endsWith(" 合计")
           && !cellValue.endsWith(" 总计")
           && !"leftandtop".equals(type)){
            if(o[11]!=null && !"".equals(o[11])){
                appendProp(sb, "h", ((String)o[6]).replace("-", ""));
                appendProp(sb, "hw", (String)o[11]);
            }else
                appendProp(sb, "h",""+genLinkUrl((String)o[6],(String)o[8],datasourceName,datasetName,degreeValue,cellValue));
        }

        // The style name is computed from the raw value before formatting, because the alarm check
        // and the total-suffix tests need the unformatted text.
        appendProp(sb, "va", ""+cellValue);
        appendProp(sb, "sN", buildStyleName(currRowCount, cellValue, dispValue
        		,degreeValue, colPos, type, rs, cs, fieldName,o));
        dispValue = formatCellValue(currRowCount, colPos, dispValue, degreeValue, type, fieldName);
        appendProp(sb, "dp", ""+dispValue);

        // appendProp leaves a trailing comma after the last property, which must go before the
        // object is closed.
        sb = removeLastSymbol(sb, ",");
        sb.append("}");
        return  sb.toString();

    }
    
	/**
	 * Strips a trailing total or subtotal suffix, maps the remaining value through slot 9 and then
	 * reattaches the suffix. A HashMap slot is a direct lookup, so with a map holding N to North,
	 * "N 合计" becomes "North 合计". A String slot is an expression whose placeholder is replaced by
	 * the value and evaluated by getCalcResult2. If that yields null and the data type is "11",
	 * the text becomes empty.
	 */
	private String formatDisplayValue(String cellValue, Object[] o) {
		String dispValue = cellValue;
		String sumOrSubsum = "";
		int endP = dispValue.length();
		if(dispValue.indexOf(" 合计") != -1){
			sumOrSubsum=" 合计";
			endP = dispValue.lastIndexOf(" 合计");
		}else if(dispValue.indexOf(" 总计") != -1){
			sumOrSubsum=" 总计";
			endP = dispValue.lastIndexOf(" 总计");
		}
		dispValue = dispValue.substring(0,endP);
		if(o[9]!=null){
			if(o[9] instanceof HashMap){
				HashMap valueMap = (HashMap)o[9];
				if(valueMap.get(dispValue)!=null)
					dispValue = (String)valueMap.get(dispValue);
			}else if(o[9] instanceof String){
				String dispExp = o[9].toString();
	      		dispExp = mapToSmap(dispExp);
	      		String tempValue = dispExp.replace("当前值",dispValue);
	      		if(getCalcResult2(tempValue)!=null)
	      			dispValue = getCalcResult2(tempValue).toString();
				else if("11".equals(o[1].toString()))
					dispValue = "";
			}
		}
		return dispValue+sumOrSubsum;
	}
    
     /**
      * Produces a comma-separated style list. For data cells, row parity picks update_Data1 for
      * even rows and update_Data2 for odd rows. Sum and subtotal rows or columns override that
      * base. Field, alarm, custom and link styles are then appended in that order.
      */
     private String buildStyleName(int currRowCount, String cellValue,String dispValue
    		 ,String degreeValue, int colPos, String type, int rs, int cs, String fieldName,Object[] o){
        String styleName = "";
        if("dataArea".equals(type)){
        boolean alarm = getIsAlarm(cellValue, o);
        styleName = "update_Data"+((currRowCount%2==0)?1:2);
        if(sumList.contains("r:"+currRowCount)||sumList.contains("c:"+colPos)){
            styleName = "update_SumHeader";
        }else if(subSumList.contains("r:"+currRowCount)||subSumList.contains("c:"+colPos)){
            styleName = "update_SubSumHeader";
        }
        styleName = applyFieldStyle(currRowCount, fieldName, styleName, o, type);
        styleName = applyAlarmStyle(currRowCount, fieldName, styleName, o, alarm);
        styleName = applyCustomStyle(cellValue, dispValue, fieldName, styleName, o);

        
        // Total and subtotal cells never receive the link style, matching the way buildCellJson
        // omits their link.
        if(!cellValue.endsWith(" 合计")
           &&!cellValue.endsWith(" 总计"))
        styleName = applyHrefStyle(degreeValue, styleName, o);
        }else {
        	// Types other than the two headers only get a base name for corner cells; any other
        	// type returns an empty style list.
        	if(!"rowheader".equals(type)
        			&&!"colheader".equals(type)){
        		if("leftandtop".equals(type))
        			styleName = "update_ColHeader";
        	}else{
        	if("rowheader".equals(type))
    			styleName = "update_RowHeader";
    		else
     	       styleName = "update_ColHeader";
        	
        	// A header cell holding a total suffix records its row or column in data coordinates.
        	// A column-header cell at colPos 3 adds c:2, which matches data column 2, since data
        	// columns start at 0. Row-header rows start at 1, so row 5 adds r:4.
        	if(cellValue!=null&&cellValue.indexOf(" 总计")!= -1){
        		styleName = "update_SumHeader";
        		if("colheader".equals(type))
        			sumList.add("c:"+(colPos-1));
        		else
        			sumList.add("r:"+(currRowCount-1));
        	}else if(cellValue!=null&&cellValue.indexOf(" 合计")!= -1){
        		styleName = "update_SubSumHeader";
        		if("colheader".equals(type))
        			subSumList.add("c:"+(colPos-1));
        		else
        			subSumList.add("r:"+(currRowCount-1));
        	}else if(sumList.contains("r:"+(currRowCount-1))||sumList.contains("c:"+(colPos-1))){
            	styleName = "update_SumHeader";
        	}else if(subSumList.contains("r:"+(currRowCount-1))||subSumList.contains("c:"+(colPos-1))){
            	styleName = "update_SubSumHeader";
        	}
            if(!cellValue.endsWith(" 合计")
                    &&!cellValue.endsWith(" 总计"))
                styleName = applyHrefStyle(degreeValue, styleName, o);
        	if("colheader".equals(type))
        		styleName = applyFieldStyle(currRowCount, fieldName, styleName, o, type);
            styleName = removeFirstSymbol(new StringBuffer(styleName), ",").toString();
	        }
        }
        return styleName;
    }

	/**
	 * Applies the per-field style string in slot 12, which holds four segments: column header,
	 * detail, sum and subtotal. The segment is chosen from the cell type and the base style. On a
	 * cache miss, the style name becomes add_fieldsn_FLAG_field_parity after getLegalStyleName.
	 * For example, detail row 3 of field amt gives add_fieldsn_DETAIL_amt_1. The style is
	 * registered once and then cached under the field name alone.
	 */
	private String applyFieldStyle(int currRowCount, String fieldName,
			String styleName, Object[] o, String type) {
		String newStyleName = "";
		int rowNo = currRowCount % 2;
		String styleValue = (String)o[12];
		if(styleValue == null || "".equals(styleValue)) 
			return styleName;
		
		if(selecteFieldStyle.containsKey(fieldName)
			&&judgeStyleName(selecteFieldStyle.get(fieldName),rowNo)){
			styleName=styleName+","+selecteFieldStyle.get(fieldName);
		}else{
			String oldStyleName = styleName;
			String flag = "";
			if("colheader".equals(type)) flag = "COLHEADER";
			else if(oldStyleName.indexOf("update_SumHeader") != -1) flag = "SUMSTATE";
			else if(oldStyleName.indexOf("update_SubSumHeader") != -1) flag = "SUBSTATE";
			else flag = "DETAIL";
			String tempStyleValue = pickStyleProp(styleValue, oldStyleName, type
					, flag);
			newStyleName = getLegalStyleName("add_fieldsn"+"_"+flag+"_"+fieldName+"_"+rowNo);
			addStyle(genFieldStyleJsonStr(rowNo,newStyleName,fieldName,tempStyleValue,flag));
			styleName = oldStyleName+","+newStyleName;
			selecteFieldStyle.put(fieldName, newStyleName);
		}
		return styleName;
	}

	/**
	 * The regex matches a literal double bar. "a||b||c||d" with SUMSTATE yields "c"; any other
	 * segment count yields an empty string.
	 */
	private String pickStyleProp(String styleValue, String oldStyleName,
			String type,String flag) {
		String[] propArr = styleValue.split("[|][|]");
	    String tempStyleValue = "";
		if(propArr!=null&&propArr.length==4){
			if("COLHEADER".equals(flag))
				tempStyleValue = propArr[0];
			else if("DETAIL".equals(flag))
				tempStyleValue = propArr[1];
			else if("SUMSTATE".equals(flag))
				tempStyleValue = propArr[2];
			else
				tempStyleValue = propArr[3];
		}
		return tempStyleValue;
	}

	/**
	 * Only runs for alarmed cells. The first alarm for a field creates add_alarmsn plus the next
	 * styleNo, using slots 4 and 5 as colors. If slot 7 is "yes", that row is registered in
	 * rowNoAndStyleMap and the field in testNumList. Later alarms reuse the cached name, and for
	 * whole-line fields they rebuild the row's list from the non-update styles so
	 * buildDataRowCells can spread them.
	 */
	private String applyAlarmStyle(int currRowCount, String fieldName,
			String styleName, Object[] o, boolean alarm) {
		if(alarm){
			String newStyleName = "";
			if(dataAlarmStyle.containsKey(fieldName)){
					styleName = styleName+","+dataAlarmStyle.get(fieldName);
					String [] temp = genMoreStyle(styleName);
					StringBuffer sn = getNonUpdateStyleStr(temp);
						if(testNumList.contains(fieldName)){
							List<String> list = getCurrRowStyleList(currRowCount, sn.toString());
							rowNoAndStyleMap.put(currRowCount+"", list);
						}
			}else{
				String oldStyleName = styleName;
				styleNo++;
				newStyleName = "add_alarmsn"+styleNo;
				if("yes".equals((String)o[7])){
					List<String> list = getCurrRowStyleList(currRowCount, newStyleName);
					rowNoAndStyleMap.put(currRowCount+"", list);
					if(!testNumList.contains(fieldName)){
						testNumList.add(fieldName);
					}
				}
				addStyle(genStyleJsonStr(newStyleName, (String)o[4], (String)o[5], "", "", null));
				styleName = oldStyleName+","+newStyleName;
				dataAlarmStyle.put(fieldName, newStyleName);
			}
		}
		return styleName;
	}

	/**
	 * Asks DataTypeCellStyle for a style for the first cell of each field, and caches only a
	 * result whose second element is an Element. After that, every cell of the field gets the
	 * cached name regardless of its own value.
	 */
	private String applyCustomStyle(String cellValue, String dispValue,
			String fieldName, String styleName, Object[] o) {
		if(customStyle.containsKey(fieldName)){
			styleName = styleName+","+customStyle.get(fieldName);
		}else{
			String oldStyleName = styleName;
			ICustomCellStyle ics = new DataTypeCellStyle();
			Object custom[] = (Object[])ics.setCustomStyle(cellValue,dispValue);
			if(custom!=null&&custom.length>1
					&&custom[0]!=null&&custom[1]!=null
					&&custom[1] instanceof Element){
		    	String customStyleName = (String)custom[0];
				addStyle(genStyleJsonStr(customStyleName, "", "", "", "", (Element)custom[1] ));
				styleName = oldStyleName+","+customStyleName;
				customStyle.put(fieldName, customStyleName);
			}
		}
		return styleName;
	}

	/**
	 * Callers pass the degree value as the cache key, so all data cells, whose degree value is
	 * empty, share one link style. Each new link style takes the next styleNo.
	 */
	private String applyHrefStyle(String fieldName,
			String styleName, Object[] o) {
		
    	if(!"".equals((String)o[6])){
	    	String newStyleName = "";
	    	if(hrefStyle.containsKey(fieldName)){
	    		styleName = styleName+","+hrefStyle.get(fieldName);
	    	}else{
	    		String oldStyleName = styleName;
	    		styleNo++;
	    		newStyleName = "add_hrefsn"+styleNo;
	    		addStyle(genStyleJsonStr(newStyleName, "", "", "true", "", null));
				styleName = oldStyleName+","+newStyleName;
				hrefStyle.put(fieldName, newStyleName);
	    	}
    	}
		return styleName;
	}

	/**
	 * Replaces the first entry of the field's comma-separated list with styleName. For example,
	 * "a,b" with "x" gives "x,b".
	 */
	private String replaceFirstStyleName(String fieldName,
			String styleName, Map<String, String> map) {
		String ts = map.get(fieldName);
		String[] tsa = ts.split(",",-1);
		if(tsa.length > 0){
			if(!tsa[0].equals(styleName))
				tsa[0] = styleName;
		}
		StringBuffer tsb = new StringBuffer();
		for(int i=0;i<tsa.length;i++)
			tsb.append(tsa[i]).append(",");
		tsb = removeLastSymbol(tsb, ",");
		styleName = tsb.toString();
		return styleName;
	}
    
     /**
      * In order mode 1 the field is taken from the row index, otherwise from the column index, so
      * the same cell can map to different fields depending on the mode.
      */
     private String getFieldNameAt(int currRowCount, int colPos) {
         String fieldName = "";
         if(moreDegreeValueOrder == 1){
             fieldName = getFieldName(currRowCount);
         }else{
             fieldName = getFieldName(colPos);
         }
         return fieldName;
    } 
    
    /**
     * Looks up the exact name first, then the select-field name derived by
     * getSelectFieldNameFromFieldInfoMap. When both miss, it returns 13 empty strings so callers
     * can read any slot from 0 to 12.
     */
    private Object[] getFieldInfo(String fieldName){
        Object[] o ={"","","","","","","","","","","","",""};
       
        if(fieldInfoMap.containsKey(fieldName)){
            o =	fieldInfoMap.get(fieldName);
        }else{
        	String tempFieldName = getSelectFieldNameFromFieldInfoMap(fieldName);
        	if(fieldInfoMap.containsKey(tempFieldName))
        		o =	fieldInfoMap.get(tempFieldName);
        }
        return o;
    }
    
    /**
     * Tries three keys in turn: the degree name itself, the group field name derived from it, and
     * a field key whose title equals it. It falls back to 13 empty strings, also for a null name.
     */
    private Object[] getDegreeFieldInfo(String fieldName){
        Object[] o = null;
        if(fieldName == null)  return new Object[]{"","","","","","","","","","","","",""};
       
        if(degreeFieldInfoMap.containsKey(fieldName))
            o =	degreeFieldInfoMap.get(fieldName);
        if(o == null){
	        String tempFieldName = getGroupFieldNameFromFieldInfoMap(fieldName);
	        if(degreeFieldInfoMap.containsKey(tempFieldName))
	            o =	degreeFieldInfoMap.get(tempFieldName);
        }
        if(o == null){
        	String tempFieldName = findFieldKeyByTitle(fieldName);
        	if(degreeFieldInfoMap.containsKey(tempFieldName))
	            o =	degreeFieldInfoMap.get(tempFieldName);
        }
        if(o == null)
        	o = new Object[]{"","","","","","","","","","","","",""};
        return o;
    }
    
    /**
     * Linear search by title value; with duplicate titles the first key in HashMap iteration order
     * wins, and with no match the input itself is returned.
     */
    private String findFieldKeyByTitle(String dispValue){
    	Iterator<String> it = fieldTitles.keySet().iterator();
    	while(it.hasNext()){
    		String key = it.next();
    		String value = fieldTitles.get(key);
    		if(dispValue.equals(value))
    			return key;
    	}
    	return dispValue;
    }

    /**
     * Wraps the accumulated "rs" text in braces so it parses as an object. It then appends header
     * cells to each stub row found by its p value and rejoins the rows. On a parse error it
     * returns the rows built so far.
     */
    private String buildColPartRows(){
        String rowInfo = "{"+colPartCellJson+"}";
        StringBuffer newColPartRowJson = new StringBuffer();
        JSONObject json = null;
        try {
            json = new JSONObject(rowInfo);
            JSONArray rs = json.getJSONArray("rs");
            for(int i=0;rs!=null&&i<rs.length();i++){
               JSONObject rso = rs.getJSONObject(i);
               int currRow = rso.getInt("p");
               StringBuffer cellInfo = buildHeaderCells(currRow,colCount,"colheader");
               rso = appendCellsToRso(rso, cellInfo);
               newColPartRowJson.append(rso.toString()).append(",");
            }

            newColPartRowJson = removeLastSymbol(newColPartRowJson, ",");
            newColPartRowJson.append("]");
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newColPartRowJson.toString();
    }

    /**
     * Splices the cell array in by dropping the serialized object's final brace; the stub always
     * has properties, so a comma is needed before the cls key.
     */
    private JSONObject appendCellsToRso(JSONObject rso,StringBuffer cellInfo) throws JSONException{
        String rsoJsonString = rso.toString();
        rso = new JSONObject(rsoJsonString.substring(0,rsoJsonString.length()-1)+","+cellInfo.toString()+"}");
        return rso;
    }

    /**
     * Reads header positions 1 to colcount from valueMap and applies stored merge spans. Positions
     * with no entry render as empty cells.
     */
    private StringBuffer buildHeaderCells(int rowIndex,int colcount,String type){
        StringBuffer cellInfo = new StringBuffer();
        for(int j=1;j<=colcount;j++){
              String cellValue = getCellValueFromValueMap(rowIndex,j);
              cellValue = cellValue.replace("\"","\\\"");
              String degreeValue = getDegreeValueFromValueMap(rowIndex,j);
              String[] dhsAndDhvs = getDhsAndDhvs(rowIndex, j);
              String showBtn = getShowBtn(rowIndex, j);
              Object[] o ={"","","","","","","",""};
              String cellProp = applyMergeSpan(buildCellJson(rowIndex, j, cellValue, degreeValue
            		  ,dhsAndDhvs,o,type, showBtn),type);
              cellInfo.append(cellProp).append(",");
        }
        cellInfo = removeLastSymbol(cellInfo, ",");
        cellInfo = new StringBuffer("\"cls\":["+cellInfo.toString()+"]");
        return cellInfo;
    }

    @Override
    protected String getDegreeValueFromValueMap(int rowIndex, int colIndex){
        String value = "";
        if(valueMap.size()==0) return "";
        StringBuffer pos = new StringBuffer("").append(rowIndex).append(",").append(colIndex);
        if(valueMap.get(pos.toString()) != null){
            Object [] obj = valueMap.get(pos.toString());
            if(obj != null)
               value = obj[2].toString();
        }
        return value;
    }
    
    /**
     * Returns "0" only when valueMap is empty; a missing position or null slot 5 gives an empty
     * string instead.
     */
    private String getShowBtn(int rowIndex, int colIndex){
        String value = "";
        if(valueMap.size()==0) return "0";
        StringBuffer pos = new StringBuffer("").append(rowIndex).append(",").append(colIndex);
        if(valueMap.get(pos.toString()) != null){
            Object [] obj = valueMap.get(pos.toString());
            if(obj != null&&obj[5]!=null)
               value = obj[5].toString();
        }
        return value;
    }

    @Override
    protected String getCellValueFromValueMap(int rowIndex, int colIndex){
        String value = "";
        if(valueMap.size()==0) return "";
        StringBuffer pos = new StringBuffer("").append(rowIndex).append(",").append(colIndex);
        if(valueMap.get(pos.toString()) != null){
            Object [] obj = valueMap.get(pos.toString());
            if(obj != null)
               value = obj[1].toString();
        }
        return value;
    }
    
    /**
     * Returns dhs and dhvs from slots 3 and 4, escaping quotes in dhvs for the hand-built JSON;
     * both stay null when the position is absent.
     */
    private String[] getDhsAndDhvs(int rowIndex, int colIndex){
    	String[] value = new String[2];
        if(valueMap.size()==0) return value;
        StringBuffer pos = new StringBuffer("").append(rowIndex).append(",").append(colIndex);
        if(valueMap.get(pos.toString()) != null){
            Object [] obj = valueMap.get(pos.toString());
            if(obj != null){
               value[0] = obj[3].toString();
               value[1] = obj[4].toString();
               value[1] = value[1].replace("\"","\\\"");
            }
        }
        return value;
    }

    /**
     * Each corner column shows the degree name that collectRowHeader recorded for that column
     * index; the show-button flag is always "1".
     */
    private StringBuffer buildLeftTopCells(int rowIndex,int colcount){
        StringBuffer cellInfo = new StringBuffer();
        for(int j=1;j<=colcount;j++){
            String cellValue = degreeValueMapForFast.get(""+j);
            String degreeValue = cellValue;
        	Object[] o ={"","","","","","","",""};
            String cellProp = buildCellJson(rowIndex, j, cellValue, degreeValue,null,o,"leftandtop", "1");
            cellInfo.append(cellProp).append(",");
        }
        cellInfo = removeLastSymbol(cellInfo, ",");
        cellInfo = new StringBuffer("\"cls\":["+cellInfo.toString()+"]");
        return cellInfo;
    }

    /**
     * Overrides spans only for positions found in mergeCellsMap, which holds covered cells rather
     * than each merge's anchor. Row-header cells in order mode 1 with a test count above 1 change
     * only the row span. With isShowDegreeValueCell 2, a single-row cell is stretched to the full
     * test count. Every other case copies both spans.
     */
    private String applyMergeSpan(String jsonstr,String type){
        JSONObject jo = null;
        String result = jsonstr;
        try {
            jo = new JSONObject(jsonstr);
            int ri = jo.getInt("rP");
            int ci = jo.getInt("cP");
            
            if("colheader".equals(type)){
                if(mergeCellsMap.get(ri+","+ci) != null){
                    int[] temp = mergeCellsMap.get(ri+","+ci);
                    jo.put("rS", ""+temp[0]);
                    jo.put("cS", ""+temp[1]);
                    result = jo.toString();
                }
            }else if("rowheader".equals(type)){
            	if(getTestNum(mdaJson)>1
            	  &&moreDegreeValueOrder == 1){
            		if(isShowDegreeValueCell==2){
            			if(jo.getInt("rS")==1){
            				jo.put("rS", ""+getTestNum(mdaJson));
            				result = jo.toString();
            			}else if(mergeCellsMap.get(ri+","+ci) != null){
                            int[] temp = mergeCellsMap.get(ri+","+ci);
                            jo.put("rS", ""+temp[0]);
                            result = jo.toString();
                        }
            		}else{
                        if(mergeCellsMap.get(ri+","+ci) != null){
                            int[] temp = mergeCellsMap.get(ri+","+ci);
                            jo.put("rS", ""+temp[0]);
                            result = jo.toString();
                        }
                    }
            	}else{
            		if(mergeCellsMap.get(ri+","+ci) != null){
                        int[] temp = mergeCellsMap.get(ri+","+ci);
                        jo.put("rS", ""+temp[0]);
                        jo.put("cS", ""+temp[1]);
                        result = jo.toString();
                    }
            	}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Recurses through the column tree. For each value it adds stub rows for rowIndex through
     * rowIndex + rowSpan - 1, unless that starting row was handled before. It then records the
     * value and any merge. Leaves with colSpan 1 and no children add one data column and move
     * colHeaderRowNum to their bottom edge. For example, rowIndex 2 with rowSpan 2 gives 3.
     */
    private void collectColHeader(JSONArray values,String degreeValue) throws JSONException{
        for(int i=0;values!=null&&i<values.length();i++){
            JSONObject jovalue = values.getJSONObject(i);
            
            int rowIndex = jovalue.getInt("rowIndex");
            int rowSpan = jovalue.getInt("rowSpan");
            if(!colPartTempRowNoList.contains(""+rowIndex)){
                for(int k=0;k<rowSpan;k++)
                    genRowHeaderPropForCol(k+rowIndex,(byte)-95);
                colPartTempRowNoList.add(""+rowIndex);
            }

            if(jovalue != null){
                recordValue(jovalue,degreeValue,"colheader");
                if(!("1".equals(jovalue.getString("colSpan"))&&"1".equals(jovalue.getString("rowSpan")))){
                    recordMergeSpan(jovalue,"colheader");
                }
                if("1".equals(jovalue.getString("colSpan"))){
                    if(jovalue.getJSONArray("children").length()==0){
                        colCount ++;
                        colHeaderRowNum = jovalue.getInt("rowIndex") - 1 + jovalue.getInt("rowSpan");
                    }
                }
                if(jovalue.getJSONArray("children").length()>0){
                    JSONArray jsonArray=jovalue.getJSONArray("children");
                    for(int j=0;jsonArray!=null&&j<jsonArray.length();j++){
                        JSONObject jo = jsonArray.getJSONObject(j);
                        String tempDegreeValue = jo.getString("Name");
                        collectColHeader(jo.getJSONArray("Values"),tempDegreeValue);
                    }
                }
            }
        }

    }

    @Override
    protected void genRowHeaderPropForCol(int currRowCount, Byte rowType){
        if(isRowAbsentInColPart(currRowCount)){
            StringBuffer sb = new StringBuffer();
            sb.append("{");
            appendProp(sb, "p", ""+currRowCount);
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

    /**
     * Reparses the whole buffer on each call by temporarily closing the array. While the buffer
     * still ends with the opening bracket, no stub exists and the row counts as absent.
     */
    private boolean isRowAbsentInColPart(int currRowCount){
        String tempResult = colPartCellJson.toString();
        boolean flag = true;
        if(tempResult.endsWith(",")){
            tempResult = tempResult.substring(0,tempResult.length()-1);
            tempResult = tempResult+"]";
            tempResult = "{"+tempResult+"}";
            try {
                JSONObject jo = new JSONObject(tempResult);
                JSONArray tja = jo.getJSONArray("rs");
                for(int i=0;i<tja.length();i++){
                    JSONObject tjo = tja.getJSONObject(i);
                    if(tjo.getInt("p") == currRowCount)
                            flag = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return flag;
    }

    /**
     * Maps the value to grid coordinates, then stores its span pair for each covered position
     * along the anchor row and anchor column, excluding the anchor. In column order mode 2, with
     * colIndex 5, two row-header columns and a test count of 3, the anchor becomes (5-2-1)*3+1 =
     * 7. A colSpan of 2 becomes 6, covering columns 8 to 12.
     */
    private void recordMergeSpan(JSONObject jo, String type){
        try {
            int ri = jo.getInt("rowIndex");
            int ci = jo.getInt("colIndex");
            int cs = jo.getInt("colSpan");
            int rs = jo.getInt("rowSpan");
            int[] temp = new int[2];
            if("colheader".equals(type)){
                if(moreDegreeValueOrder == 2){
                    ci = (ci - rowHeaderColNum - 1)*getTestNum(mdaJson)+1;
                    cs *= getTestNum(mdaJson);
                  }else{
                	  ci = ci - rowHeaderColNum;
                  }
            }else if("rowheader".equals(type)){
            	if(moreDegreeValueOrder == 1){
                	if(isShowDegreeValueCell == 1)
                		ri = (ri - colHeaderRowNum);
                	else
                		ri = (ri - colHeaderRowNum - 1)*getTestNum(mdaJson)+1;
                	if(isShowDegreeValueCell == 2)
                		rs *= getTestNum(mdaJson);
                  }else{
                	  ri = ri - colHeaderRowNum;
                  }
            }
            temp[0] = rs;
            temp[1] = cs;
            // All covered positions share the same array, so changing one entry's spans would
            // change them all.
            if(cs > 1){
                for(int i=ci+1;i<ci+cs;i++){
                    String pos = ri+","+i;
                    mergeCellsMap.put(pos,temp);
                }
            }
            if(rs > 1){
        		for(int i=ri+1;i<ri+rs;i++){
                    String pos = i+","+ci;
                    mergeCellsMap.put(pos,temp);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a six-slot entry of span pair, value, degree name, dhs, dhvs and show-button flag
     * under a "row,col" key in grid coordinates. Column values move left by the row-header width,
     * inferred from the first value when a row header exists. Row values move up by the
     * column-header height, scaled by the test count in order mode 1 with isShowDegreeValueCell 2.
     * For example, rowIndex 4 with 2 header rows and a count of 3 gives (4-2-1)*3+1 = 4.
     */
    private void recordValue(JSONObject jo, String degreeValue,String type){
        StringBuffer pos = new StringBuffer();
        int [] span = new int[2];
        Object[] o = new Object[6];
        o[5]="0";
        try {
            if("colheader".equals(type)){
            	if(rowHeaderColNum == 0 && hasRowHeader(mdaJson) == 1)
                    rowHeaderColNum = jo.getInt("colIndex") - 1;
                pos.append(jo.getInt("rowIndex")).append(",");
                int realColIndex = 0;

                realColIndex = jo.getInt("colIndex") - rowHeaderColNum;
                span[1] = jo.getInt("colSpan");
                pos.append(realColIndex);
                span[0] = Integer.parseInt(jo.getString("rowSpan"));

                // A missing or non-boolean showBtn leaves the flag at "0".
                try {
                    o[5] = (jo.getBoolean("showBtn")?"1":"0");
                } catch (Exception e) {
                    o[5]="0";
                }
            }else if("rowheader".equals(type)){
            	if(colHeaderRowNum == 0)
                    colHeaderRowNum = jo.getInt("rowIndex") - 1;
                int realRowIndex = 0;
                if(moreDegreeValueOrder == 1){
                	if(isShowDegreeValueCell == 1){
                		realRowIndex = jo.getInt("rowIndex") - colHeaderRowNum;
                		span[0] = Integer.parseInt(jo.getString("rowSpan"));
                	}else{
                		realRowIndex = (jo.getInt("rowIndex") - colHeaderRowNum - 1)*getTestNum(mdaJson)+1;
                		span[0] = Integer.parseInt(jo.getString("rowSpan"))*getTestNum(mdaJson);
                	}
                }else{
                	realRowIndex = jo.getInt("rowIndex") - colHeaderRowNum;
                    span[0] = Integer.parseInt(jo.getString("rowSpan"));
                }
                pos.append(realRowIndex).append(",");
                pos.append(jo.getInt("colIndex"));
                span[1] = jo.getInt("colSpan");
            }
            o[0] = span;
            o[1] = jo.getString("Value");
            o[2] = degreeValue;
            o[3] = "";
            o[4] = "";
            if(jo.has("dhs"))
          	  o[3] = jo.getString("dhs");
            if(jo.has("dhvs"))
          	  o[4] = jo.getString("dhvs");
            valueMap.put(pos.toString(), o);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Recurses through the row tree and records each value plus the degree name per column for the
     * corner cells. With isShowDegreeValueCell 1, only childless leaves with rowSpan 1 add a
     * single row. Otherwise each childless leaf adds rowSpan rows numbered on from rowCount. For
     * example, rowCount 3 and rowSpan 2 append rows 4 and 5.
     */
    private int collectRowHeader(JSONArray values,String degreeValue,Byte rowType,int deepCol) throws JSONException{
        for(int i=0;values!=null&&i<values.length();i++){
            JSONObject jovalue = values.getJSONObject(i);
            if(jovalue != null){
                recordValue(jovalue,degreeValue,"rowheader");
                degreeValueMapForFast.put(jovalue.getString("colIndex"),degreeValue); 
                
                if(!("1".equals(jovalue.getString("colSpan"))&&"1".equals(jovalue.getString("rowSpan")))){
                    recordMergeSpan(jovalue,"rowheader");
                }

                if(isShowDegreeValueCell == 1){
                    if("1".equals(jovalue.getString("rowSpan"))){
                        if(jovalue.getJSONArray("children").length()==0){
                            rowCount ++;
                            rowHeaderColNum = jovalue.getInt("colIndex") - 1 + jovalue.getInt("colSpan");
                            appendRowHeaderRow(rowCount,rowType,rowHeaderColNum);
                        }
                    }
                }else{
                    if(jovalue.getJSONArray("children").length()==0){
                        int tempRowCount = rowCount;
                        rowCount += jovalue.getInt("rowSpan");
                        rowHeaderColNum = jovalue.getInt("colIndex") - 1 + jovalue.getInt("colSpan");
                        for(int k=tempRowCount+1;k<=rowCount;k++){
                            appendRowHeaderRow(k,rowType,rowHeaderColNum);
                        }
                    }
                }
                if(jovalue.getJSONArray("children").length()>0){
                    JSONArray jsonArray=jovalue.getJSONArray("children");
                    for(int j=0;jsonArray!=null&&j<jsonArray.length();j++){
                        JSONObject jo = jsonArray.getJSONObject(j);
                        if(values != null && values.length() > 0) deepCol++;
                        String tempDegreeValue = jo.getString("Name");
                        deepCol = collectRowHeader(jo.getJSONArray("Values"),tempDegreeValue,rowType,deepCol);
                    }
                }
            }
        }

        return deepCol;
    }
    
    
     /**
      * Data cells use the exact field entry only. Sum and subtotal rows or columns prefer the stat
      * format in slot 10 when it is non-empty. A value containing a dot with data type "1" is
      * parsed with type code 6; otherwise the absolute parsed type code is used. Parse or format
      * errors are swallowed and keep the value unchanged.
      */
     private String formatCellValue(int currRowCount, int colPos,String cellValue,
     		String degreeValue, String type, String fieldName){
         if("dataArea".equals(type)){
             if(fieldInfoMap.containsKey(fieldName)){
                 Object [] obj = fieldInfoMap.get(fieldName);
                 if(obj != null){
                     try {
                         String format = (String)obj[2];
                         if(subSumList.contains("r:"+currRowCount)||subSumList.contains("c:"+colPos)
                        		   ||sumList.contains("r:"+currRowCount)||sumList.contains("c:"+colPos)){
                        	 format = "".equals((String)obj[10])?(String)obj[2]:(String)obj[10];
                         }
                         if(!"".equals(format)){
                        	 Object properData = null;
                        	 if(cellValue.contains(".")&&"1".equals((String)obj[1]))
                        		 properData = Types.getProperData((byte)6,cellValue);
                        	 else
                        		 properData = Types.getProperData((byte)Math.abs(Byte.parseByte((String)obj[1])),cellValue);
                        	cellValue = Variant2.format(properData, format);
                            // Variant2.format can yield null, which is turned into an empty string
                            // so dp never prints the word null.
                            cellValue = cellValue==null?"":cellValue;
                         }
                     } catch (NumberFormatException e) {
                     } catch (Exception e) {
                     }
                 }
             }
         }else{
        	 cellValue = formatByDegreeField(degreeValue, cellValue, type, fieldName, currRowCount);
         }
         return cellValue;
    }
  
	 /**
	  * Header text carrying a total suffix is left as is; otherwise the group field's type and
	  * format are applied, and any exception keeps the unformatted value.
	  */
	 private String formatByDegreeField(String degreeValue, String cellValue,
	 		String type, String fieldName, int currRowCount) {
		String result = cellValue;
		
		if(cellValue.indexOf(" 合计") == -1&&cellValue.indexOf(" 总计") == -1
				&&degreeFieldInfoMap.containsKey(degreeValue)){
			Object [] obj = degreeFieldInfoMap.get(degreeValue);
            if(obj != null){
                try {
                	result = Variant2.format(Types.getProperData(
                			Byte.parseByte((String)obj[1]),cellValue), (String)obj[2]);
                } catch (NumberFormatException e) {
                } catch (Exception e) {
                }
            }
		}
		if(result == null) result = "";
		return result;
	}

    /**
     * Public entry point. It stores the inputs, parses the field XML and returns a warning string
     * if parsing raised warnings. Otherwise it runs the four builders in their dependency order
     * and closes the style list. It then hands genDataProvider the parts in slot order: corner,
     * column header, row header, data area, styles.
     */
    public String genTableGridJSON(String mdaJson, Document doc, Document styleDoc, int moreDegreeOrder, int isShowDegreeValueCell, int hPosition) throws JDOMException, IOException{
        
        String [] dp = new String[5];
        this.mdaJson = mdaJson;
        this.moreDegreeValueOrder = moreDegreeOrder;
        this.isShowDegreeValueCell=isShowDegreeValueCell;
        this.styleDoc = styleDoc;
        this.hPosition = hPosition;
        parseDocument(doc);
        if(hasWarn()){
        	// The warning text is framed by dash-underscore markers instead of grid JSON, so
        	// callers must check for this form before parsing.
        	return (new StringBuffer()).append("-_--_--_-").append(getWarnInfo()).append("-_-").toString();
        }
        String colJson = buildColHeaderJson();
        String rowJson = buildRowHeaderJson();
        String dataJson = buildDataAreaJson();
        String leftAndTopJson = buildLeftAndTopJson();
        dp[1] = colJson;
        dp[2] = rowJson;
        dp[3] = dataJson;
        dp[0] = leftAndTopJson;
        // The style buffer is closed only after every builder has run, because each rendered cell
        // can still register a new style.
        cellStyleDetail = removeLastSymbol(cellStyleDetail, ",");
        dp[4] = cellStyleDetail.append("]}").toString();
        return genDataProvider(dp);
    }
    
    /**
     * Array variant of genTableGridJSON whose data slot is the four-part array from
     * buildDataAreaArray. It leaves hPosition unchanged. On a warning it returns the text in slot
     * 3 with slot 4 left null.
     */
    public Object[] genTableGridJsonArr(String mdaJson,Document doc,Document styleDoc,int moreDegreeOrder,int isShowDegreeValueCell) throws JDOMException, IOException{
        
        Object [] dp = new Object[5];
        this.mdaJson = mdaJson;
        this.moreDegreeValueOrder = moreDegreeOrder;
        this.isShowDegreeValueCell=isShowDegreeValueCell;
        this.styleDoc = styleDoc;
        parseDocument(doc);
        if(hasWarn()){
            dp[2] = "";
            dp[1] = "";
            dp[0] = "";
            dp[3] = getWarnInfo();
            return dp;
        }
        String colJson = buildColHeaderJson();
        String rowJson = buildRowHeaderJson();
        Object[] dataJson = buildDataAreaArray();
        String leftAndTopJson = buildLeftAndTopJson();
        dp[1] = colJson;
        dp[2] = rowJson;
        dp[3] = dataJson;
        dp[0] = leftAndTopJson;
        cellStyleDetail = removeLastSymbol(cellStyleDetail, ",");
        dp[4] = cellStyleDetail.append("]}").toString();
        return dp;
    }

    /**
     * True unless "cs" is an empty array; invalid JSON or a missing key is caught and also yields
     * true.
     */
    private boolean isCsNotEmpty(String json){
        boolean flag = true;
        JSONObject jsonObj = null;

        try {
            jsonObj = new JSONObject(json);
            if(jsonObj.getJSONArray("cs").length() == 0)
                flag = false;
        } catch (JSONException e) {
           e.printStackTrace();
       }
       return flag;
    }
    
    /**
     * Raw style buffer; it carries the closing brackets only after genTableGridJSON or
     * genTableGridJsonArr has finished.
     */
    public String getStyleJson(){
    	return cellStyleDetail.toString();
    }
    /**
     * Meaningful only after the column and row header passes have set it.
     */
    public int getColHeaderRowNum(){
    	return colHeaderRowNum;
    }
    public int getRowHeaderColNum(){
    	return rowHeaderColNum;
    }


	/**
	 * Database info is set first, then select fields (which also fix statNum), then group fields.
	 */
	private void parseDocument(Document doc) throws JDOMException, IOException {
		Element rootElement = doc.getRootElement();
		setDBInfo(rootElement);
        parseSelectFields(rootElement);
		
        parseGroupFields(rootElement);
	}

	/**
	 * statNum counts distinct field names in fieldInfoMap, so duplicate names collapse into one
	 * and lower the divisor used by the data row count fallback.
	 */
	private void parseSelectFields(Element rootElement){

        Element selectFields = rootElement.getChild("selectFields");
        parseFieldNodes(selectFields);
        statNum = fieldInfoMap.size();

	}
	
	/**
	 * Collects every field element, descending into folder elements. Alarm expressions are joined
	 * with " && ", while the last alarm of each color kind and the last wholeLine value win. Two
	 * alarms "x>1" and "x<9" give "x>1 && x<9 " once the trailing joiner is cut at its last "&&".
	 */
	private void parseFieldNodes(Element node){
		List<Element> children = node.getChildren();
        if(children==null||children.size()==0) return;
        
        for(Element field:children){
        	if("field".equalsIgnoreCase(field.getName())){
        		List<Element> alerms = field.getChildren();
		            Object[] o  = new Object[13];
		            String bc = "";
		            String fc = "";
		            String alermExp = "";
		            String wholeLine = "";
		            String style = "";
		            for(int j=0;j<alerms.size();j++){
		                Element alarm = alerms.get(j);
		                alermExp += alarm.getAttributeValue("exp");
		                alermExp += " && ";
		                style = alarm.getAttributeValue("style");
		                wholeLine = alarm.getAttributeValue("wholeLine");
		                if("foreColor".equals(style)){
		                    fc = alarm.getAttributeValue("styleValue");
		                }else{
		                    bc = alarm.getAttributeValue("styleValue");
		                }
		            }
		            if(alermExp.endsWith("&& ")){
		            	alermExp = alermExp.substring(0,alermExp.lastIndexOf("&&"));
		            }
		            // Only select-field expressions are unescaped; group fields keep their
		            // expression text as read.
		            alermExp = alermExp.replace("&amp;", "&").replace("&lt;","<").replace("&gt;", ">");
		            fillFieldInfo(field,o,bc,fc,alermExp,wholeLine);
		            fieldInfoMap.put(field.getAttributeValue("name"), o);
        	}else if("folder".equalsIgnoreCase(field.getName())){
        		parseFieldNodes(field);
        	}
        }
	}

	/**
	 * Before reading each group field, copies the display title of the first fieldTitleMap entry
	 * naming it into the element's title attribute. That changes the parsed document and supplies
	 * slot 0 in fillFieldInfo.
	 */
	private void parseGroupFields(Element rootElement) {
		
		Element groupFields = rootElement.getChild("groupFields");
		Element fieldTitleMap = rootElement.getChild("fieldTitleMap");
		List<Element> fieldTitleEntrys = fieldTitleMap.getChildren();
        List<Element> fields = groupFields.getChildren();

        for(int i=0;i<fields.size();i++){
            Element field = fields.get(i);
            for(int k=0;k<fieldTitleEntrys.size();k++){
	            Element tempTitleEntry = fieldTitleEntrys.get(k);
	            String fieldValue = field.getAttributeValue("name");
	            String tempTitleEntryFieldName = tempTitleEntry.getAttributeValue("field");
	            if(fieldValue.equals(tempTitleEntryFieldName)){
	            	field.setAttribute("title", tempTitleEntry.getAttributeValue("dispValue"));
	            	break;
	            }
            }
            List<Element> alerms = field.getChildren();
            
            Object[] o  = new Object[13];
            String bc = "";
            String fc = "";
            String alermExp = "";
            String wholeLine = "";
            String style = "";
            for(int j=0;j<alerms.size();j++){
                Element alarm = alerms.get(j);
                alermExp += alarm.getAttributeValue("exp");
                alermExp += " && ";
                style = alarm.getAttributeValue("style");
                wholeLine = alarm.getAttributeValue("wholeLine");
                if("foreColor".equals(style)){
                    fc = alarm.getAttributeValue("styleValue");
                }else{
                    bc = alarm.getAttributeValue("styleValue");
                }
            }
            if(alermExp.endsWith("&& ")){
            	alermExp = alermExp.substring(0,alermExp.lastIndexOf("&&"));
            }
            fillFieldInfo(field,o,bc,fc,alermExp,wholeLine);
            degreeFieldInfoMap.put(field.getAttributeValue("name"), o);
        }
	}
	
    // slots: 0 title, 1 data type, 2 display format, 3 alarm expression, 4 fore color, 5 back color,
    // 6 href, 7 whole line, 8 exp, 9 display value map, 10 stat format, 11 href window, 12 style string
    private void fillFieldInfo(Element field,Object[] o,String bc,String fc,String alermExp,String wholeLine){
        // JDOM returns null for an absent attribute, so missing attributes leave null slots,
        // unlike the empty-string defaults of getFieldInfo. The display and stat formats fall back
        // to getPreDefineDispFormat only when their attribute is present but empty.
        o[0]  = field.getAttributeValue("title");
        o[1]  = field.getAttributeValue("dataType");
        o[2]  = field.getAttributeValue("dispFormat");
        if("".equals(o[2])){
            o[2] = getPreDefineDispFormat(field.getAttributeValue("dispExp"));
        }
        o[3]  = alermExp;
        o[4]  = fc;
        o[5]  = bc;
        o[6]  = field.getAttributeValue("href");
        o[11] = field.getAttributeValue("hrefWin");
        o[7]  = wholeLine;
        o[8]  = field.getAttributeValue("exp");
        // formatDisplayValue accepts either a HashMap lookup table or a String expression in this
        // slot and ignores anything else.
        o[9]  = genDispValueMap(field.getAttributeValue("expType"),field.getAttributeValue("datasourceName"),field.getAttributeValue("dispExp"));
        o[10] = field.getAttributeValue("statFormat");
        if("".equals(o[10])){
            o[10] = getPreDefineDispFormat(field.getAttributeValue("dispExp"));
        }
        o[12] = field.getAttributeValue("styleString");
    }
    

}
