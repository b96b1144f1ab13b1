/*
 * Keeps the report config document and the dataset document in instance fields and reloads either
 * one from XML only when the caller passes update as true. Otherwise it returns the last document
 * loaded or set. Config documents are read from a path built from the resource id, or from an
 * explicit file path. Dataset documents are read from a path that joins the datasource and dataset
 * names. Every load goes through openStream, which gets a reader from IOManagerUtils.
 */
package com.ixrotor.fastreport;

import com.ixrotor.DesignerCacheManager;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.tools.XMLTools;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.NGRPathUtils;

import java.io.InputStream;

import org.jdom.Document;

public class FastDesignCacheManager extends DesignerCacheManager {
  /**
   * Shared by getDatasetDoc and setDatasetDoc, and null until one of them assigns it.
   */
  private Document datasetDoc;
 
  /**
   * Shared by both getConfigDoc overloads and setConfigDoc, so a load through either overload
   * replaces what the other returns.
   */
  private Document configDoc;
  

  @Override
  public Document getConfigDoc(String resId, boolean update) throws Exception {
    // With update false no I/O happens and the cached document, possibly still null, is returned
    // as is.
    if (update) {
      InputStream is = null;
      try {
        is = openFastReportStream(resId);
        configDoc = XMLTools.inputstream2Doc(is);
      } catch (Exception e) {
        e.printStackTrace();
        // The new exception carries only the message, so the original type and cause are lost to
        // callers; the stack is printed just above.
        throw new Exception(e.getMessage());
      } finally {
        // The finally block closes the stream whether parsing succeeded or threw.
        if (is != null) {
          is.close();
        }
      }
    }
    return configDoc;
  }
  

  @Override
  public Document getConfigDoc(String resId, String realFilePath, boolean update)
    throws Exception
  {
    if (update)
    {
      InputStream is = null;
      try
      {
        is = openFileStream(realFilePath);
        configDoc = XMLTools.inputstream2Doc(is);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        throw new Exception(e.getMessage());
        
      }
      finally
      {
        if (is != null) {
          is.close();
        }
      }
    }
    return configDoc;
  }
  

  @Override
  public void setConfigDoc(Document doc) throws Exception
  {
    configDoc = doc;
  }
  

  @Override
  public Document getDatasetDoc(String datasourceName, String datasetName, boolean update)
    throws Exception
  {
    if (update)
    {
      InputStream is = null;
      try
      {
        is = openDatasetStream(datasourceName, datasetName);
        datasetDoc = XMLTools.inputstream2Doc(is);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        throw new Exception(e.getMessage());
        
      }
      finally
      {
        if (is != null) {
          is.close();
        }
      }
    }
    return datasetDoc;
  }
  

  private InputStream openDatasetStream(String dataSourceName, String datasetName)
    throws Exception
  {
    // Example: datasource "ds1" and dataset "sales" give the dataset XML directory followed by
    // "ds1.sales.xml".
    String dataSetConfigPath = NGRPathUtils.getDataSetXMLFilePath() + dataSourceName + "." + datasetName + ".xml";
    
    return openStream(dataSetConfigPath, false);
  }

  private InputStream openFastReportStream(String resID) throws Exception {
    // The resource id gets ".xml" appended under the fast-report directory, e.g. "r01" becomes
    // that directory plus "r01.xml".
    String configPath = NGRPathUtils.getFastReportRaqFilePath() + resID + ".xml";
 
    return openStream(configPath, true);
  }
  
  private InputStream openFileStream(String realFilePath) throws Exception {
    
    return openStream(realFilePath, true);
  }
  

  private InputStream openStream(String configPath, boolean custom)
    throws Exception
  {
    InputStream is = null;
    IDataReader dr = null;
    try
    {
      dr = IOManagerUtils.getReader();
      
      is = dr.getInputStream(configPath);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new Exception(e.getMessage());
      
    }
    finally
    {
      // The reader is closed on every path, including when getInputStream throws.
      if (dr != null)
      {
        dr.close();
      }
    }
    return is;
  }
  

  @Override
  public void setDatasetDoc(Document doc)
    throws Exception
  {
    datasetDoc = doc;
  }
}
