/*
 * Base for producing the distinct values of one dataset field and rendering them as XML that marks
 * which values a filter still leaves selectable. Subclasses supply the value list and the XML
 * entry point. The helpers here prepare the SQL by replacing ${name} macros, first from the
 * request's report context and then from default values in a per-dataset JSON file, and then run a
 * grouped query for the field. setRequest must be called before replaceNonConditionMacro, which
 * uses the stored request to build the context.
 */
package com.ixrotor;

import com.runqian.report4.usermodel.Context;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.ngr.data.managers.DataSetConfigContextManager;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 求字段过滤值的基类
 */
public abstract class FieldFilterData {
	
	private HttpServletRequest request;
	
	public abstract String getFieldDataXml() throws Exception;
	
	
	protected abstract List<Object> genDataList() throws Exception;
	
	protected void setRequest(HttpServletRequest req) {
		this.request = req;
	}

	/**
	 * 判断字段指定属性的值是否为负数
	 * @param fieldElement
	 * @param name
	 * @return
	 */
	protected boolean isTarget(Element fieldElement,String name) {
		// A missing or empty attribute counts as 0, which gives false, while "-1" gives true. A
		// non-numeric value throws NumberFormatException.
		String dataTypeStr = fieldElement.getAttributeValue(name);
		int dataTypeInt = 0;
		if (dataTypeStr != null && !"".equals(dataTypeStr)) {
			dataTypeInt = Integer.parseInt(dataTypeStr);
		}
		if (dataTypeInt < 0) {
			return true;
		}
		return false;
	}

