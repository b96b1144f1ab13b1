/*
 * Turns a report model into a JSON description of one page, and holds dom4j helpers that write the
 * same column, row and cell properties as XML attributes, plus colour and event-string helpers.
 * getReportDefineXML paginates with PageBuilder, picks the requested page, and wraps the column
 * array from buildColumnsJson and the row array from buildRowsJson, with each row's cells nested
 * inside it. Row, column and cell writers first look in the item's expression map and write an
 * expression key when an entry is present, else the stored value. Colours are written as hex text
 * by get16color, which getRAQColorNum reverses. All members are static and share no state.
 */
package com.ixrotor.fastreport;

import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.engine.ExtCellSet;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IByteMap;
import com.runqian.report4.usermodel.IColCell;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.IRowCell;
import com.runqian.report4.usermodel.PageBuilder;
import com.ixrotor.pivot.GetIReportJsonStr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;

/**
 * Has no fields, so nothing carries over between calls. Each JSON builder returns a bare
 * comma-separated fragment, and its caller adds the surrounding brackets.
 */
public class ReportToXMLUtil{
	
	/**
	 * 获得Json格式的报表JSON
	 * @param rd
	 * @param cacheID
	 * @param PageNum
	 * @return
	 * @throws Throwable
	 */
	static String getReportDefineXML(IReport rd,String cacheID,int PageNum) throws Throwable{
		// Returns an empty string when rd is null. Otherwise the result is one JSON object: fixed
		// vs and ft; cs with the column objects; rs with page number pN, the page's row count pRC,
		// the whole report's row count rC, the page count pAN and the nested row array; and cache
		// carrying cacheID as given. Every number is written as a quoted string.
		StringBuffer rlt = new StringBuffer();
		if(rd != null){
			//通过PageBuilder接口来取IReport
			PageBuilder pb = new PageBuilder(rd);
			int pageAllNum = pb.getPageCount();
			IReport ireport = null;
			// Each pass fetches the same PageNum page, so after the loop ireport holds that page
			// whenever there is at least one page. With zero pages the loop never runs, ireport
			// stays null and the next line throws a NullPointerException.
			for (int k = 1; k <= pageAllNum; k++) {
				ireport = pb.getPage(PageNum);
			}
			// pRC counts the rows of the selected page, while rC further down is read from rd, the
			// report before pagination.
			int rowCount = ireport.getRowCount();
			rlt.append("{\"vs\":\"1.0\",");
			rlt.append("\"ft\":\"2\",");
			rlt.append("\"cs\":[");
			// The column and row fragments come back with no brackets and no trailing comma; the
			// brackets are written here around each.
			rlt.append(ReportToXMLUtil.buildColumnsJson(ireport));
			rlt.append("],");
			rlt.append("\"rs\":{");
			rlt.append("\"pN\":\""+PageNum+"\",");
			rlt.append("\"pRC\":\""+rowCount+"\",");
			rlt.append("\"rC\":\""+rd.getRowCount()+"\",");
			rlt.append("\"pAN\":\""+pageAllNum+"\",");
			rlt.append("\"rs\":[");
			rlt.append(ReportToXMLUtil.buildRowsJson(ireport));
			rlt.append("]},");
			rlt.append("\"cache\":{\"cacheID\":\""+cacheID+"\"}");
			rlt.append("}");
		}
		return rlt.toString();
	}
	
	
	/**
	 * 要转换为16进制的RGB颜色
	 * @param  i        int
	 * @return          RGB颜色
	 */
	public static String get16color(int i){
		// Adding 0x1000000 (16777216) lifts an int whose top byte is all ones into 0..16777215,
		// which is then split into three base-256 digits. Inputs from -16777216 to -1 give six hex
		// digits: -1 becomes 16777215, so r, g and b are all 255 and the result is "ffffff";
		// -65536 becomes 16711680, so b=0, g=0, r=255 and the result is "ff0000".
		int j=0x1000000;
		//得出b g r来 再转换为正数
		int b = (i+j)%256;
		// center drops the blue byte: its low byte is green and the rest is red. For a
		// non-negative input r reaches 256 or more, so the red part gets three or more hex digits;
		// for example, 0 gives "1000000".
		int center = (i+j)/256;
		int g = center%256;
		int r = center/256;
		//转换为16进制
		String bs = Integer.toHexString(b);
		String gs = Integer.toHexString(g);
		String rs = Integer.toHexString(r);
		// A one-digit channel is padded with a leading "0" to two digits.
		if(bs.length() == 1){
			bs = "0" + bs;
		}
		if(gs.length() == 1){
			gs = "0" + gs;
		}
		if(rs.length() == 1){
			rs = "0" + rs;
		}
		
		
		StringBuffer sb = new StringBuffer();
		// The order is red, green, blue, with no '#' or '0x' prefix.
		return sb.append(rs).append(gs).append(bs).toString();
	}
	
	/**
	 * 根据16进制的颜色获取RAQColorNum
	 * @param hexStr
	 * @return
	 */
	public static int getRAQColorNum(String hexStr){
		// Reads "#rrggbb", or "0x" followed by up to six hex digits, and returns the int form that
		// get16color accepts. For example, "#ff0000" gives 255*65536 - 16777216 = -65536, which
		// get16color turns back into "ff0000". A string with neither prefix leaves sum at 0 and
		// returns -16777216, which get16color prints as "000000".
		int sum = 0;
		// indexOf finds a '#' anywhere, but substring(1) removes only the first character, so the
		// '#' is expected at position 0.
		if(hexStr.indexOf("#")!=-1){
			hexStr = hexStr.substring(1);
			
			// The i++,i++ step visits i = 0, 2 and 4. At 0, sum becomes red*256; at 2 it becomes
			// (red*256+green)*256; at 4 blue is added, giving red*65536 + green*256 + blue. With
			// fewer than six digits after '#', substring(i, i+2) throws
			// StringIndexOutOfBoundsException; for example, "#fff" fails at i = 2.
			for(int i = 0; i < 5 ;i++,i++){
				int num = hexToInteger(hexStr.substring(i, i+2));
				// At i = 4 the two-character pair is replaced by everything from index 4 onward,
				// so hexToInteger receives all remaining characters.
				if(i == 4){
					num = hexToInteger(hexStr.substring(i));
				}
				if(i == 0){
					sum += num * 256;
				}else if(i == 2){
					sum = (sum + num)*256;
				}else if(i == 4){
					sum += num;
				}
			}
		}
		if(hexStr.indexOf("0x")!=-1){
			hexStr = hexStr.substring(2);
			// temp records the length before padding, because the loop below grows hexStr while it
			// runs.
			int temp = hexStr.length();
			// Short input is padded on the right, so "0xff" becomes "ff0000", meaning red only:
			// 255*65536 - 16777216 = -65536.
			for(int i = 0; i < 6 - temp; i++){
				hexStr = hexStr +"0";
			}
			for(int i = 0; i <= 4 ;i+=2){
				int num = hexToInteger(hexStr.substring(i, i+2));
				if(i == 0){
					sum += num * 256;
				}else if(i == 2){
					sum = (sum + num)*256;
				}else if(i == 4){
					sum += num;
				}
			}
		}
		// Subtracting 0x1000000 undoes the offset that get16color adds.
		return sum-0x1000000;
	}
	/**
	 * 转换16进制为十进制
	 * @param hex
	 * @return
	 */
	static int hexToInteger(String hex){
		// The first character gives the sixteens digit and the rest of the string gives the units.
		// Decimal digits go through Integer.parseInt; on failure the letters A to F in either case
		// are matched, and any other character counts as 0. Examples: "1f" gives 1*16 + 15 = 31,
		// and "zz" gives 0. Because f2s is the whole remainder, "123" gives 16 + 23 = 39.
		String f1s = hex.substring(0,1);
		String f2s = hex.substring(1);
		int big = 0;
		int small = 0;
		//10-15 A B C D E F
		try{
			int f1 = Integer.parseInt(f1s);
			big = f1*16;
		}catch(Exception e){
			if("F".equalsIgnoreCase(f1s))
				big = 15*16;
			if("E".equalsIgnoreCase(f1s))
				big = 14*16;
			if("D".equalsIgnoreCase(f1s))
				big = 13*16;
			if("C".equalsIgnoreCase(f1s))
				big = 12*16;
			if("B".equalsIgnoreCase(f1s))
				big = 11*16;
			if("A".equalsIgnoreCase(f1s))
				big = 10*16;
		}
		try{
			int f2 = Integer.parseInt(f2s);
			small = f2;
		}catch(Exception e){
				if("F".equalsIgnoreCase(f2s))
					small = 15;
				if("E".equalsIgnoreCase(f2s))
					small = 14;
				if("D".equalsIgnoreCase(f2s))
					small = 13;
				if("C".equalsIgnoreCase(f2s))
					small = 12;
				if("B".equalsIgnoreCase(f2s))
					small = 11;
				if("A".equalsIgnoreCase(f2s))
					small = 10;
		}
		return big+small;
	}
	
	
	
