/*
 * Builds a server configuration in one constructor pass. The properties file is loaded from the
 * class path as UTF-8, and each field takes its key's trimmed value or keeps its default when the
 * key is missing or blank. Numeric keys must parse as integers, and boolean keys read true only
 * for "true" in any case. A bad number, an unreadable file or an unknown clientAuth value fails
 * the constructor. devMode is static and shared by every instance, and replaceClassLoader checks
 * it before swapping the thread's context class loader for a dev-mode restart.
 */
package com.pelletia.inforsuite.util.jfinal.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.springframework.boot.autoconfigure.web.embedded.InforsuiteServerProperties;

import com.pelletia.inforsuite.util.jfinal.ssl.JfinalSsl;

/**
 * Settings of the JFinal standalone server. They are read from a properties file on the class
 * path, undertow.txt unless another name is given; every key starts with "undertow.", the same
 * prefix that InforsuiteServer.loadCommandLineParameter reads from the system properties.
 * Keys: port, host, contextPath, resourcePath, ioThreads, workerThreads, devMode, gzip.enable,
 * gzip.minLength, session.timeout (minutes), maxThreads, minSpareThreads, connectionTimeout,
 * maxConnections, acceptCount, jfinalFilter.enable, http.toHttps, http.disable, http2.enable,
 * licensePath, accesslog.enabled, accesslog.directory, accesslog.pattern, and ssl.enable,
 * ssl.port, ssl.keyStore, ssl.keyStoreType, ssl.keyStorePassword, ssl.keyPassword,
 * ssl.trustStore, ssl.trustStoreType, ssl.trustStorePassword, ssl.trustStoreProvider,
 * ssl.clientAuth (none, want or need).
 */
public class UndertowConfig {

    /**
     * Used only when the constructor is given a null file name.
     */
    public static final String DEFAULT_CONFIG_FILE = "undertow.txt";

    private static final String PREFIX = "undertow.";

    /**
     * Static, as the server asks UndertowConfig.isDevMode() without an instance; the last config
     * read or set decides.
     */
    protected static volatile boolean devMode = false;

    /**
     * Trimmed name of the JFinal config class; the constructor rejects a null or blank name.
     */
    public String jfinalConfig;
    public int port = 8080;
    public String host = "0.0.0.0";
    public String contextPath = "/";
    public String resourcePath;
    /**
     * These stay null, not 0, when their key is absent or blank, so a caller can tell an unset
     * value from a given one.
     */
    public Integer ioThreads;
    public Integer workerThreads;

    public boolean gzipEnable = false;
    public int gzipMinLength = 1024;
    public Integer sessionTimeout;

    public Integer maxThreads;
    public Integer minSpareThreads;
    public Integer connectionTimeout;
    public Integer maxConnections;
    public Integer acceptCount;

    public boolean jfinalFilterEnable = true;
    public boolean httpToHttps = false;
    public boolean httpDisable = false;
    public boolean http2Enable = false;
    public String licensePath;

    /**
     * Access log settings start from the InforsuiteServerProperties.Accesslog defaults and are
     * overridden key by key.
     */
    public InforsuiteServerProperties.Accesslog accesslog = new InforsuiteServerProperties.Accesslog();
    public SslConfig sslConfig = new SslConfig();

    public UndertowConfig(Class<?> jfinalConfigClass) {
        this(jfinalConfigClass.getName(), null);
    }

    public UndertowConfig(String jfinalConfigClass) {
        this(jfinalConfigClass, null);
    }

    public UndertowConfig(Class<?> jfinalConfigClass, String undertowConfig) {
        this(jfinalConfigClass.getName(), undertowConfig);
    }

