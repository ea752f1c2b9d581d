package org.springframework.boot.web.embedded.inforsuite;

import com.pelletia.bixi.connector.Connector;

/**
 * Callback that changes an engine {@link Connector} after the factory has applied its own
 * settings to it.
 */
@FunctionalInterface
public interface InforsuiteConnectorCustomizer {

	/**
	 * 定制连接器
	 * @param connector the connector to customize
	 */
	void customize(Connector connector);

}
