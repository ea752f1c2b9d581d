// Stand-in for the engine: its HTTP/1.1 NIO2 protocol handler is Tomcat's.
package com.pelletia.bixi.http11;

import org.apache.tomcat.util.net.Nio2Channel;

public class Http11Nio2Protocol extends org.apache.coyote.http11.Http11Nio2Protocol
		implements AbstractHttp11Protocol<Nio2Channel> {
}
