package com.pelletia.inforsuite.websocket;

/**
 * Used when the process of establishing a connection to an authenticated remote
 * end point fails.
 */
public class AuthenticationException extends Exception {

    /**
     * A fixed id keeps the serialized form stable across builds.
     */
    private static final long serialVersionUID = 5709887412240096441L;

    public AuthenticationException(String message) {
        super(message);
    }
}
