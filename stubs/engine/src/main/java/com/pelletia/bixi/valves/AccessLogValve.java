// Stand-in for the engine: its access log valve is Tomcat's AccessLogValve.
package com.pelletia.bixi.valves;

import com.pelletia.bixi.Valve;

public class AccessLogValve extends org.apache.catalina.valves.AccessLogValve implements Valve {
}
