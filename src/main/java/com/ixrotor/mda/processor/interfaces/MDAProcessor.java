package com.ixrotor.mda.processor.interfaces;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Map;

import org.json.JSONObject;

/**
 * 多维分析处理器：执行以";"分隔的命令并返回JSON结果。实例保存在会话中，故可序列化。
 */
public interface MDAProcessor extends Serializable {

	/** 执行命令，conn 仅取数命令（sele）需要 */
	JSONObject process(String command, Connection conn) throws Exception;

	/** 执行命令，map 中 "request" 为当前请求（用于会话参数） */
	JSONObject process(String command, Connection conn, Map<String, Object> map) throws Exception;
}
