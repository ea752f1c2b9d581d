// Stand-in for the engine: its log is Tomcat's juli Log.
package com.pelletia.inforsuite.log.logging;

public interface Log extends org.apache.juli.logging.Log {
}
