/*
 * Checks the reactive server factory that auto-configuration supplies, using an engine built at
 * port -1 whose server component the test starts itself. The first test serves a router function
 * beside the engine's monitor endpoint. It then shows that a second build with a real port fails
 * the licence check. The second test publishes an application-started event for a context that
 * returns the started server, then sends a request that opens a session and reads the session
 * meters. startBehindCheck records each server so the after-each hook can stop it.
 */
package org.springframework.boot.web.embedded.inforsuite;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Context;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.boot.test.context.runner.ReactiveWebApplicationContextRunner;
import org.springframework.boot.web.reactive.context.ReactiveWebServerApplicationContext;
import org.springframework.boot.web.reactive.server.ReactiveWebServerFactory;
import org.springframework.boot.web.server.WebServer;
import org.springframework.boot.web.server.WebServerException;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.server.reactive.AbstractServerHttpRequest;
import org.springframework.http.server.reactive.HttpHandler;
import org.springframework.util.StreamUtils;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

/**
 * The reactive web server on the engine and its session meters, set up by the starter's
 * auto-configuration. Every engine here starts behind the licence check: the test starts the
 * engine's server component itself.
 */
class InforsuiteReactiveWebServerTest {

	/**
	 * JUnit gives each test a fresh empty directory, which serves as the licence path, so the
	 * licence check finds nothing there to verify.
	 */
	@TempDir
	File temp;

	/**
	 * Set by startBehindCheck and read by stop; it stays null when a test fails before any server
	 * is started.
	 */
	private InforsuiteWebServer webServer;

	@Configuration
	@EnableAutoConfiguration
	static class App {
	}

	/** Port -1: the factory builds an engine that it does not start. */
	private ReactiveWebApplicationContextRunner app() {
		// Each run gets the auto-configured App plus the port and licence-path properties, and
		// callers add their own properties or beans on top.
		return new ReactiveWebApplicationContextRunner().withUserConfiguration(App.class)
				.withPropertyValues("server.port=-1", "inforsuite.license-path=" + this.temp);
	}

	private InforsuiteWebServer startBehindCheck(WebServer server) throws Exception {
		// Recorded before the start, so the after-each hook stops the engine even if start throws
		// partway.
		this.webServer = (InforsuiteWebServer) server;
		// Starts the server component that the factory left unstarted at port -1; callers read
		// getPort only after this call.
		this.webServer.getInforsuite().getServer().start();
		return this.webServer;
	}

	@AfterEach
	void stop() {
		// The null guard covers tests that ended before startBehindCheck ran.
		if (this.webServer != null) {
			this.webServer.stop();
		}
	}

	/**
	 * Returns the status code and body joined by one space, e.g. "200 hello". Only the input
	 * stream is read, so a status of 400 or more throws instead of returning.
	 */
	private static String get(WebServer server, String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path)
				.openConnection();
		// The timeouts make a hung engine fail the test instead of blocking it.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		return connection.getResponseCode() + " "
				+ StreamUtils.copyToString(connection.getInputStream(), StandardCharsets.UTF_8);
	}

	@Test
	void servesARouterFunctionBesideTheMonitorAndTheLicensedStartIsRefused() {
		app().withPropertyValues("inforsuite.enable-jvm-info=true").run((context) -> {
			// The bean behind the ReactiveWebServerFactory type must be the engine's factory for
			// the rest of the test to mean anything.
			assertThat(context.getBean(ReactiveWebServerFactory.class)).isInstanceOf(InforsuiteReactiveWebServerFactory.class);
			InforsuiteReactiveWebServerFactory factory = context.getBean(InforsuiteReactiveWebServerFactory.class);
			HttpHandler handler = RouterFunctions.toHttpHandler(RouterFunctions.route(RequestPredicates.GET("/hello"),
					(request) -> ServerResponse.ok().bodyValue("hello")));
			InforsuiteWebServer server = startBehindCheck(factory.getWebServer(handler));
			assertThat(get(server, "/hello")).isEqualTo("200 hello");
			// The monitor answers with JSON, and the ThreadCount field is expected because
			// enable-jvm-info=true was set for this run.
			assertThat(get(server, "/inforsuite/monitor")).startsWith("200 {").contains("\"used\"", "\"ThreadCount\"");
			// the WebSocket context customizer took effect: the listener set up the server container
			ServletContext servletContext = ((Context) server.getInforsuite().getHost().findChildren()[0]).getServletContext();
			assertThat(servletContext.getAttribute("javax.websocket.server.ServerContainer")).isNotNull();
			// Port 0 is no longer -1, so getWebServer goes on to the licensed start, which throws
			// because the temp directory holds no licence.
			factory.setPort(0);
			assertThatThrownBy(() -> factory.getWebServer(handler)).isInstanceOf(WebServerException.class)
					.hasMessageContaining("licence did not verify");
		});
	}

	@Test
	void sessionMetersFollowASessionMadeByARequest() {
		// A SimpleMeterRegistry bean gives the meter auto-configuration a registry to bind the
		// session meters to.
		app().withBean(SimpleMeterRegistry.class).run((context) -> {
			InforsuiteWebServer server = startBehindCheck(context.getBean(InforsuiteReactiveWebServerFactory.class)
					.getWebServer((request, response) -> {
						((AbstractServerHttpRequest) request).<HttpServletRequest>getNativeRequest().getSession();
						// The response completes with no body; only the session opened by
						// getSession matters to the meters.
						return response.setComplete();
					}));
			// what SpringApplication publishes once the application context with this server has started
			ReactiveWebServerApplicationContext application = new ReactiveWebServerApplicationContext() {
				@Override
				public WebServer getWebServer() {
					return server;
				}
			};
			// The gauges are read only after this event, which hands the meter binding a started
			// application whose getWebServer returns the running engine.
			context.publishEvent(new ApplicationStartedEvent(new SpringApplication(), new String[0], application, Duration.ZERO));
			MeterRegistry registry = context.getBean(MeterRegistry.class);
			// Nothing has been requested yet, so no session exists.
			assertThat(registry.get("tomcat.sessions.active.current").gauge().value()).isZero();
			get(server, "/");
			// One request called getSession once, so exactly one session is active and the created
			// counter reads 1.
			assertThat(registry.get("tomcat.sessions.active.current").gauge().value()).isEqualTo(1);
			assertThat(registry.get("tomcat.sessions.created").functionCounter().count()).isEqualTo(1);
		});
	}

}
