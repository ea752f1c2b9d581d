/*
 * Supplies the websocket ContainerProvider lookup, registered as a service provider, and builds a
 * new WsWebSocketContainer on each getContainer call.
 */
package com.pelletia.inforsuite.websocket;

import aQute.bnd.annotation.spi.ServiceProvider;

import javax.websocket.ContainerProvider;
import javax.websocket.WebSocketContainer;

/**
 * Locates and returns an instance of WsWebSocketContainer.
 */
@ServiceProvider(ContainerProvider.class)
public class WsContainerProvider extends ContainerProvider {

    @Override
    protected WebSocketContainer getContainer() {
        return new WsWebSocketContainer();
    }
}
