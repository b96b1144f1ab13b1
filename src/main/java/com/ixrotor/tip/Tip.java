package com.ixrotor.tip;

/**
 * 一条提示信息
 */
public interface Tip {
	/**
	 * @return 提示内容
	 */
	String getContent();
}
