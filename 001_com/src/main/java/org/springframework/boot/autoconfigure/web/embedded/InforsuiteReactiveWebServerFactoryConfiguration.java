/*
 * Creates the reactive web server factory when no ReactiveWebServerFactory bean exists yet and the
 * Inforsuite class is on the classpath. The two bean methods test inforsuite.gmssl in
 * complementary ways, so exactly one factory is registered. The GMSSL variant also gives its
 * factory an instance of the inner connector customizer. That customizer changes the SSL
 * implementation of a connector's protocol handler, depending on the handler's type.
 */
package org.springframework.boot.autoconfigure.web.embedded;

import com.pelletia.bixi.connector.Connector;
import com.pelletia.bixi.http11.Http11Nio2Protocol;
import com.pelletia.bixi.http11.Http11NioProtocol;
import com.pelletia.bixi.startup.Inforsuite;

import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.embedded.inforsuite.InforsuiteConnectorCustomizer;
import org.springframework.boot.web.embedded.inforsuite.InforsuiteReactiveWebServerFactory;
import org.springframework.boot.web.reactive.server.ReactiveWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;

@Configuration
@ConditionalOnMissingBean(ReactiveWebServerFactory.class)
@ConditionalOnClass({Inforsuite.class})
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
public class InforsuiteReactiveWebServerFactoryConfiguration{
    // Bean names come from method names. The "2" suffix keeps them apart from the servlet
    // configuration's bean names. With gmssl "true" the GMSSL factory is used, with any other
    // value or none the plain one.
    @Bean
    @ConditionalOnExpression("!'true'.equalsIgnoreCase(environment['inforsuite.gmssl'])")
    public InforsuiteReactiveWebServerFactory inforsuiteServletWebServerFactory2() {
        return new InforsuiteReactiveWebServerFactory();
    }

    @Bean
    @ConditionalOnProperty(prefix = "inforsuite", name = "gmssl", havingValue = "true")
    public InforsuiteReactiveWebServerFactory inforsuiteGMSSLServletWebServerFactory2() {
        InforsuiteReactiveWebServerFactory factory = new InforsuiteReactiveWebServerFactory();
        // GMConnectorCustomizer is an inner, non-static class, so each instance keeps a reference
        // to this configuration object.
        factory.addConnectorCustomizers(new GMConnectorCustomizer());
        return factory;
    }

    // Both branches make the same two calls. The instanceof checks choose the cast for an NIO or
    // an NIO2 handler. A handler of any other type is left unchanged, so its connector keeps its
    // existing SSL implementation.
    class GMConnectorCustomizer implements InforsuiteConnectorCustomizer {

        @Override
        public void customize(Connector connector) {
            if (connector.getProtocolHandler() instanceof Http11NioProtocol) {
                Http11NioProtocol protocol = (Http11NioProtocol) connector.getProtocolHandler();
                protocol.setSslImplementationName("com.pelletia.gmssl.adapter.GMSSLImplementation");
                protocol.setDisableUploadTimeout(false);
            } else if (connector.getProtocolHandler() instanceof Http11Nio2Protocol) {
                Http11Nio2Protocol protocol = (Http11Nio2Protocol) connector.getProtocolHandler();
                protocol.setSslImplementationName("com.pelletia.gmssl.adapter.GMSSLImplementation");
                protocol.setDisableUploadTimeout(false);
            }
        }
    }
}
