package com.pelletia.inforsuite.util.jfinal.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;

/**
 * Keeps a servlet instance together with its name, URL mappings and init parameters. The
 * constructor starts with no mappings and no init parameters; both are filled afterwards.
 */
public class ServletObj {
	
	public String servletName;
	public Servlet servlet;
	public List<String> mappings = new ArrayList<>();
	public Map<String, String> initParams = new LinkedHashMap<>();
	
	public ServletObj(String servletName, Servlet servlet) {
		this.servletName = servletName;
		this.servlet = servlet;
	}

	public String getServletName() {
		return servletName;
	}

	public Servlet getServlet() {
		return servlet;
	}

	public List<String> getMappings() {
		return mappings;
	}

	public Map<String, String> getInitParams() {
		return initParams;
	}

}
