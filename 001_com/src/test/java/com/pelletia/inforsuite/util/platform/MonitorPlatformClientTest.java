/*
 * Runs the monitor platform client against a CentralServerStandIn on a loopback port.
 * ConfigAndRegisterService takes the central-server address from a MockEnvironment, fetches a
 * token and registers; NewRegisterService sends heartbeats; MonitorPlatformClientCommandLineRunner
 * starts the flow from a mocked servlet context. All tests share the static environment and the
 * service's static state. Tests that swap the environment, finalPath or the instance name restore
 * them in finally. Test 3's registration sets the frequency that test 4's heartbeat uses, and test
 * 5 leaves its push flow running.
 */
package com.pelletia.inforsuite.util.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelletia.bixi.connector.Connector;
import com.pelletia.bixi.startup.Inforsuite;
import com.pelletia.cviccpr.util.EmVerifyUtil;
import com.pelletia.inforsuite.platformnew.NewRegisterService;
import com.pelletia.stubs.centralserver.CentralServerStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.web.embedded.HttpsClientRequestFactory;
import org.springframework.boot.web.embedded.inforsuite.InforsuiteWebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.RestTemplate;

/**
 * The monitor platform client against the central-server stand-in on loopback. The client
 * keeps its server address and token in static state, so one stand-in serves the class (which
 * surefire runs in a JVM of its own) and the pushing flow, whose scheduler keeps running, comes last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MonitorPlatformClientTest {

	/**
	 * Shared by every test that calls the service directly.
	 */
	private static final RestTemplate rest = new RestTemplate(new HttpsClientRequestFactory());
	private static CentralServerStandIn central;
	private static MockEnvironment environment;

	@BeforeAll
	static void startCentralServer() throws Exception {
		// accepts the credentials of central-server-info.properties on the test class path
		central = new CentralServerStandIn("monitor", "s3cret", 2, null);
		// start(0) binds a free port and returns it, and the address is given as host:port. Tests
		// that replace the environment put this one back afterwards.
		environment = new MockEnvironment().withProperty("inforsuite.central-server", "127.0.0.1:" + central.start(0));
		ConfigAndRegisterService.setEnvironment(environment);
	}

	@AfterAll
	static void stopCentralServer() {
		// Runs after every test, including the push flow that is still running.
		central.stop();
	}

	@Test
	@Order(1)
	void wrongCredentialsGetNoTokenAndNoRegistration() throws Exception {
		// A second server that expects a different password. The client's credentials fail there,
		// so getToken returns null, register returns false and no registration is recorded.
		CentralServerStandIn other = new CentralServerStandIn("monitor", "another", 2, null);
		ConfigAndRegisterService.setEnvironment(
				new MockEnvironment().withProperty("inforsuite.central-server", "127.0.0.1:" + other.start(0)));
		try {
			assertNull(ConfigAndRegisterService.getToken(rest));
			assertFalse(ConfigAndRegisterService.register(rest, "http"));
			assertTrue(other.getRegistrations().isEmpty());
		} finally {
			other.stop();
			// Restores the shared environment so that later tests talk to the main server again.
			ConfigAndRegisterService.setEnvironment(environment);
		}
	}

	@Test
	@Order(2)
	void nacosDataIdWithoutAnExtensionSettingEndsInProperties() {
		// Sets only the application name, Nacos address and namespace, with no file extension. The
		// data id becomes the name plus .properties, e.g. orders gives orders.properties.
		ConfigAndRegisterService.setEnvironment(new MockEnvironment().withProperty("spring.application.name", "orders")
				.withProperty("spring.cloud.nacos.server-addr", "nacos:8848").withProperty("spring.cloud.nacos.config.namespace", "dev"));
		try {
			NacosConf nacosConf = new NacosConf();
			ConfigAndRegisterService.setNacosConf(nacosConf);
			assertEquals("orders.properties", nacosConf.getDataId());
		} finally {
			ConfigAndRegisterService.setEnvironment(environment);
		}
	}

	@Test
	@Order(3)
	void newStyleFlowRegistersAndReceivesTheFrequency(@TempDir Path dir) throws Exception {
		// the state a successful verification leaves: the licence folder; the file is read, not verified
		Files.write(dir.resolve("license.infor"), ("<infor-licenses><production name=\"EmbeddedServer\" version=\"V10\"/>"
				+ "<license component=\"Server\" version=\"V10\"><licensee>Embedded</licensee><cpus>1</cpus><ip>any</ip>"
				+ "<expiration>never</expiration><serial>S-1</serial><units>test</units><formal>false</formal>"
				+ "<userinfor>tester</userinfor><proname>demo</proname><signature>none</signature></license>"
				+ "</infor-licenses>").getBytes(StandardCharsets.UTF_8));
		// finalPath is static and the client reads the licence from it. It is saved here and
		// restored in finally for the tests that follow.
		String licenceFolder = EmVerifyUtil.finalPath;
		EmVerifyUtil.finalPath = dir.toString();
		// The licenseManagement version selects the new-style flow. It is reset to empty
		// afterwards, so test 5 runs the other flow, whose registration has no cpuCores.
		environment.setProperty("inforsuite.monitor.version", "licenseManagement");
		try {
			runWithEngineConnector();
			// the heartbeat's first status check follows a registration answered with a frequency
			assertTrue(await(() -> central.getStatusChecks() > 0));
			// Registrations are keyed by instance name. This body must carry the CPU core count
			// and the serial S-1 from the licence file.
			String body = central.getRegistrations().get(ConfigAndRegisterService.getInstanceName());
			assertTrue(body.contains("\"cpuCores\"") && body.contains("\"serial\":\"S-1\""), body);
		} finally {
			environment.setProperty("inforsuite.monitor.version", "");
			EmVerifyUtil.finalPath = licenceFolder;
		}
	}

	@Test
	@Order(4)
	void refusedHeartbeatFetchesATokenAndChecksOnceMore() throws Exception {
		// an instance the central server does not know: every status check is refused
		String instance = ConfigAndRegisterService.getInstanceName();
		// An unknown instance name makes every status check fail. The real name is restored in
		// finally.
		ConfigAndRegisterService.setInstanceName("unknown-instance");
		AtomicInteger tokens = new AtomicInteger();
		AtomicInteger checks = new AtomicInteger();
		RestTemplate counting = new RestTemplate(new HttpsClientRequestFactory());
		// Counts requests by path: those ending in getToken as tokens, all others as status
		// checks.
		counting.getInterceptors().add((request, body, execution) -> {
			(request.getURI().getPath().endsWith("getToken") ? tokens : checks).incrementAndGet();
			return execution.execute(request, body);
		});
		try {
			// the frequency the registration above was answered with sets the heartbeat's period
			NewRegisterService.startHeartBeat(counting);
			assertTrue(await(() -> checks.get() >= 2));
			Thread.sleep(1000);
			// After the second check the test waits one more second and still expects exactly two
			// status checks and two token requests.
			assertEquals(2, checks.get());
			assertEquals(2, tokens.get());
		} finally {
			ConfigAndRegisterService.setInstanceName(instance);
		}
	}

	@Test
	@Order(5)
	void tokenRegistrationAndMonitorDataPushed() throws Exception {
		// Runs the runner again with the version reset to empty, starting the flow that registers
		// and then pushes monitor data. Its scheduler is never stopped, which is why this test
		// comes last.
		runWithEngineConnector();
		// the first push follows the second status check, one 10 s period after the start
		assertTrue(await(() -> central.getMonitorData().containsKey(ConfigAndRegisterService.getInstanceName())),
				"no monitor data within the push period");
		String instance = ConfigAndRegisterService.getInstanceName();
		// Unlike the new-style registration in test 3, this one has no cpuCores.
		assertFalse(central.getRegistrations().get(instance).contains("\"cpuCores\""));
		ObjectMapper json = new ObjectMapper();
		// The pushed body is JSON whose inforsuiteMonitor field is itself a JSON string, so it has
		// to be parsed twice.
		JsonNode monitor = json.readTree(json.readTree(central.getMonitorData().get(instance)).get("inforsuiteMonitor").asText());
		assertTrue(monitor.get("max").asLong() > 0);
		assertTrue(monitor.get("used").asLong() >= 0);
		assertTrue(monitor.get("ThreadCount").asInt() > 0);
		assertTrue(monitor.has("maxThreads"));
	}

	/** The runner as the auto-configuration creates it, in a servlet context whose server has an engine connector. */
	private static void runWithEngineConnector() throws Exception {
		// Only the chain from context to web server to Inforsuite is mocked; the connector itself
		// is a real HTTP/1.1 one.
		Inforsuite inforsuite = mock(Inforsuite.class);
		when(inforsuite.getConnector()).thenReturn(new Connector("HTTP/1.1"));
		InforsuiteWebServer server = mock(InforsuiteWebServer.class);
		when(server.getInforsuite()).thenReturn(inforsuite);
		ServletWebServerApplicationContext context = mock(ServletWebServerApplicationContext.class);
		when(context.getWebServer()).thenReturn(server);
		MonitorPlatformClientCommandLineRunner runner = new MonitorPlatformClientCommandLineRunner();
		// No Spring container injects serverContext here, so it is set by reflection.
		ReflectionTestUtils.setField(runner, "serverContext", context);
		runner.run();
	}

	/**
	 * Polls every 200 ms for up to 30 s and returns the condition's final value, so a condition
	 * met right at the deadline still passes.
	 */
	private static boolean await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		return condition.getAsBoolean();
	}
}
