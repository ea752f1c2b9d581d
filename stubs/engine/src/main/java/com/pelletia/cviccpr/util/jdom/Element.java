package com.pelletia.cviccpr.util.jdom;

/**
 * Stand-in for the engine's repackaged JDOM element: a plain JDOM 1.1 element under the name the
 * licence code uses.
 */
public class Element extends org.jdom.Element {

	private static final long serialVersionUID = 1L;

	public Element(String name) {
		super(name);
	}
}
