/*
 * Immutable holder for the type, modification date and JSON of one resource, filled by
 * ResourceCacheOperator.
 */
package com.ixrotor.mis2.resourcetree;

/**
 * 资源树中的一个资源（t_res的一行）
 */
public class ResourceInfo {

	private final int resType;

	private final String resModifyDate;

	private final String resJson;

	/**
	 * Values are stored as given, so a null date or JSON column stays null.
	 */
	public ResourceInfo(int resType, String resModifyDate, String resJson) {
		this.resType = resType;
		this.resModifyDate = resModifyDate;
		this.resJson = resJson;
	}

	/**
	 * 资源类型，如12快速报表、14透视表、10024我的数据集、10025专题数据集
	 */
	public int getResType() {
		return resType;
	}

	/**
	 * 最后修改时间，格式yyyy-MM-dd HH:mm:ss
	 */
	public String getResModifyDate() {
		return resModifyDate;
	}

	/**
	 * 资源的JSON（新增资源时的各项res*，随修改合并）
	 */
	public String getResJson() {
		return resJson;
	}
}
