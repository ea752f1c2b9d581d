/*
 * Exposes fixed server status text, the server version and JVM properties as getters, and
 * registers itself in the modeler Registry under Inforsuite:type=ServerInfo,name="info" when
 * constructed.
 */
package com.pelletia.bixi.util;

import com.pelletia.inforsuite.util.modeler.Registry;

import java.util.Objects;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/** 
* @description：服务器基本信息属性类
*/
public class InforSuiteServerInfo {
	public  String serverInfo;
	public  String serverVersion;
	public InforSuiteServerInfo() {
	    // Exceptions from building the name or from registering are only printed, so construction
	    // still completes.
	    ObjectName objectName = null;
	    try {
			objectName = new ObjectName("Inforsuite:type=ServerInfo,name=\"info\"");
	    } catch (MalformedObjectNameException e) {
	    	e.printStackTrace();
	    }
	    try {
	    	Objects.requireNonNull(Registry.getRegistry(null, null)).registerComponent(this, objectName, InforSuiteServerInfo.class.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public  String getJvmVersion() {
		return System.getProperty("java.runtime.version");

	}

	public String getjvmVendor() {
		return System.getProperty("java.vm.vendor");
	}
	public String getServerInfo() {
		// Returns a fixed text regardless of server state.
		return "started successful";
	}
	public String getServerVersion() {
        serverVersion=ServerInfo.getServerInfo();
		return serverVersion;
	}
}
