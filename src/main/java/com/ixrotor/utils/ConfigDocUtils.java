/*
 * Loads JDOM configuration documents from dataset, report and caller-given paths, and writes named
 * children under a document's root. Each getter builds a path, obtains a stream through readStream
 * from the IOManagerUtils reader, parses it as UTF-8 with XMLTools.inputstream2Doc and closes the
 * stream in finally. Any failure is printed and rethrown as a plain Exception carrying only the
 * message. The addToDocument overloads either replace the content of an existing child with the
 * given name or append a new child.
 */
package com.ixrotor.utils;

import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.tools.XMLTools;

import java.io.InputStream;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class ConfigDocUtils {

	public static void addToDocument(Document doc, String nodeName, List<Element> nodeValues) {
		Element rootElement = doc.getRootElement();
		// getChild finds the first direct child with that name in no namespace; setContent then
		// discards all of that child's existing content before adding nodeValues.
		if (rootElement.getChild(nodeName) != null) {
			Element e = rootElement.getChild(nodeName);
			e.setContent(nodeValues);
		} else {
			Element newElement = new Element(nodeName);
			newElement.addContent(nodeValues);
			rootElement.addContent(newElement);
			// The trailing newline text node puts each appended child on its own line when the
			// document is serialized.
			rootElement.addContent("\n");
		}
	}

	public static void addToDocument(Document doc, String nodeName, Element nodeValue) {
		Element rootElement = doc.getRootElement();
		if (rootElement.getChild(nodeName) != null) {
			Element e = rootElement.getChild(nodeName);
			e.setContent(nodeValue);
		} else {
			Element newElement = new Element(nodeName);
			newElement.addContent(nodeValue);
			rootElement.addContent(newElement);
			rootElement.addContent("\n");
		}
	}

	public static void addToDocument(Document doc, String nodeName, String nodeValue) {
		Element rootElement = doc.getRootElement();
		if (rootElement.getChild(nodeName) != null) {
			Element e = rootElement.getChild(nodeName);
			// setText replaces all existing content of the child, including nested elements, with
			// a single text node.
			e.setText(nodeValue);
		} else {
			Element newElement = new Element(nodeName);
			newElement.setText(nodeValue);
			rootElement.addContent(newElement);
			rootElement.addContent("\n");
		}
	}

	public static Document getDatasetDoc(String datasourceName, String datasetName) throws Exception {
		Document datasetDoc = null;
		InputStream is = null;
		try {
			is = getDataSetStream(datasourceName, datasetName);
			datasetDoc = XMLTools.inputstream2Doc(is);
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrowing with only the message drops the original exception type and cause, so
			// callers see a generic Exception.
			throw new Exception(e.getMessage());
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return datasetDoc;
	}

	public static Document getConfigDoc(String resId, String realFilePath) throws Exception {
		Document configDoc = null;
		InputStream is = null;
		try {
			is = getFileStream(realFilePath);
			configDoc = XMLTools.inputstream2Doc(is);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return configDoc;
	}

	public static Document getConfigDoc(String resId) throws Exception {
		Document configDoc = null;
		InputStream is = null;
		try {
			is = getRaqStream(resId);
			configDoc = XMLTools.inputstream2Doc(is);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return configDoc;
	}

	//从数据集文件读取文件流
	private static InputStream getDataSetStream(String dataSourceName, String datasetName) throws Exception {
		// Example: with dataset directory base, source "ds1" and dataset "sales", the file read is
		// base + "ds1.sales.xml".
		String dataSetConfigPath = NGRPathUtils.getDataSetXMLFilePath() + dataSourceName
				+ "." + datasetName + ".xml";
		return readStream(dataSetConfigPath, false);
	}

	//从报表文件读取文件流
	private static InputStream getRaqStream(String resID) throws Exception {
		// The report configuration is read from resID plus ".xml" under the report file directory.
		String configPath = NGRPathUtils.getFastReportRaqFilePath() + resID
				+ ".xml";
		return readStream(configPath, true);
	}

	//从自定义路径读取文件流
	private static InputStream getFileStream(String realFilePath) throws Exception {
		return readStream(realFilePath, true);
	}
	
	//读取文件数据流
	private static InputStream readStream(String configPath,boolean custom) throws Exception{
		InputStream is = null;
		IDataReader dr = null;
		try{
			dr = IOManagerUtils.getReader();
			is = dr.getInputStream(configPath);
		}catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}finally{
			if(dr!=null){
				dr.close();
			}
		}
		return is;
	}
}
