/*
 * Holds this package's name, which is used as the key for looking up localized message strings.
 */
package com.pelletia.bixi.servlets;

@Deprecated
public class Constants {
    
    public static final String Package = "com.pelletia.bixi.servlets";
}
