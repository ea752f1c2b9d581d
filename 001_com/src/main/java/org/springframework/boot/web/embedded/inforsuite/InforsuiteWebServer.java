package org.springframework.boot.web.embedded.inforsuite;

import com.pelletia.bixi.startup.Inforsuite;

import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.Container;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.web.server.WebServer;
import org.springframework.boot.web.server.WebServerException;

/**
 * {@link WebServer} over the engine. The engine is started only through
 * {@link Inforsuite#start(String)}, which checks the licence first.
 * <p>
 * With {@code autoStart} the engine starts when this object is built, so that the web
 * application context is ready while the application context is refreshed; the connectors are
 * held back until {@link #start()} and only then take their ports.
 */
public class InforsuiteWebServer implements WebServer {

	private static final Log logger = LogFactory.getLog(InforsuiteWebServer.class);

	private final Object monitor = new Object();

	private final Inforsuite inforsuite;

	private final Connector[] connectors;

	/** Connectors taken off the service before the engine started, added again by start(). */
	private final List<Connector> heldBackConnectors = new ArrayList<>();

	private volatile boolean started;

	public InforsuiteWebServer(Inforsuite inforsuite, boolean autoStart, String licensePath) {
		this.inforsuite = inforsuite;
		this.connectors = inforsuite.getService().findConnectors();
		if (autoStart) {
			initialize(licensePath);
		}
	}

	private void initialize(String licensePath) {
		synchronized (this.monitor) {
			Service service = this.inforsuite.getService();
			for (Connector connector : this.connectors) {
				service.removeConnector(connector);
				this.heldBackConnectors.add(connector);
			}
			try {
				this.inforsuite.start(licensePath);
			} catch (com.pelletia.bixi.LifecycleException ex) {
				// A refusal of the licence check leaves the server as it was built.
				if (LifecycleState.NEW.equals(this.inforsuite.getServer().getState())) {
					throw new WebServerException("The engine did not start: the licence did not verify", ex);
				}
				stopSilently();
				throw new WebServerException("Unable to start the engine", ex);
			}
			for (Container context : this.inforsuite.getHost().findChildren()) {
				if (!LifecycleState.STARTED.equals(context.getState())) {
					stopSilently();
					throw new WebServerException("The web application '" + context.getName() + "' did not start", null);
				}
			}
			startAwaitThread();
		}
	}

	/** The engine's threads are daemon threads: this one keeps the JVM alive while it runs. */
	private void startAwaitThread() {
		Thread awaitThread = new Thread(() -> this.inforsuite.getServer().await(), "inforsuite-await");
		awaitThread.setContextClassLoader(getClass().getClassLoader());
		awaitThread.setDaemon(false);
		awaitThread.start();
	}

	@Override
	public void start() throws WebServerException {
		synchronized (this.monitor) {
			if (this.started) {
				return;
			}
			Service service = this.inforsuite.getService();
			for (Connector connector : this.heldBackConnectors) {
				try {
					service.addConnector(connector);
				} catch (IllegalArgumentException ex) {
					stopSilently();
					throw new WebServerException("Unable to start the connector on port " + connector.getPort(), ex);
				}
			}
			this.heldBackConnectors.clear();
			this.started = true;
			logger.info("Inforsuite started on port(s): " + getPortsDescription());
		}
	}

	@Override
	public void stop() throws WebServerException {
		synchronized (this.monitor) {
			this.started = false;
			if (LifecycleState.DESTROYED.equals(this.inforsuite.getServer().getState())) {
				return;
			}
			try {
				this.inforsuite.stop();
				this.inforsuite.destroy();
			} catch (LifecycleException | com.pelletia.bixi.LifecycleException ex) {
				throw new WebServerException("Unable to stop the engine", ex);
			}
		}
	}

	private void stopSilently() {
		try {
			this.inforsuite.stop();
			this.inforsuite.destroy();
		} catch (LifecycleException | com.pelletia.bixi.LifecycleException ex) {
			// the first failure is the one that is reported
		}
	}

	/** The local port of the first connector, or -1 when it has not bound one. */
	@Override
	public int getPort() {
		return (this.connectors.length > 0) ? this.connectors[0].getLocalPort() : -1;
	}

	private String getPortsDescription() {
		StringBuilder ports = new StringBuilder();
		for (Connector connector : this.connectors) {
			ports.append((ports.length() > 0) ? " " : "").append(connector.getLocalPort()).append(" (")
					.append(connector.getScheme()).append(')');
		}
		return ports.toString();
	}

	public Inforsuite getInforsuite() {
		return this.inforsuite;
	}

}
