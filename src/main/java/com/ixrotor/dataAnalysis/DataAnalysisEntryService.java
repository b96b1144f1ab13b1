/*
 * Saves a data analysis configuration in one of two ways, chosen by the type parameter. For type
 * 10012 the JSON text is stored by id through MDAUtils; for any other type the JDOM document is
 * written as XML to a file path. Only the two map-based add and update methods do work, and they
 * are identical. The servlet-based methods and the other map-based methods return null.
 */
package com.ixrotor.dataAnalysis;

import com.fendavik.exception.FendavikException;
import com.fendavik.resource.entity.service.IEntityService;
import com.ixrotor.mdajava.dao.MDAUtils;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.utils.IDataWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class DataAnalysisEntryService implements IEntityService{
	@Override
	public String add(HttpServletRequest request, HttpServletResponse response, String resource) throws FendavikException {
		return null;
	}
	@Override
	public String get(HttpServletRequest request, HttpServletResponse response, String resource) throws FendavikException {
		return null;
	}
	@Override
	public String list(HttpServletRequest request, HttpServletResponse response, String resourceList) throws FendavikException {
		return null;
	}
	@Override
	public String remove(HttpServletRequest request, HttpServletResponse response, String resource) throws FendavikException {
		return null;
	}
	@Override
	public String update(HttpServletRequest request, HttpServletResponse response, String resource) throws FendavikException {
		return null;
	}
	@Override
	public String add(Map<String, Object> params) throws FendavikException {
		// Expected keys are realFilePath and configDoc for file saving, configJson and id for type
		// 10012, and type as an Integer. A missing type throws NullPointerException on unboxing,
		// and a missing id becomes the string "null".
		String realFilePath = (String) params.get("realFilePath");
		Document configDoc = (Document) params.get("configDoc");
		String configJson = (String) params.get("configJson");
		int resType = (Integer)params.get("type");
		// mda的配置文件按id保存
		String id = String.valueOf(params.get("id"));
		String result = "";
		if(resType == 10012){
			MDAUtils.saveMDADefine(id, configJson);
			result = "success";
		}else{
			// The output is pretty-printed and names UTF-8 in the XML declaration, which matches
			// the bytes writeFile produces.
			Format format = Format.getPrettyFormat();
			format.setEncoding("UTF-8");
			XMLOutputter xo = new XMLOutputter(format);
			String content = xo.outputString(configDoc);
			result = writeFile(realFilePath, content);
		}
		return result;
}
	@Override
	public String get(Map<String, Object> params) throws FendavikException {
		return null;
	}
	@Override
	public String list(Map<String, Object> params) throws FendavikException {
		return null;
	}
	@Override
	public String remove(Map<String, Object> params) throws FendavikException {
		return null;
	}
	@Override
	public String update(Map<String, Object> params) throws FendavikException {
		String realFilePath = (String) params.get("realFilePath");
		Document configDoc = (Document) params.get("configDoc");
		String configJson = (String) params.get("configJson");
		int resType = (Integer)params.get("type");
		String id = String.valueOf(params.get("id"));
		String result = "";
		// Same branch as in add: type 10012 stores the JSON by id, and any other type writes the
		// XML file.
		if(resType == 10012){
			MDAUtils.saveMDADefine(id, configJson);
			result = "success";
		}else{
			Format format = Format.getPrettyFormat();
			format.setEncoding("UTF-8");
			XMLOutputter xo = new XMLOutputter(format);
			String content = xo.outputString(configDoc);
			result = writeFile(realFilePath, content);
		}
		return result;
	}
	
	/**
	 * Writes content as UTF-8 bytes to the path through the IOManagerUtils writer and returns
	 * "success", or "fail" if opening or writing throws. Errors while closing are only printed and
	 * leave the result unchanged. The stream is closed before the writer.
	 */
	private String writeFile(String realFilePath, String content) {
		IDataWriter dataWriter = null;
		OutputStream os = null;
		String result = "success";
		try {
			dataWriter = IOManagerUtils.getWriter();
			os = dataWriter.getOutputStream(realFilePath);
			os.write(content.getBytes("utf-8"));
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
			result = "fail";
		} finally {
			try {
				if (os != null)
					os.close();
				if (dataWriter != null)
					dataWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	public static void main(String[] args) {
		
	}
}
