/*
 * Holds one pivot configuration document and one dataset document per manager instance. Each is
 * loaded through the IOManagerUtils reader when its getter is called with update set to true;
 * otherwise the getter returns whatever is held, which is null before the first load or set. The
 * dataset document is built from the configuration's realDataset text when present. For that
 * source to be used, getConfigDoc with update must run before getDatasetDoc.
 */
package com.ixrotor.pivot;

import com.ixrotor.DesignerCacheManager;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.tools.XMLTools;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.NGRPathUtils;

import java.io.InputStream;

import org.jdom.Document;

public class PivotDesignCacheManager extends DesignerCacheManager {
	/**
	 * 数据集定义文档
	 */
	private Document datasetDoc;

	/**
	 * 文件定义文档
	 */
	private Document configDoc;

	/**
	 * With update false nothing is read. A failed load rethrows with the message only and leaves
	 * the held document unchanged.
	 */
	@Override
	public Document getConfigDoc(String resId, boolean update) throws Exception{
		if (update){
			InputStream is = null;
			try {
				is = openConfigStream(resId);
				configDoc = XMLTools.inputstream2Doc(is);
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception(e.getMessage());
			} finally {
				if (is != null) {
					is.close();
				}
			}
		}
		return configDoc;
	}
	
	/**
	 * 从硬盘获取配置文件
	 */
	@Override
	public Document getConfigDoc(String resId, String realFilePath, boolean update)throws Exception {
		// Same as the resId variant, but the stream is opened directly on realFilePath.
		if (update) {
			InputStream is = null;
			try {
				is = openFileStream(realFilePath);
				configDoc = XMLTools.inputstream2Doc(is);
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception(e.getMessage());
			} finally {
				if (is != null) {
					is.close();
				}
			}
		}
		return configDoc;
	}

	/**
	 * 打开报表配置文件
	 */
	private InputStream openConfigStream(String resID) throws Exception {
		// Path is the pivot report directory plus resId plus .xml, e.g. resId abc gives abc.xml in
		// that directory.
		String configPath = NGRPathUtils.getPivotReportRaqFilePath() + resID + ".xml";
		return readStream(configPath, true);
	}

	private InputStream openFileStream(String realFilePath) throws Exception {
		return readStream(realFilePath, true);
	}

	/**
	 * 返回数据集定义文档
	 *
	 * @param update
	 *            是否从硬盘中刷新
	 * @return Document
	 */
	@Override
	public Document getDatasetDoc(String datasourceName, String datasetName, boolean update)throws Exception {
		if (update) {
			InputStream is = null;
			try {
				// Inline realDataset text in the held configuration takes priority over the
				// dataset file; an absent or empty realDataset falls through to the file.
				if (configDoc != null && configDoc.getRootElement().getChildText("realDataset") != null && !"".equals(configDoc.getRootElement().getChildText("realDataset"))) {
					datasetDoc = XMLTools.string2Doc(configDoc.getRootElement().getChildText("realDataset"));
				} else {
					is = openDatasetStream(datasourceName, datasetName);
					datasetDoc = XMLTools.inputstream2Doc(is);
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception(e.getMessage());
			} finally {
				if (is != null) {
					is.close();
				}
			}
		}
		return datasetDoc;
	}

	@Override
	public void setConfigDoc(Document doc) throws Exception {
		// Replacing the configuration changes what the next getDatasetDoc call with update reads
		// from realDataset.
		configDoc = doc;
	}

	/**
	 * 打开数据集定义文件
	 *
	 * @return InputStream
	 */
	private InputStream openDatasetStream(String dataSourceName,String datasetName) throws Exception {
		// Source and dataset names are joined with a dot, e.g. sales and orders give
		// sales.orders.xml.
		String dataSetConfigPath = NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + datasetName + ".xml";
		return readStream(dataSetConfigPath, false);
	}

	/**
	 * Gets a reader from IOManagerUtils, opens the path and closes the reader in finally before
	 * returning the stream. Closing the stream is left to the caller, as each getter above does.
	 */
	private InputStream readStream(String configPath, boolean custom) throws Exception {
		InputStream is = null;
		IDataReader dr = null;
		try {
			dr = IOManagerUtils.getReader();
			is = dr.getInputStream(configPath);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} finally {
			if (dr != null) {
				dr.close();
			}
		}
		return is;
	}

	@Override
	public void setDatasetDoc(Document doc) throws Exception {
		// The document set here is what getDatasetDoc returns when called with update false.
		datasetDoc = doc;
	}

}
