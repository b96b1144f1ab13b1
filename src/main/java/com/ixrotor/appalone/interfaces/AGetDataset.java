/*
 * Abstract base with shared helpers for classes that fetch datasets: it reads a text file through
 * the IO manager's reader, gets the default alias language, checks whether a dataset element has
 * structure data, reads a field's sort direction from a SQL ORDER BY clause, and strips a leading
 * @ from parameter names. Subclasses must implement getChooseFields. The helpers share no state.
 * Most of them print any exception and return a default value.
 */
package com.ixrotor.appalone.interfaces;

import com.fendavik.exception.FendavikException;
import com.runqian.base4.util.SQLParser;
import com.ixrotor.ngr.alias.AliasManager;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.ngr.data.managers.DataSetTools;
import com.ixrotor.utils.IDataReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.jdom.Element;

public abstract class AGetDataset {
	protected final static int FILE_TYPE_CONTENT = 0;// 文件类型:内容
	protected final static int FILE_TYPE_DATASET = 1;// 文件类型:数据集
	protected final static int FILE_TYPE_CONFIG = 2;// 文件类型:配置文件
	protected final static int FILE_TYPE_SUBJECT = 3;// 文件类型:立方体数据

	public abstract String getChooseFields(String[] realFields);

	/**
	 * 返回本地的文件内容
	 * 
	 * @param filepath
	 *            文件路径
	 * @return 文件内容，读取失败时返回已读取的部分
	 */
	protected String getCustomFileContent(String filepath) {

		BufferedReader bufReader = null;
		String rlt = "";
		IDataReader reader = null;
		try {
			reader = IOManagerUtils.getReader();
			bufReader = new BufferedReader(new InputStreamReader(
					reader.getInputStream(filepath), "UTF-8"));

			String temp = "";
			// readLine drops line terminators, so lines are joined with no separator: a file
			// holding "a", newline, "b" yields "ab".
			while ((temp = bufReader.readLine()) != null) {
				rlt += temp;
			}

		} catch (Exception e) {
			
			// On a failure the text read so far is returned, which may be "".
			e.printStackTrace();
		} finally {
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			}
			// The reader from IOManagerUtils is closed after the buffered reader that wraps its
			// stream.
			if (reader != null) {
				reader.close();
			}
		}

		return rlt;
	}

	protected String getLang() {

		AliasManager am = AliasManager.getInstance();
		String lang = "";
		try {
			// If the alias lookup throws, the empty string is returned.
			lang = am.getDefAlias();
		} catch (FendavikException e) {
			e.printStackTrace();
		}
		return lang;
	}

	/**
	 * 判断是否包含维度信息
	 * 
	 * @param root
	 *            dataset节点
	 * @return 包含返回true 否则返回false
	 */
	protected boolean containStructures(Element root) {

		// 获取数据源名称
		String dataSourceName = root.getAttributeValue("datasource");

		// 获取数据集名称
		String dataSetName = root.getAttributeValue("name");

		// 获取数据集维度信息
		String dataSetStructure = DataSetTools.getDataSetStructure(
				dataSourceName, dataSetName);

		// 判断维度信息字符串是否为空
		if (!"".equals(dataSetStructure)) {
			// Any structure string other than "" counts as present, including null, because
			// "".equals(null) is false.
			return true;
		}
		return false;
	}

	/**
	 * 解析SQL条件中排序
	 * 
	 * @param fieldName
	 *            字段名
	 * @param sql
	 *            SQL语句
	 * @return 该字段的排序方式，默认为asc
	 */
	protected String parseFieldOrder(String fieldName, String sql) {
		String order = "asc";
		SQLParser sp = new SQLParser(sql);
		// 5: ORDER BY 子句
		String odby = sp.getClause(5);
		if (odby != null) {
			String[] arr = odby.split(",");
			for (int i = 0; i < arr.length; i++) {
				String tempName = arr[i].trim();
				int bp = tempName.indexOf(".");
				// If there is no dot, indexOf gives -1 and substring(0) keeps the whole entry, so
				// "t.amount desc" becomes "amount desc" and "amount desc" stays the same.
				String temp = tempName.substring(bp + 1);
				// The split is on single spaces, so "amount  desc" with two spaces gives three
				// tokens and tempOrder stays "". That "" is what gets returned if the field
				// matches.
				String[] tempArr = temp.split(" ");
				String tempFieldName = "";
				String tempOrder = "";
				if (tempArr != null) {
					tempFieldName = tempArr[0];
					if (tempArr.length == 1) {
						tempOrder = "asc";
					} else if (tempArr.length == 2) {
						tempOrder = tempArr[1];
					}
				}
				// The match is case-sensitive, and the first matching entry wins.
				if (fieldName.equals(tempFieldName)) {
					order = tempOrder;
					break;
				}
			}
		}
		// Stays "asc" when there is no ORDER BY clause or the field is not listed in it.
		return order;
	}

	/**
	 * 移除参数名的第一个@
	 * 
	 * @param paramName
	 *            参数名
	 * @return 去掉开头@后的参数名
	 */
	protected String removeFirst(String paramName) {
		// Null and "" come back unchanged, and only one leading @ is removed, so "@@p" becomes
		// "@p".
		if (paramName != null && !"".equals(paramName)) {
			if (paramName.startsWith("@")) {
				return paramName.substring(1);
			}
		}
		return paramName;
	}
}
