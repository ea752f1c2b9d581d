/*
 * Active only in servlet web applications with the servlet API present. It imports the servlet
 * factory configuration together with Spring Boot's BeanPostProcessorsRegistrar. That registrar
 * registers the post-processor that applies WebServerFactoryCustomizer beans to the factory, which
 * is how the customizers in this package reach the Inforsuite factories. The class also defines a
 * ServletWebServerFactoryCustomizer bound to ServerProperties.
 */
package org.springframework.boot.autoconfigure.web.embedded;

import javax.servlet.ServletRequest;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryCustomizer;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;

/**
 * Highest precedence, and coming before Spring Boot's own servlet web server configuration, makes
 * the imported factory configuration register its factory before other auto-configurations
 * (Spring Boot's embedded Tomcat among them) check for one.
 */
@Configuration
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
@AutoConfigureBefore(ServletWebServerFactoryAutoConfiguration.class)
@ConditionalOnClass({ ServletRequest.class })
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@EnableConfigurationProperties(ServerProperties.class)
@Import({ ServletWebServerFactoryAutoConfiguration.BeanPostProcessorsRegistrar.class,
		InforsuiteServletWebServerFactoryConfiguration.class })
public class InforsuiteServletWebServerFactoryCustomizerAutoConfiguration {
	
	// ServletWebServerFactoryCustomizer copies server.* settings, such as port and context path,
	// from ServerProperties onto whichever servlet factory is built. It applies to the Inforsuite
	// factory as well.
	@Bean
	public ServletWebServerFactoryCustomizer inforsuiteServletWebServerFactoryCustomizer(
			ServerProperties serverProperties) {
		return new ServletWebServerFactoryCustomizer(serverProperties);
	}

}
