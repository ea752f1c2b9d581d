/*
 * Applies the inforsuite settings to the engine's web server factory as a
 * WebServerFactoryCustomizer of order 0. customize first publishes values into static setters of
 * other classes, then registers a protocol handler customizer for thread and connection limits,
 * adds an access-log valve when enabled, and copies four values onto the factory. Because
 * publishing happens inside customize, classes that read those statics see the configured values
 * only once this customizer has run, and every call republishes them from the same properties
 * object.
 */
package org.springframework.boot.autoconfigure.web.embedded;

import com.pelletia.bixi.AbstractProtocol;
import com.pelletia.bixi.ProtocolHandler;
import com.pelletia.bixi.servlets.GetMonitorMetricsServlet;
import com.pelletia.bixi.servlets.LicenseInfoServlet;
import com.pelletia.bixi.valves.AccessLogValve;
import com.pelletia.cviccpr.util.EmVerifyUtil;
import com.pelletia.inforsuite.util.platform.ConfigAndRegisterService;
import com.pelletia.inforsuite.util.platform.MonitorPlatformClientService;

import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.web.embedded.inforsuite.ConfigurableInforsuiteWebServerFactory;
import org.springframework.boot.web.embedded.inforsuite.InforsuiteProtocolHandlerCustomizer;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

/**
 * Applies the {@code inforsuite.*} settings to an engine web server factory, and hands them on to
 * the parts of the starter that read them from static fields (the licence check, the monitor
 * client and servlets, the JSP precompile initializer).
 */
public class InforsuiteWebServerFactoryCustomizer
		implements WebServerFactoryCustomizer<ConfigurableInforsuiteWebServerFactory>, Ordered {

	/**
	 * Handed on to ConfigAndRegisterService, its only use here.
	 */
	private final Environment environment;

	private final InforsuiteServerProperties inforsuiteServerProperties;

	/**
	 * Supplies the Spring server port and servlet context path that go to
	 * ConfigAndRegisterService.
	 */
	private final ServerProperties serverProperties;

	public InforsuiteWebServerFactoryCustomizer(Environment environment,
			InforsuiteServerProperties inforsuiteServerProperties, ServerProperties serverProperties) {
		this.environment = environment;
		this.inforsuiteServerProperties = inforsuiteServerProperties;
		this.serverProperties = serverProperties;
	}

	@Override
	public int getOrder() {
		// Spring applies web server factory customizers in ascending order, so this runs after
		// negative-order ones and before positive ones.
		return 0;
	}

	@Override
	public void customize(ConfigurableInforsuiteWebServerFactory factory) {
		InforsuiteServerProperties properties = this.inforsuiteServerProperties;
		publishSettings(properties);
		// Only registered here; the lambda captures properties and does its work whenever the
		// factory invokes it with a handler.
		InforsuiteProtocolHandlerCustomizer<ProtocolHandler> protocolCustomizer = (handler) -> customizeProtocol(handler, properties);
		factory.addProtocolHandlerCustomizers(protocolCustomizer);
		if (properties.getAccesslog().isEnabled()) {
			// With accesslog disabled no valve is built, so its other settings are never read.
			factory.addEngineValves(createAccessLogValve(properties.getAccesslog()));
		}
		factory.setEnableJvmInfo(properties.isEnableJvmInfo());
		factory.setEnableLicenseInfo(properties.isEnableLicenseInfo());
		// Passed even when null or blank, unlike the hasText check used in publishSettings.
		factory.setCentralServer(properties.getCentralServer());
		factory.setLicensePath(properties.getLicensePath());
	}

	/**
	 * The environment goes first: the monitor client reads it (the central server's address) when
	 * its class is loaded, so that class is loaded only when there is a central server.
	 */
	private void publishSettings(InforsuiteServerProperties properties) {
		ConfigAndRegisterService.setEnvironment(this.environment);
		ConfigAndRegisterService.setPort(this.serverProperties.getPort());
		ConfigAndRegisterService.setContextPath(this.serverProperties.getServlet().getContextPath());
		ConfigAndRegisterService.setAppName(properties.getApplicationName());
		ConfigAndRegisterService.setServiceName(properties.getServiceName());
		// Receives the whole properties object rather than a single flag.
		EmVerifyUtil.setIsCreate(properties);
		// hasText rejects null, empty and whitespace-only values, so " " leaves the monitor
		// client's properties unset.
		if (StringUtils.hasText(properties.getCentralServer())) {
			MonitorPlatformClientService.inforsuiteProperties = properties;
		}
		// Only the showVersion flag is passed here.
		LicenseInfoServlet.setInforsuiteServerProperties(properties.isShowVersion());
		// The same two values customizeProtocol applies to each protocol.
		GetMonitorMetricsServlet.setThreadProperties(properties.getThreads().getMax(),
				properties.getThreads().getMinSpare());
		// Published whether or not jspPrecompile is on.
		InforsuiteServletWebServerFactoryConfiguration.setJspPreCompilePath(properties.getJspPrecompilePath());
	}

	private static void customizeProtocol(ProtocolHandler handler, InforsuiteServerProperties properties) {
		// Non-AbstractProtocol handlers are skipped without error, whereas
		// JfinalSslConnectorCustomizer throws for a handler type it cannot use.
		if (!(handler instanceof AbstractProtocol)) {
			return;
		}
		AbstractProtocol<?> protocol = (AbstractProtocol<?>) handler;
		// Thread limits are always set, so a server with no thread settings still gets 200 max and
		// 10 min spare from the property defaults rather than the engine's.
		protocol.setMaxThreads(properties.getThreads().getMax());
		protocol.setMinSpareThreads(properties.getThreads().getMinSpare());
		// the three below keep the engine's defaults when they are not set
		if (properties.getConnectionTimeout() != null) {
			protocol.setConnectionTimeout(properties.getConnectionTimeout());
		}
		if (properties.getMaxConnections() != null) {
			protocol.setMaxConnections(properties.getMaxConnections());
		}
		if (properties.getAcceptCount() != null) {
			protocol.setAcceptCount(properties.getAcceptCount());
		}
	}

	/**
	 * Copies each Accesslog value one-to-one onto a new valve; null conditionIf, conditionUnless
	 * and encoding are passed through as null, and rotate is the only value whose setter has
	 * another name.
	 */
	private static AccessLogValve createAccessLogValve(InforsuiteServerProperties.Accesslog accesslog) {
		AccessLogValve valve = new AccessLogValve();
		valve.setConditionIf(accesslog.getConditionIf());
		valve.setConditionUnless(accesslog.getConditionUnless());
		valve.setPattern(accesslog.getPattern());
		valve.setDirectory(accesslog.getDirectory());
		valve.setPrefix(accesslog.getPrefix());
		valve.setSuffix(accesslog.getSuffix());
		valve.setEncoding(accesslog.getEncoding());
		valve.setLocale(accesslog.getLocale());
		valve.setCheckExists(accesslog.isCheckExists());
		valve.setRotatable(accesslog.isRotate());
		valve.setRenameOnRotate(accesslog.isRenameOnRotate());
		valve.setMaxDays(accesslog.getMaxDays());
		valve.setFileDateFormat(accesslog.getFileDateFormat());
		valve.setIpv6Canonical(accesslog.isIpv6Canonical());
		valve.setRequestAttributesEnabled(accesslog.isRequestAttributesEnabled());
		valve.setBuffered(accesslog.isBuffered());
		return valve;
	}

}
