/** 报表引擎库的替身（stand-in）：自定义数据集定义；factoryClass 是一个 DataSetFactory 子类的类名。 */
package com.runqian.report4.usermodel;

public class CustomDataSetConfig extends DataSetConfig {
	private static final long serialVersionUID = 1L;
	private String factoryClass;

	public String getFactoryClass() {
		return factoryClass;
	}

	public void setFactoryClass(String factoryClass) {
		this.factoryClass = factoryClass;
	}
}
