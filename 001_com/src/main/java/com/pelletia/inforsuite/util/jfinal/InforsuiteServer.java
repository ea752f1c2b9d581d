/*
 * Builds, starts and blocks on an embedded Inforsuite web server for a JFinal application, driven
 * by a shared UndertowConfig that fluent setters and -Dundertow.* system properties fill in.
 * start() finds a directory holding "webapp" (on the classpath or by unpacking the running jar),
 * reads key=value settings from inforsuite.txt, then hands both to startAs. startAs wires one
 * HTTP/1.1 connector and a context, registers filters, servlets, listeners, the JFinal filter,
 * session, thread and SSL settings in a fixed order, starts the server, adds WebSocket endpoints
 * and waits until the server stops. restart() stops the running instance, swaps the class loader
 * and runs the whole start sequence again.
 */
package com.pelletia.inforsuite.util.jfinal;

import com.pelletia.bixi.AbstractProtocol;
import com.pelletia.bixi.Context;
import com.pelletia.bixi.LifecycleException;
import com.pelletia.bixi.ProtocolHandler;
import com.pelletia.bixi.UpgradeProtocol;
import com.pelletia.bixi.Wrapper;
import com.pelletia.bixi.connector.Connector;
import com.pelletia.bixi.http11.AbstractHttp11Protocol;
import com.pelletia.bixi.http2.Http2Protocol;
import com.pelletia.bixi.kernel.AprLifecycleListener;
import com.pelletia.bixi.startup.Inforsuite;
import com.pelletia.bixi.valves.AccessLogValve;
import com.pelletia.inforsuite.log.logging.Log;
import com.pelletia.inforsuite.log.logging.LogFactory;
import com.pelletia.inforsuite.util.descriptor.web.FilterDef;
import com.pelletia.inforsuite.util.descriptor.web.FilterMap;
import com.pelletia.inforsuite.util.descriptor.web.SecurityCollection;
import com.pelletia.inforsuite.util.descriptor.web.SecurityConstraint;
import com.pelletia.inforsuite.util.jfinal.config.UndertowConfig;
import com.pelletia.inforsuite.util.jfinal.config.UndertowKit;
import com.pelletia.inforsuite.util.jfinal.ssl.JfinalSsl;
import com.pelletia.inforsuite.util.jfinal.ssl.JfinalSslConnectorCustomizer;
import com.pelletia.inforsuite.util.jfinal.ssl.JfinalSslStoreProvider;
import com.pelletia.inforsuite.util.jfinal.util.FilterObj;
import com.pelletia.inforsuite.util.jfinal.util.ListenerObj;
import com.pelletia.inforsuite.util.jfinal.util.ServletObj;
import com.pelletia.inforsuite.util.jfinal.util.WebSocketEndpointObj;
import com.pelletia.inforsuite.websocket.server.WsContextListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspFactory;
import javax.websocket.DeploymentException;

import org.apache.tomcat.websocket.server.WsServerContainer;
import org.springframework.boot.autoconfigure.web.embedded.InforsuiteServerProperties;
import org.springframework.util.StringUtils;

public class InforsuiteServer {
    private static final Log log = LogFactory.getLog(InforsuiteServer.class);
    public String version = "3.0";
    public UndertowConfig config;
    /**
     * Set to true only after inforsuite.start returns; restart does nothing while it is false, and
     * restart and stopSilently clear it.
     */
    protected volatile boolean started = false;
    /**
     * Null until startAs runs; doStop dereferences it directly, while stopSilently checks it
     * first.
     */
    Inforsuite inforsuite;
    /**
     * Formats elapsed seconds with at most one decimal digit, e.g. 2.34F becomes "2.3" and 3.0F
     * becomes "3".
     */
    protected DecimalFormat decimalFormat = new DecimalFormat("#.#");
    protected Consumer<UndertowConfig> configConsumer;

    /**
     * These four lists feed startAs; configWeb replaces all four with the builder's lists whenever
     * webBuilder is set.
     */
    public List<FilterObj> filterObjList = new ArrayList<>();
    public List<ServletObj> servletObjList = new ArrayList<>();
    public List<ListenerObj> listenerObjList = new ArrayList<>();
    public List<WebSocketEndpointObj> webSocketEndpointObjList = new ArrayList<>();

    public Consumer<WebBuilder> webBuilder;

    /**
     * Like every start overload, this call does not return until the server stops, because startAs
     * ends in await().
     */
    public static void start(Class jfinalConfigClass) {
        create(jfinalConfigClass).start();
    }

