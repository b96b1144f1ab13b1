/*
 * Servlet filter that records the application paths at startup and keeps the current request in a
 * thread-local for as long as each filter chain runs. Code running on that thread reads the
 * request through getRequest or getUserId; on any other thread those see no request.
 */
package com.ixrotor.schedule.utils;

import com.runqian.mis2.access.UserInfo;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 当前线程的请求。作为过滤器（web.xml，/*）在启动时设置应用路径，并把每个请求绑定到处理它的线程
 */
public class RequestUtil implements Filter {

	/**
	 * One slot per thread, filled only while doFilter runs on that thread.
	 */
	private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();

	/**
	 * 设置系统属性app.phyPath（以'/'结尾）及上下文路径
	 */
	@Override
	public void init(FilterConfig config) {
		ServletContext sc = config.getServletContext();
		String path = sc.getRealPath("/");
		// A trailing '/' is added when missing, so "/srv/app" becomes "/srv/app/" and callers can
		// append relative paths directly.
		System.setProperty("app.phyPath", path.endsWith("/") ? path : path + "/");
		PathUtils.appName = sc.getContextPath();
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		REQUEST.set((HttpServletRequest) request);
		try {
			chain.doFilter(request, response);
		} finally {
			// The request is removed in finally so a pooled thread never carries it into the next
			// request, even when the chain throws.
			REQUEST.remove();
		}
	}

	@Override
	public void destroy() {
	}

	/**
	 * 当前线程的请求，不在请求中时为null
	 */
	public static HttpServletRequest getRequest() {
		return REQUEST.get();
	}

	/**
	 * 会话中登录用户（sys_UserInfo）的用户ID，未登录时返回""
	 */
	public static String getUserId() {
		HttpServletRequest request = getRequest();
		// getSession(false) does not create a session just to look for a user.
		HttpSession session = request == null ? null : request.getSession(false);
		UserInfo ui = session == null ? null : (UserInfo) session.getAttribute("sys_UserInfo");
		return ui == null ? "" : ui.getUserId();
	}
}
