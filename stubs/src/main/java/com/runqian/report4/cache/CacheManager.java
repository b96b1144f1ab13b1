/** 报表引擎库的替身（stand-in）：报表缓存，每张报表放在一个新的唯一编号下。 */
package com.runqian.report4.cache;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.runqian.report4.usermodel.IReport;

public class CacheManager {
	private static final CacheManager INSTANCE = new CacheManager();
	private final Map<String, ReportCache> caches = new ConcurrentHashMap<String, ReportCache>();

	public static CacheManager getInstance() {
		return INSTANCE;
	}

	public ReportCache cacheReport(String name, IReport report) {
		ReportCache cache = new ReportCache(UUID.randomUUID().toString().replace("-", ""), name, report);
		caches.put(cache.getId(), cache);
		return cache;
	}
}
