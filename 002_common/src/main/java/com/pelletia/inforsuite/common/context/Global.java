/*
 * Eagerly created singleton holding one Spring ApplicationContext in a static field. setContext
 * must run before getSpringBean, which looks beans up by name in that context.
 */
package com.pelletia.inforsuite.common.context;

import org.springframework.context.ApplicationContext;

/**
 * application sctop全局对象
 */
public final class Global {
    
    private static Global global = new Global();

    private static ApplicationContext context;

    private Global() {	
        init();
    }
    
    public static Global getInstance() {
        return global;
    }
    
    /**
     * Until setContext has been called, context is null and this throws NullPointerException.
     */
    public Object getSpringBean(String serviceName) {
    	return context.getBean(serviceName);
    }
    
    public ApplicationContext getContext() {
		return context;
	}

	public void setContext(ApplicationContext context) {
		Global.context = context;
	}
    
    private void init() {
    	
    }
    
}
