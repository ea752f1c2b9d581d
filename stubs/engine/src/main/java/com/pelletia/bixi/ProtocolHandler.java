// Stand-in for the engine: the engine's protocol handler, as Tomcat's coyote ProtocolHandler.
package com.pelletia.bixi;

public interface ProtocolHandler extends org.apache.coyote.ProtocolHandler {
}