	/**
	 * Adds a dom4j "col" element for the 1-based column i. obj must be a ReportDefine or
	 * ExtCellSet; otherwise icc stays null and getExpMap throws a NullPointerException. Each fixed
	 * attribute is paired with an ...Exp attribute taken from the column's expression map under
	 * keys 10 to 13, or "" when the key is absent. Width is converted with toPixels using the
	 * report's unit.
	 */
	private static void addColumn(Element cols,Object obj,short i){
		// 加入列信息
			IColCell icc = null;
			byte unit = 0;
			if(obj instanceof ReportDefine){
				unit = ((ReportDefine)obj).getUnit();
				icc = ((ReportDefine)obj).getColCell(i);
			}else if(obj instanceof ExtCellSet){
				unit = ((ExtCellSet)obj).getUnit();
				icc = ((ExtCellSet)obj).getColCell(i);
			}
			IByteMap colExpMap = icc.getExpMap(true);
			
			Element col = cols.addElement("col");
			col.addAttribute("pos", i+"");
			col.addAttribute("type", icc.getColType()+"");
			col.addAttribute("typeExp", colExpMap.get((byte) 10)==null?"":colExpMap.get((byte) 10)+"");
			col.addAttribute("width", toPixels(icc.getColWidth()+"",unit));
			col.addAttribute("widthExp", colExpMap.get((byte) 11)==null?"":colExpMap.get((byte) 11)+"");
			col.addAttribute("colVisible", icc.getColVisible()+"");
			col.addAttribute("colVisibleExp", colExpMap.get((byte) 12)==null?"":colExpMap.get((byte) 12)+"");
			col.addAttribute("colPage", icc.getBreakPage()+"");
			col.addAttribute("colPageExp", colExpMap.get((byte) 13)==null?"":colExpMap.get((byte) 13)+"");
	}
	
	/**
	 * 构建json格式的列信息
	 * @return
	 */
	private static String buildColumnsJson(IReport ireport){
		// Produces comma-separated column objects, with no surrounding brackets, for columns 1
		// through getColCount. Each object always holds p, ty, w, cV and cP. tyE, wE, cVE and cPE
		// appear only when the map has an entry under 10, 11, 12 or 13, and their text is passed
		// through GetIReportJsonStr.escapeJson. A report with no columns yields an empty string.
		StringBuffer sb = new StringBuffer();
		for (short i = 1; i <= ireport.getColCount(); i++) {
			// 加入列信息
			IColCell icc = null;
			byte unit = 0;
			// Only ReportDefine and ExtCellSet are handled here. Any other IReport leaves icc
			// null, and getExpMap then throws a NullPointerException.
			if (ireport instanceof ReportDefine) {
				unit = ((ReportDefine) ireport).getUnit();
				icc = ((ReportDefine) ireport).getColCell(i);
			} else if (ireport instanceof ExtCellSet) {
				unit = ((ExtCellSet) ireport).getUnit();
				icc = ((ExtCellSet) ireport).getColCell(i);
			}
			IByteMap colExpMap = icc.getExpMap(true);
			sb.append("{\"p\":\""+ i+"\",");
			sb.append("\"ty\":\"" + icc.getColType()+"\",");
			if(colExpMap.get((byte) 10)!=null){
				sb.append("\"tyE\":\"" + GetIReportJsonStr.escapeJson(colExpMap.get((byte) 10))+"\",");
			}
			sb.append("\"w\":\"" + toPixels(icc.getColWidth()+"",unit)+"\",");
			if(colExpMap.get((byte) 11)!=null){
				sb.append("\"wE\":\"" + GetIReportJsonStr.escapeJson(colExpMap.get((byte) 11))+"\",");
			}
			sb.append("\"cV\":\"" + icc.getColVisible()+"\",");
			if(colExpMap.get((byte) 12)!=null){
				sb.append("\"cVE\":\"" + GetIReportJsonStr.escapeJson(colExpMap.get((byte) 12))+"\",");
			}
			// cP has no trailing comma because it may be the last key, so cPE supplies its own
			// leading comma.
			sb.append("\"cP\":\"" + icc.getBreakPage()+"\"");
			if(colExpMap.get((byte) 13)!=null){
				sb.append(",");
				sb.append("\"cPE\":\"" + GetIReportJsonStr.escapeJson(colExpMap.get((byte) 13))+"\"");
			}
			sb.append("},");
		}
		String colStr = sb.toString();
		// Every object is followed by a comma, so the last one is removed; for a single column,
		// "{…}," becomes "{…}".
		if(colStr.endsWith(",")){
			colStr = colStr.substring(0,colStr.length()-1);
		}
		return colStr;
	}
	
