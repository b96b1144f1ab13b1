/*
 * Immutable bundle of a dataset's built definition, its type code and its declared parameters, as
 * returned by IDataSetManager.getDataSet.
 */
package com.ixrotor.ngr.data;

import com.ixrotor.flexdesigner.vo.Param;
import com.runqian.report4.usermodel.DataSetConfig;

import java.util.List;

/**
 * 数据集信息：数据集定义、类型码（见 DataSetType）和参数
 */
public class DataSetInfo {

	private final DataSetConfig config;
	/**
	 * Code from DataSetType.getByteByName.
	 */
	private final byte type;
	private final List<Param> params;

	public DataSetInfo(DataSetConfig config, byte type, List<Param> params) {
		this.config = config;
		this.type = type;
		this.params = params;
	}

	public DataSetConfig getConfig() {
		return config;
	}

	public byte getType() {
		return type;
	}

	public List<Param> getParams() {
		return params;
	}
}
