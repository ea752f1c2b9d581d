/*
 * Parses a licence XML stream once, in the constructor, into a JDOM document whose elements are
 * built as com.pelletia.cviccpr.util.jdom.Element. It then answers lookups among the root's direct
 * children. The stream is closed whether parsing succeeds or not, and parse or I/O errors come out
 * as XmlHandlerException. Each find method reads the root again through findRootElement, so a
 * document without a root fails every lookup.
 */
package com.pelletia.cviccpr.util;

import com.pelletia.cviccpr.exception.XmlHandlerException;
import com.pelletia.cviccpr.util.jdom.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import org.jdom.DefaultJDOMFactory;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * 读取授权文件的XML，文档中的元素均为 com.pelletia.cviccpr.util.jdom.Element
 */
public class XmlHandler {

	private Document document;

	public XmlHandler(InputStream in) throws XmlHandlerException {
		if (in == null) {
			throw new XmlHandlerException("No xml stream to read");
		}
		SAXBuilder builder = new SAXBuilder();
		// Elements that the parser creates through this factory method are the module's Element
		// type, which the casts in the find methods rely on.
		builder.setFactory(new DefaultJDOMFactory() {
			public org.jdom.Element element(String name, Namespace namespace) {
				Element element = new Element(name);
				element.setNamespace(namespace);
				return element;
			}
		});
		// 授权文件不引用外部实体，一律给空内容
		builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		try {
			document = builder.build(in);
		} catch (JDOMException e) {
			throw new XmlHandlerException(e);
		} catch (IOException e) {
			throw new XmlHandlerException(e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/*
	 * 返回根元素
	 */
	public Element findRootElement() throws XmlHandlerException {
		if (!document.hasRootElement()) {
			throw new XmlHandlerException("The xml document has no root element");
		}
		return (Element) document.getRootElement();
	}

	/*
	 * 在根元素下按名称和两个属性值查找第一个匹配的元素，没有时返回null
	 */
	public Element findElement(String eleName, String attributeName1, String attributeValue1,
			String attributeName2, String attributeValue2) throws XmlHandlerException {
		List children = findRootElement().getChildren(eleName);
		for (int i = 0; i < children.size(); i++) {
			Element element = (Element) children.get(i);
			// Both expected values must be non-null and equal to the element's attributes, so a
			// null expected value never matches. Example: findElement("feature", "name", "A",
			// "ver", "1") skips a feature that has name A but no ver attribute.
			if (attributeValue1 != null && attributeValue1.equals(element.getAttributeValue(attributeName1))
					&& attributeValue2 != null && attributeValue2.equals(element.getAttributeValue(attributeName2))) {
				return element;
			}
		}
		return null;
	}

	/*
	 * 返回根元素下指定名称的第index个元素（从0起）；序号越界时抛出异常
	 */
	public Element findElementByIndex(String eleName, int index) throws XmlHandlerException {
		List children = findRootElement().getChildren(eleName);
		if (index < 0 || index >= children.size()) {
			throw new XmlHandlerException("No " + eleName + " element at index " + index);
		}
		return (Element) children.get(index);
	}
}
