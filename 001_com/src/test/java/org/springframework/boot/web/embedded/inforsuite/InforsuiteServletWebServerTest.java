/*
 * Drives the servlet server factory and the starter's property switches through auto-configured
 * contexts. Engines are built at port -1 and started by startBehindCheck, which records them for
 * the after-each stop. A second getWebServer call with port 0 shows that the factory's own start
 * refuses without a licence. Other tests inspect the protocol handler, JMX registration, bean
 * laziness, JSP wrappers, WebSocket echo and context valves. The static MBean registry of the
 * modeler Registry is saved before all tests and restored after them, because mBeanRegistrySwitch
 * clears it between cases.
 */
package org.springframework.boot.web.embedded.inforsuite;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.pelletia.bixi.ProtocolHandler;
import com.pelletia.bixi.http11.Http11Nio2Protocol;
import com.pelletia.bixi.valves.DisableUnsafeMethodValve;
import com.pelletia.bixi.valves.RemoteAddrConfigValve;
import com.pelletia.gmssl.adapter.GMSSLImplementation;
import com.pelletia.inforsuite.util.platform.MonitorPlatformClientCommandLineRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.ObjectName;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.ClientEndpoint;
import javax.websocket.ContainerProvider;
import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.catalina.Container;
import org.apache.catalina.Wrapper;
import org.apache.coyote.http11.AbstractHttp11JsseProtocol;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.web.embedded.HttpsClientRequestFactory;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.runner.ReactiveWebApplicationContextRunner;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.web.reactive.server.ReactiveWebServerFactory;
import org.springframework.boot.web.server.WebServer;
import org.springframework.boot.web.server.WebServerException;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

/**
 * The servlet web server on the engine, set up by the starter's auto-configuration as an
 * application gets it. Every engine here starts behind the licence check: the test starts the
 * engine's server component itself.
 */
class InforsuiteServletWebServerTest {

	/**
	 * A fresh empty directory per test serves as the licence path, so the licensed start has
	 * nothing to verify.
	 */
	@TempDir
	File temp;

	/**
	 * Kept as a plain WebServer, since some tests never cast it; stop reads it after each test.
	 */
	private WebServer webServer;

	/** An application with every auto-configuration of the class path, Spring Boot's own too. */
	@Configuration
	@EnableAutoConfiguration
	static class App {
	}

	/** Port -1: the factory builds an engine that it does not start. */
	private WebApplicationContextRunner app(String... properties) {
		// The caller's properties are applied after the port and licence path.
		return new WebApplicationContextRunner().withUserConfiguration(App.class)
				.withPropertyValues("server.port=-1", "inforsuite.license-path=" + this.temp)
				.withPropertyValues(properties);
	}

	private static InforsuiteServletWebServerFactory factory(ApplicationContext context) {
		return context.getBean(InforsuiteServletWebServerFactory.class);
	}

	private int startBehindCheck(WebServer server) throws Exception {
		this.webServer = server;
		((InforsuiteWebServer) server).getInforsuite().getServer().start();
		// The port is read only after the engine's server component has started.
		return server.getPort();
	}

	/** The engine's MBean registry is made once per JVM; this class leaves it as it found it. */
	private static Field registry;

	/**
	 * Holds the static registry value as it stood before this class ran, possibly null if no
	 * engine had made one yet.
	 */
	private static Object previousRegistry;

	@BeforeAll
	static void keepRegistry() throws Exception {
		// Reflection reaches the static field, and setAccessible allows a non-public field to be
		// read and written.
		registry = org.apache.tomcat.util.modeler.Registry.class.getDeclaredField("registry");
		registry.setAccessible(true);
		// Passing null to get reads the static value, since no instance owns the field.
		previousRegistry = registry.get(null);
	}

	@AfterAll
	static void restoreRegistry() throws Exception {
		// Puts the value back so later test classes in the same JVM see the registry they would
		// otherwise have had.
		registry.set(null, previousRegistry);
	}

	@AfterEach
	void stop() {
		// Null guard for tests that built no server or failed before startBehindCheck.
		if (this.webServer != null) {
			this.webServer.stop();
		}
	}

