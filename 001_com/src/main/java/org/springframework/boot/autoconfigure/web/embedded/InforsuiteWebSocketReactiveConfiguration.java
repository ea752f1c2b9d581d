/*
 * Reactive counterpart of the servlet WebSocket configuration. It applies to reactive web
 * applications with the Inforsuite and WsSci classes present. It registers
 * InforsuiteWebSocketReactiveWebServerCustomizer as websocketReactiveWebServerCustomizer, ahead of
 * the reactive factory configuration.
 */
package org.springframework.boot.autoconfigure.web.embedded;

import com.pelletia.bixi.startup.Inforsuite;
import com.pelletia.inforsuite.websocket.server.WsSci;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass({ Inforsuite.class, WsSci.class })
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
@AutoConfigureBefore({ InforsuiteReactiveWebServerFactoryConfiguration.class })
public class InforsuiteWebSocketReactiveConfiguration {

	// This bean is skipped when any bean named websocketReactiveWebServerCustomizer already
	// exists, whatever its type. A user-defined bean with that name therefore replaces it.
	@Bean
	@ConditionalOnMissingBean(name = "websocketReactiveWebServerCustomizer")
	InforsuiteWebSocketReactiveWebServerCustomizer websocketReactiveWebServerCustomizer() {
		return new InforsuiteWebSocketReactiveWebServerCustomizer();
	}

}
