package com.pelletia.inforsuite.websocket;

/**
 * Represents result of a transformation operation.
 */
public enum TransformationResult {

    UNDERFLOW,
    OVERFLOW,
    END_OF_FRAME
}
