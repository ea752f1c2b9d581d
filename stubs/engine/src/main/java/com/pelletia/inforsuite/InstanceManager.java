// Stand-in for the engine: its instance manager is Tomcat's InstanceManager.
package com.pelletia.inforsuite;

public interface InstanceManager extends org.apache.tomcat.InstanceManager {
}
