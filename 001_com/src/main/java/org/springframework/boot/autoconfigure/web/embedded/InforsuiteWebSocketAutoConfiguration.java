/*
 * Registers InforsuiteWebSocketServletWebServerCustomizer under the bean name
 * websocketServletWebServerCustomizer. It applies to servlet web applications that have the
 * Servlet and javax.websocket ServerContainer classes. It runs before
 * WebSocketServletAutoConfiguration and steps aside when a bean of that name already exists, so
 * whichever configuration claims the name first keeps it.
 */
package org.springframework.boot.autoconfigure.web.embedded;

import javax.servlet.Servlet;
import javax.websocket.server.ServerContainer;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.websocket.servlet.WebSocketServletAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass({ Servlet.class, ServerContainer.class })
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
// Before Spring Boot's configuration, whose bean of the same name serves only Tomcat's factory.
@AutoConfigureBefore({ InforsuiteServletWebServerFactoryConfiguration.class, WebSocketServletAutoConfiguration.class })
public class InforsuiteWebSocketAutoConfiguration {

	// The condition checks by bean name, not type. A bean with this name suppresses this one
	// whatever its class, and once this bean is defined, a later same-named condition elsewhere
	// sees the name as taken.
	@Bean
	@ConditionalOnMissingBean(name = "websocketServletWebServerCustomizer")
	InforsuiteWebSocketServletWebServerCustomizer websocketServletWebServerCustomizer() {
		return new InforsuiteWebSocketServletWebServerCustomizer();
	}

}
