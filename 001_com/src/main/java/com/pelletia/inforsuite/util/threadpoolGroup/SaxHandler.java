/*
 * SAX callbacks that turn ThreadPoolGroup.xml elements into objects in document order: the root
 * element sets the enabled flag, each Executor element adds a CustomThreadExecutor and each Map
 * element adds a CustomMap. Elements are matched by qualified name wherever they sit, and the
 * lists exist only from startDocument on, so the list getters return null before a parse begins.
 */
package com.pelletia.inforsuite.util.threadpoolGroup;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * collects the root's enabled flag, the executors and the maps of ThreadPoolGroup.xml
 *
 */
public class SaxHandler extends DefaultHandler {

	/**
	 * Boolean.parseBoolean gives false for a missing attribute or for any value other than "true"
	 * in any letter case.
	 */
	private boolean enabled = false;

	private List<CustomThreadExecutor> cteList = null;

	private List<CustomMap> mapList = null;

	public boolean getEnabled() {
		return enabled;
	}

	public List<CustomThreadExecutor> getCteList() {
		return cteList;
	}

	public List<CustomMap> getMapList() {
		return mapList;
	}

	@Override
	public void startDocument() {
		cteList = new ArrayList<>();
		mapList = new ArrayList<>();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("ThreadPoolGroup".equals(qName)) {
			enabled = Boolean.parseBoolean(attributes.getValue("enabled"));
		} else if ("Executor".equals(qName)) {
			// Attributes left out keep the executor's defaults.
			CustomThreadExecutor c = new CustomThreadExecutor();
			c.setName(attributes.getValue("name"));
			c.setThreadPriority(number(attributes, "threadPriority", c.getThreadPriority()));
			c.setMaxThreads(number(attributes, "maxThreads", c.getMaxThreads()));
			c.setMinSpareThreads(number(attributes, "minSpareThreads", c.getMinSpareThreads()));
			c.setMaxQueueSize(number(attributes, "maxQueueSize", c.getMaxQueueSize()));
			cteList.add(c);
		} else if ("Map".equals(qName)) {
			CustomMap cm = new CustomMap();
			// Stored as given, null when absent; the map is not tied to its executor here, so
			// customThreadExecutor stays null.
			cm.setUrl(attributes.getValue("url"));
			cm.setThreadpoolname(attributes.getValue("threadpoolname"));
			mapList.add(cm);
		}
	}

	private static int number(Attributes attributes, String name, int defaultValue) {
		String value = attributes.getValue(name);
		// For example " 8 " yields 8, while an empty or non-numeric value throws
		// NumberFormatException and ends the parse.
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}
}
