// Stand-in for the engine: its connector is Tomcat's, built on the engine's protocol handlers and
// creating the engine's Request and Response, which the engine's valves receive.
package com.pelletia.bixi.connector;

import com.pelletia.bixi.ProtocolHandler;
import com.pelletia.bixi.UpgradeProtocol;
import com.pelletia.bixi.http11.Http11Nio2Protocol;
import com.pelletia.bixi.http11.Http11NioProtocol;

import java.util.ArrayList;
import java.util.List;

public class Connector extends org.apache.catalina.connector.Connector {

	/**
	 * @param protocol "HTTP/1.1" (NIO), or the class name of a protocol handler. Tomcat's
	 *        HTTP/1.1 NIO and NIO2 names give the engine's handlers of the same kind; any other
	 *        class must be an engine {@link ProtocolHandler}.
	 */
	public Connector(String protocol) {
		super(createProtocolHandler(protocol));
	}

	private static ProtocolHandler createProtocolHandler(String protocol) {
		if (protocol == null || "HTTP/1.1".equals(protocol)
				|| org.apache.coyote.http11.Http11NioProtocol.class.getName().equals(protocol)) {
			return new Http11NioProtocol();
		}
		if (org.apache.coyote.http11.Http11Nio2Protocol.class.getName().equals(protocol)) {
			return new Http11Nio2Protocol();
		}
		Class<?> clazz;
		try {
			clazz = Class.forName(protocol, true, Connector.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Unknown protocol [" + protocol + "]", e);
		}
		if (!ProtocolHandler.class.isAssignableFrom(clazz)) {
			throw new IllegalArgumentException("Protocol [" + protocol + "] is not a protocol handler of the engine");
		}
		try {
			return (ProtocolHandler) clazz.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create protocol handler [" + protocol + "]", e);
		}
	}

	@Override
	public ProtocolHandler getProtocolHandler() {
		return (ProtocolHandler) super.getProtocolHandler();
	}

	/**
	 * @return the engine's upgrade protocols of this connector (those added that are not the
	 *         engine's are left out).
	 */
	@Override
	public UpgradeProtocol[] findUpgradeProtocols() {
		List<UpgradeProtocol> result = new ArrayList<>();
		for (org.apache.coyote.UpgradeProtocol upgradeProtocol : super.findUpgradeProtocols()) {
			if (upgradeProtocol instanceof UpgradeProtocol) {
				result.add((UpgradeProtocol) upgradeProtocol);
			}
		}
		return result.toArray(new UpgradeProtocol[0]);
	}

	@Override
	public Request createRequest() {
		return new Request(this);
	}

	@Override
	public Response createResponse() {
		int size = getProtocolHandler().getDesiredBufferSize();
		return size > 0 ? new Response(size) : new Response();
	}
}
