// Stand-in for the engine: the engine's web application context, as Tomcat's Context.
package com.pelletia.bixi;

public interface Context extends org.apache.catalina.Context {
}
