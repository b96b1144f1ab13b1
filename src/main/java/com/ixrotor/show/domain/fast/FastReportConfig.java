/*
 * Holds a fast-report configuration as a JDOM document. The one-argument constructor passes newDoc
 * a fastreport root tagged version 2.0, plus the child name querys, and then hands the result to
 * the document constructor.
 */
package com.ixrotor.show.domain.fast;

import com.ixrotor.show.domain.ReportConfig;

import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * 快速报表（分组报表、专题分析）的配置，根元素&lt;fastreport version="2.0"&gt;
 */
public class FastReportConfig extends ReportConfig {

	/**
	 * 新报表的配置（缺省文档）
	 */
	public FastReportConfig(Map<String, Object> customMap) {
		this(newDoc(new Element("fastreport").setAttribute("version", "2.0"), "querys"), customMap);
	}

	/**
	 * 以给定文档（引用，不复制）为配置
	 */
	public FastReportConfig(Document doc, Map<String, Object> customMap) {
		this.doc = doc;
	}

	/**
	 * 同getDoc
	 */
	public Document getDocument() {
		return doc;
	}
}
