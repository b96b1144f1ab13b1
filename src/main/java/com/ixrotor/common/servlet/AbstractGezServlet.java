/*
 * Adds nothing to HttpServlet beyond a serialVersionUID; subclasses do the request handling.
 */
package com.ixrotor.common.servlet;

import javax.servlet.http.HttpServlet;

/**
 * 设计器servlet的基类
 */
public abstract class AbstractGezServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
}
