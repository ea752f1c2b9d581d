/*
 * Each factory's setters fill these package-private fields, and its getWebServer calls
 * createInforsuite, adds its own context to the host, then calls customizeContext, after which
 * InforsuiteMonitoring.register reads the monitoring fields. The connector is set up in a fixed
 * order: the factory's address and header, the protocol handler customizers, HTTP/2, SSL,
 * compression, and finally the connector customizers. Because compression runs after HTTP/2 is
 * added, the HTTP/2 upgrade protocol gets the same compression settings.
 */
package org.springframework.boot.web.embedded.inforsuite;

import com.pelletia.bixi.Context;
import com.pelletia.bixi.ProtocolHandler;
import com.pelletia.bixi.UpgradeProtocol;
import com.pelletia.bixi.Valve;
import com.pelletia.bixi.connector.Connector;
import com.pelletia.bixi.http2.Http2Protocol;
import com.pelletia.bixi.startup.Inforsuite;
import com.pelletia.inforsuite.util.modeler.Registry;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.coyote.http11.AbstractHttp11JsseProtocol;
import org.apache.coyote.http11.AbstractHttp11Protocol;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.springframework.boot.util.LambdaSafe;
import org.springframework.boot.web.server.AbstractConfigurableWebServerFactory;
import org.springframework.boot.web.server.Compression;
import org.springframework.boot.web.server.Ssl;
import org.springframework.boot.web.server.WebServerException;
import org.springframework.util.ResourceUtils;
import org.springframework.util.StringUtils;

/**
 * The part of the servlet and the reactive factories that is the same for both: the settings of
 * the engine and of its connector, and the building of an {@link Inforsuite} with one connector.
 * The web application context is left to each factory.
 */
final class InforsuiteEngineBuilder {

	/**
	 * When null, each factory creates a temporary directory as the base directory instead.
	 */
	File baseDirectory;

	/** Seconds between two runs of the background processor (session expiry and the like). */
	int backgroundProcessorDelay = 10;

	/** "HTTP/1.1" or the class name of a protocol handler. */
	String protocol = "HTTP/1.1";

	/**
	 * Only the charset's canonical name reaches the connector, so UTF_8 is passed as "UTF-8".
	 */
	Charset uriEncoding = StandardCharsets.UTF_8;

	/**
	 * Read only by createInforsuite, and only before the engine is constructed.
	 */
	boolean disableMBeanRegistry;

	/** Folder of the licence file, or the licence file itself; handed to the engine's start. */
	String licensePath;

	/** The monitoring switches, handed to {@link InforsuiteMonitoring#register}. */
	boolean enableJvmInfo;

	/**
	 * Adds the licence servlet to the context.
	 */
	boolean enableLicenseInfo;

	/**
	 * When null or empty, the token-checked servlets are not added at all.
	 */
	String centralServer;

	/**
	 * Added to the engine pipeline in list order, after the connector is set up.
	 */
	final List<Valve> engineValves = new ArrayList<>();

	/**
	 * A LinkedHashSet runs customizers in the order they were added and keeps an equal customizer
	 * only once.
	 */
	final Set<InforsuiteConnectorCustomizer> connectorCustomizers = new LinkedHashSet<>();

	final Set<InforsuiteContextCustomizer> contextCustomizers = new LinkedHashSet<>();

	/**
	 * The type argument of each customizer decides whether it fits the handler actually created.
	 */
	final Set<InforsuiteProtocolHandlerCustomizer<?>> protocolHandlerCustomizers = new LinkedHashSet<>();

	/**
	 * Builds the engine in the given base directory with one connector set up from the factory.
	 * Nothing is started here.
	 */
	Inforsuite createInforsuite(AbstractConfigurableWebServerFactory factory, File baseDir) {
		// The registry is switched off before the first engine component asks for it.
		if (this.disableMBeanRegistry) {
			Registry.disableRegistry();
		}
		Inforsuite inforsuite = new Inforsuite();
		inforsuite.setBaseDir(baseDir.getAbsolutePath());
		Connector connector = new Connector(this.protocol);
		connector.setThrowOnFailure(true);
		inforsuite.getService().addConnector(connector);
		customizeConnector(connector, factory);
		inforsuite.getHost().setAutoDeploy(false);
		inforsuite.getEngine().setBackgroundProcessorDelay(this.backgroundProcessorDelay);
		for (Valve valve : this.engineValves) {
			inforsuite.getEngine().getPipeline().addValve(valve);
		}
		return inforsuite;
	}

	/**
	 * Each factory calls this once its context is on the host, so the customizers see the
	 * factory's own settings and can override them.
	 */
	void customizeContext(Context context) {
		for (InforsuiteContextCustomizer customizer : this.contextCustomizers) {
			customizer.customize(context);
		}
	}

	@SuppressWarnings("unchecked")
	private void customizeConnector(Connector connector, AbstractConfigurableWebServerFactory factory) {
		// A negative port (no start wanted) still gets a valid value: 0 takes a free port.
		connector.setPort(Math.max(factory.getPort(), 0));
		if (factory.getAddress() != null) {
			connector.setProperty("address", factory.getAddress().getHostAddress());
		}
		if (StringUtils.hasText(factory.getServerHeader())) {
			connector.setProperty("server", factory.getServerHeader());
		}
		connector.setURIEncoding(this.uriEncoding.name());
		ProtocolHandler handler = connector.getProtocolHandler();
		// LambdaSafe skips a customizer whose type argument does not match the handler's class
		// instead of failing. For example, a customizer typed for an NIO2 handler is skipped under
		// the default "HTTP/1.1" protocol.
		LambdaSafe.callbacks(InforsuiteProtocolHandlerCustomizer.class, this.protocolHandlerCustomizers, handler)
				.invoke((customizer) -> customizer.customize(handler));
		if (factory.getHttp2() != null && factory.getHttp2().isEnabled()) {
			connector.addUpgradeProtocol(new Http2Protocol());
		}
		if (factory.getSsl() != null && factory.getSsl().isEnabled()) {
			configureSsl(connector, factory.getSsl());
		}
		Compression compression = factory.getCompression();
		if (compression != null && compression.getEnabled()) {
			configureCompression(connector, compression);
		}
		// These run last, so anything they set overrides the settings above.
		for (InforsuiteConnectorCustomizer customizer : this.connectorCustomizers) {
			customizer.customize(connector);
		}
	}

