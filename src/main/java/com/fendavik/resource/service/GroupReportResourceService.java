/*
 * Registers, updates and removes report resources through ResourceService, built fresh from the
 * params map on each call. add copies the caller's keys into the resource JSON field names, stores
 * it and returns that JSON with the new id. update first compares the page's modify time with the
 * cached resource's modify date from ResourceCacheOperator. It returns "saveAs" when the stored
 * copy is newer; otherwise it sends only the modifier, modify date and server path. remove and
 * update act only for a non-negative Integer id. The servlet overloads and the map-based get and
 * list return null.
 */
package com.fendavik.resource.service;

import com.fendavik.exception.FendavikException;
import com.fendavik.resource.ResourceService;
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

public class GroupReportResourceService implements IResourceService {

	@Override
	public String add(HttpServletRequest request, HttpServletResponse response)
			throws FendavikException {
		return null;
	}

	@Override
	public String get(HttpServletRequest request, HttpServletResponse response)
			throws FendavikException {
		return null;
	}

	@Override
	public String list(HttpServletRequest request, HttpServletResponse response)
			throws FendavikException {
		return null;
	}

	@Override
	public String remove(HttpServletRequest request,
			HttpServletResponse response) throws FendavikException {
		return null;
	}

	@Override
	public String update(HttpServletRequest request,
			HttpServletResponse response) throws FendavikException {
		return null;
	}


	@Override
	public String add(Map<String, Object> params) throws FendavikException {

		// The service is built from the same params that supply the resource fields, so any
		// context it reads must come with the call.
		ResourceService rs = new ResourceService(params);
		
		JSONObject json = new JSONObject();
		// Each param is renamed to the field name the resource store uses, for example "fatherId"
		// to "resFatherID" and "serverPath" to "serverResPath". With org.json, putting a null
		// value removes the key, so params that are absent are left out of the JSON.
		try {
			json.put("resOrder", params.get("order"));
			json.put("resFatherID", params.get("fatherId"));
			json.put("resType", params.get("type"));
			json.put("resName", params.get("name"));
			json.put("resDes", params.get("description"));
			json.put("resPath", params.get("path"));
			json.put("resIsLeaf", params.get("isLeaf"));
			json.put("resIsEncodePath", params.get("isEncodePath"));
			json.put("resHasArg", params.get("hasArg"));
			json.put("resIsInherit", params.get("inherited"));
			json.put("getSysStatu", params.get("sysStatus"));
			json.put("resHaspostil", params.get("haspostil"));
			json.put("resIsAbsolute", params.get("isAbsolute"));
			json.put("resIsMenu", params.get("isMenu"));
			json.put("resCreator", params.get("creator"));
			json.put("resShowLeaf", params.get("showLeaf"));
			json.put("resUrlTarget", params.get("urlTarget"));
			json.put("resappointResID", params.get("appointResId"));
			json.put("resModifyuser", params.get("modifyUser"));
			json.put("resCreateDate", params.get("createDate"));
			json.put("resModifyDate", params.get("modifyDate"));
			json.put("resOpenWith", params.get("openWith"));
			json.put("resAlias", params.get("alias"));
			json.put("resDomainID", params.get("domainId"));
			json.put("serverResPath", params.get("serverPath"));
			
			// The id returned by addResource is added to the JSON, so the caller gets back the
			// submitted fields plus the new id. If a put throws first, addResource is skipped and
			// the JSON is returned without an id.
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

	@Override
	public String remove(Map<String, Object> params) throws FendavikException {
		System.out.println("removeuuuuuuuuuu>");
		ResourceService rs = new ResourceService(params);
		// "id" must be present as an Integer, since the cast and unboxing throw otherwise. A
		// negative id skips removal and yields "".
		int id = (Integer)params.get("id");
		if(id >= 0){
			return rs.removeResource(id);
		}
		
		return "";
	}

	@Override
	public String update(Map<String, Object> params) throws FendavikException {
		ResourceService rs = new ResourceService(params);
		int id = (Integer)params.get("id");
		if(id >= 0){
			// The page's modify time arrives as epoch millis in any object whose toString is a
			// long, for example a String or a Long.
			long modifyTime = Long.parseLong(params.get("modifyTime").toString());//页面修改时间
			
			ResourceCacheOperator rco = new ResourceCacheOperator();
			// The cache is keyed by the id as a string, so 12 is looked up as "12".
			ResourceInfo ri = rco.getResource(""+id);
			
			long lastModifyTime = 0;//文件最后修改时间
			// With no cached resource, lastModifyTime stays 0, so any page time of 0 or more
			// passes the check below.
			if(ri != null){
				lastModifyTime = parseTime(ri.getResModifyDate());
			}
			
			//文件超时
			if(lastModifyTime > modifyTime){
				return "saveAs";
			}
			
			// Only the modifier, modify date and server path are sent, so the other stored fields
			// of the resource stay as they were.
			JSONObject json = new JSONObject();
			
			try {
				json.put("resModifyuser", params.get("modifyUser"));
				json.put("resModifyDate", params.get("modifyDate"));
				json.put("serverResPath", params.get("serverPath"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return rs.updateResource(id, json.toString());
		}
		
		return "";
	}
	
	/**
	 * Parses a "yyyy-MM-dd HH:mm:ss" string, written in the default time zone as the modify dates
	 * are, into epoch millis. If parsing fails, the current time is returned instead.
	 */
	private long parseTime(String time){
		Date date = new Date(); 
		
        // SimpleDateFormat is not thread-safe, so a new instance per call keeps concurrent
        // requests from sharing one.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
        
        try {
			date = formatter.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
        
        return date.getTime(); 
	}
	/**
	 * Formats epoch millis as "yyyy-MM-dd HH:mm:ss" in the default time zone.
	 */
	private String formatTime(long t){
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	System.out.println(sdf.format(new Date(t)));
    	
    	return sdf.format(new Date(t));
    	
	}
	
	public static void main(String[] args) {
		long millis = Long.parseLong("1407234059000");
		System.out.println("-->"+new GroupReportResourceService().formatTime(millis));

        
    }
}
