/*
 * Supplies the servlet web server factory when none is defined in the current context and the
 * Servlet, Inforsuite and UpgradeProtocol classes are present. As in the reactive configuration,
 * inforsuite.gmssl chooses between a plain factory and one that also sets the static enableGMSSL
 * flag and adds the connector customizer. Two further beans depend on properties: a
 * lazy-initialization post-processor (inforsuite.initialbean) and a JSP-precompiling initializer
 * (inforsuite.jsp-precompile). The initializer reads the static jspPreCompilePath when the servlet
 * context starts, so that path must be set through the setter before then.
 */
package org.springframework.boot.autoconfigure.web.embedded;

import com.pelletia.bixi.UpgradeProtocol;
import com.pelletia.bixi.connector.Connector;
import com.pelletia.bixi.http11.Http11Nio2Protocol;
import com.pelletia.bixi.http11.Http11NioProtocol;
import com.pelletia.bixi.startup.Inforsuite;

import java.util.Collections;
import java.util.Optional;
import java.util.stream.Stream;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.SearchStrategy;
import org.springframework.boot.autoconfigure.web.lazyInitialization.InforsuiteLazyInitializationBeanFactoryPostProcessor;
import org.springframework.boot.web.embedded.inforsuite.InforsuiteConnectorCustomizer;
import org.springframework.boot.web.embedded.inforsuite.InforsuiteServletWebServerFactory;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass({Servlet.class, Inforsuite.class, UpgradeProtocol.class })
@ConditionalOnMissingBean(value = ServletWebServerFactory.class, search = SearchStrategy.CURRENT)
@AutoConfigureAfter(InforsuiteWebServerFactoryCustomizerAutoConfiguration.class)
public class InforsuiteServletWebServerFactoryConfiguration {
	
	// This field is static, so it is shared by every application context in the class loader. It
	// stays null until setJspPreCompilePath is called. It is read only when the precompile
	// initializer runs, not when that bean is created.
	public static String jspPreCompilePath;
	
	public static String getJspPreCompilePath() {
		return jspPreCompilePath;
	}

	public static void setJspPreCompilePath(String jspPreCompilePath) {
		InforsuiteServletWebServerFactoryConfiguration.jspPreCompilePath = jspPreCompilePath;
	}

	@Bean
    @ConditionalOnProperty(prefix = "inforsuite", name = "gmssl", havingValue = "true")
    public InforsuiteServletWebServerFactory inforsuiteGMSSLServletWebServerFactory() {
        InforsuiteServletWebServerFactory factory = new InforsuiteServletWebServerFactory();
        // The flag is static on the factory class and nothing here resets it. Once set, it applies
        // to the class as a whole and not only to this instance.
        InforsuiteServletWebServerFactory.enableGMSSL = true;
        factory.addConnectorCustomizers(new GMConnectorCustomizer());
        return factory;
    }
	
	// The expression matches when inforsuite.gmssl is absent or holds anything other than "true"
	// in any letter case. That is the exact complement of the bean above, so exactly one servlet
	// factory is registered.
	@Bean
    @ConditionalOnExpression("!'true'.equalsIgnoreCase(environment['inforsuite.gmssl'])")
    public InforsuiteServletWebServerFactory inforsuiteServletWebServerFactory() {
        return new InforsuiteServletWebServerFactory();
    }
	
	// This bean is registered only when inforsuite.initialbean is "true". As a bean factory
	// post-processor, it runs before ordinary beans are instantiated.
	@Bean
	@ConditionalOnProperty(prefix="inforsuite",name="initialbean", havingValue = "true")
	public InforsuiteLazyInitializationBeanFactoryPostProcessor getLazyInitializationBeanFactoryPostProcessor() {
		return new InforsuiteLazyInitializationBeanFactoryPostProcessor();
	}
	
	@Bean
	@ConditionalOnProperty(prefix = "inforsuite",name = "jsp-precompile",havingValue = "true")
	public ServletContextInitializer preCompileJspsAtStartup() {
	    // Every resource found under the configured path, not only .jsp files, becomes its own
	    // servlet. The resource path serves as that servlet's name, its jspFile and its URL
	    // mapping. For example, "/WEB-INF/jsp/a.jsp" is registered under that name and mapped to
	    // "/WEB-INF/jsp/a.jsp". JspServlet is named by class string, so Jasper is needed only at
	    // runtime. A null jspPreCompilePath makes getDeepResourcePaths throw a
	    // NullPointerException at startup.
	    return servletContext -> getDeepResourcePaths(servletContext, getJspPreCompilePath()).forEach(jspPath -> {
	        ServletRegistration.Dynamic reg = servletContext.addServlet(jspPath, "org.apache.jasper.servlet.JspServlet");
	        reg.setInitParameter("jspFile", jspPath);
	        // A load-on-startup value of 99 makes the container initialize each of these servlets
	        // during startup rather than on the first request. Servlets with lower values start
	        // earlier.
	        reg.setLoadOnStartup(99); // optional, can be used to set startup order
	        reg.addMapping(jspPath);
	    });
	}
	
	// Recursively collects all resource paths below a directory path (ending in "/").
	private static Stream<String> getDeepResourcePaths(ServletContext servletContext, String path) {
	    // Only paths ending in "/" are walked as directories. Any other path is returned as a
	    // single entry. For example, "/WEB-INF/jsp/" holding a.jsp and sub/b.jsp yields
	    // "/WEB-INF/jsp/a.jsp" and "/WEB-INF/jsp/sub/b.jsp". A directory without resources gives none.
	    return path.endsWith("/")?Optional.ofNullable(servletContext.getResourcePaths(path)).orElse(Collections.emptySet()).stream().flatMap(p -> getDeepResourcePaths(servletContext, p)):
	        Stream.of(path);
	}

    // Same behaviour as the reactive configuration's customizer. Only NIO and NIO2 protocol
    // handlers are changed.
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
