// Stand-in for the engine: its HTTP/1.1 NIO protocol handler is Tomcat's.
package com.pelletia.bixi.http11;

import org.apache.tomcat.util.net.NioChannel;

public class Http11NioProtocol extends org.apache.coyote.http11.Http11NioProtocol
		implements AbstractHttp11Protocol<NioChannel> {
}
