/*
 * Reads the class name under IOReport/pivotShowNoData from WEB-INF/GlobalServer.xml under the
 * application path and loads that class. getPivotShowNoData calls reload only while no class has
 * been cached. It then returns a new instance on every call, so later edits to the file take
 * effect only after an explicit reload.
 */
package com.ixrotor.appalone.utils;

import com.ixrotor.appalone.interfaces.IShowNoDataForPivot;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * 用户自定义配置管理
 */
public class CustomManagerUtils {
	
	/**
	 * Stays null until a reload succeeds. A failed reload leaves the earlier value in place.
	 */
	private static Class pivotShowNoDataClass = null;//透视分析无数据时，回调类
	
	public static void reload(){
		try {
			String cfgXML = PathUtils.getAppPhyPath() + "/WEB-INF/GlobalServer.xml";
			
			File cfgFile = new File(cfgXML);
			// A missing file throws here and is caught below, so the cached class is not changed.
			if (!cfgFile.exists()) {
				throw new Exception("找不到配置文件 GlobalServer.xml");
			}
	
			SAXBuilder sax = new SAXBuilder();
			// 禁止解析外部实体
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = sax.build(cfgFile);
			Element  frNode = doc.getRootElement().getChild("IOReport");
			
			String pivotShowNoDataClassName = frNode.getChildText("pivotShowNoData");
			 
			// If the IOReport node or its child is missing, this throws inside the try and the
			// error is only printed.
			pivotShowNoDataClass = Class.forName(pivotShowNoDataClassName);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static IShowNoDataForPivot getPivotShowNoData(){
		if (pivotShowNoDataClass == null){
			reload();
		}
		IShowNoDataForPivot rlt = null;
		try {
			// If the class is still null, or cannot be built or cast, the exception is printed and
			// null is returned.
			rlt = (IShowNoDataForPivot)pivotShowNoDataClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return rlt;
	}
}
