package com.ixrotor.ngr.data;

import com.ixrotor.appalone.AloneUtils;

/**
 * 数据管理器工厂：按 WEB-INF/GlobalServer.xml 的类名（AloneUtils.initManagerInstance 读取）创建新实例，用完 release
 */
public class DataManagerUtils {

	public static IDataSetManager newDSManager() {
		return (IDataSetManager) AloneUtils.initManagerInstance(null)[1];
	}

	public static IDBManager newDBManager() {
		return (IDBManager) AloneUtils.initManagerInstance(null)[0];
	}
}
