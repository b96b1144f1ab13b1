/*
 * Holds the application's physical and context paths, which RequestUtil.init sets at startup.
 */
package com.ixrotor.schedule.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * 应用路径。启动时由RequestUtil设置（系统属性app.phyPath及上下文路径）
 */
public class PathUtils {

	/** 上下文路径，根上下文为"" */
	static String appName = "";

	/**
	 * 应用的物理路径，以'/'结尾
	 */
	public static String getAppPhyPath() {
		// Null until RequestUtil.init has set the property.
		return System.getProperty("app.phyPath");
	}

	/**
	 * 应用的上下文路径（以'/'开头，不以'/'结尾；根上下文为""）
	 */
	public static String getAppName() {
		return appName;
	}

	/**
	 * web相对路径对应的物理路径
	 */
	public static String getGezRealPath(HttpServletRequest request, String webPath) {
		// Delegates to the servlet context, which can return null when the path cannot be mapped.
		return request.getServletContext().getRealPath(webPath);
	}
}
