/** 报表引擎库的替身（stand-in）：XML 文件数据集定义。 */
package com.runqian.report4.usermodel;

public class XMLDataSetConfig extends DataSetConfig {
	private static final long serialVersionUID = 1L;
	private String fileName;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
