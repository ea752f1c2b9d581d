// Stand-in for the engine: its thread executor is Tomcat's StandardThreadExecutor.
package com.pelletia.bixi.kernel;

import com.pelletia.inforsuite.util.res.StringManager;

public class StandardThreadExecutor extends org.apache.catalina.core.StandardThreadExecutor {

	/**
	 * Messages of subclasses (Tomcat's own code keeps Tomcat's manager). A key with no text gives
	 * the key itself.
	 */
	protected static final StringManager sm = StringManager.getManager("com.pelletia.bixi.kernel");
}
