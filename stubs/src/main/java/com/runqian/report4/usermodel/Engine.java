/** 报表引擎库的替身（stand-in）：报表运算。定义里只有文字、样式、合并和图片，运算结果即定义的一份副本。 */
package com.runqian.report4.usermodel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.engine.ExtCellSet;
import com.runqian.report4.util.ReportUtils;

public class Engine {
	private final ReportDefine define;

	/**
	 * Ignores ctx; the library's Engine computes the report using it.
	 */
	public Engine(ReportDefine define, Context ctx) {
		this.define = define;
	}

	/** 运算出的报表：定义的深拷贝，之后再改定义不影响它 */
	public IReport calc() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ReportUtils.write(bos, define);
		return new ExtCellSet((ReportDefine) ReportUtils.read(new ByteArrayInputStream(bos.toByteArray())));
	}
}
