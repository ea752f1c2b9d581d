// Stand-in for the engine: its security constraint is Tomcat's SecurityConstraint.
package com.pelletia.inforsuite.util.descriptor.web;

public class SecurityConstraint extends org.apache.tomcat.util.descriptor.web.SecurityConstraint {
}
