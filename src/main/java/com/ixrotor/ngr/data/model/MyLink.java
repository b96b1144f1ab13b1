/*
 * Immutable holder for one row of rt_ngr_link, created by LinkDao.
 */
package com.ixrotor.ngr.data.model;

/**
 * 链接（平台库 rt_ngr_link 的一行）
 */
public class MyLink {

	private final String linkName;
	private final int isRes;
	private final String linkUrl;
	private final String shortLink;
	private final String params;

	/**
	 * Values are stored without checks; the short link comes from the caller's lookup key, not
	 * from a column.
	 */
	public MyLink(String linkName, int isRes, String linkUrl, String shortLink, String params) {
		this.linkName = linkName;
		this.isRes = isRes;
		this.linkUrl = linkUrl;
		this.shortLink = shortLink;
		this.params = params;
	}

	/** 链接名称 */
	public String getLinkName() {
		return linkName;
	}

	/** 为 1 时链接地址是资源（t_res.res_id） */
	public int getIsRes() {
		return isRes;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	/** 短链接：应用内的链接路径，以 / 开头 */
	public String getShortLink() {
		return shortLink;
	}

	/** 链接参数，形如 "参数名,默认值;参数名,默认值;" */
	public String getParams() {
		return params;
	}
}