	/**
	 * 转换单位，以像素显示,自定义的单位无须转换
	 * @param width
	 * @return
	 */
	private static String toPixels(String width,byte unit){
			// Converts at 96 pixels per inch. Unit 1 divides by 25.4 and then multiplies by 96, so
			// "25.4" becomes "96.0". Unit 2 multiplies by 96, so "1.5" becomes "144.0". Any other
			// unit returns width unchanged. For units 1 and 2, width must parse as a float, or
			// Float.parseFloat throws NumberFormatException.
			switch (unit) {
			case 1: // 毫米
				return Float.parseFloat(width)/25.4f*96 +"";
			case 2: // 英寸
				return Float.parseFloat(width)*96 +"";
			default:
				break;
			}
			return width+"";
	}
	/**
	 * 添加“行信息”节点
	 * @param rows
	 * @param obj
	 * @param j
	 * @return
	 */
	private static Element addRow(Element rows,Object obj,int j){
		// Adds a "row" element and fills each fixed attribute together with its ...Exp partner,
		// read from the row's expression map under keys 0, 5, 2, 1 and 3, or "" when a key is
		// absent. It returns the element so cells can be appended to it. obj must be a
		// ReportDefine or ExtCellSet; otherwise irc stays null and getExpMap throws.
		Element row = rows.addElement("row");
		IRowCell irc = null;		
		byte unit = 0;
		if(obj instanceof ReportDefine){
			unit = ((ReportDefine)obj).getUnit();
			irc = ((ReportDefine)obj).getRowCell(j);
		}else if(obj instanceof ExtCellSet){
			unit = ((ExtCellSet)obj).getUnit();
			irc = ((ExtCellSet)obj).getRowCell(j);
		}
		IByteMap rowExpMap = irc.getExpMap(true);
		
		row.addAttribute("pos", ""+j);
		row.addAttribute("type", ""+irc.getRowType());
		row.addAttribute("typeExp", rowExpMap.get((byte) 0)==null?"":rowExpMap.get((byte) 0)+"");
		row.addAttribute("groupLevel", ""+irc.getGroupHeaderLevel());
		row.addAttribute("groupLevelExp", rowExpMap.get((byte) 5)==null?"":rowExpMap.get((byte) 5)+"");
		row.addAttribute("rowVisible", ""+irc.getRowVisible());
		row.addAttribute("rowVisibleExp", rowExpMap.get((byte) 2)==null?"":rowExpMap.get((byte) 2)+"");
		row.addAttribute("height", ""+toPixels(irc.getRowHeight()+"",unit));
		row.addAttribute("heightExp", rowExpMap.get((byte) 1)==null?"":rowExpMap.get((byte) 1)+"");
		row.addAttribute("breakPage", ""+irc.getBreakPage());
		row.addAttribute("breakPageExp", rowExpMap.get((byte) 3)==null?"":rowExpMap.get((byte) 3)+"");
		return row;
	}
	
