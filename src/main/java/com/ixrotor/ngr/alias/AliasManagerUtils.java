/*
 * Factory for alias managers backed by the platform database.
 */
package com.ixrotor.ngr.alias;

/**
 * 别名管理器工厂：每次新建，用完 release
 */
public class AliasManagerUtils {

	public static IAliasManager newAliasManager() {
		// Each call gives a separate manager that the caller must release.
		return new DBAliasManager();
	}
}
