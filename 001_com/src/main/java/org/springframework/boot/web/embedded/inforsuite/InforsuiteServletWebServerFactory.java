package org.springframework.boot.web.embedded.inforsuite;

import com.pelletia.bixi.Context;
import com.pelletia.bixi.Valve;
import com.pelletia.bixi.kernel.StandardContext;
import com.pelletia.bixi.startup.Inforsuite;

import java.io.File;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContainerInitializer;

import org.apache.catalina.Host;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.springframework.beans.BeanUtils;
import org.springframework.boot.web.server.ErrorPage;
import org.springframework.boot.web.server.MimeMappings;
import org.springframework.boot.web.server.WebServer;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.boot.web.servlet.server.AbstractServletWebServerFactory;
import org.springframework.util.ClassUtils;

/**
 * Servlet web server factory over the engine: one connector and one web application context,
 * both set up from the {@code server.*} settings and the customizers. The server it returns
 * starts the engine only through the licence check.
 */
public class InforsuiteServletWebServerFactory extends AbstractServletWebServerFactory
		implements ConfigurableInforsuiteWebServerFactory {

	/** Set when the GM SSL variant of the factory is chosen ({@code inforsuite.gmssl=true}). */
	public static boolean enableGMSSL;

	private static final List<String> WELCOME_FILES = Arrays.asList("index.html", "index.htm", "index.jsp");

	private final InforsuiteEngineBuilder builder = new InforsuiteEngineBuilder();

	private final List<Valve> contextValves = new ArrayList<>();

	@Override
	public WebServer getWebServer(ServletContextInitializer... initializers) {
		File baseDir = (this.builder.baseDirectory != null) ? this.builder.baseDirectory : createTempDir("inforsuite");
		Inforsuite inforsuite = this.builder.createInforsuite(this, baseDir);
		prepareContext(inforsuite.getHost(), initializers);
		InforsuiteMonitoring.register(inforsuite, this.builder);
		// A negative port asks for a server that is not started.
		return new InforsuiteWebServer(inforsuite, getPort() >= 0, this.builder.licensePath);
	}

	private void prepareContext(Host host, ServletContextInitializer[] initializers) {
		StandardContext context = new StandardContext();
		context.setName(getContextPath());
		context.setPath(getContextPath());
		context.setDisplayName(getDisplayName());
		File documentRoot = getValidDocumentRoot();
		File docBase = (documentRoot != null) ? documentRoot : createTempDir("inforsuite-docbase");
		context.setDocBase(docBase.getAbsolutePath());
		// No web.xml is read: this listener marks the context as configured.
		context.addLifecycleListener(new Tomcat.FixContextListener());
		context.setParentClassLoader(ClassUtils.getDefaultClassLoader());
		// The application's classes come from the parent loader, even when the document root
		// is a war holding the same jars.
		context.setDelegate(true);
		getLocaleCharsetMappings().forEach((locale, charset) -> context
				.addLocaleEncodingMappingParameter(locale.toString(), charset.toString()));
		if (isRegisterDefaultServlet()) {
			addDefaultServlet(context);
		}
		if (shouldRegisterJspServlet()) {
			addJspServlet(context);
		}
		host.addChild(context);
		configureContext(context, mergeInitializers(initializers));
	}

	private void addDefaultServlet(Context context) {
		Wrapper servlet = context.createWrapper();
		servlet.setName("default");
		servlet.setServletClass("org.apache.catalina.servlets.DefaultServlet");
		servlet.addInitParameter("debug", "0");
		servlet.addInitParameter("listings", "false");
		servlet.setLoadOnStartup(1);
		// the application may map its own servlet to "/"
		servlet.setOverridable(true);
		context.addChild(servlet);
		context.addServletMappingDecoded("/", "default");
	}

	private void addJspServlet(Context context) {
		Wrapper servlet = context.createWrapper();
		servlet.setName("jsp");
		servlet.setServletClass(getJsp().getClassName());
		servlet.addInitParameter("fork", "false");
		getJsp().getInitParameters().forEach(servlet::addInitParameter);
		servlet.setLoadOnStartup(3);
		context.addChild(servlet);
		context.addServletMappingDecoded("*.jsp", "jsp");
		context.addServletMappingDecoded("*.jspx", "jsp");
		// Jasper's initializer sets up the JSP factory and the tag library cache. It is loaded by
		// name because Jasper is optional.
		Class<?> jasperInitializer = ClassUtils.resolveClassName("org.apache.jasper.servlet.JasperInitializer",
				getClass().getClassLoader());
		context.addServletContainerInitializer(
				BeanUtils.instantiateClass(jasperInitializer, ServletContainerInitializer.class), null);
	}

	/**
	 * Sets up the context once it is on the host: the initializers, valves, error pages, MIME
	 * mappings, welcome files and session timeout, then the context customizers.
	 */
	private void configureContext(Context context, ServletContextInitializer[] initializers) {
		// The initializers (Spring's among them) run when the servlet context starts.
		context.addServletContainerInitializer((classes, servletContext) -> {
			for (ServletContextInitializer initializer : initializers) {
				initializer.onStartup(servletContext);
			}
		}, Collections.emptySet());
		for (Valve valve : this.contextValves) {
			context.getPipeline().addValve(valve);
		}
		for (ErrorPage errorPage : getErrorPages()) {
			org.apache.tomcat.util.descriptor.web.ErrorPage page = new org.apache.tomcat.util.descriptor.web.ErrorPage();
			page.setLocation(errorPage.getPath());
			// status 0 with no exception type: the page for every error
			page.setErrorCode(errorPage.getStatusCode());
			page.setExceptionType(errorPage.getExceptionName());
			context.addErrorPage(page);
		}
		for (MimeMappings.Mapping mapping : getMimeMappings()) {
			context.addMimeMapping(mapping.getExtension(), mapping.getMimeType());
		}
		WELCOME_FILES.forEach(context::addWelcomeFile);
		Duration timeout = getSession().getTimeout();
		// The engine counts in minutes; 0 keeps sessions for ever, and a timeout under a minute
		// becomes one minute.
		boolean expires = timeout != null && !timeout.isZero() && !timeout.isNegative();
		context.setSessionTimeout(expires ? (int) Math.max(timeout.toMinutes(), 1) : 0);
		this.builder.customizeContext(context);
	}

	@Override
	public void setBaseDirectory(File baseDirectory) {
		this.builder.baseDirectory = baseDirectory;
	}

	@Override
	public void setBackgroundProcessorDelay(int backgroundProcessorDelay) {
		this.builder.backgroundProcessorDelay = backgroundProcessorDelay;
	}

	@Override
	public void addEngineValves(Valve... engineValves) {
		this.builder.engineValves.addAll(Arrays.asList(engineValves));
	}

	/**
	 * Adds valves to the pipeline of the application's context.
	 */
	public void addContextValves(Valve... contextValves) {
		this.contextValves.addAll(Arrays.asList(contextValves));
	}

	@Override
	public void addConnectorCustomizers(InforsuiteConnectorCustomizer... connectorCustomizers) {
		this.builder.connectorCustomizers.addAll(Arrays.asList(connectorCustomizers));
	}

	@Override
	public void addContextCustomizers(InforsuiteContextCustomizer... contextCustomizers) {
		this.builder.contextCustomizers.addAll(Arrays.asList(contextCustomizers));
	}

	@Override
	public void addProtocolHandlerCustomizers(InforsuiteProtocolHandlerCustomizer<?>... protocolHandlerCustomizers) {
		this.builder.protocolHandlerCustomizers.addAll(Arrays.asList(protocolHandlerCustomizers));
	}

	@Override
	public void setUriEncoding(Charset uriEncoding) {
		this.builder.uriEncoding = uriEncoding;
	}

	/**
	 * The protocol of the connector: "HTTP/1.1" (NIO, the default) or a protocol handler class
	 * name such as {@code com.pelletia.bixi.http11.Http11Nio2Protocol}.
	 */
	public void setProtocol(String protocol) {
		this.builder.protocol = protocol;
	}

	/**
	 * Whether the engine registers no MBeans. Takes effect only before the first engine of the
	 * JVM registers any.
	 */
	public void setDisableMBeanRegistry(boolean disableMBeanRegistry) {
		this.builder.disableMBeanRegistry = disableMBeanRegistry;
	}

	@Override
	public void setLicensePath(String licensePath) {
		this.builder.licensePath = licensePath;
	}

	@Override
	public void setEnableJvmInfo(boolean enableJvmInfo) {
		this.builder.enableJvmInfo = enableJvmInfo;
	}

	@Override
	public void setEnableLicenseInfo(boolean enableLicenseInfo) {
		this.builder.enableLicenseInfo = enableLicenseInfo;
	}

	@Override
	public void setCentralServer(String centralServer) {
		this.builder.centralServer = centralServer;
	}

}