	/**
	 * 构建json格式的行信息
	 * @return
	 */
	private static String buildRowsJson(IReport ireport){
		// Produces comma-separated row objects for rows 1 through getRowCount. Each object holds
		// the row's own keys followed by a cls array with one object per column, so R rows and C
		// columns always give R*C cell objects, blank positions included. Both indices are
		// 1-based, and every cell repeats its row and column as rP and cP.
		StringBuffer sb = new StringBuffer();
		// irc and unit are declared outside the loop and overwritten for each row; unit comes from
		// the report itself, so it is the same on every pass.
		IRowCell irc = null;		
		byte unit = 0;
		for (int j = 1; j <= ireport.getRowCount(); j++) {
			
			if (ireport instanceof ReportDefine) {
				unit = ((ReportDefine) ireport).getUnit();
				irc = ((ReportDefine) ireport).getRowCell(j);
			} else if (ireport instanceof ExtCellSet) {
				unit = ((ExtCellSet) ireport).getUnit();
				irc = ((ExtCellSet) ireport).getRowCell(j);
			}
			// Row expressions are read under keys 0, 5, 2, 1 and 3, the same keys addRow uses.
			// Each …E key is written only when its entry is non-null.
			IByteMap rowExpMap = irc.getExpMap(true);
			sb.append("{");
			sb.append("\"p\":\"" + j+"\",");
			sb.append("\"ty\":\"" + irc.getRowType() +"\",");
			if(rowExpMap.get((byte) 0)!=null){
				sb.append("\"tyE\":\"" + GetIReportJsonStr.escapeJson(rowExpMap.get((byte) 0))+"\",");
			}
			sb.append("\"gL\":\"" + irc.getGroupHeaderLevel()+"\",");
			if(rowExpMap.get((byte) 5)!=null){
				sb.append("\"gLE\":\"" + GetIReportJsonStr.escapeJson(rowExpMap.get((byte) 5))+"\",");
			}
			sb.append("\"rV\":\"" + irc.getRowVisible()+"\",");
			if(rowExpMap.get((byte) 2)!=null){
				sb.append("\"rVE\":\"" + GetIReportJsonStr.escapeJson(rowExpMap.get((byte) 2))+"\",");
			}
			sb.append("\"ht\":\"" + toPixels(irc.getRowHeight()+"",unit)+"\",");
			if(rowExpMap.get((byte) 1)!=null){
				sb.append("\"htE\":\"" + GetIReportJsonStr.escapeJson(rowExpMap.get((byte) 1))+"\",");
			}
			// bP keeps its trailing comma because the cls array always follows it.
			sb.append("\"bP\":\"" + irc.getBreakPage()+"\",");
			if(rowExpMap.get((byte) 3)!=null){
				sb.append("\"bPE\":\"" + GetIReportJsonStr.escapeJson(rowExpMap.get((byte) 3))+"\",");
			}
			//添加单元格
			sb.append("\"cls\":[");
			// getCell takes the row index j first and the column index i second.
			for (short i = 1; i <= ireport.getColCount(); i++) {
				sb.append("{");
				INormalCell inc = null;
				if (ireport instanceof ReportDefine) {
					inc = ((ReportDefine) ireport).getCell(j, i);
				} else if (ireport instanceof ExtCellSet) {
					inc = ((ExtCellSet) ireport).getCell(j, i);
				}
				sb.append("\"rP\":\"" + j+"\",");
				sb.append("\"cP\":\"" + i+"\",");
				// getCell returns null for an empty position. In that case only rP, cP and blankCell
				// are written, with no trailing comma.
				if (inc == null) {
					sb.append("\"blankCell\":\"true\"");// 空白单元格
				} else {
					sb.append("\"blankCell\":\"false\",");
					// Unlike the row and column maps, this one comes from getExpMap() with no
					// argument, and each test below checks it for null before reading it.
					IByteMap expMap = inc.getExpMap();
					// 合并属性
					if (inc.getMergedArea() != null) {
						// Spans count both ends of the merged area; for example, begin row 2 and
						// end row 4 give rS 3. A cell with no merged area gets rS and cS of 1.
						sb.append("\"rS\":\"" + (inc.getMergedArea().getEndRow() - inc.getMergedArea().getBeginRow() + 1)+"\",");
						sb.append("\"cS\":\"" + (inc.getMergedArea().getEndCol() - inc.getMergedArea().getBeginCol() + 1)+"\",");
					} else {
						sb.append("\"rS\":\"1\",");sb.append("\"cS\":\"1\",");
					}
					/************************添加单元格属性信息************************************/
					if (expMap != null && expMap.get((byte) 40) != null && !"".equals(expMap.get((byte) 40))) {//值
						sb.append("\"vaE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 40))+"\",");
					} else if (inc.getValue() != null) {
						sb.append("\"va\":\"" + GetIReportJsonStr.escapeJson(inc.getValue())+"\",");
					} 
					if (expMap != null && expMap.get((byte) 49) != null && !"".equals(expMap.get((byte) 49))) {//格式
						sb.append("\"fmE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 49))+"\",");
					} else if (inc.getFormat() != null) {
						sb.append("\"fm\":\"" + GetIReportJsonStr.escapeJson(inc.getFormat())+"\",");
					}
					if (expMap != null && expMap.get((byte) 41) != null && !"".equals(expMap.get((byte) 41))) {//满足格式[式]后的显示值
						sb.append("\"dpE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 41))+"\",");
					} else if (inc.getDispValue() != null) {
						sb.append("\"dp\":\"" + GetIReportJsonStr.escapeJson(inc.getDispValue())+"\",");
					}
					// From here on, a plain key is always written when there is no expression,
					// whatever the getter returns.
					if (expMap != null && expMap.get((byte) 48) != null && !"".equals(expMap.get((byte) 48))) {//可见
						sb.append("\"vbE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 48))+"\",");
					} else {
						sb.append("\"vb\":\"" + inc.isVisible()+"\",");
					}
					
					if (expMap != null && expMap.get((byte) 50) != null && !"".equals(expMap.get((byte) 50))) {//行隐藏
						sb.append("\"rHE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 50))+"\",");
					} else {
						sb.append("\"rH\":\"" + inc.getRowHidden()+"\",");
					}
					
					if (expMap != null && expMap.get((byte) 51) != null && !"".equals(expMap.get((byte) 51))) {//列隐藏
						sb.append("\"cHE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 51))+"\",");
					}else{
						sb.append("\"cH\":\"" + inc.getColHidden()+"\",");
					}
					if (expMap != null && expMap.get((byte) 52) != null && !"".equals(expMap.get((byte) 52))) {//前景色
						// When a property is driven by an expression, a fixed placeholder is
						// written beside it instead of the cell's own value. Here -1 gives
						// "ffffff", and -16777216 (for the back colour below) gives "000000".
						sb.append("\"fC\":\"" + get16color(-1)+"\",");
						sb.append("\"fCE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 52))+"\",");
					} else {
						sb.append("\"fC\":\"" + get16color(inc.getForeColor())+"\",");
					}
					if (expMap != null && expMap.get((byte) 53) != null && !"".equals(expMap.get((byte) 53))) {//背景色
						sb.append("\"bC\":\"" + get16color(-16777216)+"\",");
						sb.append("\"bCE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 53))+"\",");
					} else {
						sb.append("\"bC\":\"" + get16color(inc.getBackColor())+"\",");
					}
					// An expression-driven key gets a fixed plain companion beside its …E key for
					// aj, tW, hA, vA, idt, fN, fS, b, i, ul, etd, tg, sWP, rBP, cBP, sp and mf. By
					// contrast, vb, rH, cH, lH, tH, h, vn, he, t and n write only the …E key.
					if (expMap != null && expMap.get((byte) 37) != null && !"".equals(expMap.get((byte) 37))) {//调整尺寸方式
						sb.append("\"aj\":\"49\",");
						sb.append("\"ajE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 37))+"\",");
					} else {
						sb.append("\"aj\":\"" + inc.getAdjustSizeMode()+"\",");
					}
					if (expMap != null && expMap.get((byte) 27) != null && !"".equals(expMap.get((byte) 27))) {//是否支持自动换行
						sb.append("\"tW\":\"" + false+"\",");
						sb.append("\"tWE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 27))+"\",");
					} else {
						sb.append("\"tW\":\"" + inc.getTextWrap()+"\",");
					}
					if (expMap != null && expMap.get((byte) 22) != null && !"".equals(expMap.get((byte) 22))) {//水平对齐
						sb.append("\"hA\":\"-47\",");
						sb.append("\"hAE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 22))+"\",");
					} else {
						sb.append("\"hA\":\"" + inc.getHAlign()+"\",");
					}
					if (expMap != null && expMap.get((byte) 23) != null && !"".equals(expMap.get((byte) 23))) {//垂直对齐
						sb.append("\"vA\":\"-31\",");
						sb.append("\"vAE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 23))+"\",");
					} else {
						sb.append("\"vA\":\"" + inc.getVAlign()+"\",");
					}
					if (expMap != null && expMap.get((byte) 42) != null && !"".equals(expMap.get((byte) 42))) {//缩进尺寸
						sb.append("\"idt\":\"" + 0.0f+"\",");
						sb.append("\"idtE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 42))+"\",");
					} else {
						sb.append("\"idt\":\"" + inc.getIndent()+"\",");
					}
					if (expMap != null && expMap.get((byte) 43) != null && !"".equals(expMap.get((byte) 43))) { // 字体名称
						sb.append("\"fN\":\"" + "Dialog"+"\",");
						sb.append("\"fNE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 43))+"\",");
					} else {
						// A null font name falls back to "Dialog", the same text used as the
						// companion when a font-name expression exists.
						String fontName=inc.getFontName()==null?"Dialog":""+inc.getFontName();
						sb.append("\"fN\":\"" + GetIReportJsonStr.escapeJson(fontName)+"\",");
					}
					
					if (expMap != null && expMap.get((byte) 44) != null && !"".equals(expMap.get((byte) 44))) { // 字体大小
						sb.append("\"fS\":\"" + "12"+"\",");
						sb.append("\"fSE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 44))+"\",");
					} else {
						sb.append("\"fS\":\"" + inc.getFontSize()+"\",");
					}
					if (expMap != null && expMap.get((byte) 45) != null && !"".equals(expMap.get((byte) 45))) { // 是否加粗
						sb.append("\"b\":\"" + false+"\",");
						sb.append("\"bE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 45))+"\",");
					} else {
						sb.append("\"b\":\"" + inc.isBold()+"\",");
					}

					if (expMap != null && expMap.get((byte) 46) != null && !"".equals(expMap.get((byte) 46))) { // 是否斜体
						sb.append("\"i\":\"" + false+"\",");
						sb.append("\"iE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 46))+"\",");
					} else {
						sb.append("\"i\":\"" + inc.isItalic()+"\",");
					}

					if (expMap != null && expMap.get((byte) 47) != null && !"".equals(expMap.get((byte) 47))) { // 是否有下划线
						sb.append("\"ul\":\"" + false+"\",");
						sb.append("\"ulE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 47))+"\",");
					} else {
						sb.append("\"ul\":\"" + inc.isUnderline()+"\",");
					}

					if (expMap != null && expMap.get((byte) 28) != null && !"".equals(expMap.get((byte) 28))) {// 扩展方式
						sb.append("\"etd\":\"16\",");
						sb.append("\"etdE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 28))+"\",");
					} else {
						sb.append("\"etd\":\"" + inc.getExtendMode()+"\",");
					}

					if (expMap != null && expMap.get((byte) 30) != null && !"".equals(expMap.get((byte) 30))) { // 左表头
						sb.append("\"lHE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 30))+"\",");
					} else {
						String leftHand = inc.getLeftHead() == null ? "" : "" + inc.getLeftHead();
						sb.append("\"lH\":\"" + GetIReportJsonStr.escapeJson(leftHand)+"\",");
					}
					if (expMap != null && expMap.get((byte) 31) != null && !"".equals(expMap.get((byte) 31))) { // 顶表头
						sb.append("\"tHE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 31))+"\",");
					} else {
						String topHand = inc.getTopHead() == null ? "" : "" + inc.getTopHead();
						sb.append("\"tH\":\"" + GetIReportJsonStr.escapeJson(topHand)+"\",");
					}
					if (expMap != null && expMap.get((byte) 54) != null && !"".equals(expMap.get((byte) 54))) { // 超链接
						sb.append("\"hE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 54))+"\",");
					} else {
						String href = inc.getHyperlink() == null ? "" : "" + inc.getHyperlink();
						sb.append("\"h\":\"" + GetIReportJsonStr.escapeJson(href)+"\",");
					}
					if (expMap != null && expMap.get((byte) 55) != null && !"".equals(expMap.get((byte) 55))) { // 超链接窗口
						sb.append("\"tg\":\"" + "_blank"+"\",");
						sb.append("\"tgE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 55))+"\",");
					} else {
						// A null hyperlink window falls back to "_blank"; the other null strings
						// in this block fall back to "".
						String target = inc.getHyperlinkWindow() == null ? "_blank" : "" + inc.getHyperlinkWindow();
						sb.append("\"tg\":\"" + GetIReportJsonStr.escapeJson(target)+"\",");
					}
					if (expMap != null && expMap.get((byte) 35) != null && !"".equals(expMap.get((byte) 35))) { // 是否分页拉伸
						sb.append("\"sWP\":\"" + false+"\",");
						sb.append("\"sWPE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 35))+"\",");
					} else {
						sb.append("\"sWP\":\"" + inc.isStretchWhenPaged()+"\",");
					}
					if (expMap != null && expMap.get((byte) 33) != null && !"".equals(expMap.get((byte) 33))) { // 行分页
						sb.append("\"rBP\":\"" + false+"\",");
						sb.append("\"rBPE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 33))+"\",");
					} else {
						sb.append("\"rBP\":\"" + inc.getBreakPageAfterRow()+"\",");
					}
					if (expMap != null && expMap.get((byte) 34) != null && !"".equals(expMap.get((byte) 34))) { // 列分页
						sb.append("\"cBP\":\"" + false+"\",");
						sb.append("\"cBPE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 34))+"\",");
					} else {
						sb.append("\"cBP\":\"" + inc.getBreakPageAfterCol()+"\",");
					}
					if (expMap != null && expMap.get((byte) 32) != null && !"".equals(expMap.get((byte) 32))) { // 是否可分割
						sb.append("\"sp\":\"" + false+"\",");
						sb.append("\"spE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 32))+"\",");
					} else {
						sb.append("\"sp\":\"" + inc.canSplitted()+"\",");
					}
					
					if (expMap != null && expMap.get((byte) 56) != null && !"".equals(expMap.get((byte) 56))) { // 格子变量名
						sb.append("\"vnE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 56))+"\",");
					} else {
						String varname = inc.getVarName() == null ? "" : "" + inc.getVarName();
						sb.append("\"vn\":\"" + GetIReportJsonStr.escapeJson(varname)+"\",");
					}
					
					String htmlEvent = "";
					if (expMap != null && expMap.get((byte) 83) != null && !"".equals(expMap.get((byte) 83))) { // HTML自定义事件
						// heE takes the expression's toString form, while he takes getHTMLEvent's
						// result directly, with no null fallback.
						htmlEvent=expMap.get((byte) 83).toString();
						sb.append("\"heE\":\"" + GetIReportJsonStr.escapeJson(htmlEvent)+"\",");
					} else {
						htmlEvent=inc.getHTMLEvent();
						sb.append("\"he\":\"" + GetIReportJsonStr.escapeJson(htmlEvent)+"\",");
					}
					if (expMap != null && expMap.get((byte) 57) != null && !"".equals(expMap.get((byte) 57))) { // 提示信息
						sb.append("\"tE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 57))+"\",");
					} else {
						String tip = inc.getTip() == null ? "" : "" + inc.getTip();
						sb.append("\"t\":\"" + GetIReportJsonStr.escapeJson(tip)+"\",");
					}
					if (expMap != null && expMap.get((byte) 81) != null && !"".equals(expMap.get((byte) 81))) { // 注释
						sb.append("\"nE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 81))+"\",");
					} else {
						String notes = inc.getNotes() == null ? "" : "" + inc.getNotes();
						sb.append("\"n\":\"" + GetIReportJsonStr.escapeJson(notes)+"\",");
					}

					if (expMap != null && expMap.get((byte) 80) != null && !"".equals(expMap.get((byte) 80))) { // 是否修改
						sb.append("\"mf\":\"" + false+"\",");
						sb.append("\"mfE\":\"" + GetIReportJsonStr.escapeJson(expMap.get((byte) 80))+"\",");
						
					} else {
						sb.append("\"mf\":\"" + inc.getModified()+"\",");
					}
					
					// Border colours, styles and widths are each packed into one comma-separated
					// string in the order TB, LB, BB, RB, so a reader must split on commas and
					// keep that order. Colours go through get16color like the other colours.
					sb.append("\"bdC\":\""+get16color(inc.getTBColor())+","+get16color(inc.getLBColor())+","+get16color(inc.getBBColor())+","+get16color(inc.getRBColor())+"\",");
					sb.append("\"bdT\":\""+inc.getTBStyle()+","+inc.getLBStyle()+","+inc.getBBStyle()+","+inc.getRBStyle()+"\",");
					sb.append("\"bdW\":\""+inc.getTBWidth()+","+inc.getLBWidth()+","+inc.getBBWidth()+","+inc.getRBWidth()+"\",");
					
					int diagonalColor = inc.getDiagonalColor();
					byte diagonalStyle = inc.getDiagonalStyle();
					float diagonalWidth = inc.getDiagonalWidth();
					sb.append("\"dC\":\""+get16color(diagonalColor)+"\",");
					sb.append("\"dS\":\""+diagonalStyle+"\",");
					sb.append("\"dW\":\""+diagonalWidth+"\",");
					// dT is the last regular key and has no trailing comma, so the extra vlu key
					// for cell type -62 supplies its own leading comma.
					sb.append("\"dT\":\""+inc.getCellType()+"\"");
					// 统计图单元格
					if(inc.getCellType() == -62){
						sb.append(",");
						sb.append("\"vlu\":\"\"");
					}
				}
				sb.append("}");//每一列结束 如果不是一行最后一列，则在末尾加,
				// Commas between cells come from comparing i with the column count, so the last
				// cell in a row gets none. Commas between rows, by contrast, are always appended,
				// and the final one is trimmed after the loop.
				if(i!=ireport.getColCount()){
					sb.append(",");
				}
			}
			sb.append("]},");//每一行结束 如果不是最后一行，则在末尾加,
		}
		String result = sb.toString();
		// A page with no rows leaves result empty, and nothing is trimmed.
		if(result.endsWith(",")){
			result = result.substring(0,result.length()-1);
		}
		return result;
	}
	
