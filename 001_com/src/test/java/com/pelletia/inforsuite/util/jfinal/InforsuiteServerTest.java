/*
 * Takes InforsuiteServer, which runs a JFinal application on an embedded engine, through its
 * configuration paths. create takes a JFinalConfig class and a settings file name, configWeb adds
 * filters and servlets, loadCommandLineParameter reads system properties, and startAs builds the
 * engine. With an empty licence folder every start throws a RuntimeException, yet the engine and
 * its connectors are already built. The tests therefore inspect them, or start the engine's server
 * by hand and send real requests to it. The inforsuite.* values that parseConfig returns are the
 * ones that later show up on the connector's protocol.
 */
package com.pelletia.inforsuite.util.jfinal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Connector;
import org.apache.coyote.AbstractProtocol;
import org.apache.coyote.http2.Http2Protocol;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jfinal.config.Constants;
import com.jfinal.config.Handlers;
import com.jfinal.config.Interceptors;
import com.jfinal.config.JFinalConfig;
import com.jfinal.config.Plugins;
import com.jfinal.config.Routes;
import com.jfinal.core.Controller;
import com.jfinal.template.Engine;

/**
 * The JFinal server behind the licence check: startAs builds the engine and is refused at the check; the test
 * then starts the server component of that engine itself.
 */
class InforsuiteServerTest {

    /**
     * Answers GET /hello, the route TestJFinalConfig maps to this controller, with fixed plain
     * text.
     */
    public static class HelloController extends Controller {
        public void index() {
            renderText("hello from jfinal");
        }
    }

    /**
     * Adds a single route and leaves every other JFinal hook empty.
     */
    public static class TestJFinalConfig extends JFinalConfig {
        public void configConstant(Constants me) {
        }

        public void configRoute(Routes me) {
            me.add("/hello", HelloController.class);
        }

        public void configEngine(Engine me) {
        }

        public void configPlugin(Plugins me) {
        }

        public void configInterceptor(Interceptors me) {
        }

        public void configHandler(Handlers me) {
        }
    }

