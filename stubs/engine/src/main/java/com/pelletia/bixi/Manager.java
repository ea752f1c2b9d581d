// Stand-in for the engine: the engine's session manager, as Tomcat's Manager.
package com.pelletia.bixi;

public interface Manager extends org.apache.catalina.Manager {
}
