/** 报表引擎库的替身（stand-in）：报表的保存、读取（替身自己的格式：Java 序列化）和合并单元格。 */
package com.runqian.report4.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.IReport;

public class ReportUtils {

	/** 把报表写到 os 并 flush；流由调用方关闭 */
	public static void write(OutputStream os, IReport report) {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(os);
			oos.writeObject(report);
			oos.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** 读出 write 写的报表 */
	public static IReport read(InputStream is) {
		try {
			return (IReport) new ObjectInputStream(is).readObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static IReport read(String path) {
		try (InputStream is = new FileInputStream(path)) {
			return read(is);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** 把区域合并成一格：区域内每格 isMerged() 为真、getMergedArea() 为该区域；左上格的值和样式保留。end < begin 时不做什么 */
	public static void mergeReport(ReportDefine rd, Area area) {
		if (area.getEndRow() >= area.getBeginRow() && area.getEndCol() >= area.getBeginCol()) {
			rd.getCell(area.getBeginRow(), area.getBeginCol()).setMergedArea(area);
		}
	}
}
