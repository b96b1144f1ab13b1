/*
 * Singleton that exposes the name of the default alias scheme.
 */
package com.ixrotor.ngr.alias;

import com.fendavik.exception.FendavikException;
import com.runqian.mis2.util.ReadConfInfo;

/**
 * 别名方案
 */
public class AliasManager {

	private static final AliasManager INSTANCE = new AliasManager();

	public static AliasManager getInstance() {
		return INSTANCE;
	}

	/** 默认别名方案：设置项 conf_defAlias */
	public String getDefAlias() throws FendavikException {
		// The setting is looked up through ReadConfInfo on every call; nothing is held here.
		return ReadConfInfo.getPropery("conf_defAlias");
	}
}
