// Stand-in for the engine: the engine's upgrade protocol, as Tomcat's coyote UpgradeProtocol.
package com.pelletia.bixi;

public interface UpgradeProtocol extends org.apache.coyote.UpgradeProtocol {
}
