/** 报表引擎库的替身（stand-in）：文本文件数据集定义（文件格式见 TxtDataSetFactory）。 */
package com.runqian.report4.usermodel;

public class TxtDataSetConfig extends DataSetConfig {
	private static final long serialVersionUID = 1L;
	private String fileName;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
