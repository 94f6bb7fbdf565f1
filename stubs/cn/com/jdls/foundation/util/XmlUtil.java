/*
 * Stand-in for the host framework's XmlUtil (cn.com.jdls.foundation), which can't be had.
 */
package cn.com.jdls.foundation.util;

import cn.com.jdls.foundation.xml.XmlNode;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlUtil {

	/**
	 * Every element of that name in the text, which may hold many top-level elements one after another;
	 * null when the text does not parse.
	 */
	public static XmlNode[] getElementNodeList(String text, String tag) {
		NodeList list;
		try {
			// an XML declaration may only stand at the very start: drop it before wrapping the text in one root
			String body = text.trim().replaceFirst("^<\\?xml[^>]*\\?>", "");
			InputSource source = new InputSource(new StringReader(new StringBuffer().append("<root>").append(body)
					.append("</root>").toString()));
			list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getElementsByTagName(tag);
		} catch (Exception exp) {
			return null;
		}
		XmlNode[] nodes = new XmlNode[list.getLength()];
		for (int i = 0; i < nodes.length; i++) {
			nodes[i] = new XmlNode((Element) list.item(i));
		}
		return nodes;
	}

	public static XmlNode getFirstElementNode(String text, String tag) {
		XmlNode[] nodes = getElementNodeList(text, tag);
		return nodes == null || nodes.length == 0 ? null : nodes[0];
	}
}
