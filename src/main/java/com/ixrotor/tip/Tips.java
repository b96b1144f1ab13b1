package com.ixrotor.tip;

/**
 * 提示信息库
 */
public interface Tips {
	/**
	 * 按名称查询提示
	 * @param key 提示名称
	 * @return 提示；未知名称的提示内容为 null
	 */
	Tip query(String key);
}
