/*
 * Lists web-relative resource directories, each built by appending a subpath to the single root
 * RES. Every result ends with a slash so callers can append file names directly.
 */
package com.ixrotor.utils;

/**
 * 报表资源的web相对目录（均以'/'结尾），文件位于应用物理路径下
 */
public class NGRPathUtils {

	/**
	 * The root starts and ends with a slash; MDAPathUtils also builds on it through getSWFPath.
	 */
	private static final String RES = "/mis2/reportcenter/res/";

	/** 前台资源根目录 */
	public static String getSWFPath() {
		return RES;
	}

	/** 分组报表配置文件 */
	public static String getFastReportRaqFilePath() {
		return RES + "fastReport/jsbb/reportFiles/";
	}

	/** 交叉报表配置文件 */
	public static String getPivotReportRaqFilePath() {
		return RES + "pivot/snapshot/";
	}

	/** 交叉报表定义文件 */
	public static String getPivotReportXMLFilePath() {
		return RES + "pivot/define/";
	}

	/** 数据集定义文件 */
	public static String getDataSetXMLFilePath() {
		return RES + "dataManager/dataset/";
	}

	/** 临时数据集文件 */
	public static String getTempDataSetXMLFilePath() {
		return RES + "dataManager/temp/";
	}

	/** 分组报表样式 */
	public static String getFastStyleXMLFilePath() {
		return RES + "fastReport/style/";
	}

	/** 交叉报表样式 */
	public static String getPivotStyleXMLFilePath() {
		return RES + "pivot/style/";
	}

	/** 分组报表统计图 */
	public static String getFastGraphPath() {
		// The fast-report chart images and the Flash data file for fast reports are written under
		// this directory.
		return RES + "fastReport/graphImagePath/";
	}

	/** 交叉报表统计图 */
	public static String getPivotGraphPath() {
		return RES + "pivot/graphImagePath/";
	}

	/** 组合报表统计图xml */
	public static String getCombinGraphXmlFilePath() {
		return RES + "combineReport/graphXml/";
	}
}
