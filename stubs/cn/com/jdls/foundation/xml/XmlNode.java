/*
 * Stand-in for the host framework's XmlNode (cn.com.jdls.foundation), which can't be had.
 */
package cn.com.jdls.foundation.xml;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class XmlNode {

	private Element element;

	public XmlNode(Element element) {
		this.element = element;
	}

	/**
	 * The element's own XML text.
	 */
	public String getNodeStr() {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(element), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException exp) {
			throw new IllegalStateException(exp);
		}
	}

	/**
	 * The attribute's value, null when the element has none of that name.
	 */
	public String getAttribute(String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public Map getAttributeMap() {
		Map map = new HashMap();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			map.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		return map;
	}
}
