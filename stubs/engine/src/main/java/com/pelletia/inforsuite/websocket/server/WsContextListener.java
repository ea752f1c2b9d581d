// Stand-in for the engine: its WebSocket context listener is Tomcat's WsContextListener.
package com.pelletia.inforsuite.websocket.server;

public class WsContextListener extends org.apache.tomcat.websocket.server.WsContextListener {
}
