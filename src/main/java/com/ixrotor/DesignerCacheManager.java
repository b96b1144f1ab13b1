/*
 * Base for designer caches that hand out config and dataset JDOM Documents, with an optional
 * refresh, and store them back. It also builds the session key under which such a cache is kept.
 */
package com.ixrotor;

import org.jdom.Document;

/**
 * 设计器缓存管理基类
 */
public abstract class DesignerCacheManager {
	
	private static final String CACHE_MANAGER_KEY_SUFFIX = "DESIGNERCACHEMANAGER";
	
	/**
	 * The key is resId with the suffix appended, for example "r1" gives "r1DESIGNERCACHEMANAGER".
	 */
	public static String getCacheManagerSessionKey (String resId) {
		return resId + CACHE_MANAGER_KEY_SUFFIX;
	}
	
	/**
	 * 获取配置文件的Document
	 * @param resId 资源ID
	 * @param refresh 是否刷新
	 * @return
	 * @throws Exception
	 */
	public abstract Document getConfigDoc (String resId, boolean refresh) throws Exception;
	
	public abstract Document getConfigDoc (String resId, String key, boolean refresh) throws Exception;
	
	public abstract Document getDatasetDoc (String datasourceName, String datasetName, boolean refresh) throws Exception;
	
	public abstract void setConfigDoc (Document configDoc) throws Exception;
	
	public abstract void setDatasetDoc (Document datasetDoc) throws Exception;

}
