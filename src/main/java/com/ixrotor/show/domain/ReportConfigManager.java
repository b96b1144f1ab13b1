/*
 * Keeps report configurations in one process-wide synchronized map keyed by id. getReportConfig
 * serves cached entries and otherwise tries to open a saved report file of that name, caching
 * whatever it finds. refreshCacheConfig and cacheReportConfig put configurations in directly, and
 * removeSavedReport drops a stale entry after a save so that the next lookup rereads the file.
 */
package com.ixrotor.show.domain;

import com.ixrotor.dataAnalysis.MDAReportConfig;
import com.ixrotor.fastreport.FastDesignCacheManager;
import com.ixrotor.mdajava.dao.MDAUtils;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.pivot.PivotDesignCacheManager;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.show.domain.pivot.PivotReportConfig;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 报表配置的缓存：reportDefineId → 配置（快速报表、透视表或多维分析）。
 * 打开已保存的报表：未缓存的id即作为报表文件名（保存时资源路径中resName所编码的fileName），
 * 依次查找快速报表（含专题分析）的 getFastReportRaqFilePath()+id+".xml" 和透视表的 getPivotReportRaqFilePath()+id+".xml"，
 * 由FastDesignCacheManager、PivotDesignCacheManager读出；再由MDAUtils.readMDADefine读多维分析的定义（id为资源路径中的mdaID）。
 * 配置缓存在该id下（服务重启后同样可以打开）
 */
public class ReportConfigManager {

	private static final ReportConfigManager INSTANCE = new ReportConfigManager();

	/**
	 * Wrapped with synchronizedMap so that each single get, put or remove is atomic.
	 */
	private final Map<String, ReportConfig> configs = Collections.synchronizedMap(new HashMap<String, ReportConfig>());

	public static ReportConfigManager getInstance() {
		return INSTANCE;
	}

	/**
	 * 取得配置；既未缓存、也没有同名的报表文件时为null
	 */
	public ReportConfig getReportConfig(String reportDefineId) {
		ReportConfig config = configs.get(reportDefineId);
		// A missing file gives null, which is not cached, so every later call for that id reads
		// the files again.
		if (config == null && (config = openSavedReport(reportDefineId)) != null) {
			// If another thread stored a config for the id in the meantime, that one is kept and
			// returned so all callers share one object.
			ReportConfig cached = configs.putIfAbsent(reportDefineId, config);
			if (cached != null) {
				config = cached;
			}
		}
		return config;
	}

	/**
	 * 以id缓存配置，替换原有的配置
	 */
	public void refreshCacheConfig(String reportDefineId, ReportConfig config) {
		configs.put(reportDefineId, config);
	}

	/**
	 * 报表保存之后：以所存文件名（不带路径与.xml；多维分析为资源id）缓存的若不是所保存的配置（如先前由报表文件打开的），
	 * 移去它，再打开该名称时读出所保存的版本
	 */
	public void removeSavedReport(String file, ReportConfig saved) {
		// "fast/abc.xml" becomes "abc"; a name without a folder or .xml suffix is used as it is.
		String name = file.substring(file.lastIndexOf('/') + 1).replaceFirst("\\.xml$", "");
		// The identity check keeps the entry when it is the very object that was saved.
		if (configs.get(name) != saved) {
			configs.remove(name);
		}
	}

	/**
	 * 以新的唯一id缓存配置，返回该id（含'.'，不会被当作Base64编码的参数解码）
	 */
	public String cacheReportConfig(ReportConfig config) {
		// Each call yields a new random id, so no earlier entry is replaced.
		String id = "define." + UUID.randomUUID();
		configs.put(id, config);
		return id;
	}

	/**
	 * 读取已保存的报表文件，没有该文件时为null
	 */
	private ReportConfig openSavedReport(String fileName) {
		// A fresh empty map is passed to whichever config gets built.
		Map<String, Object> customMap = new HashMap<String, Object>();
		IDataWriter writer = IOManagerUtils.getWriter();
		try {
			// Lookup order matters: a fast report file wins over a pivot file of the same name,
			// and both win over an analysis definition.
			if (writer.fileExists(NGRPathUtils.getFastReportRaqFilePath() + fileName + ".xml")) {
				return new FastReportConfig(new FastDesignCacheManager().getConfigDoc(fileName, true), customMap);
			}
			if (writer.fileExists(NGRPathUtils.getPivotReportRaqFilePath() + fileName + ".xml")) {
				return new PivotReportConfig(new PivotDesignCacheManager().getConfigDoc(fileName, true), customMap);
			}
			String mdaDefine = MDAUtils.readMDADefine(fileName);
			if (mdaDefine != null) {
				MDAReportConfig config = new MDAReportConfig(customMap);
				config.setMdaDefine(new JSONObject(mdaDefine));
				return config;
			}
		} catch (Exception e) {
			// Any read or parse failure is printed and treated like a missing report, so null is
			// returned.
			e.printStackTrace();
		} finally {
			writer.close();
		}
		return null;
	}
}
