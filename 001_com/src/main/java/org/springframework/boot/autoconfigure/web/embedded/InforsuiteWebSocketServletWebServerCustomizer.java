/*
 * Gives each InforsuiteServletWebServerFactory it customizes a context customizer. That context
 * customizer registers WsContextListener on the server context by class name, matching the
 * reactive customizer's behaviour.
 */
package org.springframework.boot.autoconfigure.web.embedded;

import com.pelletia.inforsuite.websocket.server.WsContextListener;

import org.springframework.boot.web.embedded.inforsuite.InforsuiteServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.core.Ordered;

/**
 * {@link WebServerFactoryCustomizer} that configures the bixi server with
 * specific features for SPRING Servlet web application.
 *
 */
public class InforsuiteWebSocketServletWebServerCustomizer implements WebServerFactoryCustomizer<InforsuiteServletWebServerFactory>, Ordered {

	@Override
	public void customize(InforsuiteServletWebServerFactory factory) {
		factory.addContextCustomizers(context -> {
			context.addApplicationListener(WsContextListener.class.getName());
		});
	}

	@Override
	public int getOrder() {
		// With order 0, this customizer runs after customizers with negative order values and
		// before those with positive ones.
		return 0;
	}

}
