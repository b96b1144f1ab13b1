/*
 * Ties a pivot report configuration to one report and one user, and deletes that pair's cache
 * files.
 */
package com.ixrotor.show.cache.pivot;

import com.ixrotor.show.domain.pivot.PivotReportConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Map;

import org.jdom.Document;

/**
 * 透视表的缓存数据管理器：由已保存的透视表文档建立配置；该报表为某用户生成的缓存文件
 * （如表头斜线图 &lt;reportId&gt;_&lt;userId&gt;.jpg）放在缓存目录下
 */
public class PivotReportCacheDataManager {

	private final PivotReportConfig reportConfig;

	private final File cacheDir;

	/** 缓存文件名的前缀 */
	private final String filePrefix;

	public PivotReportCacheDataManager(Document pivotDoc, String cacheFileDir, String reportId, String userId,
			Map<String, Object> customMap) {
		this.cacheDir = new File(cacheFileDir);
		// Creates the cache folder up front; a failure here is not reported.
		this.cacheDir.mkdirs();
		// The trailing dot keeps users apart: report "r1" and user "u1" give "r1_u1.", which does
		// not match "r1_u10.jpg".
		this.filePrefix = reportId + "_" + userId + ".";
		this.reportConfig = new PivotReportConfig(pivotDoc, customMap);
		// Links the config back to this manager so it can find the cache through
		// getCacheDataManager.
		this.reportConfig.setCacheDataManager(this);
	}

	public PivotReportConfig getReportConfig() {
		return reportConfig;
	}

	/**
	 * 删除该报表该用户的缓存文件
	 */
	public void clearCache() {
		File[] files = cacheDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(filePrefix);
			}
		});
		// listFiles returns null when the folder is missing or unreadable, and then nothing is
		// deleted.
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
