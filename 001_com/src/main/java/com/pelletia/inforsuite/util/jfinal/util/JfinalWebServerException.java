/*
 * Unchecked exception for web server failures, built from a message and its cause.
 */
package com.pelletia.inforsuite.util.jfinal.util;

public class JfinalWebServerException extends RuntimeException{

    public JfinalWebServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
