// Stand-in for the engine: its lifecycle failure. Tomcat's LifecycleException is final and
// checked, so this one cannot extend it; it is unchecked so that Inforsuite can throw it from the
// start() and stop() it overrides. Tomcat's exception, where one is the reason, is the cause.
package com.pelletia.bixi;

public class LifecycleException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LifecycleException(String message) {
		super(message);
	}

	public LifecycleException(String message, Throwable cause) {
		super(message, cause);
	}
}
