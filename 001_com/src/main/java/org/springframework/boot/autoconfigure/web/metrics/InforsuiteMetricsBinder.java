package org.springframework.boot.autoconfigure.web.metrics;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Collections;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Manager;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.boot.web.embedded.inforsuite.InforsuiteWebServer;
import org.springframework.boot.web.server.WebServer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;

/**
 * Binds the meters of the engine's web context once the application has started (the web server
 * exists by then), and unbinds them when the application context closes.
 */
public class InforsuiteMetricsBinder implements ApplicationListener<ApplicationStartedEvent>, DisposableBean {

    private final MeterRegistry meterRegistry;

    private volatile InforsuiteMetrics inforsuiteMetrics;

    public InforsuiteMetricsBinder(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    @Override
    public void onApplicationEvent(ApplicationStartedEvent event) {
        // Without an engine web context the meters are bound without sessions.
        Manager manager = findManager(event.getApplicationContext());
        this.inforsuiteMetrics = new InforsuiteMetrics(manager, Collections.emptyList());
        this.inforsuiteMetrics.bindTo(this.meterRegistry);
    }

    // The session manager of the first web context on the engine's host, or null.
    private Manager findManager(ApplicationContext applicationContext) {
        if (applicationContext instanceof WebServerApplicationContext) {
            WebServer webServer = ((WebServerApplicationContext) applicationContext).getWebServer();
            if (webServer instanceof InforsuiteWebServer) {
                for (Container child : ((InforsuiteWebServer) webServer).getInforsuite().getHost().findChildren()) {
                    if (child instanceof Context) {
                        return ((Context) child).getManager();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void destroy() {
        if (this.inforsuiteMetrics != null) {
            this.inforsuiteMetrics.close();
        }
    }
}
