/** 报表引擎库的替身（stand-in）：导出设置（调用方只用默认值），随报表保存。 */
package com.runqian.report4.usermodel;

import java.io.Serializable;

public class ExportConfig implements Serializable {
	private static final long serialVersionUID = 1L;
}
