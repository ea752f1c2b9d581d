/*
 * Pairs a Class object with a class-name string for a WebSocket endpoint. The no-argument
 * constructor leaves both null, and nothing checks that the two agree.
 */
package com.pelletia.inforsuite.util.jfinal.util;

public class WebSocketEndpointObj {
	public Class<?> clz;
	public String webSocketClass;
	
	public WebSocketEndpointObj() {
		super();
	}

	public WebSocketEndpointObj(Class<?> clz, String webSocketClass) {
		super();
		this.clz = clz;
		this.webSocketClass = webSocketClass;
	}

	public Class<?> getClz() {
		return clz;
	}

	public void setClz(Class<?> clz) {
		this.clz = clz;
	}

	public String getWebSocketClass() {
		return webSocketClass;
	}

	public void setWebSocketClass(String webSocketClass) {
		this.webSocketClass = webSocketClass;
	}

}
