// Stand-in for the engine: its embedded launcher is Tomcat's, with the engine's server, connector,
// contexts and wrappers. Every start runs the licence check first and is refused unless it passes.
package com.pelletia.bixi.startup;

import com.pelletia.bixi.Context;
import com.pelletia.bixi.LifecycleException;
import com.pelletia.bixi.Wrapper;
import com.pelletia.bixi.connector.Connector;
import com.pelletia.bixi.kernel.StandardServer;
import com.pelletia.cviccpr.util.EmVerifyUtil;

import java.io.File;

import javax.servlet.Servlet;

import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Server;
import org.apache.catalina.Service;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.core.StandardService;
import org.apache.catalina.startup.CatalinaBaseConfigurationSource;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.file.ConfigFileLoader;

public class Inforsuite extends Tomcat {

	/**
	 * Verifies the licence with {@link EmVerifyUtil#verify(String)} and starts the server only
	 * when that returns true.
	 *
	 * @param licensePath the licence folder (or its license.infor file); null or empty means the
	 *        default folder of EmVerifyUtil
	 * @throws LifecycleException when the licence does not verify (an exception from the check
	 *         included) or the server fails to start
	 */
	public void start(String licensePath) throws LifecycleException {
		boolean verified;
		try {
			verified = EmVerifyUtil.verify(licensePath);
		} catch (Exception e) {
			throw new LifecycleException(refusal(licensePath) + ": " + e, e);
		}
		if (!verified) {
			throw new LifecycleException(refusal(licensePath));
		}
		try {
			super.start();
		} catch (org.apache.catalina.LifecycleException e) {
			throw new LifecycleException(e.getMessage(), e);
		}
	}

	private static String refusal(String licensePath) {
		return "The licence did not verify (path [" + licensePath + "]); the engine is not started";
	}

	/**
	 * The same licence check as {@link #start(String)}, with EmVerifyUtil's default licence path.
	 */
	@Override
	public void start() throws LifecycleException {
		start(null);
	}

	@Override
	public void stop() throws LifecycleException {
		try {
			super.stop();
		} catch (org.apache.catalina.LifecycleException e) {
			throw new LifecycleException(e.getMessage(), e);
		}
	}

	/**
	 * Builds the engine's server on first use: a {@link StandardServer} with no shutdown port and
	 * one service.
	 */
	@Override
	public Server getServer() {
		if (server == null) {
			System.setProperty("catalina.useNaming", "false");
			server = new StandardServer();
			initBaseDir();
			ConfigFileLoader.setSource(new CatalinaBaseConfigurationSource(new File(basedir), null));
			server.setPort(-1);
			Service service = new StandardService();
			// Tomcat's name: it is the JMX domain that Micrometer's Tomcat metrics look for.
			service.setName("Tomcat");
			server.addService(service);
		}
		return server;
	}

	/**
	 * @return the first connector of the service, or a new HTTP/1.1 one on the configured port.
	 */
	@Override
	public Connector getConnector() {
		Service service = getService();
		if (service.findConnectors().length > 0) {
			return (Connector) service.findConnectors()[0];
		}
		Connector connector = new Connector("HTTP/1.1");
		connector.setPort(port);
		service.addConnector(connector);
		return connector;
	}

	/**
	 * The default host creates engine contexts.
	 */
	@Override
	public Host getHost() {
		Engine engine = getEngine();
		if (engine.findChildren().length == 0) {
			StandardHost host = new StandardHost();
			host.setName(hostname);
			host.setContextClass(com.pelletia.bixi.kernel.StandardContext.class.getName());
			engine.addChild(host);
		}
		return super.getHost();
	}

	@Override
	public Context addWebapp(String contextPath, String docBase) {
		return (Context) super.addWebapp(contextPath, docBase);
	}

	/**
	 * Adds an existing servlet instance to a context.
	 */
	public static Wrapper addServlet(org.apache.catalina.Context ctx, String servletName, Servlet servlet) {
		Wrapper wrapper = new ExistingWrapper(servlet);
		wrapper.setName(servletName);
		ctx.addChild(wrapper);
		return wrapper;
	}

	/**
	 * Tomcat's launcher would start a server without the licence check; the engine has none.
	 */
	public static void main(String[] args) {
		throw new UnsupportedOperationException("The engine starts only through start(licensePath)");
	}

	private static class ExistingWrapper extends ExistingStandardWrapper implements Wrapper {

		ExistingWrapper(Servlet existing) {
			super(existing);
		}
	}
}
