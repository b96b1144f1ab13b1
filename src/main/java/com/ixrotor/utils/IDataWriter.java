/*
 * Writes files by web-relative path through output streams; it can also check whether a file
 * exists and delete it before the writer is closed.
 */
package com.ixrotor.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 文件写入器。路径为web相对路径（或已在应用物理路径下的绝对路径）
 */
public interface IDataWriter {

	/**
	 * 写入文件的输出流，上级目录不存在时自动创建
	 */
	OutputStream getOutputStream(String path) throws IOException;

	boolean fileExists(String path);

	void deleteFile(String path);

	void close();
}
