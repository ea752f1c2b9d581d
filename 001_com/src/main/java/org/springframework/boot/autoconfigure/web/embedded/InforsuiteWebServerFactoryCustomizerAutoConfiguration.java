/*
 * Active when the Inforsuite and UpgradeProtocol classes are present. It binds
 * InforsuiteServerProperties and ServerProperties and passes both, together with the Environment,
 * to InforsuiteWebServerFactoryCustomizer. The servlet factory configuration is ordered to come
 * after this class. When inforsuite.loadbalanced is "true", this class also provides a
 * RestTemplate built on HttpsClientRequestFactory.
 */
package org.springframework.boot.autoconfigure.web.embedded;

import com.pelletia.bixi.UpgradeProtocol;
import com.pelletia.bixi.startup.Inforsuite;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.web.client.RestTemplate;

@Configuration
@ConditionalOnClass({Inforsuite.class, UpgradeProtocol.class })
@EnableConfigurationProperties({InforsuiteServerProperties.class, ServerProperties.class })
public class InforsuiteWebServerFactoryCustomizerAutoConfiguration {
	
	@Bean
	public InforsuiteWebServerFactoryCustomizer inforsuiteWebServerFactoryCustomizer(Environment environment, InforsuiteServerProperties inforsuiteServerProperties, ServerProperties serverProperties) {
		return new InforsuiteWebServerFactoryCustomizer(environment, inforsuiteServerProperties, serverProperties);
	}
    // @LoadBalanced has Spring Cloud add its load-balancer interceptor to this template. Request
    // URLs can then name a service id as the host, and an instance of that service is chosen per
    // request.
    @Bean
    @ConditionalOnProperty(prefix = "inforsuite", name = "loadbalanced", havingValue = "true")
    @LoadBalanced
    public RestTemplate httpsRestTemplateInforSuiteTSF() {
        HttpsClientRequestFactory requestFactory = new HttpsClientRequestFactory();
        requestFactory.setConnectTimeout(50000);
        requestFactory.setReadTimeout(100000);
        return new RestTemplate(requestFactory);
    }
}
