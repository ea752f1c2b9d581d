// Stand-in for the engine: its web application context is Tomcat's StandardContext. Inforsuite's
// host creates contexts of this class, so addWebapp returns an engine Context.
package com.pelletia.bixi.kernel;

import com.pelletia.bixi.Context;

public class StandardContext extends org.apache.catalina.core.StandardContext implements Context {
}