    /**
     * @param undertowConfig the file name on the class path; null reads undertow.txt, which
     *                       may be missing (then the defaults hold). A named file must exist.
     */
    public UndertowConfig(String jfinalConfigClass, String undertowConfig) {
        if (jfinalConfigClass == null || jfinalConfigClass.trim().isEmpty()) {
            throw new IllegalArgumentException("jfinalConfigClass can not be blank");
        }
        this.jfinalConfig = jfinalConfigClass.trim();
        String fileName = undertowConfig != null ? undertowConfig : DEFAULT_CONFIG_FILE;
        Properties p = loadProperties(fileName);
        // Returning here leaves the static devMode untouched, because it is only assigned further
        // down.
        if (p == null) {
            if (undertowConfig != null) {
                throw new IllegalArgumentException("Config file not found on the class path: " + undertowConfig);
            }
            return;
        }
        // Each read below passes the current field as its default, so an absent key keeps the
        // field initializer's value. Example: without undertow.port, port stays 8080, while
        // "undertow.port= 9090" gives 9090 after trimming.
        port = getInt(p, "port", port);
        host = get(p, "host", host);
        contextPath = get(p, "contextPath", contextPath);
        resourcePath = get(p, "resourcePath", resourcePath);
        // Unlike port, these are assigned null when absent, which equals their initial value.
        ioThreads = getInteger(p, "ioThreads");
        workerThreads = getInteger(p, "workerThreads");
        // Writes the static flag with its current value as the default, so reading a second config
        // that lacks devMode keeps the value the first one set.
        devMode = getBoolean(p, "devMode", devMode);

        gzipEnable = getBoolean(p, "gzip.enable", gzipEnable);
        gzipMinLength = getInt(p, "gzip.minLength", gzipMinLength);
        sessionTimeout = getInteger(p, "session.timeout");

        maxThreads = getInteger(p, "maxThreads");
        minSpareThreads = getInteger(p, "minSpareThreads");
        connectionTimeout = getInteger(p, "connectionTimeout");
        maxConnections = getInteger(p, "maxConnections");
        acceptCount = getInteger(p, "acceptCount");

        jfinalFilterEnable = getBoolean(p, "jfinalFilter.enable", jfinalFilterEnable);
        httpToHttps = getBoolean(p, "http.toHttps", httpToHttps);
        httpDisable = getBoolean(p, "http.disable", httpDisable);
        http2Enable = getBoolean(p, "http2.enable", http2Enable);
        licensePath = get(p, "licensePath", licensePath);

        accesslog.setEnabled(getBoolean(p, "accesslog.enabled", accesslog.isEnabled()));
        accesslog.setDirectory(get(p, "accesslog.directory", accesslog.getDirectory()));
        accesslog.setPattern(get(p, "accesslog.pattern", accesslog.getPattern()));

        sslConfig.enable = getBoolean(p, "ssl.enable", sslConfig.enable);
        sslConfig.port = getInt(p, "ssl.port", sslConfig.port);
        sslConfig.keyStore = get(p, "ssl.keyStore", null);
        sslConfig.keyStoreType = get(p, "ssl.keyStoreType", sslConfig.keyStoreType);
        sslConfig.keyStorePassword = get(p, "ssl.keyStorePassword", null);
        sslConfig.keyPassword = get(p, "ssl.keyPassword", null);
        sslConfig.trustStore = get(p, "ssl.trustStore", null);
        sslConfig.trustStoreType = get(p, "ssl.trustStoreType", null);
        sslConfig.trustStorePassword = get(p, "ssl.trustStorePassword", null);
        sslConfig.trustStoreProvider = get(p, "ssl.trustStoreProvider", null);
        String clientAuth = get(p, "ssl.clientAuth", null);
        if (clientAuth != null) {
            // The text is upper-cased with Locale.ROOT before valueOf, so lower-case input is
            // matched against the upper-case constant names. Any other text throws
            // IllegalArgumentException from valueOf.
            sslConfig.clientAuth = JfinalSsl.ClientAuth.valueOf(clientAuth.toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Returns null only when the resource is absent. The context class loader is tried first, with
     * this class's loader as the fallback when the thread has none.
     */
    private static Properties loadProperties(String fileName) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = (loader != null ? loader : UndertowConfig.class.getClassLoader()).getResourceAsStream(fileName);
        if (in == null) {
            return null;
        }
        Properties p = new Properties();
        // Reading through a UTF-8 reader lets values hold non-Latin text, which Properties.load on
        // a raw stream would read as ISO-8859-1. The try-with-resources also closes the underlying
        // stream.
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            p.load(reader);
        } catch (IOException e) {
            throw new IllegalArgumentException("Can not read config file: " + fileName, e);
        }
        return p;
    }

    private static String get(Properties p, String key, String defaultValue) {
        String value = p.getProperty(PREFIX + key);
        // Blank or whitespace-only values count as unset, so "undertow.host=  " keeps 0.0.0.0.
        return (value == null || value.trim().isEmpty()) ? defaultValue : value.trim();
    }

    private static Integer getInteger(Properties p, String key) {
        String value = get(p, key, null);
        if (value == null) {
            return null;
        }
        try {
            // Integer.valueOf accepts a sign but no inner spaces, units or decimals. "8080" works,
            // while "8080ms" fails here with the key in the message.
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(PREFIX + key + " must be a number: " + value, e);
        }
    }

    private static int getInt(Properties p, String key, int defaultValue) {
        Integer value = getInteger(p, key);
        return value != null ? value : defaultValue;
    }

    private static boolean getBoolean(Properties p, String key, boolean defaultValue) {
        String value = get(p, key, null);
        // parseBoolean is true only for "true", ignoring case, so "yes" or "1" turn the flag off
        // instead of failing.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    public static boolean isDevMode() {
        return devMode;
    }

    /**
     * Although it is an instance method, it sets the static flag seen by every UndertowConfig.
     */
    public void setDevMode(boolean devMode) {
        UndertowConfig.devMode = devMode;
    }

    /**
     * Before a restart in dev mode: the current thread gets a new class loader over the whole
     * class path whose parent is the platform loader, so code that loads through the context
     * class loader reads the classes compiled since the last start.
     */
    public void replaceClassLoader() {
        if (!isDevMode()) {
            return;
        }
        List<URL> urls = new ArrayList<>();
        // Each java.class.path entry becomes a file URL, and an entry whose URL can't be formed is
        // skipped.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            try {
                urls.add(new File(entry).toURI().toURL());
            } catch (MalformedURLException e) {
                UndertowKit.doNothing(e);
            }
        }
        // The system loader's parent cannot see the application classes, so parent-first
        // delegation finds nothing there and the new loader reads those classes afresh from the
        // URLs.
        ClassLoader parent = ClassLoader.getSystemClassLoader().getParent();
        // Only the current thread's context loader changes; other threads and classes that are
        // already loaded keep the old loader.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(urls.toArray(new URL[0]), parent));
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public boolean isGzipEnable() {
        return gzipEnable;
    }

    public void setGzipEnable(boolean gzipEnable) {
        this.gzipEnable = gzipEnable;
    }

    public int getGzipMinLength() {
        return gzipMinLength;
    }

    /**
     * Minutes, as read from undertow.session.timeout; null when that key is unset.
     */
    public Integer getSessionTimeout() {
        return sessionTimeout;
    }

    public Integer getMaxThreads() {
        return maxThreads;
    }

    public Integer getMinSpareThreads() {
        return minSpareThreads;
    }

    /**
     * Returns the undertow.connectionTimeout value, or null when that key was not set.
     */
    public Integer getConnectionTimeoutThreads() {
        return connectionTimeout;
    }

    public Integer getMaxConnectionsThreads() {
        return maxConnections;
    }

    public Integer getAcceptCountThreads() {
        return acceptCount;
    }

    public SslConfig getSslConfig() {
        return sslConfig;
    }
}
