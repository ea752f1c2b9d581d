package org.springframework.boot.web.embedded.inforsuite;

import com.pelletia.bixi.ProtocolHandler;

/**
 * Callback that changes the protocol handler of a connector. It is called only when the handler
 * is of the type {@code T}.
 *
 * @param <T> the type of protocol handler this customizer accepts
 */
@FunctionalInterface
public interface InforsuiteProtocolHandlerCustomizer<T extends ProtocolHandler> {

	/**
	 * 定制协议处理器
	 * @param protocolHandler the protocol handler to customize
	 */
	void customize(T protocolHandler);

}
