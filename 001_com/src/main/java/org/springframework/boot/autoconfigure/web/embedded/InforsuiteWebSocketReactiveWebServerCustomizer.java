/*
 * Gives each InforsuiteReactiveWebServerFactory it customizes a context customizer. That context
 * customizer registers WsContextListener on the server context by class name, so the context
 * itself creates the listener.
 */
package org.springframework.boot.autoconfigure.web.embedded;

import com.pelletia.inforsuite.websocket.server.WsContextListener;

import org.springframework.boot.web.embedded.inforsuite.InforsuiteReactiveWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.core.Ordered;

/**
 * {@link WebServerFactoryCustomizer} that configures the bixi server with
 * specific features for SPRING Reactive web application.
 *
 */
public class InforsuiteWebSocketReactiveWebServerCustomizer implements WebServerFactoryCustomizer<InforsuiteReactiveWebServerFactory>, Ordered {

	@Override
	public void customize(InforsuiteReactiveWebServerFactory factory) {
		factory.addContextCustomizers(context -> {
			context.addApplicationListener(WsContextListener.class.getName());
		});
	}

	@Override
	public int getOrder() {
		// Customizers are applied in ascending order. With 1000000, this one runs after
		// customizers with smaller values, such as the servlet counterpart's 0.
		return 1000000;
	}

}
