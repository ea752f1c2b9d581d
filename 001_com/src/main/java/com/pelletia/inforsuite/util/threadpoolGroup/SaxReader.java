package com.pelletia.inforsuite.util.threadpoolGroup;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.springframework.util.ClassUtils;

/**
 * reads ThreadPoolGroup.xml from the class path with SAX into the handler
 *
 */
public class SaxReader {

	/**
	 * the result of the last parse; without a file the group is disabled and has no executors or maps
	 */
	public static SaxHandler handler = new SaxHandler();

	/**
	 * parse ThreadPoolGroup.xml; when the class path holds no such file, the group is disabled
	 * @throws Exception
	 */
	public static void parse() throws Exception {
		SaxHandler h = new SaxHandler();
		try (InputStream in = ClassUtils.getDefaultClassLoader().getResourceAsStream("ThreadPoolGroup.xml")) {
			if (in != null) {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				SAXParser parser = factory.newSAXParser();
				parser.parse(in, h);
			}
		}
		handler = h;
	}
}
