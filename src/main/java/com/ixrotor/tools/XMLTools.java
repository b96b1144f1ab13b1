/*
 * Converts XML between files, strings, streams and JDOM documents or elements. Each of the three
 * parsing methods builds its own SAXBuilder and passes it through disableExternalEntities before
 * build, so none of them resolves external general or parameter entities or loads an external DTD.
 */
package com.ixrotor.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

public class XMLTools {

	//禁止解析外部实体及外部DTD
	private static void disableExternalEntities(SAXBuilder sb) {
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

	/**
	 * Returns null instead of throwing when the file cannot be read or parsed, after printing the
	 * stack trace, so callers must check for null.
	 */
	public static Document getDoc(String fileName) {
		Document result = null;
		SAXBuilder sb = new SAXBuilder();
		disableExternalEntities(sb);
		try {
			result = sb.build(new File(fileName));
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Any argument that is not a Document is cast to Element, so another type fails with
	 * ClassCastException, which the IOException handler does not catch.
	 */
	public static String doc2Strng(Object doc) throws Exception {
		XMLOutputter xo = new XMLOutputter(Format.getPrettyFormat()
				.setEncoding("UTF-8"));
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		String xmlStr = "";
		try {
			if (doc instanceof Document)
				xo.output((Document) doc, bo);
			else
				xo.output((Element) doc, bo);
			xmlStr = bo.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} finally {
			try {
				bo.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return xmlStr;
	}

	public static Document string2Doc(String xml) throws Exception {
		StringReader sr = new StringReader(xml);
		InputSource in = new InputSource(sr);
		SAXBuilder sb = new SAXBuilder();
		disableExternalEntities(sb);
		return sb.build(in);
	}

	public static Document inputstream2Doc(InputStream is) throws Exception {
		SAXBuilder builder = new SAXBuilder(false);
		disableExternalEntities(builder);
		// Wrapping the stream in a UTF-8 reader fixes the decoding regardless of the encoding
		// named in the XML declaration.
		return builder.build(new InputStreamReader(is, "UTF-8"));
	}

}
