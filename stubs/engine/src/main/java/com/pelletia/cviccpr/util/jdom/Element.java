// Stand-in for the engine's repackaged JDOM: its element is JDOM 1.1's Element.
package com.pelletia.cviccpr.util.jdom;

import org.jdom.Namespace;

public class Element extends org.jdom.Element {

	private static final long serialVersionUID = 1L;

	public Element(String name) {
		super(name);
	}

	public Element(String name, Namespace namespace) {
		super(name, namespace);
	}
}
