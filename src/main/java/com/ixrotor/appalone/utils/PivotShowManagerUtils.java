/*
 * Loads the class for the pivot no-data handler from WEB-INF/GlobalServer.xml and creates an
 * instance of it on request. reload reads the IOReport/pivotShowNoData class name and caches the
 * Class in a static field. getPivotShowNoData calls reload when nothing is cached yet and creates
 * a new instance on each call. If loading fails, the field stays null, the failed instantiation is
 * caught and null is returned, and the next call tries reload again.
 */
package com.ixrotor.appalone.utils;

import com.ixrotor.appalone.interfaces.IShowNoDataForPivot;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class PivotShowManagerUtils {

    
    private static Class pivotShowNoDataClass = null;
    
    /**
     * A missing file, a parse failure or an unknown class name is printed and leaves the cached
     * class unchanged.
     */
    public static void reload() {
        Document doc = null;
        try {
            String cfgXML = PathUtils.getAppPhyPath() + "/WEB-INF/GlobalServer.xml";
            File cfgFile = new File(cfgXML);
            if(!cfgFile.exists()){
                throw new Exception("找不到配置文件 GlobalServer.xml");
            }
            SAXBuilder sax = new SAXBuilder();
            sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            sax.setExpandEntities(false);
            doc = sax.build(cfgFile);
            Element frNode = doc.getRootElement().getChild("IOReport");
            String pivotShowNoDataClassName = frNode.getChildText("pivotShowNoData");
            pivotShowNoDataClass = Class.forName(pivotShowNoDataClassName);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
   
    
    public static IShowNoDataForPivot getPivotShowNoData() {
        if(pivotShowNoDataClass == null){
            reload();
        }
        IShowNoDataForPivot rlt = null;
        try {
            rlt = (IShowNoDataForPivot) pivotShowNoDataClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rlt;
    }
    
}
