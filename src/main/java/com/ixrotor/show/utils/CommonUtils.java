/*
 * Builds the JSON body for a servlet reply. For example, getRespMess(true, "x") gives state 500
 * with message x, and false gives state 200.
 */
package com.ixrotor.show.utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * servlet应答工具
 */
public class CommonUtils {

	/**
	 * 应答消息{"state":500|200,"message":message}，error为true时state为500
	 */
	public static String getRespMess(boolean error, String message) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("state", error ? 500 : 200);
		map.put("message", message);
		return new JSONObject(map).toString();
	}
}
