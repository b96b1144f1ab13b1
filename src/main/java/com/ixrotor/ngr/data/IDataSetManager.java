package com.ixrotor.ngr.data;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * 数据集管理器，实现类由 WEB-INF/GlobalServer.xml 的 dataManager/dataSetManager 指定
 */
public interface IDataSetManager {

	/**
	 * 字段的显示值数据集："表达式类型@@显示表达式"（表达式类型 1 为码表，2 为表达式），没有时为 ""
	 */
	String getFieldRelatedDataSet(String datasetName, String fieldName) throws Exception;

	/** 数据集 &lt;数据源&gt;.&lt;数据集&gt; 的定义、类型和参数 */
	DataSetInfo getDataSet(String dataSourceName, String datasetName) throws Exception;

	/** 当前用户可用的数据集字段名 */
	List<String> getDSFields(HttpServletRequest req, String dataSourceName, String datasetName) throws Exception;

	/** 释放管理器占用的资源 */
	void release();
}
