package com.ixrotor.utils;

import com.runqian.mis2.util.ReadConfInfo;

/**
 * 调试模式开关
 */
public class DebugMode {
	/**
	 * 获取调试模式的开关状态，取自配置项 conf_debugMode（0 关闭，1 打开）
	 * @return 开关状态
	 */
	public static int getDebugMode() {
		// Read on each call. A missing or non-numeric value throws NumberFormatException.
		return Integer.parseInt(ReadConfInfo.getPropery("conf_debugMode"));
	}
}
