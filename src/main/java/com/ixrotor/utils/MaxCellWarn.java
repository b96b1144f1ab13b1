/*
 * Reads the maximum cell count from configuration.
 */
package com.ixrotor.utils;

import com.runqian.mis2.util.ReadConfInfo;

/**
 * 分组交叉报表的最大单元格数（超过时前台给出警告）
 */
public class MaxCellWarn {
	/**
	 * 获取最大单元格数，取自配置项 conf_maxCellWarn
	 * @return 最大单元格数
	 */
	public static int getMaxCellWarnNum() {
		// Integer.parseInt throws NumberFormatException when the configured value is null or not
		// an integer.
		return Integer.parseInt(ReadConfInfo.getPropery("conf_maxCellWarn"));
	}
}
