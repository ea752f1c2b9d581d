// Stand-in for the engine: its filter definition is Tomcat's FilterDef.
package com.pelletia.inforsuite.util.descriptor.web;

public class FilterDef extends org.apache.tomcat.util.descriptor.web.FilterDef {
}
