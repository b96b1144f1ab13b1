/*
 * Maintains pivot report entries in the resource tree by way of ResourceService, which is created
 * from the request's params map in each working method. Adding builds a JSON record from the
 * params, stores it and echoes the record back with the new id. Updating guards against
 * overwriting newer saves: the page's modifyTime in epoch millis is compared with the cached
 * resource's modify date, and a newer cached date returns "saveAs". Removal and update both
 * require a non-negative Integer id and otherwise return "". Every servlet overload and the
 * map-based get and list return null.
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

/**
 * 资源管理类
 * */
public class PivotReportResourceService implements IResourceService {

	/**
	 * 增加
	 */
	@Override
	public String add(HttpServletRequest request, HttpServletResponse response)
			throws FendavikException {
		return null;
	}

	/**
	 * 获取
	 */
	@Override
	public String get(HttpServletRequest request, HttpServletResponse response)
			throws FendavikException {
		return null;
	}

	/**
	 * 列表
	 */
	@Override
	public String list(HttpServletRequest request, HttpServletResponse response)
			throws FendavikException {
		return null;
	}

	/**
	 * 删除
	 */
	@Override
	public String remove(HttpServletRequest request,
			HttpServletResponse response) throws FendavikException {
		return null;
	}

	/**
	 * 更新
	 */
	@Override
	public String update(HttpServletRequest request,
			HttpServletResponse response) throws FendavikException {
		return null;
	}


	/**
	 * 增加
	 */
	@Override
	public String add(Map<String, Object> params) throws FendavikException {

		// A new ResourceService per call receives the full params map, so nothing carries over
		// between requests.
		ResourceService rs = new ResourceService(params);
		
		JSONObject json = new JSONObject();
		// Caller keys are mapped to the resource store's field names, for example "name" to
		// "resName" and "domainId" to "resDomainID". A param whose value is null is dropped,
		// because org.json's put with a null value removes the key instead of storing it.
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
			
			// The new id is appended to the same JSON before it is serialized again, so the
			// returned text is the stored record plus "id". A JSONException from an earlier put
			// skips storage and returns the partial record with no id.
			int id = rs.addResource(json.toString());
			json.put("id", id);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		return json.toString();
	}

	/**
	 * 获取
	 */
	@Override
	public String get(Map<String, Object> params) throws FendavikException {
		return null;
	}

	/**
	 * 列表
	 */
	@Override
	public String list(Map<String, Object> params) throws FendavikException {
		return null;
	}

	/**
	 * 删除
	 */
	@Override
	public String remove(Map<String, Object> params) throws FendavikException {
		ResourceService rs = new ResourceService(params);
		// A missing or non-Integer "id" fails here with an exception. A negative id returns ""
		// without calling removeResource.
		int id = (Integer)params.get("id");
		if(id >= 0){
			return rs.removeResource(id);
		}
		
		return "";
	}

	/**
	 * 更新
	 */
	@Override
	public String update(Map<String, Object> params) throws FendavikException {
		ResourceService rs = new ResourceService(params);
		int id = (Integer)params.get("id");
		if(id >= 0){
			// modifyTime is read through toString, so it may arrive as a String or a number as
			// long as it holds epoch millis.
			long modifyTime = Long.parseLong(params.get("modifyTime").toString());//页面修改时间
			
			ResourceCacheOperator rco = new ResourceCacheOperator();
			// Resources are fetched from the cache by the string form of the id.
			ResourceInfo ri = rco.getResource(""+id);
			
			long lastModifyTime = 0;//文件最后修改时间
			// A resource absent from the cache leaves lastModifyTime at 0, so the update goes
			// ahead for any non-negative page time.
			if(ri != null){
				lastModifyTime = parseTime(ri.getResModifyDate());
			}
			
			//文件超时
			if(lastModifyTime > modifyTime){
				return "saveAs";
			}
			
			// The update carries just three fields: who modified the resource, when, and its
			// server path. Other stored fields are not sent.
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
	 * Converts a "yyyy-MM-dd HH:mm:ss" string, written in the default time zone as the modify dates
	 * are, to epoch millis; an unparseable string yields the current time rather than an error.
	 */
	private long parseTime(String time){
		Date date = new Date(); 
		
        // A fresh SimpleDateFormat per call avoids sharing that class, which is not thread-safe,
        // across threads.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
        
        try {
			date = formatter.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
        
        return date.getTime(); 
	}
	/**
	 * Formats epoch millis as "yyyy-MM-dd HH:mm:ss" in the default time zone and prints the result
	 * before returning it.
	 */
	private String formatTime(long t){
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	System.out.println(sdf.format(new Date(t)));
    	
    	return sdf.format(new Date(t));
    	
	}
	
	public static void main(String[] args) {
		long millis = Long.parseLong("1407234059000");
		System.out.println("-->"+new PivotReportResourceService().formatTime(millis));

        
    }
}
