package com.pelletia.inforsuite.websocket;

/**
 * The types of message a message handler result can hold.
 */
public enum MessageHandlerResultType {

    /**
     * PONG is kept apart from BINARY, although pong payloads are also bytes.
     */
    BINARY, TEXT, PONG
}
