// Stand-in for the engine: its WebSocket initializer is Tomcat's WsSci (the handled types are
// named again because the annotation is not inherited).
package com.pelletia.inforsuite.websocket.server;

import javax.servlet.annotation.HandlesTypes;
import javax.websocket.Endpoint;
import javax.websocket.server.ServerApplicationConfig;
import javax.websocket.server.ServerEndpoint;

@HandlesTypes({ ServerEndpoint.class, ServerApplicationConfig.class, Endpoint.class })
public class WsSci extends org.apache.tomcat.websocket.server.WsSci {
}
