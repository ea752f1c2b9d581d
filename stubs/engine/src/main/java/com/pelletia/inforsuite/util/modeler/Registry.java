// Stand-in for the engine: its MBean registry is Tomcat's modeler Registry (getRegistry gives
// Tomcat's instance).
package com.pelletia.inforsuite.util.modeler;

public class Registry extends org.apache.tomcat.util.modeler.Registry {

	private Registry() {
	}
}
