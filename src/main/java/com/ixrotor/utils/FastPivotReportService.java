/*
 * Supplies the group-cross report front end with configuration values, expression validation,
 * temporary report files, dataset field lists and report configurations. Many getters read a
 * property through ReadConfInfo: getAutoSaveDelay falls back to 3, and the session-expired and
 * drill getters return an empty string if the read throws. Expression checking runs calcTargetExp,
 * which evaluates the expression against sample parameter values and then calls
 * expressionHasZeroDivisor, which splits out divisor texts for divisorsHaveZero. Instance methods
 * share the function file name and application path fields, and removeCQconfig calls
 * isInsideAppPath before deleting.
 */
package com.ixrotor.utils;

import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.report4.model.ReportDefine2;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.appalone.impl.FastGetDataset;
import com.ixrotor.appalone.impl.PivotGetDataset;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.flexdesigner.FormularUtil;
import com.ixrotor.mdajava.dao.MDAUtils;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.show.domain.ReportConfig;
import com.ixrotor.show.domain.ReportConfigManager;
import com.ixrotor.tip.TipFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 分组交叉报表工具
 */
public class FastPivotReportService {
	/**
	 * 获取提示信息
	 * @return 
	 */
	public static String getMaxCellWarnInfo(){
		return TipFactory.getTips().query("分组交叉最大单元格警告信息").getContent();
	}
	/**
	 * 获取最大单元个数
	 * @return maxNumber
	 */
	public static int getMaxCellWarnNum(){
		return MaxCellWarn.getMaxCellWarnNum();
	}
	/**
	 * 获取自动暂存的时间延迟
	 * @return result
	 */
	public static int getAutoSaveDelay() {
		int result = 0;
		try {
			// Integer.parseInt throws on a missing (null) or non-numeric property, so any such
			// value yields the default of 3.
			result = Integer.parseInt(ReadConfInfo.getPropery("conf_autoSaveDelay"));
		} catch (Exception e) {
			result = 3;
		}
		return result;
	}
	/**
	 * 获取分组交叉报表的存放路径
	 * @return String
	 */
	public static String getFastRaqPathForDrill() {
		return NGRPathUtils.getFastReportRaqFilePath();
	}
	/**
	 * 计算指标表达式
	 * @param xml
	 * @param targetExp
	 * @return result
	 */
	public static String calcTargetExp(Document xml, String targetExp, String dataSet, String dataSources) {
		// "1" signals a valid expression; any other returned value is a message for the user.
		String result = "1";
		Element root = xml.getDocumentElement();
		NodeList columns = root.getChildNodes();
		Context ctx = new Context();
		if (columns != null)
			for (int i = 0; i < columns.getLength(); i++) {
				Node column = columns.item(i);
				if (column.getNodeType() == Node.ELEMENT_NODE) {
					String data = column.getAttributes().getNamedItem("data").getNodeValue();
					String type = column.getAttributes().getNamedItem("type").getNodeValue();
					if ("1".equals(type))
						ctx.setParamValue(data, Integer.valueOf(0));
					else if ("5".equals(type) || "6".equals(type) || "7".equals(type))
						ctx.setParamValue(data, Double.valueOf(1.1));
					else if ("8".equals(type))
						ctx.setParamValue(data, "1900-01-01");
					else if ("9".equals(type))
						ctx.setParamValue(data, "12:00:01");
					else if ("10".equals(type))
						ctx.setParamValue(data, "1900-01-01 12:00:01");
					else
						ctx.setParamValue(data, "string");
				}
			}

		// Example: "a||b" becomes "a+b" before parsing.
		targetExp = targetExp.replaceAll("\\|\\|", "+");
		Expression paramTrueValue = new Expression(ctx, targetExp);
		try {
			// The computed value is discarded; evaluation only checks that the expression parses
			// and computes with the sample values, and any exception becomes the syntax error
			// message.
			Variant2.getValue(paramTrueValue.calculate(ctx, false), false, false);
			if (expressionHasZeroDivisor(targetExp, dataSet, dataSources))
				result = "表达式校验失败，除数不能为0";
		} catch (Exception e) {
			result = "指标表达式书写有误!";
		}
		return result;
	}
	/**
	 * 提取表达式中的除数并检查是否为0
	 * @param targetExp
	 * @param dataSet
	 * @param dataSources
	 * @return isHasZero
	 */
	private static boolean expressionHasZeroDivisor(String targetExp, String dataSet, String dataSources) {
		List<String> divisorList = new ArrayList();
		// Every piece after the first slash starts with a divisor. Example: "x/(a+b)*c" gives the
		// piece "(a+b)*c"; its brackets balance, so the text between the first and last bracket,
		// "a+b", is taken. For "x/y+1" each operator and space becomes # and "y", before the first
		// #, is taken. A bracketed piece with unbalanced brackets is skipped.
		String[] expArray = targetExp.split("/");
		if (expArray.length > 1) {
			for (int i = 1; i < expArray.length; i++) {
				String str = expArray[i];
				if (str.indexOf("(") == 0) {
					if (countOccurrences(str, "(") != countOccurrences(str, ")"))
						continue;
					str = str.substring(1, str.lastIndexOf(")"));
				} else {
					String[] dest = { "+", "-", "*", "/", "%", "<", ">", "=", "*", "(", ")", " " };
					for (int j = 0; j < dest.length; j++) {
						str = str.replace(dest[j], "#");
					}
					if (str.indexOf("#") != -1)
						str = str.substring(0, str.indexOf("#"));
				}
				divisorList.add(str);
			}
		}
		return divisorsHaveZero(divisorList, dataSet, dataSources);
	}
	/**
	 * 判断除数中是否含0，当前始终返回false
	 * @param divisorList
	 * @param dataSet
	 * @param dataSources
	 * @return hasZero
	 */
	private static boolean divisorsHaveZero(List<String> divisorList, String dataSet, String dataSources) {
		return false;
	}
	/**
	 * 判断字符串是否为数字
	 * @param str
	 * @return flag
	 */
	private static boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("-?[0-9]+.?[0-9]+|[0-9]*");
		return pattern.matcher(str).matches();
	}
	/**
	 * 统计子串出现的次数
	 * @param text
	 * @param sub
	 * @return count
	 */
	private static int countOccurrences(String text, String sub) {
		int count = 0;
		int start = 0;
		// Matches are counted without overlap because the search resumes after each match: "aaa"
		// holds "aa" once.
		while ((start = text.indexOf(sub, start)) >= 0) {
			start += sub.length();
			count++;
		}
		return count;
	}
	/**
	 * 无数据集时保存临时报表
	 * @param flag
	 * @param resID
	 * @param reportPath
	 * @return result
	 */
	public static String saveTempReport(String flag, String resID, String reportPath) {
		String result = "1";
		// Any flag other than "n_o_n_e_dataSet" returns "1" without writing a file.
		if (!("n_o_n_e_dataSet".equals(flag))) {
			return result;
		}

		IDataWriter idw = null;
		OutputStream os = null;
		try {
			// A one-cell report whose only cell holds the temporary-report tip text is written to
			// reportPath + resID + ".raq", e.g. "/r/" and "abc" give "/r/abc.raq".
			ReportDefine2 rd2 = new ReportDefine2(1, 1);
			INormalCell inc = rd2.getCell(1,(short) 1);
			inc.setAdjustSizeMode((byte)48);
			inc.setValue(TipFactory.getTips().query("分组交叉临时报表提示信息").getContent());
			idw = IOManagerUtils.getWriter();
			os = idw.getOutputStream(reportPath + resID + ".raq");
			ReportUtils.write(os, rd2);
		} catch (Exception e) {
			// The finally block still closes the stream and then the writer after this early
			// return.
			result = "0";
			return result;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (idw != null) {
				idw.close();
			}
		}
		return result;
	}
	/**
	 * 获取调试模式的开关状态
	 * @return debugMode
	 */
	public static int getDebugMode(){
		return DebugMode.getDebugMode();
	}

	/**
	 * 获取是否显示顶部LOGO
	 * @return result
	 */
	public static String isShowTopLogo(){
		return ReadConfInfo.getPropery("conf_showTopLogo");
	}
	/**
	 * 获取鼠标滚动计时配置
	 * @return result
	 */
	public static String getMouseScrollTimer(){
		return ReadConfInfo.getPropery("conf_mouseScrollTimer");
	}
	/**
	 * 是否显示打印线
	 * @return result
	 */
	public static String isShowPrintLine(){
		return ReadConfInfo.getPropery("conf_showPrintLine");
	}
	/**
	 * 获取轴的组数
	 * @return result
	 */
	public static int getCateNumber(){
		// Unlike getAutoSaveDelay, this getter and the conf_savedDirectly and conf_seryNumber
		// getters have no fallback, so a missing or non-numeric property throws
		// NumberFormatException.
		return Integer.parseInt(ReadConfInfo.getPropery("conf_cateNumber"));
	}
	/**
	 * 是否直接保存
	 * @return result
	 */
	public static int getSavedDirectlyFlag(){
		return Integer.parseInt(ReadConfInfo.getPropery("conf_savedDirectly"));
	}
	/**
	 * 获取系列的组数
	 * @return result
	 */
	public static int getSeryNumber(){
		return Integer.parseInt(ReadConfInfo.getPropery("conf_seryNumber"));
	}
	/**
	 * 授权握手
	 * @return result
	 */
	public static int authororizationShake(int key) {
		return AuthorizationUtils.shake(key);
	}
	/**
	 * 权限校验
	 * @return result
	 */
	public static int authororizationCheck(int key,byte funcID){
		return AuthorizationUtils.check(key, funcID);
	}
	/**
	 * 函数定义文件名及应用物理路径
	 */
	private String funcsFileName = "functions.xml";
	/**
	 * Computed once per instance at construction; initSortFuncs and initTreeFuncs both pass it to
	 * FormularUtil with funcsFileName.
	 */
	private String appPhysicalPath = PathUtils.getAppPhyPath();
	/**
	 * 初始化排序函数
	 * @return String
	 */
	public String initSortFuncs(){
		return FormularUtil.getFuncsStrByType2("FastPivot", funcsFileName, appPhysicalPath);
	}
	/**
	 * 初始化树形函数
	 * @return String
	 */
	public String initTreeFuncs(){
		return FormularUtil.getFuncsStr("FastPivot", funcsFileName, appPhysicalPath);
	}

	/**
	 * 获取维表的标签
	 * @return String 
	 */
	public static List getFieldLabelData(String ttt){
		  return MDAUtils.getFieldLabelData();
	}
	/**
	 * 会话过期跳转的页面
	 * @return String 
	 */
	public static String getSessionExpiredPath(){
		String result = "";
		try{
			result = ReadConfInfo.getPropery("conf_sessionExpired");
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 是否支持下钻，上卷，布局
	 * @return String 
	 */
	public String getAllowDrill(){
		String result = "";
		try{
			result = ReadConfInfo.getPropery("conf_allowDrill");
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 删除CQsql的配置文件
	 */
	public void removeCQconfig(String filePath) {
		String appPath = PathUtils.getAppPhyPath();
		// Plain concatenation: "/app/" + "cq/a.xml" gives "/app/cq/a.xml". Nothing is deleted if
		// the result lies outside the application directory or does not exist.
		filePath = appPath + filePath;
		if (!isInsideAppPath(appPath, filePath)) {
			return;
		}
		File file = new File(filePath);
		if(file.exists()){
			IDataWriter idw = IOManagerUtils.getWriter();
			idw.deleteFile(filePath);
		}
	}
	/**
	 * 判断文件路径是否位于应用目录之下
	 */
	private static boolean isInsideAppPath(String appPath, String filePath) {
		try {
			// Canonical paths resolve ".." and links, so "/app/../etc/x" becomes "/etc/x" and
			// fails the check. Appending the separator keeps "/app2/x" from matching base "/app",
			// and the base directory itself does not count as inside. A resolution error returns
			// false, which skips the deletion.
			String basePath = new File(appPath == null ? "" : appPath).getCanonicalPath();
			String targetPath = new File(filePath).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * 获取数据集
	 * @return String
	 */
	public String getDatasets(String[] paramArray) {
        int reportType = Integer.parseInt(paramArray[0]);
        String result = "";
        // paramArray[0] selects the field source: 12 uses FastGetDataset and 14 uses
        // PivotGetDataset, each receiving the whole array. Any other number returns an empty
        // string, and a non-numeric first element throws NumberFormatException.
        switch (reportType) {
            case 12:
                FastGetDataset fastGetDataset = new FastGetDataset();
                result = fastGetDataset.getChooseFields(paramArray);
                break;
            case 14:
            	PivotGetDataset pivotGetDataset = new PivotGetDataset();
                result = pivotGetDataset.getChooseFields(paramArray);
                break;
            default:
                break;
        }
        return result;
    }
	/**
	 * 是否显示修改按钮
	 * @return String
	 */
	public static String ifShowModifyButton() {
		return ReadConfInfo.getPropery("conf_ShowModifyButton");
	}
	
	 public static ReportConfig getReportConfigFromManager(HttpServletRequest request) {
	        // 参数为Base64编码时使用解码后的ID
	        String reportDefineId = request.getParameter("reportDefineId");
	        try {
	            String fastID = Base64Util.Base64Decode("reportDefineId", request);
	            // The decoded ID is used only when encoding it again reproduces the raw parameter
	            // exactly; otherwise, or when decoding throws, the raw parameter is looked up
	            // unchanged.
	            if (Base64Util.Base64Encode(fastID).equals(reportDefineId))
	                reportDefineId = fastID;
	        } catch (Exception e) {
	        }
	        return ReportConfigManager.getInstance().getReportConfig(reportDefineId);
	    	 
	    }
}
