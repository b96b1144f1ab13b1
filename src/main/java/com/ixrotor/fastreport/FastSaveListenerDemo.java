/*
 * Sample save listener whose two callbacks only print a placeholder line to standard output,
 * before and after saving.
 */
package com.ixrotor.fastreport;

/**
 * 保存报表和通用查询配置文件之前和之后，客户程序自定义的监听函数
 *
 */
public class FastSaveListenerDemo extends FastSaveListener {

	@Override
	public void afterSave() {
		System.out.println("**** afterSave: TODO 保存报表信息和通用查询信息后的操作 ****");
	}

	@Override
	public void beforeSave() {
		System.out.println("**** beforeSate: TODO 客户对报表信息和通用查询信息做处理 ****");
	}

}
