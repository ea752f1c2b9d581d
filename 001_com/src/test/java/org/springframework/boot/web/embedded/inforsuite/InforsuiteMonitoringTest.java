/*
 * Builds a server through the auto-configured InforsuiteServletWebServerFactory from inforsuite.*
 * properties, adds a RemoteIpValve and a slow servlet, and starts the engine's server directly.
 * Its monitoring endpoints are then called over HTTP and its MBeans over JMX. startBehindTheCheck
 * also points EmVerifyUtil at a licence written to a temporary folder. stopAndCleanUp undoes that,
 * restores the engine's static registry and deletes only the working-directory files that ours did
 * not list before the run. Tests share the static server, port and slowThread, and tokens for
 * token-checked servlets come from ConfigAndRegisterService.setConfig.
 */
package org.springframework.boot.web.embedded.inforsuite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelletia.bixi.startup.Inforsuite;
import com.pelletia.cviccpr.util.EmVerifyUtil;
import com.pelletia.inforsuite.platformnew.NewRegisterService;
import com.pelletia.inforsuite.platformnew.RegisterInfo;
import com.pelletia.inforsuite.util.platform.AESUtil;
import com.pelletia.inforsuite.util.platform.ConfigAndRegisterService;
import com.pelletia.inforsuite.util.platform.InstanceInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.valves.RemoteIpValve;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.web.embedded.InforsuiteServerProperties;
import org.springframework.boot.autoconfigure.web.embedded.InforsuiteServletWebServerFactoryConfiguration;
import org.springframework.boot.autoconfigure.web.embedded.InforsuiteServletWebServerFactoryCustomizerAutoConfiguration;
import org.springframework.boot.autoconfigure.web.embedded.InforsuiteWebServerFactoryCustomizerAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.InforsuiteServletWebServerAutoConfiguration;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.util.StreamUtils;

/**
 * The monitoring servlets, valves, class-conflict report and MBeans on a server that the
 * auto-configured factory builds from the inforsuite.* settings. Behind the licence check: the
 * test starts the engine's server itself.
 */
class InforsuiteMonitoringTest {

	/**
	 * Named by string so the conflict test can load it through AppCustomizerLoader; a class
	 * literal would load it through the test's own loader.
	 */
	private static final String CUSTOMIZER = "org.springframework.boot.autoconfigure.web.servlet.AppInforsuiteConnectorCustomizer";

	/**
	 * The working directory, where the servlets and valves write their logs and reports.
	 */
	private static final Path WORK = Paths.get("").toAbsolutePath();

	/**
	 * Name of the thread that last ran SlowServlet. It picks out that request's record among
	 * others in the logs.
	 */
	private static final AtomicReference<String> slowThread = new AtomicReference<>();

	/**
	 * Static, so a single folder serves the whole class; it holds the licence that
	 * startBehindTheCheck writes.
	 */
	@TempDir
	static Path licenceDir;

	/**
	 * Paths listed before the run. Anything ours finds afterwards that is not in this set was
	 * created by these tests and gets deleted.
	 */
	private static Set<Path> before;

	private static Object previousRegistry;

	/**
	 * EmVerifyUtil.finalPath from before the run, put back in stopAndCleanUp.
	 */
	private static String finalPath;

	private static Inforsuite inforsuite;

	private static int port;

