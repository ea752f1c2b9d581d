/*
 * Exposes a wrapped websocket MessageHandler together with its maximum message size.
 */
package com.pelletia.inforsuite.websocket;

import javax.websocket.MessageHandler;

public interface WrappedMessageHandler {

    long getMaxMessageSize();

    MessageHandler getWrappedHandler();
}
