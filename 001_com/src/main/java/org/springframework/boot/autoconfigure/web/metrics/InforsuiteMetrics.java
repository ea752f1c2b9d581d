package org.springframework.boot.autoconfigure.web.metrics;

import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.binder.tomcat.TomcatMetrics;

import org.apache.catalina.Manager;

/**
 * The engine's meters (sessions of the given manager, and the engine MBeans when registered).
 * The engine's session manager is a Tomcat one, so Micrometer's TomcatMetrics does the work.
 */
public class InforsuiteMetrics extends TomcatMetrics {

    public InforsuiteMetrics(Manager manager, Iterable<Tag> tags) {
        super(manager, tags);
    }
}
