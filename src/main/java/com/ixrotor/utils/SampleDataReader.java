/*
 * Reads files resolved through IOManagerUtils.getFile fully into memory. Returned streams
 * therefore hold no file handle, and close has nothing to release.
 */
package com.ixrotor.utils;

import com.ixrotor.ngr.data.IOManagerUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 读取应用目录下的文件（样式等）。内容一次读入内存，因此close()之后流仍可读
 */
public class SampleDataReader implements IDataReader {

	@Override
	public InputStream getInputStream(String path) {
		try {
			return new ByteArrayInputStream(Files.readAllBytes(IOManagerUtils.getFile(path).toPath()));
		} catch (IOException e) {
			// Any read failure, including a missing file, comes back as null rather than an
			// exception.
			return null;
		}
	}

	/**
	 * 目录下的文件名（不含目录），按名称排序；目录不存在时为空列表
	 */
	@Override
	public List<String> getFileList(String dir) {
		String[] names = IOManagerUtils.getFile(dir).list();
		// File.list gives null for a missing or non-directory path, and that becomes an empty
		// list. sort(null) uses natural String order.
		List<String> list = new ArrayList<String>(Arrays.asList(names == null ? new String[0] : names));
		list.sort(null);
		return list;
	}

	@Override
	public void close() {
	}
}
