/*
 * Base report configuration holding a JDOM document and, for configs built by a pivot cache
 * manager, a link back to that manager. Subclasses fill doc, and newDoc builds a default document
 * for new configs.
 */
package com.ixrotor.show.domain;

import com.ixrotor.show.cache.pivot.PivotReportCacheDataManager;

import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * 报表配置，按reportDefineId缓存在ReportConfigManager中。快速报表、透视表的配置是一个XML文档，
 * getDoc返回缓存中的文档本身（调用方直接修改它）；多维分析的配置（MDAReportConfig）是JSON，其getDoc为null
 */
public class ReportConfig {
	/** 配置文档 */
	protected Document doc;
	/** 由缓存数据管理器建立的配置为该管理器，否则为null */
	private PivotReportCacheDataManager cacheDataManager;

	public Document getDoc() {
		return doc;
	}

	public void setDoc(Document doc) {
		this.doc = doc;
	}

	/**
	 * 采用新的配置文档。由文档得出的信息（如透视表的维度）都在取用时从文档读出，不需另行重建
	 */
	public void reload(Document doc, Map<String, Object> customMap) {
		// Only the document is replaced; customMap is not read here, and the cache manager link is
		// kept.
		this.doc = doc;
	}

	public PivotReportCacheDataManager getCacheDataManager() {
		return cacheDataManager;
	}

	public void setCacheDataManager(PivotReportCacheDataManager cacheDataManager) {
		this.cacheDataManager = cacheDataManager;
	}

	/**
	 * 新建配置的缺省文档：根元素root下若干空元素（如常用查询querys），以及打印设置pageConfig（读取打印设置与常用查询时不检查缺省）：
	 * 连续分页、每页20行、A4纸（210×297毫米）纵向、按页面缩放、边距25
	 */
	protected static Document newDoc(Element root, String... children) {
		for (String name : children) {
			root.addContent(new Element(name));
		}
		Element pageConfig = new Element("pageConfig");
		String[] attrs = { "style", "2", "rowNum", "20", "paper", "9", "orientation", "0", "paperWidth", "210",
				"paperHeight", "297", "zoomModel", "1", "PT", "25", "PB", "25", "PL", "25", "PR", "25" };
		// attrs alternates name and value, so stepping by two sets eleven attributes, from style=2
		// to PR=25.
		for (int i = 0; i < attrs.length; i += 2) {
			pageConfig.setAttribute(attrs[i], attrs[i + 1]);
		}
		// addContent returns root itself, so pageConfig ends up last, after the empty children:
		// newDoc(root, "querys") gives root holding querys and then pageConfig.
		return new Document(root.addContent(pageConfig));
	}
}