    public static void start(String jfinalConfigClass) {
        create(jfinalConfigClass).start();
    }

    public static void start(Class jfinalConfigClass, int port, boolean devMode) {
        create(jfinalConfigClass).setPort(port).setDevMode(devMode).start();
    }

    public static void start(String jfinalConfigClass, int port, boolean devMode) {
        create(jfinalConfigClass).setPort(port).setDevMode(devMode).start();
    }

    public static InforsuiteServer create(Class jfinalConfigClass) {
        return new InforsuiteServer(new UndertowConfig(jfinalConfigClass));
    }

    public static InforsuiteServer create(String jfinalConfigClass) {
        return new InforsuiteServer(new UndertowConfig(jfinalConfigClass));
    }

    public static InforsuiteServer create(Class jfinalConfigClass, String undertowConfig) {
        return new InforsuiteServer(new UndertowConfig(jfinalConfigClass, undertowConfig));
    }

    public static InforsuiteServer create(String jfinalConfigClass, String undertowConfig) {
        return new InforsuiteServer(new UndertowConfig(jfinalConfigClass, undertowConfig));
    }

    public static InforsuiteServer create(UndertowConfig undertowConfig) {
        return new InforsuiteServer(undertowConfig);
    }

    public InforsuiteServer(UndertowConfig undertowConfig) {
        this.config = undertowConfig;
    }

    public boolean isStarted() {
        return started;
    }

    public UndertowConfig getUndertowConfig() {
        return config;
    }

    /**
     * The setters write into the shared config and return this for chaining; at start, non-blank
     * undertow.port, undertow.host and undertow.resourcePath system properties overwrite the
     * matching values.
     */
    public InforsuiteServer setHost(String host) {
        this.config.setHost(host);
        return this;
    }

    public InforsuiteServer setPort(int port) {
        this.config.setPort(port);
        return this;
    }

    public InforsuiteServer setGzipEnable(boolean gzipEnable) {
        this.config.setGzipEnable(gzipEnable);
        return this;
    }

    public InforsuiteServer setContextPath(String contextPath) {
        this.config.setContextPath(contextPath);
        return this;
    }

    public InforsuiteServer setResourcePath(String resourcePath) {
        this.config.setResourcePath(resourcePath);
        return this;
    }

    public InforsuiteServer setDevMode(boolean devMode) {
        this.config.setDevMode(devMode);
        return this;
    }

    /**
     * Reads the static flag on UndertowConfig, not a value held by this instance's config.
     */
    public boolean isDevMode() {
        return UndertowConfig.isDevMode();
    }