	@BeforeAll
	static void startBehindTheCheck() throws Exception {
		before = ours();
		// The engine's registry is made once per JVM, and servers built with the default settings
		// switch it off: start from a JVM's first state.
		previousRegistry = registry().get(null);
		registry().set(null, null);
		InforsuiteServletWebServerFactory[] factory = new InforsuiteServletWebServerFactory[1];
		// The context runner only has Spring build the factory from these settings. A one-element
		// array carries it out, because a lambda cannot assign a local variable. server.port=-1
		// leaves the server unstarted. The slow threshold of 20 is exceeded by /slow's 100 ms
		// sleep, and the stuck threshold of 1 by /hang's 3.5 s sleep.
		new WebApplicationContextRunner()
				.withConfiguration(AutoConfigurations.of(InforsuiteWebServerFactoryCustomizerAutoConfiguration.class,
						InforsuiteServletWebServerFactoryCustomizerAutoConfiguration.class,
						InforsuiteServletWebServerAutoConfiguration.class))
				.withPropertyValues("server.port=-1", "server.address=127.0.0.1", "inforsuite.threads.max=77",
						"inforsuite.enable-slow-request=true", "inforsuite.slow-request-threshold=20",
						"inforsuite.enable-stuck-thread=true", "inforsuite.stuckthread-threshold=1",
						"inforsuite.enable-jvm-info=true", "inforsuite.enable-license-info=true",
						"inforsuite.central-server=127.0.0.1:1", "inforsuite.mbeanregistry.enabled=true")
				.run((context) -> factory[0] = context.getBean(InforsuiteServletWebServerFactory.class));
		// A delay of 1 makes the engine run its periodic background work, where the stuck-thread
		// valve does its checking, about every second.
		factory[0].setBackgroundProcessorDelay(1);
		// A proxy in front of the server: X-Forwarded-For gives a request from another address.
		factory[0].addContextCustomizers((context) -> context.getPipeline().addValve(new RemoteIpValve()));
		// Registers SlowServlet at both /slow and /hang; it sleeps longer on /hang.
		InforsuiteWebServer server = (InforsuiteWebServer) factory[0].getWebServer((servletContext) -> servletContext
				.addServlet("slow", new SlowServlet()).addMapping("/slow", "/hang"));
		inforsuite = server.getInforsuite();
		// not started by the factory (negative port): the test starts it, and its connector takes a free port
		inforsuite.getServer().start();
		// Read after start, because only then is the bound port known.
		port = inforsuite.getConnector().getLocalPort();
		// the state a successful verification leaves
		finalPath = EmVerifyUtil.finalPath;
		writeLicence();
		EmVerifyUtil.finalPath = licenceDir.toString();
		EmVerifyUtil.date = new Date();
	}

	@AfterAll
	static void stopAndCleanUp() throws Exception {
		inforsuite.getServer().stop();
		inforsuite.getServer().destroy();
		EmVerifyUtil.finalPath = finalPath;
		EmVerifyUtil.date = null;
		registry().set(null, previousRegistry);
		// Reverse order deletes files before the folders that hold them. Paths that existed before
		// the run are kept.
		List<Path> created = ours().stream().filter((path) -> !before.contains(path))
				.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
		for (Path path : created) {
			Files.deleteIfExists(path);
		}
	}

	@Test
	void slowRequestIsLoggedAndServedAsJson() throws Exception {
		// The servlet's answer arrives first and the valve's record may come later, which is why
		// waitForLog polls.
		assertEquals("slow", get("/slow", null).trim());
		String instance = ConfigAndRegisterService.getInstanceName();
		// Slow-request logs go into a folder named after the instance, and the record is matched
		// by its full request URL.
		Path log = waitForLog(WORK.resolve("inforsuite-slowRequest-" + instance), "URL is [http://127.0.0.1:" + port + "/slow]");
		// Reduces the file name slowRequestlog.<date>.log to <date>, which the servlet takes as
		// its path segment.
		String date = log.getFileName().toString().replace("slowRequestlog.", "").replace(".log", "");
		String token = token();
		// The servlet returns that day's records as a JSON array, and find picks the newest one
		// from the thread that served /slow.
		JSONArray records = new JSONArray(get("/inforsuite/slowRequest/" + date + "?instanceName=" + instance, token));
		JSONObject record = find(records, slowThread.get());
		assertEquals("http://127.0.0.1:" + port + "/slow", record.getString("requestURI"));
		// activeTime is a string in the JSON and must exceed the threshold of 20.
		assertTrue(Long.parseLong(record.getString("activeTime")) > 20);
		// Without instanceName the servlet answers with a plain message instead of records.
		assertEquals("Incorrect parameter was not carried: instanceName",
				get("/inforsuite/slowRequest/" + date, token).trim());
	}

	@Test
	void stuckThreadValveLogsAStuckRequestAndItsDownloadServesIt() throws Exception {
		// /hang sleeps past the 1 s threshold; the valve looks at it every second
		assertEquals("slow", get("/hang", null).trim());
		// The stuck-thread servlet takes the date as yyyy-MM-dd in its path. For a date with no
		// file it answers with a message naming that date.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String token = token();
		JSONObject record = find(new JSONArray(get("/inforsuite/stuckThread/" + today, token)), slowThread.get());
		assertEquals("http://127.0.0.1:" + port + "/hang", record.getString("requestURI"));
		// configuredTime is the stuck threshold from the settings.
		assertEquals("1", record.getString("configuredTime"));
		assertEquals("There is no log file of 2000-01-03", get("/inforsuite/stuckThread/2000-01-03", token).trim());
	}

