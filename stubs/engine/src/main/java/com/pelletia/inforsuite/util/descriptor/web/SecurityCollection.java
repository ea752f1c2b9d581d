// Stand-in for the engine: its web resource collection is Tomcat's SecurityCollection.
package com.pelletia.inforsuite.util.descriptor.web;

public class SecurityCollection extends org.apache.tomcat.util.descriptor.web.SecurityCollection {
}
