// Stand-in for the engine: its platform facts are Tomcat's JrePlatform.
package com.pelletia.inforsuite.util.compat;

public class JrePlatform extends org.apache.tomcat.util.compat.JrePlatform {
}