	@Test
	void classConflictReportNamesAClassTwoJarsHold(@TempDir Path jars) throws Exception {
		// The compiled main classes come first on the loader's path, so the customizer is found
		// there. Each of the two jars holds demo/Twice.class.
		String classes = new File(InforsuiteServletWebServerFactoryConfiguration.class.getProtectionDomain().getCodeSource()
				.getLocation().toURI()).getPath();
		// a folder whose name has a space: its jar's URL holds %20
		URL[] urls = { new File(classes).toURI().toURL(), jar(jars.resolve("one.jar")),
				jar(Files.createDirectories(jars.resolve("a folder")).resolve("two.jar")) };
		InforsuiteServerProperties properties = new InforsuiteServerProperties();
		properties.setClassloadConflict(true);
		// The scan lists the class path of the loader that loaded the customizer, which it can do
		// only for a URLClassLoader (the JDK's application loader is none): load it through one.
		try (AppCustomizerLoader loader = new AppCustomizerLoader(urls)) {
			Class<?> type = loader.loadClass(CUSTOMIZER);
			// setAccessible lets the test call the constructor and customize whatever their
			// access.
			Constructor<?> constructor = type.getDeclaredConstructor(InforsuiteServerProperties.class);
			constructor.setAccessible(true);
			Method customize = type.getMethod("customize", InforsuiteServletWebServerFactory.class);
			customize.setAccessible(true);
			// ApplicationHome, which the scan asks where the starter lies, answers nothing to a
			// JUnit thread: customize on a thread of its own, as an application's main thread does.
			FutureTask<Object> task = new FutureTask<>(
					() -> customize.invoke(constructor.newInstance(properties), new InforsuiteServletWebServerFactory()));
			new Thread(task).start();
			// Waits up to 60 s; an exception thrown inside customize comes back out here.
			task.get(60, TimeUnit.SECONDS);
		}
		finally {
			// beside an unpackaged starter the report also goes to a log named after its location
			Files.deleteIfExists(Paths.get(classes.substring(0, classes.length() - 3) + "ClassConflict.log"));
		}
		// The report is JSON in the working directory. The demo.Twice entry is cut off at its
		// first closing brace and must name both jars.
		String report = new String(Files.readAllBytes(WORK.resolve("conflictListData.json")), StandardCharsets.UTF_8);
		String entry = report.substring(report.indexOf("{\"className\":\"demo.Twice\""));
		entry = entry.substring(0, entry.indexOf('}'));
		assertTrue(entry.contains("one.jar") && entry.contains("two.jar"), entry);
	}

	@Test
	void jvmInfoIsSavedAndMonitorAnswersJson() throws Exception {
		// The save servlet writes a file into inforsuite-JVMInfo. The first file there that was
		// not listed before the run is the one just written.
		assertTrue(get("/inforsuite/saveJVMInfo", null).contains("ThreadDumpInfo print success!!!"));
		Path saved;
		try (Stream<Path> files = Files.list(WORK.resolve("inforsuite-JVMInfo"))) {
			saved = files.filter((path) -> !before.contains(path)).findFirst().get();
		}
		String text = new String(Files.readAllBytes(saved), StandardCharsets.UTF_8);
		assertTrue(text.startsWith("vminfo: "));
		// The dump must name the test's own thread, which shows it lists threads beyond the one
		// serving the request.
		assertTrue(text.contains("\"" + Thread.currentThread().getName() + "\""), "thread dump");
		// The monitor servlet needs no token and returns its memory and thread figures as strings.
		JSONObject monitor = new JSONObject(get("/inforsuite/monitor", null));
		assertTrue(Long.parseLong(monitor.getString("used")) > 0);
		assertTrue(Long.parseLong(monitor.getString("nonHeapused")) > 0);
		assertTrue(Integer.parseInt(monitor.getString("ThreadCount")) > 0);
	}

