package org.springframework.boot.autoconfigure.web.servlet;

import com.pelletia.bixi.startup.Inforsuite;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.embedded.InforsuiteServerProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Creates the customizer that applies the diagnostic switches of {@code inforsuite.*} (slow
 * requests, stuck threads, NIO2, MBean registry, class conflicts) to the servlet factory.
 */
@Configuration
@ConditionalOnClass(Inforsuite.class)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@EnableConfigurationProperties(InforsuiteServerProperties.class)
public class InforsuiteServletWebServerAutoConfiguration {

	@Bean
	AppInforsuiteConnectorCustomizer appInforsuiteConnectorCustomizer(InforsuiteServerProperties inforsuiteServerProperties) {
		return new AppInforsuiteConnectorCustomizer(inforsuiteServerProperties);
	}

}
