// Stand-in for the GM SSL module, which can't be had: Tomcat's standard JSSE implementation, so
// inforsuite.gmssl=true runs on standard TLS.
package com.pelletia.gmssl.adapter;

import org.apache.tomcat.util.net.jsse.JSSEImplementation;

public class GMSSLImplementation extends JSSEImplementation {
}