	@Test
	void tokenCheckedServletsAnswerOnlyAnIssuedToken() throws Exception {
		// the new-style registration renames the instance and makes its token with the same key
		RegisterInfo registerInfo = new RegisterInfo();
		NewRegisterService.setConfig(registerInfo);
		// setConfig fills registerInfo with an instance name and a token that must decrypt back to
		// that name with accessKey.
		assertEquals(registerInfo.getInstanceName(), AESUtil.decrypt(registerInfo.getToken(), ConfigAndRegisterService.accessKey));
		String token = token();
		// 77 is the inforsuite.threads.max setting.
		assertEquals("77", new JSONObject(get("/inforsuite/metrics", token)).getString("maxThreads"));
		assertTrue(get("/inforsuite/threadDump", token).contains("\"" + Thread.currentThread().getName() + "\""));
		assertTrue(new JSONObject(get("/inforsuite/diskMemory", token)).has("DiskUseRate"));
		String wrong = AESUtil.encrypt("someone-else", ConfigAndRegisterService.accessKey);
		// Each token-checked servlet refuses both a missing token and a token that decrypts to
		// another instance name.
		for (String path : Arrays.asList("/inforsuite/threadDump", "/inforsuite/diskMemory", "/inforsuite/metrics",
				"/inforsuite/slowRequest/2000-01-02?instanceName=x", "/inforsuite/stuckThread/2000-01-02")) {
			assertEquals("token is error!", get(path, null).trim(), path);
			assertEquals("token is error!", get(path, wrong).trim(), path);
		}
	}

	@Test
	void licenceInfoOnlyForLoopbackCallers() throws Exception {
		assertEquals("no authority", request("/inforsuite/licenseInfo", null, "203.0.113.7").trim());
		String info = get("/inforsuite/licenseInfo", null);
		assertTrue(info.contains("License Version:\t\tEmbedded"), info);
		assertTrue(info.contains("SN:\t\t\t\tS-42"), info);
		// The licence expires 30 days after it was written, and depending on how the day boundary
		// falls the days left read as 29, 30 or 31.
		assertTrue(info.matches("(?s).*Days Left For Evaluation:\t(29|30|31)\\b.*"), info);
	}

