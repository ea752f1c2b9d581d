// Stand-in for the engine: the settings of a protocol handler that the starter reads and writes.
// The engine's handlers (Http11NioProtocol, Http11Nio2Protocol) get them from Tomcat's coyote
// AbstractProtocol.
package com.pelletia.bixi;

public interface AbstractProtocol<S> extends ProtocolHandler {

	int getMaxThreads();

	void setMaxThreads(int maxThreads);

	int getMinSpareThreads();

	void setMinSpareThreads(int minSpareThreads);

	void setConnectionTimeout(int timeout);

	int getMaxConnections();

	void setMaxConnections(int maxConnections);

	int getAcceptCount();

	void setAcceptCount(int acceptCount);
}
