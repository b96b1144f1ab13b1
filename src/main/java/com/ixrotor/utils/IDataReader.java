/*
 * Reads files by web-relative path, giving content as a stream and listing directory entries;
 * close ends use of the reader.
 */
package com.ixrotor.utils;

import java.io.InputStream;
import java.util.List;

/**
 * 文件读取器。路径为web相对路径（或已在应用物理路径下的绝对路径）
 */
public interface IDataReader {

	/**
	 * 文件内容，文件不存在时返回null；close()之后仍可读取
	 */
	InputStream getInputStream(String path);

	/**
	 * 目录下的文件列表
	 */
	List<String> getFileList(String dir);

	void close();
}
