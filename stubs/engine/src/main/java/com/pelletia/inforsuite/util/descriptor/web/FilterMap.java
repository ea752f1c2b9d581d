// Stand-in for the engine: its filter mapping is Tomcat's FilterMap.
package com.pelletia.inforsuite.util.descriptor.web;

public class FilterMap extends org.apache.tomcat.util.descriptor.web.FilterMap {
}