	private void configureSsl(Connector connector, Ssl ssl) {
		// A protocol class name that is not a JSSE HTTP/1.1 handler makes the build fail here,
		// before the engine exists.
		if (!(connector.getProtocolHandler() instanceof AbstractHttp11JsseProtocol)) {
			throw new IllegalStateException("SSL needs an HTTP/1.1 protocol handler with JSSE support");
		}
		AbstractHttp11JsseProtocol<?> handler = (AbstractHttp11JsseProtocol<?>) connector.getProtocolHandler();
		connector.setScheme("https");
		connector.setSecure(true);
		handler.setSSLEnabled(true);
		SSLHostConfig hostConfig = new SSLHostConfig();
		// Using the handler's default host name makes this configuration the one used when no SNI
		// name matches.
		hostConfig.setHostName(handler.getDefaultSSLHostConfigName());
		hostConfig.setSslProtocol(ssl.getProtocol());
		if (ssl.getEnabledProtocols() != null) {
			hostConfig.setProtocols(String.join(",", ssl.getEnabledProtocols()));
		}
		if (ssl.getCiphers() != null) {
			hostConfig.setCiphers(String.join(",", ssl.getCiphers()));
		}
		// With no client auth, or NONE, certificate verification keeps the host config's default.
		if (ssl.getClientAuth() == Ssl.ClientAuth.NEED) {
			hostConfig.setCertificateVerification("required");
		} else if (ssl.getClientAuth() == Ssl.ClientAuth.WANT) {
			hostConfig.setCertificateVerification("optional");
		}
		// With type UNDEFINED, the key type is taken from the key found in the key store.
		SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(hostConfig,
				SSLHostConfigCertificate.Type.UNDEFINED);
		certificate.setCertificateKeystoreFile(locate(ssl.getKeyStore(), "key store"));
		certificate.setCertificateKeystorePassword(ssl.getKeyStorePassword());
		if (ssl.getKeyStoreType() != null) {
			certificate.setCertificateKeystoreType(ssl.getKeyStoreType());
		}
		if (ssl.getKeyStoreProvider() != null) {
			certificate.setCertificateKeystoreProvider(ssl.getKeyStoreProvider());
		}
		if (ssl.getKeyAlias() != null) {
			certificate.setCertificateKeyAlias(ssl.getKeyAlias());
		}
		if (ssl.getKeyPassword() != null) {
			certificate.setCertificateKeyPassword(ssl.getKeyPassword());
		}
		hostConfig.addCertificate(certificate);
		// The trust store password, type and provider apply only when a trust store is given.
		if (ssl.getTrustStore() != null) {
			hostConfig.setTruststoreFile(locate(ssl.getTrustStore(), "trust store"));
			hostConfig.setTruststorePassword(ssl.getTrustStorePassword());
			if (ssl.getTrustStoreType() != null) {
				hostConfig.setTruststoreType(ssl.getTrustStoreType());
			}
			if (ssl.getTrustStoreProvider() != null) {
				hostConfig.setTruststoreProvider(ssl.getTrustStoreProvider());
			}
		}
		handler.addSslHostConfig(hostConfig);
	}

	/** Turns a Spring location ("classpath:…", a file path or a URL) into a URL the engine reads. */
	private static String locate(String location, String what) {
		try {
			// A "classpath:" location is resolved to the resource's URL and fails with
			// FileNotFoundException when the resource is absent. A plain path becomes a file URL.
			return ResourceUtils.getURL(location).toString();
		} catch (FileNotFoundException | IllegalArgumentException ex) {
			throw new WebServerException("Could not find the " + what + " '" + location + "'", ex);
		}
	}

	private void configureCompression(Connector connector, Compression compression) {
		// For example, text/html and text/css become "text/html,text/css".
		String mimeTypes = String.join(",", compression.getMimeTypes());
		// A null list stays null, so no user agent is excluded.
		String excludedAgents = (compression.getExcludedUserAgents() != null)
				? String.join(",", compression.getExcludedUserAgents()) : null;
		// The DataSize is converted to bytes, so 2KB becomes 2048.
		int minSize = (int) compression.getMinResponseSize().toBytes();
		// Other handler types skip this block, but an HTTP/2 upgrade protocol below still gets
		// compression.
		if (connector.getProtocolHandler() instanceof AbstractHttp11Protocol) {
			AbstractHttp11Protocol<?> handler = (AbstractHttp11Protocol<?>) connector.getProtocolHandler();
			handler.setCompression("on");
			handler.setCompressionMinSize(minSize);
			handler.setCompressibleMimeType(mimeTypes);
			handler.setNoCompressionUserAgents(excludedAgents);
		}
		for (UpgradeProtocol upgradeProtocol : connector.findUpgradeProtocols()) {
			if (upgradeProtocol instanceof Http2Protocol) {
				Http2Protocol http2 = (Http2Protocol) upgradeProtocol;
				http2.setCompression("on");
				http2.setCompressionMinSize(minSize);
				http2.setCompressibleMimeType(mimeTypes);
				http2.setNoCompressionUserAgents(excludedAgents);
			}
		}
	}

}
