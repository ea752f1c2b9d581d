// Stand-in for the engine: its server. Tomcat's StandardServer is final, so this one hands every
// call on to a Tomcat StandardServer that it holds (the services see that one as their server).
package com.pelletia.bixi.kernel;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Server;
import org.apache.catalina.Service;
import org.apache.catalina.deploy.NamingResourcesImpl;
import org.apache.catalina.startup.Catalina;

public class StandardServer implements Server {

	private final org.apache.catalina.core.StandardServer server = new org.apache.catalina.core.StandardServer();

	@Override
	public NamingResourcesImpl getGlobalNamingResources() {
		return server.getGlobalNamingResources();
	}

	@Override
	public void setGlobalNamingResources(NamingResourcesImpl globalNamingResources) {
		server.setGlobalNamingResources(globalNamingResources);
	}

	@Override
	public javax.naming.Context getGlobalNamingContext() {
		return server.getGlobalNamingContext();
	}

	@Override
	public int getPort() {
		return server.getPort();
	}

	@Override
	public void setPort(int port) {
		server.setPort(port);
	}

	@Override
	public int getPortOffset() {
		return server.getPortOffset();
	}

	@Override
	public void setPortOffset(int portOffset) {
		server.setPortOffset(portOffset);
	}

	@Override
	public int getPortWithOffset() {
		return server.getPortWithOffset();
	}

	@Override
	public String getAddress() {
		return server.getAddress();
	}

	@Override
	public void setAddress(String address) {
		server.setAddress(address);
	}

	@Override
	public String getShutdown() {
		return server.getShutdown();
	}

	@Override
	public void setShutdown(String shutdown) {
		server.setShutdown(shutdown);
	}

	@Override
	public ClassLoader getParentClassLoader() {
		return server.getParentClassLoader();
	}

	@Override
	public void setParentClassLoader(ClassLoader parent) {
		server.setParentClassLoader(parent);
	}

	@Override
	public Catalina getCatalina() {
		return server.getCatalina();
	}

	@Override
	public void setCatalina(Catalina catalina) {
		server.setCatalina(catalina);
	}

	@Override
	public File getCatalinaBase() {
		return server.getCatalinaBase();
	}

	@Override
	public void setCatalinaBase(File catalinaBase) {
		server.setCatalinaBase(catalinaBase);
	}

	@Override
	public File getCatalinaHome() {
		return server.getCatalinaHome();
	}

	@Override
	public void setCatalinaHome(File catalinaHome) {
		server.setCatalinaHome(catalinaHome);
	}

	@Override
	public int getUtilityThreads() {
		return server.getUtilityThreads();
	}

	@Override
	public void setUtilityThreads(int utilityThreads) {
		server.setUtilityThreads(utilityThreads);
	}

	@Override
	public void addService(Service service) {
		server.addService(service);
	}

	@Override
	public void await() {
		server.await();
	}

	@Override
	public Service findService(String name) {
		return server.findService(name);
	}

	@Override
	public Service[] findServices() {
		return server.findServices();
	}

	@Override
	public void removeService(Service service) {
		server.removeService(service);
	}

	@Override
	public Object getNamingToken() {
		return server.getNamingToken();
	}

	@Override
	public ScheduledExecutorService getUtilityExecutor() {
		return server.getUtilityExecutor();
	}

	@Override
	public void addLifecycleListener(LifecycleListener listener) {
		server.addLifecycleListener(listener);
	}

	@Override
	public LifecycleListener[] findLifecycleListeners() {
		return server.findLifecycleListeners();
	}

	@Override
	public void removeLifecycleListener(LifecycleListener listener) {
		server.removeLifecycleListener(listener);
	}

	@Override
	public void init() throws LifecycleException {
		server.init();
	}

	@Override
	public void start() throws LifecycleException {
		server.start();
	}

	@Override
	public void stop() throws LifecycleException {
		server.stop();
	}

	@Override
	public void destroy() throws LifecycleException {
		server.destroy();
	}

	@Override
	public LifecycleState getState() {
		return server.getState();
	}

	@Override
	public String getStateName() {
		return server.getStateName();
	}

	@Override
	public String toString() {
		return server.toString();
	}
}
