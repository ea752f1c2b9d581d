/*
 * Checked exception, outside the license hierarchy, built from either a message or a wrapped
 * cause.
 */
package com.pelletia.cviccpr.exception;

public class XmlHandlerException extends Exception {
	private static final long serialVersionUID = 1637707893503995351L;

	public XmlHandlerException(String message) {
		super(message);
	}

	public XmlHandlerException(Throwable ex) {
		super(ex);
	}
}
