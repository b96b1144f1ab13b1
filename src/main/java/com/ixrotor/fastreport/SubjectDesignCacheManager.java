/*
 * Holds one configuration document and one dataset document for the subject designer, loading each
 * from the platform data store only when the caller passes update as true. Otherwise the getters
 * return whatever was last loaded or set, which is null before the first load. Both loads open
 * their stream through openStream, and the caller parses the stream and closes it.
 */
package com.ixrotor.fastreport;

import com.ixrotor.DesignerCacheManager;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.tools.XMLTools;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.NGRPathUtils;

import java.io.InputStream;

import org.jdom.Document;

public class SubjectDesignCacheManager extends DesignerCacheManager {
	private Document datasetDoc;
	private Document configDoc;
	
	public SubjectDesignCacheManager() {
		super();
	}
	
	@Override
	public Document getConfigDoc(String resId,boolean update)
		throws Exception {
		// Without update, the cached document is returned unchanged, even if it was loaded for a
		// different resId.
		if (update) {
			InputStream  is = null;
			try{
					is = this.getConfigStream(resId);
					configDoc = XMLTools.inputstream2Doc(is);
		
			}catch (Exception e) {
				e.printStackTrace();
				// Failures are rethrown as a plain Exception carrying only the message, after the
				// stream is closed.
				throw new Exception(e.getMessage());
			} finally{
				if (is != null) {
					is.close();
				}
			}
		}

		return configDoc;
	}
	
	@Override
	public void setConfigDoc(Document doc) throws Exception {
		this.configDoc = doc;
	}
	
	
	@Override
	public Document getDatasetDoc(String datasourceName,String datasetName,boolean update) throws Exception {
				
		if (update) {
			InputStream is = null;

			try {
				is = this.getDatasetStream(datasourceName,datasetName);
				datasetDoc = XMLTools.inputstream2Doc(is);
				
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception(e.getMessage());
			} finally {
				if (is != null)  {
					is.close();
				}
			}
		}

		return datasetDoc;
	}
	
	private InputStream getDatasetStream(String dataSourceName,String datasetName) throws Exception {
		// Example: data source ds1 and dataset orders read ds1.orders.xml under the dataset
		// directory.
		String dataSetConfigPath = NGRPathUtils.getDataSetXMLFilePath()+ dataSourceName+"."+datasetName+".xml";
		
		return this.openStream(dataSetConfigPath);
	}

	private InputStream getConfigStream(String resID) throws Exception {
		// A resID r1 reads r1.xml under the fast report RAQ directory.
		String configPath = NGRPathUtils.getFastReportRaqFilePath()+ resID+".xml";
		return this.openStream(configPath);
	}
	
	//通过配置文件路径获取对应的stream
	private InputStream openStream(String configPath) throws Exception{
		InputStream is =null;
		IDataReader dr = null;
		try {
			
			dr = IOManagerUtils.getReader();
			is = dr.getInputStream(configPath);
		
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} finally {
			// The reader is closed here, and the returned stream is closed by the caller after
			// parsing.
			if(dr != null){
				dr.close();
			}
		}

		return is;
	}
	
	
	/* (non-Javadoc)
	 * @see com.ixrotor.DesignerCacheManager#setDatasetDoc(org.jdom.Document)
	 */
	@Override
	public void setDatasetDoc(Document doc) throws Exception {
		this.datasetDoc = doc;
	}

	/**
	 * 此实现不支持，始终返回null
	 */
	@Override
	public Document getConfigDoc(String resId, String realFilePath,
			boolean update) throws Exception {
		return null;
	}
	



}
