// Stand-in for the engine: its response is Tomcat's catalina Response.
package com.pelletia.bixi.connector;

public class Response extends org.apache.catalina.connector.Response {

	public Response() {
		super();
	}

	public Response(int outputBufferSize) {
		super(outputBufferSize);
	}
}
