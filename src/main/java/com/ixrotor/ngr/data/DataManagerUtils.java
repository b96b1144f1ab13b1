/*
 * Creates fresh database and dataset managers of the same classes as the pair first built by
 * AloneUtils.initManagerInstance.
 */
package com.ixrotor.ngr.data;

import com.ixrotor.appalone.AloneUtils;

/**
 * 数据管理器工厂：按 WEB-INF/GlobalServer.xml 的类名创建新实例，用完 release
 */
public class DataManagerUtils {

	/** 类名只读一次：取 AloneUtils.initManagerInstance 第一次创建的两个管理器的类（[0] 数据库，[1] 数据集） */
	private static class Managers {
		/**
		 * The holder is initialized, and initManagerInstance called, only on first use of a
		 * factory method, and the JVM runs this once even with concurrent callers.
		 */
		static final Object[] FIRST = AloneUtils.initManagerInstance(null);
	}

	public static IDataSetManager newDSManager() {
		return (IDataSetManager) newInstance(1);
	}

	public static IDBManager newDBManager() {
		return (IDBManager) newInstance(0);
	}

	private static Object newInstance(int i) {
		try {
			// Each call builds a new object through the no-argument constructor rather than
			// returning the first instance.
			return Managers.FIRST[i].getClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
