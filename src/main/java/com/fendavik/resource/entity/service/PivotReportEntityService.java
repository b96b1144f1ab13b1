/*
 * Persists a JDOM configuration document as a UTF-8 XML file at the path given in the params map.
 * The map-based add and update are the only working operations. Both cast the two entries
 * "realFilePath" and "configDoc", serialize the document and delegate to writeFile. writeFile
 * obtains a writer from IOManagerUtils, writes, and always closes what it opened. Every
 * servlet-based overload and the map-based list, get and remove return null, and no state is
 * shared between calls.
 */
package com.fendavik.resource.entity.service;

import com.fendavik.exception.FendavikException;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.utils.IDataWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.output.XMLOutputter;

/**
 * 保存配置文件类
 * */
public class PivotReportEntityService implements IEntityService {

	/**
	 * 增加
	 */
	@Override
	public String add(HttpServletRequest request, HttpServletResponse response,
			String resource) throws FendavikException {
		return null;
	}

	
	/**
	 * 增加
	 */
	@Override
	public String add(Map<String, Object> params) throws FendavikException {
		// Expects a String under "realFilePath" and an org.jdom.Document under "configDoc". A
		// wrong type throws ClassCastException before any output is opened.
		String realFilePath = (String)params.get("realFilePath");
		Document configDoc = (Document)params.get("configDoc");
		XMLOutputter xo = new XMLOutputter();
		String content = xo.outputString(configDoc);
		return writeFile(realFilePath, content);
	}

	/**
	 * 查看
	 */
	@Override
	public String list(HttpServletRequest request, HttpServletResponse response,
			String resources) throws FendavikException {
		return null;
	}

	/**
	 * 查看
	 */
	@Override
	public String list(Map<String, Object> params) throws FendavikException {
		return null;
	}

	/**
	 * 更新
	 */
	@Override
	public String update(HttpServletRequest request, HttpServletResponse response,
			String resource) throws FendavikException {
		return null;
	}

	
	/**
	 * 更新
	 */
	@Override
	public String update(Map<String, Object> params) throws FendavikException {
		// Runs the same steps as the map-based add, so update gives the same result as add for
		// identical params.
		String realFilePath = (String)params.get("realFilePath");
		Document configDoc = (Document)params.get("configDoc");
		XMLOutputter xo = new XMLOutputter();
		String content = xo.outputString(configDoc);
		return writeFile(realFilePath, content);
	}

	/**
	 * 获取
	 */
	@Override
	public String get(HttpServletRequest request, HttpServletResponse response,
			String resource) throws FendavikException {
		return null;
	}

	
	/**
	 * 获取
	 */
	@Override
	public String get(Map<String, Object> params) throws FendavikException {
		return null;
	}

	
	/**
	 * 删除
	 */
	@Override
	public String remove(HttpServletRequest request,
			HttpServletResponse response, String resourceId)
			throws FendavikException {
		return null;
	}

	
	/**
	 * 删除
	 */
	@Override
	public String remove(Map<String, Object> params) throws FendavikException {
		return null;
	}


	private String writeFile(String realFilePath, String content){
		IDataWriter dataWriter = null;
		OutputStream os  = null;
		// Starts as "success" and is switched to "fail" only when something in the try throws. The
		// exception is printed, not rethrown, so this method never throws.
		String result = "success";
		try {
			dataWriter = IOManagerUtils.getWriter();
			os = dataWriter.getOutputStream(realFilePath);
			
			os.write(content.getBytes("utf-8"));
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
			result = "fail";
		}finally{
			try {
				// Closing runs whether or not the write succeeded. The stream goes first, then its
				// writer, and a failure while closing is printed without touching result.
				if (os != null) {
					os.close();
				}
				if (dataWriter != null) {
					dataWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		
		return result;
	}
	
	public static void main(String[] args) {

        
    }

  
}
