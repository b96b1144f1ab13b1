package com.ixrotor.utils;

/**
 * 授权校验。本程序没有授权密钥，所以握手与权限校验一律拒绝。
 */
public class AuthorizationUtils {
	/** 拒绝（未授权） */
	public static final int REFUSED = 0;

	/**
	 * 授权握手：没有授权密钥，握手不成立
	 * @param key 前台给出的握手值
	 * @return REFUSED
	 */
	public static int shake(int key) {
		// The argument is not used; the result is always REFUSED.
		return REFUSED;
	}

	/**
	 * 权限校验：没有授权密钥，任何功能都不放行
	 * @param key 握手值
	 * @param funcID 功能编号
	 * @return REFUSED
	 */
	public static int check(int key, byte funcID) {
		// Neither argument is used; every function is refused.
		return REFUSED;
	}
}
