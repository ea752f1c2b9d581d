// Stand-in for the engine: the engine's valve, as Tomcat's Valve.
package com.pelletia.bixi;

public interface Valve extends org.apache.catalina.Valve {
}
