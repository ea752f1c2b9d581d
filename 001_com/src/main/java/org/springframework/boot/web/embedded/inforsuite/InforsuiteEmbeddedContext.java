package org.springframework.boot.web.embedded.inforsuite;

import com.pelletia.bixi.Context;

import org.apache.catalina.core.StandardContext;

/**
 * The engine {@link Context} that the factories build for the application: a standard context
 * that reads no {@code web.xml}; the factory sets it up in code.
 */
class InforsuiteEmbeddedContext extends StandardContext implements Context {

}
