package org.springframework.boot.autoconfigure.web.embedded;

import javax.servlet.Servlet;
import javax.websocket.server.ServerContainer;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass({ Servlet.class, ServerContainer.class })
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@AutoConfigureBefore({ InforsuiteServletWebServerFactoryConfiguration.class })
public class InforsuiteWebSocketAutoConfiguration {

	@Bean
	@ConditionalOnMissingBean(name = "websocketServletWebServerCustomizer")
	InforsuiteWebSocketServletWebServerCustomizer websocketServletWebServerCustomizer() {
		return new InforsuiteWebSocketServletWebServerCustomizer();
	}

}
