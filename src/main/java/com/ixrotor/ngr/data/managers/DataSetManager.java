/*
 * Dataset manager that builds dataset info from the XML definition files and looks up field
 * display datasets in the database, reusing one lazily opened connection until release.
 */
package com.ixrotor.ngr.data.managers;

import com.ixrotor.ngr.data.DataSetInfo;
import com.ixrotor.ngr.data.DataSetType;
import com.ixrotor.ngr.data.IDataSetManager;
import com.ixrotor.utils.ConfigDocUtils;
import com.runqian.mis2.util.DBAccess;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;

/**
 * 数据集管理器：数据集定义文件在 &lt;DataSetXMLFilePath&gt; 下，字段的显示值数据集在平台库 rt_ngr_dsfielddisp 中
 */
public class DataSetManager implements IDataSetManager {

	private DBAccess dba;

	public String getFieldRelatedDataSet(String datasetName, String fieldName) throws Exception {
		if (dba == null) {
			// The connection is opened on first use only and shared by later lookups on this
			// manager.
			dba = new DBAccess();
		}
		ResultSet rs = dba.executeQuery("select Exp_Type, Disp_Exp from rt_ngr_dsfielddisp where DataSet_Name = ? and DSField_Name = ?",
				Arrays.asList(datasetName, fieldName));
		// The two columns are joined with "@@", so type 1 and expression E give "1@@E"; a null
		// column shows up as the text "null".
		String rlt = rs.next() ? rs.getString(1) + "@@" + rs.getString(2) : "";
		rs.close();
		return rlt;
	}

	public DataSetInfo getDataSet(String dataSourceName, String datasetName) throws Exception {
		Element root = ConfigDocUtils.getDatasetDoc(dataSourceName, datasetName).getRootElement();
		// buildConfig runs first and throws for the types it does not build (xml, builtIn), so
		// whenever this returns, the type code is never -1.
		return new DataSetInfo(DataSetTools.buildConfig(root), DataSetType.getByteByName(root.getAttributeValue("type")),
				DataSetTools.getParams(root));
	}

	/** 没有用户登录，数据集的全部字段都可用 */
	public List<String> getDSFields(HttpServletRequest req, String dataSourceName, String datasetName) throws Exception {
		// The range "0" to "0" computes the dataset but copies no rows, which leaves only the
		// column names.
		String[] names = DataSetTools.getDataSet(dataSourceName, datasetName, req, true, "0", "0").getColNames();
		// The first entry of the returned name array is skipped.
		return Arrays.asList(names).subList(1, names.length);
	}

	public void release() {
		if (dba != null) {
			dba.close();
		}
	}
}
