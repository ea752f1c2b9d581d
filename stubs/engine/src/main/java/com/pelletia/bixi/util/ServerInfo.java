// Stand-in for the engine: its server version information is Tomcat's ServerInfo.
package com.pelletia.bixi.util;

public class ServerInfo extends org.apache.catalina.util.ServerInfo {
}
