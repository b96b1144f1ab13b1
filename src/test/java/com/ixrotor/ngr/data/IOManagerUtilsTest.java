/*
 * Writes XML through IOManagerUtils' writer at a web-relative path in the group-report folder. It
 * then checks that the file exists under the app path and reads back by relative and absolute
 * path, shows up in the folder listing, and that a missing file gives null.
 */
package com.ixrotor.ngr.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrotor.WebAppServer;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

public class IOManagerUtilsTest {

	@Test
	public void writtenFileIsReadBackAtWebRelativePath() throws Exception {
		Path app = Paths.get(WebAppServer.start());
		String path = NGRPathUtils.getFastReportRaqFilePath() + "ioTest.xml";
		String content = "<fastreport version=\"2.0\"><title>分组报表</title></fastreport>";

		IDataWriter writer = IOManagerUtils.getWriter();
		try (OutputStream os = writer.getOutputStream(path)) {
			os.write(content.getBytes(StandardCharsets.UTF_8));
		}
		// The writer is closed after the stream and before the exists check.
		writer.close();
		assertTrue(writer.fileExists(path));
		assertTrue(app.resolve("mis2/reportcenter/res/fastReport/jsbb/reportFiles/ioTest.xml").toFile().isFile());

		IDataReader reader = IOManagerUtils.getReader();
		InputStream is = reader.getInputStream(path);
		reader.close(); // 关闭读取器后流仍可读
		assertEquals(content, new String(is.readAllBytes(), StandardCharsets.UTF_8));
		// An absolute path (app path + "/" + relative path) must read the same content.
		assertEquals(content, new String(reader.getInputStream(app + "/" + path).readAllBytes(), StandardCharsets.UTF_8));
		assertTrue(reader.getFileList(NGRPathUtils.getFastReportRaqFilePath()).contains(path));
		// A missing file gives null rather than an exception.
		assertNull(reader.getInputStream(NGRPathUtils.getFastReportRaqFilePath() + "missing.xml"));
	}
}
