package org.springframework.boot.web.embedded.inforsuite;

import com.pelletia.bixi.Context;

/**
 * Callback that changes the engine {@link Context} of the web application after the factory has
 * applied its own settings to it.
 */
@FunctionalInterface
public interface InforsuiteContextCustomizer {

	/**
	 * 定制Context
	 * @param context the context to customize
	 */
	void customize(Context context);

}
