/** 报表引擎库的替身（stand-in）：登录用户的会话信息（会话属性 sys_UserInfo）；本程序没有登录，没有谁放入它。 */
package com.runqian.mis2.access;

import java.io.Serializable;

public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String userId;

	public String getUserId() {
		return userId;
	}
}