    /**
     * The order matters: stop the old server, replace the class loader, then rerun start(), which
     * rebuilds everything and blocks in await() again, so this call only returns once the new
     * server stops. Each start also registers one more shutdown hook.
     */
    public synchronized void restart() {
        if (started) {
            started = false;

            try {
                System.err.println("\nLoading changes ......");
                long start = System.currentTimeMillis();

                doStop();
                config.replaceClassLoader();

                start();
                System.err.println("Loading complete in " + getTimeSpent(start) + " seconds (^_^)\n");
            } catch (Exception e) {
                System.err.println("Error restarting webapp after change in watched files");
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the time from the given start time to now in seconds, with at most one digit
     * after the decimal point.
     */
    protected String getTimeSpent(long startTime) {
        // Example: 2340 ms elapsed gives 2.34F, which the "#.#" format turns into "2.3".
        float timeSpent = (System.currentTimeMillis() - startTime) / 1000F;
        return decimalFormat.format(timeSpent);
    }

    /**
     * Needs startAs to have assigned inforsuite; LifecycleException is rethrown unchecked.
     */
    protected void doStop() throws ServletException {
        try {
            inforsuite.stop();
        } catch (LifecycleException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * do not throw Exception
     */
    protected void stopSilently() {
        // Clears started before stopping, and swallows any failure, including a stop on a server
        // that never started.
        try {
            started = false;
            if (inforsuite != null) {
                inforsuite.stop();
            }
        } catch (Exception e) {
            UndertowKit.doNothing(e);
        }
    }

    protected String getContextPathInfo() {
        // Example: "/" gives "" and "/app" gives "/app", so the result can be prefixed directly to
        // a request path.
        return ("/".equals(config.getContextPath())) ? "" : config.getContextPath();
    }

    protected void loadCommandLineParameter() {
        // Values come from JVM options such as -Dundertow.port=8080; unset or blank ones leave
        // config unchanged.
        String port = System.getProperty("undertow.port");
        String host = System.getProperty("undertow.host");
        String resourcePath = System.getProperty("undertow.resourcePath");
        String ioThreads = System.getProperty("undertow.ioThreads");
        String workerThreads = System.getProperty("undertow.workerThreads");

        if (notBlank(port)) {
            // Surrounding spaces are trimmed first, so " 8080 " gives 8080; non-numeric text
            // throws NumberFormatException and aborts start.
            config.port = Integer.parseInt(port.trim());
        }

        if (notBlank(host)) {
            config.host = host.trim();
        }

        if (notBlank(resourcePath)) {
            config.resourcePath = resourcePath.trim();
        }

        if (notBlank(ioThreads)) {
            config.ioThreads = Integer.parseInt(ioThreads.trim());
        }

        if (notBlank(workerThreads)) {
            config.workerThreads = Integer.parseInt(workerThreads.trim());
        }
    }

    protected boolean notBlank(String str) {
        // Null, "" and all-whitespace strings count as blank.
        return str != null && !"".equals(str.trim());
    }

    //动态的配置
    public void start() {
        // Runs first so command-line overrides are in config before any later step reads it.
        loadCommandLineParameter();
        String webAppResourcePath = getWebAppResourcePath();
        //获取当前类的jar地址 (the URL's path with its percent escapes decoded)
        String jarFilePath = StringUtils.uriDecode(InforsuiteServer.class.getProtectionDomain().getCodeSource().getLocation().getPath(), StandardCharsets.UTF_8);
        // On Windows a URL path such as "/C:/app/x.jar" loses its leading slash and becomes
        // "C:/app/x.jar".
        String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (osName != null && osName.contains("win") && jarFilePath.startsWith("/")) {
            jarFilePath = jarFilePath.substring(1);
        }
        String tmpDirPath = jarFilePath;
        // The extension is stripped to name an extraction folder next to the jar: "C:/app/x.jar"
        // becomes "C:/app/x". A dot at index 0, no dot, or a dot right after '/' (a name such as
        // "/opt/.hidden") leaves the path unchanged.
        int lastIndexOfDot = tmpDirPath.lastIndexOf(".");
        // 去掉 jarFilePath 的后缀名，包括 "."
        if (!(lastIndexOfDot == -1 || lastIndexOfDot <= 0)) {
            if (tmpDirPath.charAt(lastIndexOfDot -1) == '/'){
                // 该文件没有后缀名
            }
            else{
                tmpDirPath = tmpDirPath.substring(0, lastIndexOfDot);
            }


        }
        //提取jar里的webapp文件夹下的所有，指定一个新的tomcat的根目录 (only from a jar: a classes folder
        // would be the target itself, and unzipJar deletes its target first)
        if (new File(jarFilePath).isFile()) {
            // Runs only when the code source is a file, meaning a jar; a classes directory is
            // never passed to unzipJar, which deletes its target.
            unzipJar(tmpDirPath, jarFilePath);
        }
        if (webAppResourcePath == ""){
            // Used when no classpath search found a webapp folder; startAs then serves tmpDirPath
            // + "/webapp", the folder unzipJar just filled.
            webAppResourcePath = tmpDirPath;
        }
        // inforsuite.txt is read before startAs so its values can be applied to the protocol
        // handler ahead of the config-based values.
        Map<String, String> map = parseConfig();
        configJFinalPathKit();
        startAs(webAppResourcePath, map);
    }

    //获取webapp路径
    private String getWebAppResourcePath() {
        // Checks every classpath root from getResources(""). A later root that matches overwrites
        // an earlier result. Example: root "/proj/target/classes/" has parent "/proj/target"; if
        // "/proj/target/webapp" exists, "/proj/target" is returned, and startAs appends "/webapp".
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Enumeration<URL> resources = null;
        String webAppResourcePath = "";
        try {
            // An IOException while listing roots aborts start as an unchecked exception.
            resources = classLoader.getResources("");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // 遍历资源URL
        while (resources.hasMoreElements()) {
            URL resourceUrl = resources.nextElement();
            if (resourceUrl != null) {
                // The URL path is percent-decoded so that directories with spaces or non-ASCII
                // names resolve to real files.
                File resourceFile = new File(StringUtils.uriDecode(resourceUrl.getPath(), StandardCharsets.UTF_8));
                File parentDirectory = resourceFile.getParentFile();
                if (parentDirectory != null) {
                    // 检查父目录是否包含webapp目录，如果存在webapp则记录其路径
                    File webappDirectory = new File(parentDirectory, "webapp");
                    if (webappDirectory.exists()) {
                        webAppResourcePath = parentDirectory.getPath();
                    } else {
                        // 调用方法去寻找包含 "webapp" 目录的目录
                        findDirectoryWithWebapp(parentDirectory);
                        // webappPath is an instance field and is never reset, so a value found for
                        // an earlier root, or during an earlier start, is picked up here again.
                        if (webappPath != ""){
                            webAppResourcePath = webappPath;
                        }
                    }
                } else {
                    log.info("Parent  directory  could  not  be  found.");
                }
            } else {
                log.info("Resource  not  found.");
            }
        }
        return webAppResourcePath;
    }

    /**
     * Holds the parent directory of the last "webapp" folder found by findDirectoryWithWebapp;
     * empty until a match.
     */
    String webappPath = "";
    /**
     * The return after a match only ends the current recursion level. Callers keep scanning their
     * remaining siblings, so a later match anywhere in the tree overwrites webappPath.
     */
    public void findDirectoryWithWebapp(File directory) {
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory() && "webapp".equals(file.getName())) {
                        log.info("Found  webapp  directory:  " + file.getParentFile().getAbsolutePath());
                        webappPath = file.getParentFile().getAbsolutePath();
                        return;
                    } else if (file.isDirectory()) {
                        findDirectoryWithWebapp(file);
                    }
                }
            }
        }
    }

    //删除目录
    public static boolean deleteDirectory(File directory) {
        // Deletes depth-first and reports only whether the top directory itself was removed;
        // failures on children are ignored. It returns false if nothing existed. A plain file is
        // deleted as well, because listFiles gives null for it.
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
            return directory.delete();
        }
        return false;
    }

    // 这个代码片段是用于启动Inforsuite Web服务器的主要部分
    public Inforsuite startAs(String tmpDirPath, Map<String, String> configMap) {
        // 创建Inforsuite对象
        inforsuite = new Inforsuite();
        // 设置基本目录
        inforsuite.setBaseDir(".");
        // 获取Inforsuite的Server对象，添加APR生命周期监听器
        inforsuite.getServer().addLifecycleListener(new AprLifecycleListener());

        // 创建一个默认的HTTP1.1连接器
        Connector connector = new Connector("HTTP/1.1");

        // 设置连接器的端口为配置中指定的端口
        connector.setPort(config.getPort());

        // 将连接器添加到Inforsuite服务中
        inforsuite.getService().addConnector(connector);

        // 获取连接器的协议处理器
        ProtocolHandler handler = inforsuite.getConnector().getProtocolHandler();

        // 创建一个Context对象来处理Web应用程序的配置
        Context context = inforsuite.addWebapp((config.getContextPath() != null ? config.getContextPath() : "/"), tmpDirPath + "/webapp");

        // 添加应用程序监听器
        context.addApplicationListener(WsContextListener.class.getName());

        // 配置JSP
        configJsp();

        // 配置Web应用程序
        configWeb();

        // 配置Web应用程序过滤器
        configWebFilter(context);

        // 配置Web应用程序Servlet
        configWebServlet(context);

        // 配置Web应用程序监听器
        configWebListener(context);

        if (config.jfinalFilterEnable) {
            // 配置JFinal过滤器
            configJfinalFilter(context);
        }

        // 配置会话
        configSession(context);

        // 根据配置参数配置Inforsuite服务基本属性
        configInforsuiteBasePropertyByconfigMap(configMap, handler);

        // Runs after the inforsuite.txt settings, so any non-null config value wins. Example:
        // maxThreads=200 in the file and config.getMaxThreads() of 100 leaves 100.
        configInforsuiteBaseProperty(handler);

        // 配置SSL
        if (config.getSslConfig().isEnable()) {
            // 配置HTTPS重定向
            if (config.httpToHttps) {
                // The redirect port goes on the first connector. With httpDisable, that connector
                // is later moved to the SSL port itself.
                configHttpToHttps(context, connector);
            }

            // With HTTP left enabled, the first connector keeps serving plain HTTP on
            // config.getPort(), and a second connector takes the SSL port. That second connector
            // gets none of the handler-level gzip or thread settings applied to the first. With
            // httpDisable, the original connector itself is switched to the SSL port.
            if (!config.httpDisable) {

                // With HTTP kept, this second connector on the SSL port gets none of the settings
                // applied to the first connector's handler, including gzip on that handler,
                // maxThreads and timeouts.
                connector = new Connector("HTTP/1.1");

                // 将连接器添加到Inforsuite服务中
                inforsuite.getService().addConnector(connector);
            }

            // 配置SSL连接器
            configSSL(connector);

            // 如果启用HTTP/2，则添加Http2升级协议
            if (config.http2Enable) {
                // HTTP/2 is offered only on the SSL-carrying connector, and only when SSL is
                // enabled.
                connector.addUpgradeProtocol(new Http2Protocol());
            }
        }

        // 配置Gzip压缩: the first connector's handler, and the HTTP/2 of the connector that carries
        // SSL, which is added above
        configGzip(handler, connector);

        // 配置访问日志
        if (config.accesslog.isEnabled()) {
            // The valve is built and attached before start so that it is part of the pipeline when
            // the host starts.
            configAccesslog();
        }

        // After this block, await() blocks the calling thread until the server is told to shut
        // down, and only then does startAs return.
        try {
            // 启动Inforsuite服务
            inforsuite.start(config.licensePath);
            // Marked started before the WebSocket setup; a lifecycle failure above leaves it false
            // and escapes as RuntimeException.
            started = true;

            // 配置WebSocket
            configWebSocket(context);

            // 添加JVM关闭钩子，用于在JVM关闭时停止Inforsuite
            Runtime.getRuntime().addShutdownHook(new Thread() {
                // A new hook is added on every start, including each restart, and each one calls
                // doStop on whatever inforsuite holds at JVM exit.
                @Override
                public void run() {
                    try {
                        doStop();
                    } catch (ServletException e) {
                        // A checked exception thrown inside the hook can only escape wrapped.
                        throw new RuntimeException(e);
                    }
                }
            });
        // 捕获LifecycleException异常
        } catch (LifecycleException e) {
            // 将LifecycleException包装成RuntimeException并抛出
            throw new RuntimeException(e);
        }

        // 等待Inforsuite服务停止
        inforsuite.getServer().await();

        // 返回Inforsuite对象
        return inforsuite;

    }

    /**
     * Applies only to AbstractProtocol handlers; each null getter leaves the value from
     * inforsuite.txt or the handler default untouched.
     */
    private void configInforsuiteBaseProperty(ProtocolHandler handler) {
        if (handler instanceof AbstractProtocol) {
            // 创建一个protocol引用，用于配置后面的属性
            AbstractProtocol<?> protocol = (AbstractProtocol<?>) handler;
            // 获取maxThreads属性值
            Integer maxThreads = config.getMaxThreads();
            // 获取minSpareThreads属性值
            Integer minSpareThreads = config.getMinSpareThreads();
            //获取connectionTimeout
            Integer connectionTimeout = config.getConnectionTimeoutThreads();
            //获取maxConnections
            Integer maxConnections = config.getMaxConnectionsThreads();
            //获取acceptCount
            Integer acceptCount = config.getAcceptCountThreads();
            // 如果maxThreads不为空
            if (maxThreads != null) {
                // 将其设置为protocol的最大线程数
                protocol.setMaxThreads(maxThreads);
            }
            // 如果minSpareThreads不为空
            if (minSpareThreads != null) {
                // 将其设置为protocol的最小线程数
                protocol.setMinSpareThreads(minSpareThreads);
            }
            //如果connectionTimeout不为空
            if (connectionTimeout != null){
                // The getters are read once above; only non-null values reach the protocol, in the
                // order timeout, max connections, accept count.
                protocol.setConnectionTimeout(connectionTimeout);
            }
            //如果maxConnections不为空
            if (maxConnections != null){
                protocol.setMaxConnections(maxConnections);
            }
            //如果acceptCount不为空
            if (acceptCount != null){
                protocol.setAcceptCount(acceptCount);
            }
        }
    }

    /**
     * Endpoints are added after start, reading the ServerContainer attribute from the started
     * context. An endpoint that fails deployment is printed and skipped, and the rest are still
     * added.
     */
    private void configWebSocket(Context context) {
        WsServerContainer sc = (WsServerContainer) context.getServletContext()
                .getAttribute("javax.websocket.server.ServerContainer");
        for (WebSocketEndpointObj webSocketEndpointObj : webSocketEndpointObjList) {
            try {
                sc.addEndpoint(webSocketEndpointObj.getClz());
            } catch (DeploymentException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Added after the WsContextListener registered in startAs.
     */
    private void configWebListener(Context context) {
        for (ListenerObj listenerObj : listenerObjList) {
            context.addApplicationListener(listenerObj.getListenerClass());
        }
    }

    private void configSession(Context context) {
        Integer sessionTimeout = config.getSessionTimeout();
        // Null keeps the context's default timeout.
        if (sessionTimeout != null) {
            context.setSessionTimeout(sessionTimeout);
        }
    }

    private void configWebServlet(Context context) {
        for (ServletObj servletObj : servletObjList) {
            // Each servlet gets every one of its mappings under its own name. Init parameters are
            // converted with toString, so a null value throws NullPointerException here.
            Wrapper wrapper = Inforsuite.addServlet(context, servletObj.getServletName(), servletObj.getServlet());
            List mappings = servletObj.getMappings();
            for (Object mapping : mappings) {
                context.addServletMappingDecoded(mapping.toString(), servletObj.getServletName());
            }
            Map map = servletObj.getInitParams();
            for (Object key : map.keySet()) {
                wrapper.addInitParameter(key.toString(), map.get(key).toString());
            }
        }
    }


    private void configJfinalFilter(Context context) {
        FilterDef filterDef = new FilterDef();
        FilterMap filterMap = new FilterMap();
        filterDef.setFilterName("jfinalFilter");
        filterDef.setFilterClass("com.jfinal.core.JFinalFilter");
        filterDef.addInitParameter("configClass", config.jfinalConfig);
        filterMap.setFilterName("jfinalFilter");
        filterMap.addURLPattern("/*");

        context.addFilterDef(filterDef);
        context.addFilterMap(filterMap);
    }

    private void configWebFilter(Context context) {
        for (FilterObj filterObj : filterObjList) {
            // The definition must be added before its mapping, since the mapping refers to the
            // filter by name.
            context.addFilterDef(filterObj.getFilterDef());
            context.addFilterMap(filterObj.getFilterMap());
        }
    }

    private void configHttpToHttps(Context context, Connector connector) {
        // 重定向到SSL端口
        connector.setRedirectPort(config.sslConfig.getPort());
        // 创建一个安全约束对象
        SecurityConstraint securityConstraint = new SecurityConstraint();
        // 设置用户约束为CONFIDENTIAL，即要求必须使用HTTPS协议访问
        securityConstraint.setUserConstraint("CONFIDENTIAL");
        // 创建一个安全集合对象
        SecurityCollection collection = new SecurityCollection();
        // 添加/*模式，即对所有路径进行安全检查
        collection.addPattern("/*");
        // 将安全集合添加到安全约束中
        securityConstraint.addCollection(collection);
        // 将安全约束添加到上下文中
        context.addConstraint(securityConstraint);
    }


    //配置SSL连接器
    private void configSSL(Connector connector) {
        // 设置SSL端口
        connector.setPort(config.sslConfig.getPort());
        // 创建SSL证书处理对象，配置协议连接器的SSL证书处理对象
        new JfinalSslConnectorCustomizer(getSsl(), getSslStoreProvider()).customize(connector);
    }


    // Gzip压缩配置
    private void configGzip(ProtocolHandler handler, Connector connector) {
        // 如果配置文件中开启了gzip压缩
        if (config.isGzipEnable()) {
            // 如果协议处理器是AbstractHttp11Protocol的实例
            if (handler instanceof AbstractHttp11Protocol) {
                // Affects only the handler passed in, the first connector's, so a separate SSL
                // connector keeps its default compression.
                AbstractHttp11Protocol<?> protocol = (AbstractHttp11Protocol<?>) handler;
                // 开启gzip压缩
                protocol.setCompression("on");
                // 设置gzip压缩最小值
                protocol.setCompressionMinSize(config.getGzipMinLength());
            }
            // 遍历连接器的升级协议，如存在Http2Protocol则同样开启gzip压缩
            for (UpgradeProtocol upgradeProtocol : connector.findUpgradeProtocols()) {
                // 如果升级协议是Http2Protocol的实例
                if (upgradeProtocol instanceof Http2Protocol) {
                    // Covers HTTP/2 added in startAs, which lives only on the SSL-carrying
                    // connector passed in here.
                    Http2Protocol protocol = (Http2Protocol) upgradeProtocol;
                    // 开启gzip压缩
                    protocol.setCompression("on");
                    // 设置gzip压缩最小值
                    protocol.setCompressionMinSize(config.getGzipMinLength());
                }
            }
        }
    }


    //配置通过inforsuite文件配置的属性
    private static void configInforsuiteBasePropertyByconfigMap(Map<String, String> configMap, ProtocolHandler handler) {
        // 如果协议处理器是AbstractProtocol的实例
        if (handler instanceof AbstractProtocol) {
            // 将协议处理器转换成AbstractProtocol
            AbstractProtocol<?> protocol = (AbstractProtocol<?>) handler;
            // 如果存在inforsuite.maxThreads属性
            if (configMap.get("inforsuite.maxThreads") != null) {
                // 设置最大线程数
                protocol.setMaxThreads(Integer.parseInt(configMap.get("inforsuite.maxThreads")));
            }
            // 如果存在inforsuite.minSpareThreads属性
            if (configMap.get("inforsuite.minSpareThreads") != null) {
                // 设置最小空闲线程数
                protocol.setMinSpareThreads(Integer.parseInt(configMap.get("inforsuite.minSpareThreads")));
            }
            // Keys mix camelCase and hyphenated forms and must match exactly. Values are already
            // trimmed by parseConfig, and a non-numeric value throws NumberFormatException from
            // parseInt, aborting startAs.
            if (configMap.get("inforsuite.connection-timeout") != null) {
                protocol.setConnectionTimeout(Integer.parseInt(configMap.get("inforsuite.connection-timeout")));
            }
            if (configMap.get("inforsuite.accept-count") != null) {

                // The accept count from the file is set before config-based values are applied in
                // configInforsuiteBaseProperty.
                protocol.setAcceptCount(Integer.parseInt(configMap.get("inforsuite.accept-count")));
            }
            if (configMap.get("inforsuite.max-connections") != null) {
                protocol.setMaxConnections(Integer.parseInt(configMap.get("inforsuite.max-connections")));
            }
        }
    }

    /**
     * Installs Jasper's JSP factory by reflection. If the class is missing or cannot be built, the
     * exception is dropped and JSP support is left as it was.
     */
    protected void configJsp() {
        try {
            Class<?> jspFactoryImplClass = Class.forName("org.apache.jasper.runtime.JspFactoryImpl");
            JspFactory.setDefaultFactory((JspFactory) jspFactoryImplClass.getConstructor().newInstance());
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on every start, so the builder callback is applied again after a restart and its lists
     * replace whatever was set directly.
     */
    protected void configWeb() {
        if (webBuilder != null) {
            WebBuilder wb = new WebBuilder(this);
            webBuilder.accept(wb);
            filterObjList = wb.getFilterObjList();
            servletObjList = wb.getServletObjList();
            listenerObjList = wb.getListenerObjList();
            webSocketEndpointObjList = wb.getWebSocketEndpointObjList();
        }
    }

    /**
     * Only stores the callback; it takes effect when startAs calls configWeb().
     */
    public InforsuiteServer configWeb(Consumer<WebBuilder> webBuilder) {
        this.webBuilder = webBuilder;
        return this;
    }

    protected void configJFinalPathKit() {
        if (UndertowKit.isDeployMode()) {
            UndertowKit.configJFinalPathKit(config);
        }
    }

    /**
     * Builds a fresh JfinalSsl on each call by copying every SSL field from config, including
     * whether SSL is enabled.
     */
    public JfinalSsl getSsl() {
        JfinalSsl jfinalSsl = new JfinalSsl();
        jfinalSsl.setEnabled(config.getSslConfig().isEnable());
        jfinalSsl.setKeyStore(config.getSslConfig().getKeyStore());
        jfinalSsl.setKeyStoreType(config.getSslConfig().getKeyStoreType());
        jfinalSsl.setKeyStorePassword(config.getSslConfig().getKeyStorePassword());
        jfinalSsl.setKeyPassword(config.getSslConfig().getKeyPassword());
        jfinalSsl.setTrustStore(config.getSslConfig().getTrustStore());
        jfinalSsl.setTrustStorePassword(config.getSslConfig().getTrustStorePassword());
        jfinalSsl.setTrustStoreType(config.getSslConfig().getTrustStoreType());
        jfinalSsl.setTrustStoreProvider(config.getSslConfig().getTrustStoreProvider());
        jfinalSsl.setClientAuth(config.getSslConfig().getClientAuth());
        return jfinalSsl;
    }

    /**
     * The valve is added to the host's pipeline rather than the context's.
     */
    private void configAccesslog() {
        InforsuiteServerProperties.Accesslog accesslog = config.accesslog;
        // 创建一个访问日志阀门对象
        AccessLogValve accessLogValve = new AccessLogValve();
        // 设置条件
        accessLogValve.setConditionIf(accesslog.getConditionIf());
        // conditionIf and conditionUnless are passed through unchanged from the accesslog
        // settings.
        accessLogValve.setConditionUnless(accesslog.getConditionUnless());
        // 设置日志消息格式
        accessLogValve.setPattern(accesslog.getPattern());
        // 设置日志文件存储目录
        accessLogValve.setDirectory(accesslog.getDirectory());
        // 设置日志文件名前缀
        accessLogValve.setPrefix(accesslog.getPrefix());
        // 设置日志文件名后缀
        accessLogValve.setSuffix(accesslog.getSuffix());
        // 设置日志文件编码格式
        accessLogValve.setEncoding(accesslog.getEncoding());
        // 设置日志国际化区域信息
        accessLogValve.setLocale(accesslog.getLocale());
        // 设置是否检查日志文件是否存在
        accessLogValve.setCheckExists(accesslog.isCheckExists());
        // 设置是否允许日志文件旋转
        accessLogValve.setRotatable(accesslog.isRotate());
        // 设置当日志文件旋转时，是否将原文件重命名
        accessLogValve.setRenameOnRotate(accesslog.isRenameOnRotate());
        // 设置最大保留天数
        accessLogValve.setMaxDays(accesslog.getMaxDays());
        // 设置日志文件名中包含了日期信息时，日期信息的格式
        accessLogValve.setFileDateFormat(accesslog.getFileDateFormat());
        // 指定是否以IPv6规范记录请求的远程地址
        accessLogValve.setIpv6Canonical(accesslog.isIpv6Canonical());
        // 设置是否启用请求属性
        accessLogValve.setRequestAttributesEnabled(accesslog.isRequestAttributesEnabled());
        // 设置是否缓冲模式
        accessLogValve.setBuffered(accesslog.isBuffered());
        // 将日志阀门添加到Host上
        inforsuite.getHost().getPipeline().addValve(accessLogValve);
    }

    /**
     * Returns null, so the SSL customizer gets no store provider unless a subclass overrides this
     * method.
     */
    public JfinalSslStoreProvider getSslStoreProvider() {
        return null;
    }

    /**
     * Replaces tmpDirPath with a fresh copy of the jar's "webapp" entries. Example: jar
     * "/app/x.jar" with target "/app/x" maps entry "webapp/index.html" to
     * "/app/x/webapp/index.html".
     */
    public static void unzipJar(String tmpDirPath, String jarFilePath){
        // 目标路径
        Path tmpDir = new File(tmpDirPath).toPath();
        // The old tree is removed first; without this, Files.copy below would fail with
        // FileAlreadyExistsException on files left from an earlier run.
        deleteDirectory(new File(tmpDirPath));
        try {
            // If creation fails, the error is only logged, and extraction still goes on with the
            // path built above.
            tmpDir =  Files.createDirectory(new File(tmpDirPath).toPath());
        } catch (IOException e) {
            e.printStackTrace();
            log.error("cannot create directory!");
        }

        // try-with-resources closes the jar even when a copy fails. An IOException stops
        // extraction at that entry and is only printed.
        try (JarFile jarFile = new JarFile(jarFilePath)) {
            // 遍历 JAR 中的所有条目
            for (JarEntry entry : Collections.list(jarFile.entries())) {
                String entryName = entry.getName();

                // 只处理 webapp 目录下的文件
                if (entryName.startsWith("webapp")) {
                    Path entryPath = tmpDir.resolve(entryName);

                    if (entry.isDirectory()) {
                        // Directory entries are created with any missing parents; file entries
                        // create their parent first, since jars may list files before their
                        // folders.
                        Files.createDirectories(entryPath);
                    } else {
                        // 确保父目录存在
                        Files.createDirectories(entryPath.getParent());

                        // 写入文件
                        try (InputStream inputStream = jarFile.getInputStream(entry)) {
                            Files.copy(inputStream, entryPath);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads inforsuite.txt from the classpath and returns an empty map when it is absent. The file
     * is decoded with the platform default charset. Read errors are swallowed, keeping whatever
     * lines were parsed before them.
     */
    public static Map<String, String> parseConfig() {
        Map<String, String> properties = new HashMap<>();
        InputStream inputStream = InforsuiteServer.class.getClassLoader().getResourceAsStream("inforsuite.txt");

        if (inputStream == null) {
            return properties;
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // 跳过空行和注释行
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("=");
                // Example: "inforsuite.maxThreads = 200" yields key "inforsuite.maxThreads" and
                // value "200". "k=a=b" splits into three parts and "k=" into one, so both are
                // dropped. A repeated key keeps its last value.
                if (parts.length == 2) {
                    String key = parts[0].trim();
                    String value = parts[1].trim();
                    properties.put(key, value);
                }
            }
        } catch (IOException ignored) {
        }

        return properties;
    }
}
