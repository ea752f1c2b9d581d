// Stand-in for the engine: the HTTP/1.1 settings the starter writes. The engine's handlers get
// them from Tomcat's coyote AbstractHttp11Protocol.
package com.pelletia.bixi.http11;

import com.pelletia.bixi.AbstractProtocol;

public interface AbstractHttp11Protocol<S> extends AbstractProtocol<S> {

	void setCompression(String compression);

	void setCompressionMinSize(int compressionMinSize);
}