	/**
	 * 替换不带条件过滤的${}，比如${date}。
	 * 
	 * @param datasetDoc
	 * @param sql
	 * @return 返回替换过的sql
	 * @throws Exception
	 */
	protected String replaceNonConditionMacro(Document datasetDoc, String sql)
			throws Exception {
		// Each ${key} in the SQL is replaced through replaceAll with the key's value from the
		// context's macro map. For example, ${date} with the value abc becomes abc. A null map
		// leaves the SQL unchanged.
		Context ctx = DataSetConfigContextManager.getContext(datasetDoc,request);
		Map<String, String> macroMap = ctx.getMacroMap(false);
		if (macroMap != null) {
			Iterator iter = macroMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = (Map.Entry<String, String>) iter
						.next();
				String key = entry.getKey();
				String value = macroMap.get(key);
				sql = sql.replaceAll("\\$\\{" + key + "\\}", value);
			}
		}
		return sql;
	}

	/**
	 * 生成字段过滤数据的xml
	 * 
	 * @param dataList
	 * @param usedDataList
	 * @return
	 */
	public String getDataFilterXmlInfo(List<Object> dataList,
			List<String> usedDataList) {
		Element datas = new Element("datas");
		if (dataList != null) {
			int size = dataList.size();
			// A null list and an empty list both produce a single unselected "没有数据" entry.
			if (size == 0) {
				addDataElement(datas, false, "没有数据");
			} else {
				for (int i = 0; i < size; i++) {
					boolean hasExi = false;
					Object data = dataList.get(i);// 字段的数据
					// Null values are written as the text "null", so they can still match a "null"
					// entry in usedDataList. usedDataList must not be null whenever dataList has
					// items.
					if (data == null) {
						data = "null";
					}
					// Values already present in usedDataList get filter="false". For example, data
					// [A,B] with used [B] gives <data filter="true">A</data><data
					// filter="false">B</data>.
					hasExi = usedDataList.contains(data.toString());// 已经应用过过滤器，查看过滤器中是否有该数据
					if (hasExi) {
						addDataElement(datas, false, data.toString());// 应用过的置为不选中
					} else {
						addDataElement(datas, true, data.toString());
					}
				}
			}
		} else {
			addDataElement(datas, false, "没有数据");
		}
		XMLOutputter xo = new XMLOutputter();
		return xo.outputString(datas);
	}

	/**
	 * 用带条件的宏默认值替换sql中的宏
	 * 
	 * @param datasourceName
	 * @param datasetName
	 * @param sql
	 * @return
	 * @throws Exception
	 */
	protected String replaceConditionMacro(String datasourceName,
			String datasetName, String sql) throws Exception {
		// The defaults are read from "<datasource>.<dataset>.json" in the dataset XML folder. A
		// missing or empty file leaves the SQL unchanged. Each entry under "macros" must have
		// "macro" and "macrodfValue", otherwise getString throws.
		String jsonFileName = datasourceName + "." + datasetName + ".json";
		String filePath = NGRPathUtils.getDataSetXMLFilePath() + jsonFileName;
		boolean exist = fileExists(filePath);
		if (exist) {
			String fileContent = readFileContent(filePath);
			if (fileContent != null && !"".equals(fileContent)) {
				JSONObject jo = new JSONObject(fileContent);
				if (jo.has("macros")) {
					JSONArray ja = jo.getJSONArray("macros");
					int size = ja.length();
					for (int i = 0; i < size; i++) {
						JSONObject tjo = ja.getJSONObject(i);
						String macroName = tjo.getString("macro");
						String macrodfValue = tjo.getString("macrodfValue");
						sql = sql.replaceAll("\\$\\{" + macroName + "\\}",
								macrodfValue);
					}
				}
			}
		}
		return sql;
	}

	/**
	 * 根据指定的数据集和字段获取数据
	 * @param fieldName 数据集字段名
	 * @param sql
	 * @param dst
	 * @return
	 * @throws Exception
	 */
	protected List<Object> getDataList(String fieldName, String sql,
			DataSourceTools dst) throws Exception {
		List<Object> dataList = new ArrayList<Object>();
		// 默认的sql语句
		String newSql = " SELECT " + fieldName + " from (" + sql + " ) as tempTable GROUP BY "
				+ fieldName;
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// 数据库类型为1时子查询不加别名
			if (dst.getDBType() == 1) {
				newSql = " SELECT " + fieldName + " from (" + sql
						+ " ) GROUP BY " + fieldName;
			} 
			con = dst.getConnection();
			ps = con.prepareStatement(newSql);
			rs = ps.executeQuery();
			while (rs.next()) {
				// Values are read by column label, so fieldName must match the column name that
				// the database returns.
				dataList.add(rs.getObject(fieldName));
			}
			if(ps!=null){
				ps.close();
			}
			if(rs!=null){
				rs.close();
			}
			if(con!=null&&!con.isClosed()){
				con.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("字段过滤连接关闭异常");
			return dataList;
		}finally{
			if(con!=null&&!con.isClosed()){
				con.close();
			}
		}
		return dataList;
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param filePath
	 * @return
	 * @throws Exception
	 */
	private boolean fileExists(String filePath) throws Exception {
		// A failure from the writer is rethrown as a plain Exception that carries only the
		// message. The writer is closed whether or not the check succeeds.
		boolean fileExist = false;
		IDataWriter idw = null;
		try {
			idw = IOManagerUtils.getWriter();
			fileExist = idw.fileExists(filePath);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}finally{
			if(idw!=null){
				idw.close();
			}
		}
		return fileExist;
	}

	/**
	 * 读取文件内容
	 * 
	 * @param filepath
	 * @return
	 * @throws Exception
	 */
	private String readFileContent(String filepath) throws Exception {
		BufferedReader bufReader = null;
		String rlt = "";
		IDataReader reader=null;
		try {
			reader = IOManagerUtils.getReader();
			bufReader = new BufferedReader(new InputStreamReader(reader
					.getInputStream(filepath), "UTF-8"));
			String temp = "";
			while ((temp = bufReader.readLine()) != null) {
				// Lines are joined with no separator, which is enough for the JSON content read
				// from this file.
				rlt += temp;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}finally{
			if(bufReader!=null){
				bufReader.close();
			}
			if(reader!=null){
				reader.close();
			}
		}
		return rlt;
	}

	/**
	 * The filter attribute holds "true" or "false", taken directly from the boolean.
	 */
	private void addDataElement(Element datas, boolean filter, String text) {
		Element data = new Element("data");
		data.setAttribute("filter", "" + filter);
		data.setText(text);
		datas.addContent(data);
	}
}
