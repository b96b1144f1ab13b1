/** 报表引擎库的替身（stand-in）：缓存里的一张运算后的报表。 */
package com.runqian.report4.cache;

import com.runqian.report4.usermodel.IReport;

public class ReportCache {
	private final String id;
	private final String name;
	private final IReport report;

	ReportCache(String id, String name, IReport report) {
		this.id = id;
		this.name = name;
		this.report = report;
	}

	/** 缓存编号：32 位十六进制，每次缓存都不同 */
	public String getId() { return id; }
}
