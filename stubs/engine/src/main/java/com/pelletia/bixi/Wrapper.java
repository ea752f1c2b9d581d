// Stand-in for the engine: the engine's servlet wrapper, as Tomcat's Wrapper.
package com.pelletia.bixi;

public interface Wrapper extends org.apache.catalina.Wrapper {
}
