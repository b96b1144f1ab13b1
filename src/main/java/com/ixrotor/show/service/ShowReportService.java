package com.ixrotor.show.service;

import com.ixrotor.pivot.PivotAnalysisService;

/**
 * 展现报表的服务
 */
public class ShowReportService {
	/**
	 * 取预定义（私有）样式的 CSS 规则体。逻辑在 PivotAnalysisService.getPrivateStyle，这里只转调。
	 * @param styleName 样式名称
	 * @return CSS 规则体，取不到时见 PivotAnalysisService.getPrivateStyle
	 */
	public static String getPrivateStyle(String styleName) {
		// A new PivotAnalysisService is created on every call; no instance is kept between calls.
		return new PivotAnalysisService().getPrivateStyle(styleName);
	}
}
