/*
 * Turns comma-separated category, series and value strings into a chart XML document, writes it to
 * xmlPath through GraphUtils, and returns an HTML object tag that loads the Flash component with
 * that file as its dataURL. Values are laid out category by category, so series s of category c
 * sits at index c * seriesCount + s.
 */
package com.ixrotor.show.utils;

import com.ixrotor.appalone.utils.GraphUtils;
import com.ixrotor.tools.XMLTools;
import com.ixrotor.utils.NGRPathUtils;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Flash 统计图：写出图形数据文件，并给出嵌入该图的 HTML 片段
 */
public class FlashChartUtils {
	/** 前台的 Flash 图形组件 */
	private static final String CHART_SWF = NGRPathUtils.getSWFPath() + "chart/FlashChart.swf";

	/**
	 * 把图形数据写成 XML（xmlPath，web 相对路径）：
	 * &lt;chart graphType title xTitle yTitle&gt;&lt;categories&gt;&lt;category&gt;分类&lt;/category&gt;…&lt;/categories&gt;
	 * &lt;series name="系列"&gt;&lt;value&gt;值&lt;/value&gt;…（按分类顺序）&lt;/series&gt;…&lt;/chart&gt;，
	 * 返回以该文件为数据的 Flash 图形的 HTML 片段。
	 * @param graphInfo 图形定义（graphType、title、xTitle、yTitle、width、height）
	 * @param xmlPath 图形数据文件的 web 相对路径
	 * @param categories 分类，逗号分隔
	 * @param series 系列名，逗号分隔
	 * @param seriesValues 系列值，逗号分隔，按分类依次排列各系列的值
	 * @param req 请求（取应用的上下文路径）
	 * @return HTML 片段
	 * @throws Exception 写文件出错
	 */
	public String calculateHTML(Element graphInfo, String xmlPath, String categories, String series, String seriesValues,
			HttpServletRequest req) throws Exception {
		// split drops trailing empty strings, so "A,B," gives two categories, while an empty
		// string gives one empty category.
		String[] cats = categories.split(",");
		String[] sers = series.split(",");
		String[] vals = seriesValues.split(",");
		Element chart = new Element("chart");
		for (String name : new String[] { "graphType", "title", "xTitle", "yTitle" }) {
			// A missing graphInfo child becomes an empty attribute rather than being left out.
			chart.setAttribute(name, graphInfo.getChildText(name) == null ? "" : graphInfo.getChildText(name));
		}
		Element catsEle = new Element("categories");
		chart.addContent(catsEle);
		for (String c : cats) {
			catsEle.addContent(new Element("category").setText(c));
		}
		for (int s = 0; s < sers.length; s++) {
			Element serEle = new Element("series").setAttribute("name", sers[s]);
			for (int c = 0; c < cats.length; c++) {
				// For example, categories A,B and series X,Y with values 1,2,3,4 give X = 1,3 and
				// Y = 2,4. A short value list fills the remaining slots with empty values.
				int i = c * sers.length + s;
				serEle.addContent(new Element("value").setText(i < vals.length ? vals[i] : ""));
			}
			chart.addContent(serEle);
		}
		// The file is written before the HTML is built, so a write error propagates and no markup
		// is returned.
		GraphUtils.writerFile(xmlPath, XMLTools.doc2Strng(new Document(chart)));

		String ctx = req.getContextPath();
		// Both the SWF path and the data path are prefixed with the context path so they resolve
		// under the application's mount point.
		String movie = esc(ctx + CHART_SWF);
		// width and height are trimmed; an absent child becomes the text null through esc.
		String size = "width=\"" + esc(graphInfo.getChildTextTrim("width")) + "\" height=\"" + esc(graphInfo.getChildTextTrim("height")) + "\"";
		// The dataURL needs no HTML escaping, because URLEncoder output holds only letters,
		// digits, %, + and .-*_.
		return "<object type=\"application/x-shockwave-flash\" data=\"" + movie + "\" " + size + ">"
				+ "<param name=\"movie\" value=\"" + movie + "\"/>"
				+ "<param name=\"flashvars\" value=\"dataURL=" + URLEncoder.encode(ctx + xmlPath, "UTF-8") + "\"/>"
				+ "</object>";
	}

	/**
	 * Escapes &, double quote and < for a double-quoted attribute. & is replaced first so the
	 * entities added afterwards are not escaped again.
	 */
	private static String esc(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
