/*
 * Supplies readers and writers for files under the application's physical path, plus a post-save
 * hook that does nothing. Every writer operation resolves its path through getFile, so both
 * web-relative paths and absolute paths under the app folder work. Readers and writers are new
 * objects on each call, and callers such as MDAUtils close them after use.
 */
package com.ixrotor.ngr.data;

import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.SampleDataReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件存储：读取器、写入器及保存后的自定义执行器。文件位于应用物理路径（app.phyPath）下
 */
public class IOManagerUtils {

	/**
	 * 保存报表后执行的自定义执行器
	 */
	public interface ICustomerACE {
		void execute(String resId, String resName);
	}

	/** 默认执行器：不做任何操作 */
	private static final ICustomerACE CUSTOMER_ACE = new ICustomerACE() {
		@Override
		public void execute(String resId, String resName) {
		}
	};

	/**
	 * 读取器；getFileList返回的每一项为目录路径加文件名
	 */
	public static IDataReader getReader() {
		return new SampleDataReader() {
			@Override
			public List<String> getFileList(String dir) {
				// Adds a separator only when the folder lacks one: dir "defs" with name "a.json"
				// gives "defs/a.json", and so does dir "defs/".
				String prefix = dir.endsWith("/") ? dir : dir + "/";
				List<String> list = new ArrayList<String>();
				for (String name : super.getFileList(dir)) {
					list.add(prefix + name);
				}
				return list;
			}
		};
	}

	/**
	 * 写入器
	 */
	public static IDataWriter getWriter() {
		return new IDataWriter() {
			@Override
			public OutputStream getOutputStream(String path) throws IOException {
				File file = getFile(path);
				// Parent folders are created first so that saving into a new folder does not fail;
				// FileOutputStream then truncates any existing file.
				file.getParentFile().mkdirs();
				return new FileOutputStream(file);
			}

			@Override
			public boolean fileExists(String path) {
				return getFile(path).exists();
			}

			@Override
			public void deleteFile(String path) {
				// A file that does not exist is simply left alone, and no error is reported.
				getFile(path).delete();
			}

			@Override
			public void close() {
			}
		};
	}

	/**
	 * 保存后的自定义执行器，从不为null
	 */
	public static ICustomerACE getCustomerACE() {
		// The same shared instance is returned every time.
		return CUSTOMER_ACE;
	}

	/**
	 * 路径对应的文件：已在应用物理路径下的路径原样使用，其余（web相对路径）加上应用物理路径
	 */
	public static File getFile(String path) {
		String appPath = PathUtils.getAppPhyPath();
		// With app path "/srv/app/", "reports/a.xml" becomes "/srv/app/reports/a.xml", while
		// "/srv/app/reports/a.xml" is kept as it is.
		return new File(path.startsWith(appPath) ? path : appPath + path);
	}
}
