package org.springframework.boot.web.embedded.inforsuite;

import com.pelletia.bixi.Valve;
import com.pelletia.bixi.kernel.StandardContext;
import com.pelletia.bixi.startup.Inforsuite;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.catalina.startup.Tomcat;
import org.springframework.boot.web.reactive.server.AbstractReactiveWebServerFactory;
import org.springframework.boot.web.server.WebServer;
import org.springframework.http.server.reactive.HttpHandler;
import org.springframework.http.server.reactive.ServletHttpHandlerAdapter;
import org.springframework.util.ClassUtils;

/**
 * Reactive web server factory over the engine. The engine and its connector are built as for the
 * servlet factory (by {@link InforsuiteEngineBuilder}); the one web application context holds a
 * servlet that hands every request to the application's {@link HttpHandler}, beside the
 * monitoring servlets that the settings switch on. The server it
 * returns starts the engine only through the licence check.
 */
public class InforsuiteReactiveWebServerFactory extends AbstractReactiveWebServerFactory
		implements ConfigurableInforsuiteWebServerFactory {

	private final InforsuiteEngineBuilder builder = new InforsuiteEngineBuilder();

	@Override
	public WebServer getWebServer(HttpHandler httpHandler) {
		File baseDir = (this.builder.baseDirectory != null) ? this.builder.baseDirectory : createTempDir("inforsuite");
		Inforsuite inforsuite = this.builder.createInforsuite(this, baseDir);
		StandardContext context = new StandardContext();
		context.setName("");
		context.setPath("");
		context.setDocBase(createTempDir("inforsuite-docbase").getAbsolutePath());
		// No web.xml is read: this listener marks the context as configured.
		context.addLifecycleListener(new Tomcat.FixContextListener());
		context.setParentClassLoader(ClassUtils.getDefaultClassLoader());
		context.setDelegate(true);
		// The handler answers asynchronously, so its servlet must allow async processing.
		Inforsuite.addServlet(context, "httpHandlerServlet", new ServletHttpHandlerAdapter(httpHandler))
				.setAsyncSupported(true);
		context.addServletMappingDecoded("/", "httpHandlerServlet");
		inforsuite.getHost().addChild(context);
		this.builder.customizeContext(context);
		InforsuiteMonitoring.register(inforsuite, this.builder);
		// A negative port asks for a server that is not started.
		return new InforsuiteWebServer(inforsuite, getPort() >= 0, this.builder.licensePath);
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
