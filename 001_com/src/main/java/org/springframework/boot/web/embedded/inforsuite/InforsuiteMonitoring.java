package org.springframework.boot.web.embedded.inforsuite;

import com.pelletia.bixi.AbstractProtocol;
import com.pelletia.bixi.Context;
import com.pelletia.bixi.ProtocolHandler;
import com.pelletia.bixi.servlets.DownloadInforsuiteSlowRequestServlet;
import com.pelletia.bixi.servlets.DownloadInforsuiteStuckThreadServlet;
import com.pelletia.bixi.servlets.DownloadInforsuiteThreadDumpServlet;
import com.pelletia.bixi.servlets.GetDiskMemoryServlet;
import com.pelletia.bixi.servlets.GetInforsuiteMonitorServlet;
import com.pelletia.bixi.servlets.GetMonitorMetricsServlet;
import com.pelletia.bixi.servlets.LicenseInfoServlet;
import com.pelletia.bixi.servlets.SaveJVMInfoServlet;
import com.pelletia.bixi.startup.Inforsuite;
import com.pelletia.bixi.util.InforSuiteServerInfo;
import com.pelletia.bixi.util.InforsuiteMonitorInfo;

import javax.servlet.Servlet;

/**
 * Puts the monitoring servlets that the factory's settings switch on into the context it builds,
 * and creates the server and monitor MBeans of the server being set up.
 */
final class InforsuiteMonitoring {

	private InforsuiteMonitoring() {
	}

	/**
	 * Works on the engine's one context and connector. The JVM-information servlets come with
	 * enableJvmInfo, the licence servlet with enableLicenseInfo, and the token-checked servlets
	 * whenever a central server is named, all three as the factory's settings give them. The monitor
	 * MBean reports the connector's thread limits.
	 */
	static void register(Inforsuite inforsuite, InforsuiteEngineBuilder settings) {
		Context context = (Context) inforsuite.getHost().findChildren()[0];
		if (settings.enableJvmInfo) {
			addServlet(context, new SaveJVMInfoServlet(), "/inforsuite/saveJVMInfo");
			addServlet(context, new GetInforsuiteMonitorServlet(), "/inforsuite/monitor");
		}
		if (settings.enableLicenseInfo) {
			addServlet(context, new LicenseInfoServlet(), "/inforsuite/licenseInfo");
		}
		if (settings.centralServer != null && !settings.centralServer.isEmpty()) {
			addServlet(context, new DownloadInforsuiteThreadDumpServlet(), "/inforsuite/threadDump");
			addServlet(context, new GetDiskMemoryServlet(), "/inforsuite/diskMemory");
			addServlet(context, new GetMonitorMetricsServlet(), "/inforsuite/metrics");
			addServlet(context, new DownloadInforsuiteSlowRequestServlet(), "/inforsuite/slowRequest/*");
			addServlet(context, new DownloadInforsuiteStuckThreadServlet(), "/inforsuite/stuckThread/*");
		}
		// Both register themselves through the engine's registry, so they follow its MBean switch.
		new InforSuiteServerInfo();
		ProtocolHandler handler = inforsuite.getConnector().getProtocolHandler();
		if (handler instanceof AbstractProtocol) {
			new InforsuiteMonitorInfo(((AbstractProtocol<?>) handler).getMaxThreads(),
					((AbstractProtocol<?>) handler).getMinSpareThreads());
		}
		else {
			new InforsuiteMonitorInfo(0, 0);
		}
	}

	private static void addServlet(Context context, Servlet servlet, String pattern) {
		// The class name keeps the servlet's name clear of the application's own servlets.
		String name = servlet.getClass().getName();
		Inforsuite.addServlet(context, name, servlet);
		context.addServletMappingDecoded(pattern, name);
	}

}