    /**
     * Sets an X-Mark header before passing the request on. The header on a JFinal response shows
     * that the added filter also ran in front of JFinal.
     */
    public static class MarkFilter implements Filter {
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            ((HttpServletResponse) res).setHeader("X-Mark", "filtered");
            chain.doFilter(req, res);
        }
    }

    /**
     * Replies with its init parameter reply, which shows that addServletInitParam reached the
     * servlet registered under the same name.
     */
    public static class PingServlet extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().print(getInitParameter("reply"));
        }
    }

    @Test
    void servesJFinalAppWithWebBuilderPartsBehindTheCheck(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("webapp"));
        Files.write(dir.resolve("webapp/page.html"), "static page".getBytes(StandardCharsets.UTF_8));
        // The init parameter is attached by servlet name, so "ping" must match the name given to
        // addServlet.
        InforsuiteServer server = InforsuiteServer.create(TestJFinalConfig.class, "jfinal-test-undertow.txt")
                .configWeb(wb -> wb.addFilter("mark", new MarkFilter(), "/*")
                        .addServlet("ping", new PingServlet(), "/ping.do")
                        .addServletInitParam("ping", "reply", "pong"));
        // An empty licence folder makes the check fail, so the test decides when the server
        // starts.
        server.config.licensePath = dir.toString();
        // Port 0 asks the connector for a free port. The property is cleared in finally so that no
        // other test inherits it.
        System.setProperty("undertow.port", "0");
        try {
            server.loadCommandLineParameter();
        } finally {
            System.clearProperty("undertow.port");
        }
        assertEquals(0, server.getUndertowConfig().getPort());

        // startAs builds the engine and then fails the licence check, leaving the server it built
        // in state NEW, ready to be started here.
        assertThrows(RuntimeException.class, () -> server.startAs(dir.toString(), InforsuiteServer.parseConfig()));
        assertEquals(LifecycleState.NEW, server.inforsuite.getServer().getState());
        // Notes whether a work folder already existed, so the cleanup deletes only one that the
        // engine created.
        boolean hadWork = new File("work").exists();
        server.inforsuite.getServer().start();
        try {
            Connector connector = server.inforsuite.getConnector();
            AbstractProtocol<?> protocol = (AbstractProtocol<?>) connector.getProtocolHandler();
            // These are the values parseConfig returned and startAs received, which shows the
            // inforsuite.* keys reach the protocol handler.
            assertEquals(150, protocol.getMaxThreads());
            assertEquals(7, protocol.getMinSpareThreads());
            assertEquals(12345, protocol.getConnectionTimeout());

            // The application is served under /app, on the port the connector actually bound.
            String base = "http://127.0.0.1:" + connector.getLocalPort() + "/app";
            HttpURLConnection hello = get(base + "/hello");
            assertEquals("hello from jfinal", body(hello));
            assertEquals("filtered", hello.getHeaderField("X-Mark"));
            assertEquals("static page", body(get(base + "/page.html")));
            assertEquals("pong", body(get(base + "/ping.do")));
        } finally {
            // Stop and then destroy free the port and the engine's resources even if an assertion
            // above failed.
            server.stopSilently();
            server.inforsuite.getServer().destroy();
            if (!hadWork) {
                InforsuiteServer.deleteDirectory(new File("work"));
            }
        }
    }

    @Test
    void startFromAClassesFolderLeavesTheFolderInPlace(@TempDir Path dir) throws Exception {
        // Finds where InforsuiteServer was loaded from. A start refused by the licence check must
        // leave its class file there untouched.
        File classes = new File(InforsuiteServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        InforsuiteServer server = InforsuiteServer.create(TestJFinalConfig.class, "jfinal-test-undertow.txt");
        server.config.licensePath = dir.toString();
        assertThrows(RuntimeException.class, server::start);
        assertTrue(new File(classes, "com/pelletia/inforsuite/util/jfinal/InforsuiteServer.class").isFile());
    }

    @Test
    void sslBesidePlainHttpRedirectsToTheSslPortAndCompressesHttp2(@TempDir Path dir) {
        InforsuiteServer server = InforsuiteServer.create(TestJFinalConfig.class, "jfinal-ssl-undertow.txt");
        server.config.licensePath = dir.toString();
        // With an empty map the connectors come from jfinal-ssl-undertow.txt. The first redirects
        // to port 8943, and the second offers HTTP/2 with compression on.
        assertThrows(RuntimeException.class, () -> server.startAs(dir.toString(), new HashMap<>()));
        Connector[] connectors = server.inforsuite.getService().findConnectors();
        assertEquals(8943, connectors[0].getRedirectPort());
        assertEquals("on", ((Http2Protocol) connectors[1].findUpgradeProtocols()[0]).getCompression());
    }

    @Test
    void nonNumberInInforsuiteTxtIsRejected(@TempDir Path dir) {
        InforsuiteServer server = InforsuiteServer.create(TestJFinalConfig.class, "jfinal-test-undertow.txt");
        Map<String, String> configMap = new HashMap<>();
        // A non-numeric value for a numeric setting makes startAs throw NumberFormatException, not
        // the licence refusal the other tests see.
        configMap.put("inforsuite.max-connections", "many");
        assertThrows(NumberFormatException.class, () -> server.startAs(dir.toString(), configMap));
    }

    @Test
    void parseConfigKeepsOnlyKeyValueLines() {
        Map<String, String> expected = new HashMap<>();
        expected.put("inforsuite.maxThreads", "150");
        expected.put("inforsuite.minSpareThreads", "7");
        expected.put("inforsuite.connection-timeout", "12345");
        // The map must equal these three entries exactly, so no other key may be returned.
        assertEquals(expected, InforsuiteServer.parseConfig());
    }

    /**
     * Fails on any status other than 200 and names the URL. The timeouts keep a stalled server
     * from hanging the run.
     */
    private static HttpURLConnection get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        assertEquals(200, connection.getResponseCode(), url);
        return connection;
    }

    /**
     * Reads the whole body in 1 KB chunks and decodes it as UTF-8.
     */
    private static String body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
