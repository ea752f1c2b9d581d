/*
 * Holds a servlet context listener together with a class-name string. Both are set by the
 * constructor and can be changed through the public fields or the setters; nothing ties the two
 * values together or checks them.
 */
package com.pelletia.inforsuite.util.jfinal.util;

import javax.servlet.ServletContextListener;

public class ListenerObj {
	
	public ServletContextListener listener;
	public String listenerClass;
	
	public ListenerObj(ServletContextListener listener, String listenerClass) {
		this.listener = listener;
		this.listenerClass = listenerClass;
	}

	public ServletContextListener getListener() {
		return listener;
	}

	public void setListener(ServletContextListener listener) {
		this.listener = listener;
	}

	public String getListenerClass() {
		return listenerClass;
	}

	public void setListenerClass(String listenerClass) {
		this.listenerClass = listenerClass;
	}

}
