/**
 * 报表引擎库的替身（stand-in）：文本数据集：UTF-8 文件，第一行为列名，各列以 Tab 分隔（第一行没有 Tab 时以逗号分隔）；
 * 值都是文本，空行跳过。
 */
package com.runqian.report4.dataset;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Pattern;

import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.TxtDataSetConfig;

public class TxtDataSetFactory extends DataSetFactory {
	@Override
	public DataSet calc(Context ctx, DataSetConfig cfg) {
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(((TxtDataSetConfig) cfg).getFileName()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		Pattern sep = Pattern.compile(lines.get(0).indexOf('\t') >= 0 ? "\t" : ",");
		String[] names = sep.split(lines.get(0), -1);
		DataSet ds = new DataSet(cfg.getName(), names, null);
		for (String line : lines.subList(1, lines.size())) {
			if (!line.isEmpty()) {
				String[] row = new String[names.length];
				String[] parts = sep.split(line, -1);
				System.arraycopy(parts, 0, row, 0, Math.min(parts.length, row.length));
				ds.addRow(row);
			}
		}
		return ds;
	}
}