	@Test
	void serverAndMonitorMBeansAnswerOverJmx() throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName monitor = new ObjectName("Inforsuite:type=MonitorInfo,name=\"info\"");
		// Read from the platform MBean server; maxThreads is the same 77 that the metrics servlet
		// reports.
		assertEquals("started successful", server.getAttribute(new ObjectName("Inforsuite:type=ServerInfo,name=\"info\""), "serverInfo"));
		assertEquals(77, server.getAttribute(monitor, "maxThreads"));
		assertTrue((Integer) server.getAttribute(monitor, "threadCount") > 0);
	}

	/**
	 * Opens Tomcat Registry's private static field registry for reading and writing.
	 */
	private static Field registry() throws Exception {
		Field registry = org.apache.tomcat.util.modeler.Registry.class.getDeclaredField("registry");
		registry.setAccessible(true);
		return registry;
	}

	/**
	 * Fills a fresh InstanceInfo through setConfig and returns the token made for it, which the
	 * token-checked servlets accept.
	 */
	private static String token() {
		InstanceInfo info = new InstanceInfo();
		ConfigAndRegisterService.setConfig(info);
		return info.getToken();
	}

	private static String get(String path, String token) throws IOException {
		return request(path, token, null);
	}

	private static String request(String path, String token, String forwardedFor) throws IOException {
		// NO_PROXY keeps any JVM proxy settings off loopback calls. On an error status
		// getInputStream throws IOException, which fails the test.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection(Proxy.NO_PROXY);
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(30000);
		if (token != null) {
			connection.setRequestProperty("token", token);
		}
		if (forwardedFor != null) {
			connection.setRequestProperty("X-Forwarded-For", forwardedFor);
		}
		try (InputStream in = connection.getInputStream()) {
			return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
		}
	}

	private static JSONObject find(JSONArray records, String threadName) throws Exception {
		// Searches from the end so that the newest record of the thread wins when a log holds
		// several.
		for (int i = records.length() - 1; i >= 0; i--) {
			if (threadName.equals(records.getJSONObject(i).getString("threadName"))) {
				return records.getJSONObject(i);
			}
		}
		throw new AssertionError("no record of " + threadName + " in " + records);
	}

	/** The valve writes its record once the request has passed through it: wait for it. */
	private static Path waitForLog(Path dir, String text) throws Exception {
		// Polls every 50 ms for up to 10 s and rereads every file in the folder, since the folder
		// or the record may not exist yet.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			if (Files.isDirectory(dir)) {
				try (Stream<Path> files = Files.list(dir)) {
					for (Path file : files.collect(Collectors.toList())) {
						if (new String(Files.readAllBytes(file), StandardCharsets.UTF_8).contains(text)) {
							return file;
						}
					}
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no slow-request record in " + dir);
	}

	/** The files the servlets and valves write into the working directory. */
	private static Set<Path> ours() throws IOException {
		// Takes the top-level inforsuite-* entries and conflictListData.json in the working
		// directory, plus every path beneath them. The IOException from walk is wrapped because
		// the lambda cannot throw it.
		try (Stream<Path> top = Files.list(WORK)) {
			return top.filter((path) -> path.getFileName().toString().startsWith("inforsuite-")
					|| path.getFileName().toString().equals("conflictListData.json"))
					.flatMap((path) -> {
						try {
							return Files.walk(path).collect(Collectors.toList()).stream();
						}
						catch (IOException e) {
							throw new IllegalStateException(e);
						}
					}).collect(Collectors.toSet());
		}
	}

	private static void writeLicence() throws IOException {
		// Expiration is 30 days ahead, in yyyyMMdd form. Serial S-42 and licensee Embedded are
		// what the licence-info test looks for.
		Calendar expiration = Calendar.getInstance();
		expiration.add(Calendar.DAY_OF_MONTH, 30);
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<infor-licenses>\n"
				+ "<production name=\"EmbeddedServer\" version=\"V10\"/>\n"
				+ "<license component=\"Server\" version=\"V10\">\n"
				+ "<licensee>Embedded</licensee><cpus>nolimited</cpus><ip>any</ip>\n"
				+ "<expiration>" + new SimpleDateFormat("yyyyMMdd").format(expiration.getTime()) + "</expiration>"
				+ "<serial>S-42</serial>\n<units>test</units><formal>false</formal><userinfor>tester</userinfor>\n"
				+ "<proname>demo</proname><signature>none</signature>\n</license>\n</infor-licenses>\n";
		Files.write(licenceDir.resolve("license.infor"), xml.getBytes(StandardCharsets.UTF_8));
	}

	private static URL jar(Path path) throws IOException {
		// Writes a jar with the single entry demo/Twice.class, so two such jars hold the same
		// class name.
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(path))) {
			out.putNextEntry(new ZipEntry("demo/Twice.class"));
			out.write(new byte[] { (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE });
			out.closeEntry();
		}
		return path.toUri().toURL();
	}

	/** Loads the customizer itself from its URLs and everything else from the test's loader. */
	private static class AppCustomizerLoader extends URLClassLoader {

		AppCustomizerLoader(URL[] urls) {
			super(urls, InforsuiteMonitoringTest.class.getClassLoader());
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Every other class goes to the parent first as usual, so the customizer shares types
			// such as InforsuiteServerProperties with the test.
			if (!CUSTOMIZER.equals(name)) {
				return super.loadClass(name, resolve);
			}
			// For the customizer alone: reuse a class already defined, otherwise define it from
			// this loader's URLs without asking the parent. This makes its class loader a
			// URLClassLoader.
			synchronized (getClassLoadingLock(name)) {
				Class<?> loaded = findLoadedClass(name);
				return (loaded != null) ? loaded : findClass(name);
			}
		}
	}

	private static class SlowServlet extends HttpServlet {

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Set before sleeping, so the tests know which thread's record to look for.
			slowThread.set(Thread.currentThread().getName());
			try {
				// /hang sleeps 3.5 s, past the stuck threshold of 1. /slow sleeps 100 ms, past the
				// slow threshold of 20 but well short of stuck.
				Thread.sleep("/hang".equals(req.getServletPath()) ? 3500 : 100);
			}
			catch (InterruptedException e) {
				// Restores the interrupt flag so that the server thread still sees the interrupt.
				Thread.currentThread().interrupt();
			}
			resp.getWriter().print("slow");
		}
	}

}