	/**
	 * 向xml中添加“单元格”信息
	 * @param row
	 * @param obj
	 * @param i
	 * @param j
	 */
	private static void addCell(Element row, Object obj, short i, int j) {
		// Appends a "cell" element to row for column i and row j. Unlike the JSON, each
		// expression-backed property writes both its plain attribute and its _exp partner, with
		// _exp empty when there is no expression, so non-blank cells carry a fixed attribute set.
		// A blank position gets only rowPos, colPos and blankCell before the early return.
		Element cell = row.addElement("cell");
		INormalCell inc = null;
		
		if (obj instanceof ReportDefine) {
			inc = ((ReportDefine) obj).getCell(j, i);
		} else if (obj instanceof ExtCellSet) {
			inc = ((ExtCellSet) obj).getCell(j, i);
		}
		cell.addAttribute("rowPos", "" + j);
		cell.addAttribute("colPos", "" + i);
		if (inc == null) {
			cell.addAttribute("blankCell", "true");// 空白单元格
			return;
		} else {
			cell.addAttribute("blankCell", "false");
		}
		IByteMap expMap = inc.getExpMap();
		// 合并属性
		if (inc.getMergedArea() != null) {
			cell.addAttribute("rowSpan", "" + (inc.getMergedArea().getEndRow() - inc.getMergedArea().getBeginRow() + 1));
			cell.addAttribute("colSpan", "" + (inc.getMergedArea().getEndCol() - inc.getMergedArea().getBeginCol() + 1));
		} else {
			cell.addAttribute("rowSpan", "1");
			cell.addAttribute("colSpan", "1");
		}
		/************************添加单元格属性信息************************************/
		if (expMap != null && expMap.get((byte) 40) != null && !"".equals(expMap.get((byte) 40))) {
			// With an expression, the plain value is blanked and the expression's string form goes
			// into value_exp. Without one, a null value becomes "".
			cell.addAttribute("value", "");
			cell.addAttribute("value_exp", "" + expMap.get((byte) 40));
		} else {
			cell.addAttribute("value", inc.getValue() == null ? "" : "" + inc.getValue());
			cell.addAttribute("value_exp", "");
		}
		if (expMap != null && expMap.get((byte) 49) != null && !"".equals(expMap.get((byte) 49))) {
			cell.addAttribute("format", "");
			cell.addAttribute("format_exp", "" + expMap.get((byte) 49));
		} else {
			cell.addAttribute("format", inc.getFormat() == null ? "" : "" + inc.getFormat());
			cell.addAttribute("format_exp", "");
		}
		if (expMap != null && expMap.get((byte) 41) != null && !"".equals(expMap.get((byte) 41))) {
			cell.addAttribute("display", "");
			cell.addAttribute("display_exp", "" + expMap.get((byte) 41));
		} else {
			cell.addAttribute("display", inc.getDispValue() == null ? "" : "" + inc.getDispValue());
			cell.addAttribute("display_exp", "");
		}
		if (expMap != null && expMap.get((byte) 48) != null && !"".equals(expMap.get((byte) 48))) {
			cell.addAttribute("visible", "");
			cell.addAttribute("visible_exp", "" + expMap.get((byte) 48));
		} else {
			cell.addAttribute("visible", "" + inc.isVisible());
			cell.addAttribute("visible_exp", "");
		}
		
		if (expMap != null && expMap.get((byte) 50) != null && !"".equals(expMap.get((byte) 50))) {
			cell.addAttribute("rowHidden", "");
			cell.addAttribute("rowHidden_exp", "" + expMap.get((byte) 50));
		} else {
			cell.addAttribute("rowHidden", "" + inc.getRowHidden());
			cell.addAttribute("rowHidden_exp", "");
		}
		
		if (expMap != null && expMap.get((byte) 51) != null && !"".equals(expMap.get((byte) 51))) {
			cell.addAttribute("colHidden", "");
			cell.addAttribute("colHidden_exp", "" + expMap.get((byte) 51));
		}else{
			cell.addAttribute("colHidden", "" + inc.getColHidden());
			cell.addAttribute("colHidden_exp", "");
		}
		if (expMap != null && expMap.get((byte) 52) != null && !"".equals(expMap.get((byte) 52))) {
			// The colour, size-mode, alignment, indent, font and flag companions match the ones
			// buildRowsJson writes, so the XML and JSON forms agree.
			cell.addAttribute("foreColor", get16color(-1));
			cell.addAttribute("foreColor_exp", "" + expMap.get((byte) 52));
		} else {
			cell.addAttribute("foreColor", get16color(inc.getForeColor()));
			cell.addAttribute("foreColor_exp", "");
		}
		if (expMap != null && expMap.get((byte) 53) != null && !"".equals(expMap.get((byte) 53))) {
			cell.addAttribute("backColor", get16color(-16777216));
			cell.addAttribute("backColor_exp", "" + expMap.get((byte) 53));
		} else {
			cell.addAttribute("backColor", get16color(inc.getBackColor()));
			cell.addAttribute("backColor_exp", "");
		}
		if (expMap != null && expMap.get((byte) 37) != null && !"".equals(expMap.get((byte) 37))) {
			cell.addAttribute("adjust", "49");
			cell.addAttribute("adjust_exp", "" + expMap.get((byte) 37));
		} else {
			cell.addAttribute("adjust", "" + inc.getAdjustSizeMode());
			cell.addAttribute("adjust_exp", "");
		}
		if (expMap != null && expMap.get((byte) 27) != null && !"".equals(expMap.get((byte) 27))) {
			cell.addAttribute("textWrap", "" + false);
			cell.addAttribute("textWrap_exp", "" + expMap.get((byte) 27));
		} else {
			cell.addAttribute("textWrap", "" + inc.getTextWrap());
			cell.addAttribute("textWrap_exp", "");
		}
		if (expMap != null && expMap.get((byte) 22) != null && !"".equals(expMap.get((byte) 22))) {
			cell.addAttribute("hAlign", "-47");
			cell.addAttribute("hAlign_exp", "" + expMap.get((byte) 22));
		} else {
			cell.addAttribute("hAlign", "" + inc.getHAlign());
			cell.addAttribute("hAlign_exp", "");
		}
		if (expMap != null && expMap.get((byte) 23) != null && !"".equals(expMap.get((byte) 23))) {
			cell.addAttribute("vAlign", "-31");
			cell.addAttribute("vAlign_exp", "" + expMap.get((byte) 23));
		} else {
			cell.addAttribute("vAlign", "" + inc.getVAlign());
			cell.addAttribute("vAlign_exp", "");
		}
		if (expMap != null && expMap.get((byte) 42) != null && !"".equals(expMap.get((byte) 42))) {
			cell.addAttribute("indent", "" + 0.0f);
			cell.addAttribute("indent_exp", "" + expMap.get((byte) 42));
		} else {
			cell.addAttribute("indent", "" + inc.getIndent());
			cell.addAttribute("indent_exp", "");
		}
		if (expMap != null && expMap.get((byte) 43) != null && !"".equals(expMap.get((byte) 43))) { // 字体名称
			cell.addAttribute("fontName", "Dialog");
			cell.addAttribute("fontName_exp", "" + expMap.get((byte) 43));
		} else {
			cell.addAttribute("fontName", inc.getFontName() == null ? "Dialog" : "" + inc.getFontName());
			cell.addAttribute("fontName_exp", "");
		}
		if (expMap != null && expMap.get((byte) 44) != null && !"".equals(expMap.get((byte) 44))) { // 字体大小
			cell.addAttribute("fontSize", "12");
			cell.addAttribute("fontSize_exp", "" + expMap.get((byte) 44));
		} else {
			cell.addAttribute("fontSize", "" + inc.getFontSize());
			cell.addAttribute("fontSize_exp", "");
		}
		if (expMap != null && expMap.get((byte) 45) != null && !"".equals(expMap.get((byte) 45))) { // 是否加粗
			cell.addAttribute("bold", "" + false);
			cell.addAttribute("bold_exp", "" + expMap.get((byte) 45));
		} else {
			cell.addAttribute("bold", "" + inc.isBold());
			cell.addAttribute("bold_exp", "");
		}

		if (expMap != null && expMap.get((byte) 46) != null && !"".equals(expMap.get((byte) 46))) { // 是否斜体
			cell.addAttribute("italic", "" + false);
			cell.addAttribute("italic_exp", "" + expMap.get((byte) 46));
		} else {
			cell.addAttribute("italic", "" + inc.isItalic());
			cell.addAttribute("italic_exp", "");
		}

		if (expMap != null && expMap.get((byte) 47) != null && !"".equals(expMap.get((byte) 47))) { // 是否有下划线
			cell.addAttribute("underline", "" + false);
			// This pair is named underlineExp rather than underline_exp, so readers of this XML
			// must match that spelling.
			cell.addAttribute("underlineExp", "" + expMap.get((byte) 47));
		} else {
			cell.addAttribute("underline", "" + inc.isUnderline());
			cell.addAttribute("underlineExp", "");
		}

		if (expMap != null && expMap.get((byte) 28) != null && !"".equals(expMap.get((byte) 28))) {// 扩展方式
			cell.addAttribute("extend", "16");
			cell.addAttribute("extend_exp", "" + expMap.get((byte) 28));
		} else {
			cell.addAttribute("extend", "" + inc.getExtendMode());
			cell.addAttribute("extend_exp", "");
		}

		if (expMap != null && expMap.get((byte) 30) != null && !"".equals(expMap.get((byte) 30))) { // 左表头
			cell.addAttribute("leftHead", "");
			cell.addAttribute("leftHead_exp", "" + expMap.get((byte) 30));
		} else {
			cell.addAttribute("leftHead", inc.getLeftHead() == null ? "" : "" + inc.getLeftHead());
			cell.addAttribute("leftHead_exp", "");
		}
		if (expMap != null && expMap.get((byte) 31) != null && !"".equals(expMap.get((byte) 31))) { // 顶表头
			cell.addAttribute("topHead", "");
			cell.addAttribute("topHead_exp", "" + expMap.get((byte) 31));
		} else {
			cell.addAttribute("topHead", inc.getTopHead() == null ? "" : "" + inc.getTopHead());
			cell.addAttribute("topHead_exp", "");
		}
		if (expMap != null && expMap.get((byte) 54) != null && !"".equals(expMap.get((byte) 54))) { // 超链接
			// The hyperlink attributes are spelled herf and herf_exp, and readers must use those
			// names.
			cell.addAttribute("herf", "");
			cell.addAttribute("herf_exp", "" + expMap.get((byte) 54));
		} else {
			cell.addAttribute("herf", inc.getHyperlink() == null ? "" : "" + inc.getHyperlink());
			cell.addAttribute("herf_exp", "");
		}
		if (expMap != null && expMap.get((byte) 55) != null && !"".equals(expMap.get((byte) 55))) { // 超链接窗口
			cell.addAttribute("target", "_blank");
			cell.addAttribute("target_exp", "" + expMap.get((byte) 55));
		} else {
			cell.addAttribute("target", inc.getHyperlinkWindow() == null ? "_blank" : "" + inc.getHyperlinkWindow());
			cell.addAttribute("target_exp", "");
		}
		if (expMap != null && expMap.get((byte) 35) != null && !"".equals(expMap.get((byte) 35))) { // 是否分页拉伸
			cell.addAttribute("stretchWhenPaged", "" + false);
			cell.addAttribute("stretchWhenPaged_exp", "" + expMap.get((byte) 35));
		} else {
			cell.addAttribute("stretchWhenPaged", "" + inc.isStretchWhenPaged());
			cell.addAttribute("stretchWhenPaged_exp", "");
		}
		if (expMap != null && expMap.get((byte) 33) != null && !"".equals(expMap.get((byte) 33))) { // 行分页
			cell.addAttribute("rowBreakPage", "" + false);
			cell.addAttribute("rowBreakPage_exp", "" + expMap.get((byte) 33));
		} else {
			cell.addAttribute("rowBreakPage", "" + inc.getBreakPageAfterRow());
			cell.addAttribute("rowBreakPage_exp", "");
		}
		if (expMap != null && expMap.get((byte) 34) != null && !"".equals(expMap.get((byte) 34))) { // 列分页
			cell.addAttribute("colBreakPage", "" + false);
			cell.addAttribute("colBreakPage_exp", "" + expMap.get((byte) 34));
		} else {
			cell.addAttribute("colBreakPage", "" + inc.getBreakPageAfterCol());
			cell.addAttribute("colBreakPage_exp", "");
		}
		if (expMap != null && expMap.get((byte) 32) != null && !"".equals(expMap.get((byte) 32))) { // 是否可分割
			cell.addAttribute("splitted", "" + false);
			cell.addAttribute("splitted_exp", "" + expMap.get((byte) 32));
		} else {
			cell.addAttribute("splitted", "" + inc.canSplitted());
			cell.addAttribute("splitted_exp", "");
		}
		
		if (expMap != null && expMap.get((byte) 56) != null && !"".equals(expMap.get((byte) 56))) { // 格子变量名
			cell.addAttribute("varname", "");
			cell.addAttribute("varname_exp", "" + expMap.get((byte) 56));
		} else {
			cell.addAttribute("varname", inc.getVarName() == null ? "" : "" + inc.getVarName());
			cell.addAttribute("varname_exp", "");
		}
		
		String htmlEvent = "";
		if (expMap != null && expMap.get((byte) 83) != null && !"".equals(expMap.get((byte) 83))) { // HTML自定义事件
			htmlEvent=expMap.get((byte) 83).toString();
			cell.addAttribute("htmlevent", "");
			cell.addAttribute("htmlevent_exp", htmlEvent);
		} else {
			htmlEvent=inc.getHTMLEvent();
			cell.addAttribute("htmlevent", htmlEvent);
			cell.addAttribute("htmlevent_exp", "");
		}
		
		if (expMap != null && expMap.get((byte) 57) != null && !"".equals(expMap.get((byte) 57))) { // 提示信息
			cell.addAttribute("tip", "");
			cell.addAttribute("tip_exp", "" + expMap.get((byte) 57));
		} else {
			cell.addAttribute("tip", inc.getTip() == null ? "" : "" + inc.getTip());
			cell.addAttribute("tip_exp", "");
		}
		if (expMap != null && expMap.get((byte) 81) != null && !"".equals(expMap.get((byte) 81))) { // 注释
			cell.addAttribute("notes", "");
			cell.addAttribute("notes_exp", "" + expMap.get((byte) 81));
		} else {
			cell.addAttribute("notes", inc.getNotes() == null ? "" : "" + inc.getNotes());
			cell.addAttribute("notes_exp", "");
		}

		if (expMap != null && expMap.get((byte) 80) != null && !"".equals(expMap.get((byte) 80))) { // 是否修改
			cell.addAttribute("modified", "" + false);
			cell.addAttribute("modified_exp", "" + expMap.get((byte) 80));
		} else {
			cell.addAttribute("modified", "" + inc.getModified());
			cell.addAttribute("modified_exp", "");
		}
		cell.addAttribute("borderColor", get16color(inc.getTBColor())+","+get16color(inc.getLBColor())+","+get16color(inc.getBBColor())+","+get16color(inc.getRBColor()));
		cell.addAttribute("borderType", inc.getTBStyle()+","+inc.getLBStyle()+","+inc.getBBStyle()+","+inc.getRBStyle());
		cell.addAttribute("borderWidth", inc.getTBWidth()+","+inc.getLBWidth()+","+inc.getBBWidth()+","+inc.getRBWidth());
		int diagonalColor = inc.getDiagonalColor();
		byte diagonalStyle = inc.getDiagonalStyle();
		float diagonalWidth = inc.getDiagonalWidth();
		cell.addAttribute("diagonalColor", get16color(diagonalColor));
		cell.addAttribute("diagonalStyle", ""+diagonalStyle);
		cell.addAttribute("diagonalWidth", ""+diagonalWidth);
		cell.addAttribute("dataType", inc.getCellType()+"");
		// 统计图单元格
		if(inc.getCellType() == -62){
			// dom4j's addAttribute replaces an existing attribute with the same name, so for cell
			// type -62 the value written earlier becomes an empty string.
			cell.addAttribute("value", "");
		}
	}
	
