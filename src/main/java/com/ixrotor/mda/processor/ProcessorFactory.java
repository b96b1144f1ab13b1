package com.ixrotor.mda.processor;

import com.ixrotor.mda.processor.interfaces.MDAProcessor;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * 多维分析处理器工厂
 */
public class ProcessorFactory {

	/**
	 * 按报表配置（根为 fastreport 的快速报表或根为 pivot 的交叉表）创建处理器
	 * @param configXml 配置文档的XML串
	 * @throws DocumentException 配置不是合法的XML时
	 */
	public static MDAProcessor newInstance(String configXml) throws DocumentException {
		// Any root name other than fastreport is handled as a pivot; malformed XML throws
		// DocumentException.
		return new GridProcessor(DocumentHelper.parseText(configXml).getRootElement());
	}
}
