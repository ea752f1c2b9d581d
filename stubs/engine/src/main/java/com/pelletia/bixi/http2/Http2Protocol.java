// Stand-in for the engine: its HTTP/2 upgrade protocol is Tomcat's.
package com.pelletia.bixi.http2;

import com.pelletia.bixi.UpgradeProtocol;

public class Http2Protocol extends org.apache.coyote.http2.Http2Protocol implements UpgradeProtocol {
}
