// Stand-in for the engine: its native library listener is Tomcat's AprLifecycleListener.
package com.pelletia.bixi.kernel;

public class AprLifecycleListener extends org.apache.catalina.core.AprLifecycleListener {
}
