/*
 * At startup, finds the embedded web server and its connector, picks an HTTPS RestTemplate, and on
 * a separate thread gets a token from the central server and registers this instance. The property
 * inforsuite.monitor.version chooses the flow. licenseManagement registers through
 * NewRegisterService and starts its heartbeat. Any other value registers through
 * ConfigAndRegisterService and then pushes monitor data.
 */
package com.pelletia.inforsuite.util.platform;

import com.pelletia.bixi.connector.Connector;
import com.pelletia.inforsuite.log.logging.Log;
import com.pelletia.inforsuite.log.logging.LogFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.web.embedded.HttpsClientRequestFactory;
import org.springframework.boot.web.embedded.inforsuite.InforsuiteWebServer;
import org.springframework.boot.web.reactive.context.ReactiveWebServerApplicationContext;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class MonitorPlatformClientCommandLineRunner implements CommandLineRunner {


    /**
     * Optional injected template; when it is absent, run builds its own client with fixed
     * timeouts.
     */
    @Autowired(required = false)
    @Qualifier("httpsRestTemplateInforSuiteTSF")
    RestTemplate httpsRestTemplateInforSuiteTSF;

    /**
     * Present only in a servlet web application; run checks it before the reactive context.
     */
    @Autowired(required = false)
    private ServletWebServerApplicationContext serverContext;

    @Autowired(required = false)
    ReactiveWebServerApplicationContext reactiveServerContext;

    private static final Log log = LogFactory.getLog(Log.class);
    private RestTemplate restTemplate = null;

    @Override
    public void run(String... args) throws Exception {
        // The servlet context wins over the reactive one; with neither, container stays null and
        // nothing is registered.
        InforsuiteWebServer container = null;
        if (serverContext != null)
            container = (InforsuiteWebServer) serverContext.getWebServer();
        else if (reactiveServerContext != null)
            container = (InforsuiteWebServer) reactiveServerContext.getWebServer();
        if (httpsRestTemplateInforSuiteTSF != null) {
            restTemplate = httpsRestTemplateInforSuiteTSF;
        } else {
            // Fallback client with a 50000 ms connect timeout and a 100000 ms read timeout, that
            // is 50 and 100 seconds.
            HttpsClientRequestFactory requestFactory = new HttpsClientRequestFactory();
            requestFactory.setConnectTimeout(50000);
            requestFactory.setReadTimeout(100000);
            restTemplate = new RestTemplate(requestFactory);
        }

        if (container != null && restTemplate != null) {
            Connector connector = container.getInforsuite().getConnector();
            if (connector != null) {
                // Registration runs on its own thread, so the network calls to the central server
                // do not hold up run, which returns right after start.
                Thread thread = new Thread(() -> {
                    // Reads ConfigAndRegisterService.environment, which must already have been set
                    // through setEnvironment.
                    if (ConfigAndRegisterService.environment.getProperty("inforsuite.monitor.version") != null &&
                            ConfigAndRegisterService.environment.getProperty("inforsuite.monitor.version").equals("licenseManagement")) {
                        // getToken stores the token first; the && means register runs only when a
                        // token came back.
                        if (ConfigAndRegisterService.getToken(restTemplate) != null &&
                                com.pelletia.inforsuite.platformnew.NewRegisterService.register(restTemplate,connector.getScheme())){
                            com.pelletia.inforsuite.platformnew.NewRegisterService.startHeartBeat(restTemplate);
                        }
                    }else {
                        try {
                            if (ConfigAndRegisterService.getToken(restTemplate) != null &&
                                    ConfigAndRegisterService.register(restTemplate, connector.getScheme())) {
                                // Uses the instance name that setConfig stored during register, so
                                // the pushed data matches the registered name.
                                MonitorPlatformClientService.pushMonitorData(restTemplate,ConfigAndRegisterService.getInstanceName(), connector);
                            }
                        } catch (Exception e) {
                            log.debug("https client exception: " + e.getMessage());
                        }
                    }
                });
                thread.start();
            } else {
                log.debug("Inforsuite Connector not found.");
            }
        }
    }
}
