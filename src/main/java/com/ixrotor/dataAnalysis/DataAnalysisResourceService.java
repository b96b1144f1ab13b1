/*
 * Adds, updates and removes data analysis entry items as resources, passing the map-based
 * parameters to a ResourceService built from the same map. Adding and updating translate the
 * caller's parameter names into the res* field names of a JSON string. Updating first compares the
 * cached resource's modify date with the caller's modifyTime, so a stale edit returns "saveAs"
 * instead of overwriting. The servlet-based methods and the map-based get and list return null.
 */
package com.ixrotor.dataAnalysis;

import com.fendavik.exception.FendavikException;
import com.fendavik.resource.ResourceService;
import com.fendavik.resource.service.IResourceService;
import com.ixrotor.mis2.resourcetree.ResourceCacheOperator;
import com.ixrotor.mis2.resourcetree.ResourceInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAnalysisResourceService implements IResourceService {
	@Override
	public String add(HttpServletRequest request, HttpServletResponse response) throws FendavikException {
		return null;
	}
	@Override
	public String get(HttpServletRequest request, HttpServletResponse response) throws FendavikException {
		return null;
	}
	@Override
	public String list(HttpServletRequest request, HttpServletResponse response) throws FendavikException {
		return null;
	}
	@Override
	public String remove(HttpServletRequest request, HttpServletResponse response) throws FendavikException {
		return null;
	}
	@Override
	public String update(HttpServletRequest request, HttpServletResponse response) throws FendavikException {
		return null;
	}
	/**
	 * 	功能：添加数据分析入口项
	 * 	@param paramsMap 数据分析入口项的各项属性
	 */
	@Override
	public String add(Map<String, Object> paramsMap) throws FendavikException {
		// The JSON built below is the string addResource receives. A parameter that is absent or
		// null leaves its key out, because org.json drops a key that is put with null.
		ResourceService rs = new ResourceService(paramsMap);
		// 此处获取需要添加到数据库表中的参数
		JSONObject json = new JSONObject();
		try {
			json.put("resOrder", paramsMap.get("order"));
			json.put("resFatherID", paramsMap.get("fatherId"));
			json.put("resType", paramsMap.get("type"));
			json.put("resName", paramsMap.get("name"));
			json.put("resDes", paramsMap.get("description"));
			json.put("resPath", paramsMap.get("path"));
			json.put("resIsLeaf", paramsMap.get("isLeaf"));
			json.put("resIsEncodePath", paramsMap.get("isEncodePath"));
			json.put("resHasArg", paramsMap.get("hasArg"));
			json.put("resIsInherit", paramsMap.get("inherited"));
			json.put("getSysStatu", paramsMap.get("sysStatus"));
			json.put("resHaspostil", paramsMap.get("haspostil"));
			json.put("resIsAbsolute", paramsMap.get("isAbsolute"));
			json.put("resIsMenu", paramsMap.get("isMenu"));
			json.put("resCreator", paramsMap.get("creator"));
			json.put("resShowLeaf", paramsMap.get("showLeaf"));
			json.put("resUrlTarget", paramsMap.get("urlTarget"));
			json.put("resappointResID", paramsMap.get("appointResId"));
			json.put("resModifyuser", paramsMap.get("modifyUser"));
			json.put("resCreateDate", paramsMap.get("createDate"));
			json.put("resModifyDate", paramsMap.get("modifyDate"));
			json.put("resOpenWith", paramsMap.get("openWith"));
			json.put("resAlias", paramsMap.get("alias"));
			json.put("resDomainID", paramsMap.get("domainId"));
			json.put("serverResPath", paramsMap.get("serverPath"));
			// addResource returns the new resource id, which is added to the returned JSON. If a
			// JSONException occurs earlier, the partly built JSON is returned without an id.
			int id = rs.addResource(json.toString());
			json.put("id", id);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return json.toString();
	}
	
	@Override
	public String get(Map<String, Object> params) throws FendavikException {
		return null;
	}
	@Override
	public String list(Map<String, Object> params) throws FendavikException {
		return null;
	}
	/**
	 * 	功能：删除数据分析入口项
	 * 	@param paramsMap 数据分析入口项的各项属性
	 */
	@Override
	public String remove(Map<String, Object> paramsMap) throws FendavikException {
		ResourceService rs = new ResourceService(paramsMap);
		// id must be an Integer in the map; a negative id removes nothing and returns an empty
		// string.
		int id =  (Integer)paramsMap.get("id");
		if(id >= 0){
			return rs.removeResource(id);
		}
		return "";
	}
	/**
	 * 	功能：更新数据分析入口项；若入口项在此期间已被修改过，则返回saveAs
	 * 	@param paramsMap 数据分析入口项的各项属性
	 */
	@Override
	public String update(Map<String, Object> paramsMap) throws FendavikException {
		ResourceService rs = new ResourceService(paramsMap);
		// Unlike remove, id may be any value whose string form parses as an int, such as "42" or
		// 42.
		int id =  Integer.parseInt(String.valueOf(paramsMap.get("id")));
		if(id >= 0){
			long modifyTime = Long.parseLong(paramsMap.get("modifyTime").toString());
			ResourceCacheOperator rco = new ResourceCacheOperator();
			ResourceInfo ri = rco.getResource(id + "");
			// With no cached resource the stored time stays 0, so the update goes ahead.
			long lastModifyTime = 0;
			if(ri != null){
				lastModifyTime = parseTime(ri.getResModifyDate());
			}
			// For example, with modifyTime 1000 and a cached modify date that parses to 2000, the
			// stored entry is newer, so nothing is written and "saveAs" is returned. Equal times
			// still update.
			if(lastModifyTime > modifyTime){
				return "saveAs";
			}else{
				// 此处获取需要添加到数据库表中的参数
				JSONObject json = new JSONObject();
				try {
					json.put("resModifyuser", paramsMap.get("modifyUser"));
					// Only these fields are sent: the modifying user, the modify date, the server
					// path, and the path when its key is present.
					if(paramsMap.containsKey("path")){
						json.put("resPath", paramsMap.get("path"));
					}
					json.put("resModifyDate", paramsMap.get("modifyDate"));
					json.put("serverResPath", paramsMap.get("serverPath"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return rs.updateResource(id, json.toString());
			}
		}
		// A negative id returns an empty string without any lookup.
		return "";
	}
	
	/**
	 * Parses "yyyy-MM-dd HH:mm:ss", written in the default time zone as the modify dates are, into
	 * epoch milliseconds; an unparsable string yields the current time, which is usually newer than
	 * modifyTime and so leads to "saveAs".
	 */
	private long parseTime(String time){
		Date date = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			date=formatter.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    return date.getTime();
	}
	
	/**
	 * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in the default time zone and also prints
	 * the result to standard output.
	 */
	private String formatTime(long t){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		System.out.println(sdf.format(new Date(t)));
		return sdf.format(new Date(t));
	}
}
