/*
 * Deletes a file; File.delete returns false when nothing was deleted.
 */
package com.ixrotor.show.utils;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {

	/**
	 * 删除文件，文件不存在时不做任何操作
	 */
	public static boolean deleteFile(File file) {
		return file.delete();
	}
}
