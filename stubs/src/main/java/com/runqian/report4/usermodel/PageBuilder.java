/** 报表引擎库的替身（stand-in）：分页；替身不分页，整张报表即一页。 */
package com.runqian.report4.usermodel;

public class PageBuilder {
	private final IReport report;

	public PageBuilder(IReport report) { this.report = report; }
	public int getPageCount() { return 1; }
	/** 第 page 页（从 1 起）；只有一页，即整张报表 */
	public IReport getPage(int page) { return report; }
}
