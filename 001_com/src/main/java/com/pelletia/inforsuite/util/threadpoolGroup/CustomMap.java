package com.pelletia.inforsuite.util.threadpoolGroup;

/**
 * a map element of ThreadPoolGroup.xml: requests whose url matches the pattern run on the named thread pool
 *
 */
public class CustomMap {

	private String url;

	private String threadpoolname;

	private CustomThreadExecutor customThreadExecutor;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getThreadpoolname() {
		return threadpoolname;
	}

	public void setThreadpoolname(String threadpoolname) {
		this.threadpoolname = threadpoolname;
	}

	public CustomThreadExecutor getCustomThreadExecutor() {
		return customThreadExecutor;
	}

	public void setCustomThreadExecutor(CustomThreadExecutor customThreadExecutor) {
		this.customThreadExecutor = customThreadExecutor;
	}
}
