/*
 * Builds the mda/define/ directory under the resource root from NGRPathUtils.
 */
package com.ixrotor.utils;

/**
 * 多维分析的web相对目录
 */
public class MDAPathUtils {

	/** 多维分析定义文件目录 */
	public static String getMDADefineFilePath() {
		return NGRPathUtils.getSWFPath() + "mda/define/";
	}
}
