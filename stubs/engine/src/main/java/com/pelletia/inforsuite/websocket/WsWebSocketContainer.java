// Stand-in for the engine: its WebSocket client container is Tomcat's WsWebSocketContainer.
package com.pelletia.inforsuite.websocket;

public class WsWebSocketContainer extends org.apache.tomcat.websocket.WsWebSocketContainer {
}