	/**
	 * Evaluates exp with the report engine's Expression, using a new Context each time. When exp
	 * contains '+', it is split on every plus sign, each part is evaluated on its own, and the
	 * results' string forms are concatenated; so "a+b" yields the text of a followed by the text
	 * of b, not their sum. If any evaluation throws an Exception, exp is returned unchanged, even
	 * when earlier parts succeeded.
	 */
	public static Object calculate(String exp){
		Object result = null;
		String[] expArr = null;
		boolean flag = false;
		Expression expression=null;
		StringBuffer sb = new StringBuffer();
		if(exp.indexOf("+")!=-1){
			// The character class [+] matches a literal plus, because a bare + is a regex
			// quantifier.
			expArr = exp.split("[+]");
			flag = true;
		}
		try {
			if(!flag){
				expression = new Expression(new Context(),exp);
				// Without a '+', the result has whatever type Expression.calculate returns; only
				// the split path always returns a String.
				result = expression.calculate(new Context(), false);
			}else{
				for(int i = 0; i < expArr.length; i++){
					expression = new Expression(new Context(),expArr[i]); 
					result = expression.calculate(new Context(), false); 
					// StringBuffer.append(Object) writes "null" when a part's result is null.
					sb.append(result);
				}
				result = sb.toString();
			}
		} catch (Exception e) {
			result = exp;
		}
		return result;
	}
	
