// Stand-in for the engine: its request is Tomcat's catalina Request.
package com.pelletia.bixi.connector;

public class Request extends org.apache.catalina.connector.Request {

	public Request(org.apache.catalina.connector.Connector connector) {
		super(connector);
	}
}
