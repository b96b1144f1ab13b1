/*
 * Saves a JDOM configuration document to a file path through the writer that IOManagerUtils
 * supplies. Only the map-based add and update do any work. Each reads "realFilePath" and
 * "configDoc", renders the document as one XML string and passes it to writeFile, which reports
 * "success" or "fail". Every other overload returns null. The class has no fields, so calls share
 * no state and need no order.
 */
package com;

import com.fendavik.exception.FendavikException;
import com.fendavik.resource.entity.service.IEntityService;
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
public class DataAnalySisEntryService implements IEntityService {
	
	
	
	@Override
	public String add(HttpServletRequest request, HttpServletResponse response,
			String resource) throws FendavikException {
		return null;
	}

	@Override
	public String add(Map<String, Object> params) throws FendavikException {
		// params must hold a String under "realFilePath" and an org.jdom.Document under
		// "configDoc". Any other type fails the cast with a ClassCastException before anything is
		// written.
		String realFilePath = (String)params.get("realFilePath");
		Document configDoc = (Document)params.get("configDoc");
		XMLOutputter xo = new XMLOutputter();
		String content = xo.outputString(configDoc);
		return writeFile(realFilePath, content);
	}

	@Override
	public String list(HttpServletRequest request, HttpServletResponse response,
			String resources) throws FendavikException {
		return null;
	}

	@Override
	public String list(Map<String, Object> params) throws FendavikException {
		return null;
	}

	@Override
	public String update(HttpServletRequest request, HttpServletResponse response,
			String resource) throws FendavikException {
		return null;
	}
	
	@Override
	public String update(Map<String, Object> params) throws FendavikException {
		String realFilePath = (String)params.get("realFilePath");
		Document configDoc = (Document)params.get("configDoc");
		XMLOutputter xo = new XMLOutputter();
		String content = xo.outputString(configDoc);
		return writeFile(realFilePath, content);
	}

	@Override
	public String get(HttpServletRequest request, HttpServletResponse response,
			String resource) throws FendavikException {
		return null;
	}

	@Override
	public String get(Map<String, Object> params) throws FendavikException {
		return null;
	}

	@Override
	public String remove(HttpServletRequest request,
			HttpServletResponse response, String resourceId)
			throws FendavikException {
		return null;
	}

	@Override
	public String remove(Map<String, Object> params) throws FendavikException {
		return null;
	}


	private String writeFile(String realFilePath, String content){
		IDataWriter dataWriter = null;
		
		OutputStream os  = null;
		// The result stays "success" unless a step in the try throws. Any exception from getting
		// the writer, opening the stream, encoding or writing is printed and becomes "fail" rather
		// than reaching the caller.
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
			// The stream is closed before the writer that produced it. An IOException here is only
			// printed and does not change result, so a write that succeeded still reports
			// "success".
			try {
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
