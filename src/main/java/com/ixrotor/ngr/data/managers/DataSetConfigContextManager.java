/*
 * Builds the report-engine Context used to compute a dataset from its XML definition.
 */
package com.ixrotor.ngr.data.managers;

import com.ixrotor.DataSourceTools;
import com.ixrotor.flexdesigner.vo.Param;
import com.runqian.report4.usermodel.Context;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;

/**
 * 数据集的运算环境
 */
public class DataSetConfigContextManager {

	/**
	 * 新的运算环境：登记数据集的数据源（按 datasource 属性），参数（按 DataSetTools.getValue 求值，名称去掉前导 @）
	 * 和不带条件的宏 macros/macro（文本为宏名；宏类型 1 的值为 1=1，其它为 defaultValue）
	 */
	@SuppressWarnings("unchecked")
	public static Context getContext(Document datasetDoc, HttpServletRequest req) throws Exception {
		Element root = datasetDoc.getRootElement();
		String dataSourceName = root.getAttributeValue("datasource");
		Context ctx = new Context();
		// The connection factory is registered under the datasource attribute name before any
		// parameter is evaluated, so expression parameters are calculated in a context that
		// already holds the data source.
		ctx.setConnectionFactory(dataSourceName, new DataSourceTools(dataSourceName).getDataSource());
		for (Param p : DataSetTools.getParams(root)) {
			// Parameters are set in document order, and each is evaluated against the context
			// holding those set before it.
			ctx.setParamValue(DataSetTools.getName(p), DataSetTools.getValue(p, ctx, req));
		}
		Element macros = root.getChild("macros");
		if (macros != null) {
			for (Element m : (List<Element>) macros.getChildren("macro")) {
				// Macros of type "1" become the always-true condition 1=1; all others take
				// defaultValue, which is null when the attribute is absent.
				ctx.setMacroValue(m.getTextTrim(), "1".equals(m.getAttributeValue("macroType")) ? "1=1" : m.getAttributeValue("defaultValue"));
			}
		}
		return ctx;
	}
}