	/**
	 * Adds one "handler" element per ';'-separated piece of the cell's HTML event string, each
	 * filled in by setHandler. String.split drops trailing empty strings, so "onclick=f(1);"
	 * yields a single handler. An empty piece in the middle, as in "a;;b", reaches getEventName,
	 * where substring(0, -1) throws StringIndexOutOfBoundsException. getHTMLEvent must not return
	 * null, or indexOf throws.
	 */
	private static void addHandlers(Element cell, INormalCell inc){
			String event = inc.getHTMLEvent();
			//多个事件以;分隔，逐个处理
				if(event.indexOf(";")!=-1){
					String[] eventArr = event.split(";");
					for(int i = 0; eventArr != null&& i<eventArr.length; i++){//每个事件
						  Element handler = cell.addElement("handler");
						  String currFunction = eventArr[i];
						  setHandler(handler, currFunction);
					}
				}else{
					Element handler = cell.addElement("handler");
					   String currFunction = event;
					   setHandler(handler, currFunction);
				}
	}
	
	/**
	 * type is always the fixed text "MouseEvent". event, function and params each come from a
	 * helper that returns "" when its pattern does not match.
	 */
	private static void setHandler(Element handler, String currFunction){
		handler.addAttribute("event", getEventName(currFunction));
		   handler.addAttribute("type", "MouseEvent");
		   handler.addAttribute("function", getFunctionName(currFunction));
		   handler.addAttribute("params", getEventParams(currFunction));
	}
	
/********************获取方法名和参数名*****************/	
	private static String getEventName(String handlerCall){
		// Takes the text before the last '=' and keeps it only if it is one non-digit character
		// followed by at least one letter, digit, '_' or '$'. "onclick=doIt(1)" gives "onclick".
		// "onclick=f(a=1)" is cut at the inner '=' to "onclick=f(a", which fails and gives "". A
		// one-letter name also fails. With no '=', substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		String regexp_event = "^\\D[a-z0-9A-Z_$]+$";
		Pattern pattern = Pattern.compile(regexp_event);
		String event = handlerCall.substring(0,handlerCall.lastIndexOf("="));
		Matcher matcher = pattern.matcher(event);
		if (matcher.matches()) {
			return event;
		} else {
			return "";
		}
	}
	/**
	 * Takes the text between the first '(' and the last ')' and returns it only if the whole text
	 * matches one of three alternatives: repeated double-quoted words, repeated single-quoted
	 * words, or repeated numbers, optionally quoted, ending in an optional comma. "f(1)" gives "1"
	 * and "f('ab')" gives "'ab'". "f(1,2)" gives "", because a comma may only come last. With no
	 * ')', substring throws.
	 */
	private static String getEventParams(String handlerCall){
		String regexp_param = "(\"\\D[a-z0-9A-Z_$]*\")*|('?\\D[a-z0-9A-Z_$]*')*|(([\"|']?\\d+)[\"|']?)*,?$";
		Pattern pattern = Pattern.compile(regexp_param);
		String params = handlerCall.substring(handlerCall.indexOf("(")+1,handlerCall.lastIndexOf(")"));
		Matcher matcher = pattern.matcher(params);
		if (matcher.matches()) {
			return params;
		} else {
			return "";
		}
	}
	/**
	 * Takes the text after the first '=' up to and including the last ')'. It then checks that
	 * this text starts with an optional quote or '|' and at least one identifier character, and
	 * returns the part before the last '(' with one leading quote removed. "onclick=\"doIt(1)\""
	 * is cut to "\"doIt(1)" and gives "doIt"; "onclick=doIt(1)" also gives "doIt". A space right
	 * after '=' gives "".
	 */
	private static String getFunctionName(String handlerCall){
		String regexp_function = "^[\"|']?[a-z0-9A-Z_$]+(.*)[\"|']?$";
		Pattern pattern = Pattern.compile(regexp_function);
		String function = handlerCall.substring(handlerCall.indexOf("=")+1,handlerCall.lastIndexOf(")")+1);
		Matcher matcher = pattern.matcher(function);
		if (matcher.matches()) {
			if(function.indexOf("\"")==0||function.indexOf("'")==0)
				return function.substring(1,function.lastIndexOf("("));
			else
				return function.substring(0,function.lastIndexOf("("));
		} else {
			return "";
		}
	}
}