	/** Status and body of a request over loopback. */
	private static String call(String method, String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		// Statuses of 400 or more come from the error stream, so refusals such as a 403 are
		// returned as text instead of thrown.
		int status = connection.getResponseCode();
		InputStream body = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
		// The body is trimmed, and a missing error stream leaves just the status and a space, e.g.
		// "405 ".
		return status + " " + ((body != null) ? StreamUtils.copyToString(body, StandardCharsets.UTF_8).trim() : "");
	}

	/**
	 * Answers every GET with its fixed text.
	 */
	static class TextServlet extends HttpServlet {

		private final String text;

		TextServlet(String text) {
			this.text = text;
		}

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.getWriter().print(this.text);
		}

	}

	@Test
	void servesUnderTheContextPathAndTheLicensedStartIsRefused() {
		app("server.servlet.context-path=/app").run((context) -> {
			assertThat(context.getBean(ServletWebServerFactory.class)).isInstanceOf(InforsuiteServletWebServerFactory.class);
			InforsuiteServletWebServerFactory factory = factory(context);
			// The initializer maps the servlet at /hello, and the context path puts it at
			// /app/hello.
			int port = startBehindCheck(factory.getWebServer(
					(servletContext) -> servletContext.addServlet("hello", new TextServlet("hello")).addMapping("/hello")));
			assertThat(call("GET", "http://127.0.0.1:" + port + "/app/hello")).isEqualTo("200 hello");
			factory.setPort(0);
			// The method reference calls getWebServer with no initializers; the licence check
			// fails before any context would be served.
			assertThatThrownBy(factory::getWebServer).isInstanceOf(WebServerException.class)
					.hasMessageContaining("licence did not verify");
		});
	}

	/**
	 * Builds an engine without starting it (port -1) and returns its connector's protocol handler
	 * for inspection.
	 */
	private static ProtocolHandler handler(ApplicationContext context) {
		WebServer server = factory(context).getWebServer();
		return ((InforsuiteWebServer) server).getInforsuite().getConnector().getProtocolHandler();
	}

	@Test
	void gmSslAndNio2ShapeTheConnector() {
		// With gmssl=true the handler is a JSSE HTTP/1.1 protocol, and extracting reads its
		// sslImplementationName property.
		app("inforsuite.gmssl=true").run((context) -> assertThat(handler(context))
				.isInstanceOf(AbstractHttp11JsseProtocol.class).extracting("sslImplementationName")
				.isEqualTo(GMSSLImplementation.class.getName()));
		app("inforsuite.enable-nio2=true").run((context) -> assertThat(handler(context)).isInstanceOf(Http11Nio2Protocol.class));
	}

	@Test
	void anyOtherGmSslValueKeepsTheEngineAndItsLicenceCheck() {
		// A gmssl value other than true still leaves the engine's factory in place, and so the
		// licence check still applies.
		app("inforsuite.gmssl=yes").run((context) -> {
			assertThat(context.getBean(ServletWebServerFactory.class)).isInstanceOf(InforsuiteServletWebServerFactory.class);
			factory(context).setPort(0);
			assertThatThrownBy(factory(context)::getWebServer).isInstanceOf(WebServerException.class)
					.hasMessageContaining("licence did not verify");
		});
		// This runner sets port 0 directly, so the very first getWebServer call already goes
		// through the licensed start.
		new ReactiveWebApplicationContextRunner().withUserConfiguration(App.class)
				.withPropertyValues("server.port=0", "inforsuite.license-path=" + this.temp, "inforsuite.gmssl=yes")
				.run((context) -> {
					assertThat(context.getBean(ReactiveWebServerFactory.class)).isInstanceOf(InforsuiteReactiveWebServerFactory.class);
					// The handler returns null but is never reached, because getWebServer throws
					// first.
					assertThatThrownBy(() -> context.getBean(ReactiveWebServerFactory.class).getWebServer((request, response) -> null))
							.isInstanceOf(WebServerException.class).hasMessageContaining("licence did not verify");
				});
	}

	@Test
	void mBeanRegistrySwitch() throws Exception {
		for (boolean enabled : new boolean[] { false, true }) {
			// each case starts from a JVM's first state: no registry made yet
			registry.set(null, null);
			// The switch decides whether the started engine registers MBeans with the platform
			// server.
			app("inforsuite.mbeanregistry.enabled=" + enabled).run((context) -> {
				WebServer server = factory(context).getWebServer();
				startBehindCheck(server);
				String domain = ((InforsuiteWebServer) server).getInforsuite().getEngine().getName();
				// The query uses the engine's name as the JMX domain, so the count covers the
				// MBeans registered under that name.
				int count = ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName(domain + ":*"), null).size();
				// Stopped inside the loop because the next case overwrites webServer, and the
				// after-each hook would only stop the last engine.
				server.stop();
				assertThat(count > 0).as("engine MBeans registered").isEqualTo(enabled);
			});
		}
	}

	/**
	 * Not named in the exclude list, so initialbean should make it lazy.
	 */
	static class PlainBean {
	}

	/**
	 * The class name contains "KeptEager", which the exclude file lists, so its definition stays
	 * eager.
	 */
	static class KeptEagerBean {
	}

	@Test
	void initialBeanMakesBeansLazyExceptTheExcludedOnes() {
		// inforsuiteLazyInitExcludeBeans.txt on the test class path names "KeptEager"
		app("inforsuite.initialbean=true").withBean("plain", PlainBean.class).withBean("kept", KeptEagerBean.class)
				.run((context) -> {
					assertThat(context.getBeanFactory().getBeanDefinition("plain").isLazyInit()).isTrue();
					assertThat(context.getBeanFactory().getBeanDefinition("kept").isLazyInit()).isFalse();
				});
	}

	@Test
	void jspPrecompileGivesEachJspItsServlet() throws Exception {
		File docroot = new File(this.temp, "docroot");
		// A nested directory shows that the precompile scan descends below the configured path.
		new File(docroot, "jsp/sub").mkdirs();
		Files.write(new File(docroot, "jsp/answer.jsp").toPath(), "<%= 6 * 7 %>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(docroot, "jsp/sub/deep.jsp").toPath(), "deep".getBytes(StandardCharsets.UTF_8));
		app("inforsuite.jsp-precompile=true", "inforsuite.jsp-precompile-path=/jsp/").run((context) -> {
			InforsuiteServletWebServerFactory factory = factory(context);
			// Set before getWebServer, which builds the context from the factory's settings.
			factory.setDocumentRoot(docroot);
			// The starter's precompile initializer is the only initializer, so any JSP wrappers
			// found afterwards come from it.
			WebServer server = factory.getWebServer(context.getBean("preCompileJspsAtStartup", ServletContextInitializer.class));
			int port = startBehindCheck(server);
			Container app = ((InforsuiteWebServer) server).getInforsuite().getHost().findChildren()[0];
			// Each JSP gets a wrapper named by its path, with load-on-startup 99.
			assertThat(((Wrapper) app.findChild("/jsp/answer.jsp")).getLoadOnStartup()).isEqualTo(99);
			assertThat(app.findChild("/jsp/sub/deep.jsp")).isNotNull();
			// The JSP expression evaluates 6 * 7, and the trimmed body gives "200 42".
			assertThat(call("GET", "http://127.0.0.1:" + port + "/jsp/answer.jsp")).isEqualTo("200 42");
		});
	}

	@ServerEndpoint("/echo")
	public static class EchoEndpoint {

		@OnMessage
		public String echo(String message) {
			// Replies on the same session with the message prefixed by "echo: ".
			return "echo: " + message;
		}

	}

	@ClientEndpoint
	public static class EchoClient {

		/**
		 * Filled on the WebSocket client's receiving thread and polled by the test thread, so the
		 * queue must be thread-safe.
		 */
		final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

		@OnMessage
		public void reply(String message) {
			this.replies.add(message);
		}

	}

	@Test
	void serverEndpointAnswersOverWebSocket() {
		app("server.servlet.context-path=/app").run((context) -> {
			// A lambda cannot assign a local variable, so the servlet context is carried out
			// through this reference.
			AtomicReference<ServletContext> servletContext = new AtomicReference<>();
			// requests reach the WebSocket filter through a mapped servlet, as the dispatcher servlet of an app
			int port = startBehindCheck(factory(context).getWebServer((sc) -> {
				servletContext.set(sc);
				sc.addServlet("app", new TextServlet("app")).addMapping("/");
			}));
			// what the application's ServerEndpointExporter bean does once its context is refreshed
			ServerEndpointExporter exporter = new ServerEndpointExporter();
			// The endpoint class is given explicitly, and the servlet context from the initializer
			// lets the exporter find the server container set up by the engine.
			exporter.setAnnotatedEndpointClasses(EchoEndpoint.class);
			exporter.setServletContext(servletContext.get());
			exporter.afterSingletonsInstantiated();
			EchoClient client = new EchoClient();
			// Try-with-resources closes the session even when the assertion fails.
			try (Session session = ContainerProvider.getWebSocketContainer().connectToServer(client,
					URI.create("ws://127.0.0.1:" + port + "/app/echo"))) {
				session.getBasicRemote().sendText("hi");
				// poll waits up to ten seconds and returns null on timeout, which then fails the
				// equality check.
				assertThat(client.replies.poll(10, TimeUnit.SECONDS)).isEqualTo("echo: hi");
			}
		});
	}

	@Test
	void chainAndLoadBalancedSwitches() {
		// WebApplicationType.NONE starts no server, so only the property and bean switches are
		// checked.
		try (ConfigurableApplicationContext context = new SpringApplicationBuilder(App.class)
				.web(WebApplicationType.NONE).properties("inforsuite.chain=true", "inforsuite.loadbalanced=true").run()) {
			// chain=true shows up as the resource-chain property in the environment.
			assertThat(context.getEnvironment().getProperty("spring.web.resources.chain.enabled")).isEqualTo("true");
			assertThat(context.getBean("httpsRestTemplateInforSuiteTSF", RestTemplate.class).getRequestFactory())
					.isInstanceOf(HttpsClientRequestFactory.class);
			// the starter's spring.factories brings the monitor client's runner too
			assertThat(context.getBeansOfType(MonitorPlatformClientCommandLineRunner.class)).hasSize(1);
		}
	}

	@Test
	void remoteAddressAndUnsafeMethodValves() throws Exception {
		// Kept in a variable because the test changes its address lists while the server runs.
		RemoteAddrConfigValve addresses = new RemoteAddrConfigValve();
		InforsuiteServletWebServerFactory factory = new InforsuiteServletWebServerFactory();
		// Port -1 keeps getWebServer from the licensed start, so startBehindCheck can start the
		// engine instead.
		factory.setPort(-1);
		factory.addContextValves(addresses, new DisableUnsafeMethodValve());
		// the connector refuses TRACE on its own unless allowed: allow it so the valve decides
		factory.addConnectorCustomizers((connector) -> connector.setAllowTrace(true));
		int port = startBehindCheck(factory.getWebServer(
				(servletContext) -> servletContext.addServlet("text", new TextServlet("ok")).addMapping("/")));
		String url = "http://127.0.0.1:" + port + "/";
		addresses.setBlackStr("127.0.0.1");
		// Loopback is blacklisted, so the valve answers 403.
		assertThat(call("GET", url)).startsWith("403");
		addresses.setBlackStr(null);
		// The whitelist omits loopback, so requests from loopback are still refused.
		addresses.setWhiteStr("10.0.0.1, 10.0.0.2");
		assertThat(call("GET", url)).startsWith("403");
		// Once loopback is on the whitelist, the servlet answers normally.
		addresses.setWhiteStr("10.0.0.1, 127.0.0.1");
		assertThat(call("GET", url)).isEqualTo("200 ok");
		// OPTIONS is refused by the unsafe-method valve, not by the servlet.
		assertThat(call("OPTIONS", url)).startsWith("405");
		// TRACE gets 405 from the valve because the connector customizer allowed TRACE through.
		assertThat(call("TRACE", url)).startsWith("405");
	}

}
