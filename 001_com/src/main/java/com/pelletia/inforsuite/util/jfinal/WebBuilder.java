/*
 * Accumulates web components in four lists, in the order the add methods are called, and returns
 * this from each add so calls can chain. A filter becomes a FilterDef holding the live instance
 * plus a FilterMap with its URL patterns, and a servlet becomes a ServletObj with its mappings.
 * Listeners and WebSocket endpoints are recorded by class. The getters hand out the live lists, so
 * anything added to them later also reaches the server.
 */
package com.pelletia.inforsuite.util.jfinal;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.Servlet;

import com.pelletia.inforsuite.util.descriptor.web.FilterDef;
import com.pelletia.inforsuite.util.descriptor.web.FilterMap;
import com.pelletia.inforsuite.util.jfinal.util.FilterObj;
import com.pelletia.inforsuite.util.jfinal.util.ListenerObj;
import com.pelletia.inforsuite.util.jfinal.util.ServletObj;
import com.pelletia.inforsuite.util.jfinal.util.WebSocketEndpointObj;

/**
 * Collects the filters, servlets, listeners and WebSocket endpoints given in
 * InforsuiteServer.configWeb; the server takes its four lists when it builds the context.
 * Filters come before the JFinal filter, which is mapped to "/*".
 */
public class WebBuilder {

    /**
     * Kept for subclasses; the methods here never read it.
     */
    protected final InforsuiteServer server;

    private final List<FilterObj> filterObjList = new ArrayList<>();
    private final List<ServletObj> servletObjList = new ArrayList<>();
    private final List<ListenerObj> listenerObjList = new ArrayList<>();
    private final List<WebSocketEndpointObj> webSocketEndpointObjList = new ArrayList<>();

    public WebBuilder(InforsuiteServer server) {
        this.server = server;
    }

    public WebBuilder addFilter(String filterName, Filter filter, String... urlPatterns) {
        FilterDef filterDef = new FilterDef();
        filterDef.setFilterName(filterName);
        filterDef.setFilterClass(filter.getClass().getName());
        filterDef.setFilter(filter);
        FilterMap filterMap = new FilterMap();
        filterMap.setFilterName(filterName);
        for (String urlPattern : urlPatterns) {
            filterMap.addURLPattern(urlPattern);
        }
        FilterObj filterObj = new FilterObj();
        filterObj.setFilterDef(filterDef);
        filterObj.setFilterMap(filterMap);
        filterObjList.add(filterObj);
        return this;
    }

    public WebBuilder addServlet(String servletName, Servlet servlet, String... mappings) {
        ServletObj servletObj = new ServletObj(servletName, servlet);
        // Mappings are appended to the list that the ServletObj already holds; passing none leaves
        // that list empty.
        for (String mapping : mappings) {
            servletObj.getMappings().add(mapping);
        }
        servletObjList.add(servletObj);
        return this;
    }

    /**
     * Adds an init parameter to a servlet added before under the same name.
     */
    public WebBuilder addServletInitParam(String servletName, String name, String value) {
        // Only the first servlet with this name gets the parameter. It must be called after the
        // matching addServlet, or it throws IllegalArgumentException.
        for (ServletObj servletObj : servletObjList) {
            if (servletObj.getServletName().equals(servletName)) {
                servletObj.getInitParams().put(name, value);
                return this;
            }
        }
        throw new IllegalArgumentException("No servlet named " + servletName);
    }

    /**
     * The engine creates the listener from its class name.
     */
    public WebBuilder addListener(Class<? extends EventListener> listenerClass) {
        // The first ListenerObj argument stays null; only the class name is passed on.
        listenerObjList.add(new ListenerObj(null, listenerClass.getName()));
        return this;
    }

    public WebBuilder addWebSocketEndpoint(Class<?> endpointClass) {
        webSocketEndpointObjList.add(new WebSocketEndpointObj(endpointClass, endpointClass.getName()));
        return this;
    }

    public List<FilterObj> getFilterObjList() {
        return filterObjList;
    }

    public List<ServletObj> getServletObjList() {
        return servletObjList;
    }

    public List<ListenerObj> getListenerObjList() {
        return listenerObjList;
    }

    public List<WebSocketEndpointObj> getWebSocketEndpointObjList() {
        return webSocketEndpointObjList;
    }
}
