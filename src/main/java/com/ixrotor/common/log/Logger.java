/*
 * Messages are dropped unless the com.ixrotor logger or its handlers let FINE through, which the
 * default configuration does not.
 */
package com.ixrotor.common.log;

/**
 * 调试日志（java.util.logging，级别FINE）
 */
public class Logger {

	private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("com.ixrotor");

	public static void debug(String msg) {
		LOG.fine(msg);
	}
}
