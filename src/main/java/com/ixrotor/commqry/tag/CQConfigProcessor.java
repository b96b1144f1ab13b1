/*
 * Base for processors that map extContent to a String, using the request passed earlier through
 * setRequest.
 */
package com.ixrotor.commqry.tag;

import javax.servlet.http.HttpServletRequest;

public abstract class CQConfigProcessor {
	protected HttpServletRequest request;
	public void setRequest(HttpServletRequest request){
		this.request = request;
	}

	public abstract String process(String extContent);
}
