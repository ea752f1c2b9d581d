package com.pelletia.inforsuite.util.threadpoolGroup;

import com.pelletia.inforsuite.log.logging.Log;
import com.pelletia.inforsuite.log.logging.LogFactory;

import java.util.Iterator;

import org.springframework.util.AntPathMatcher;

/**
 * the tool class that using the customthreadexecutor which according to its requesturl, all functions are encapsulated
 * 
 *
 */
public class ThreadPoolGroupUtil {
	
	private static CustomThreadExecutor defaultExecutor = new CustomThreadExecutor();
	
	/**
	 * Custom pools start only when this flag and the parsed file's flag are both true.
	 */
	private static boolean enabled = false;
	
	private static final Log log = LogFactory.getLog( ThreadPoolGroupUtil.class );
	
	private static AntPathMatcher matcher = new AntPathMatcher();
	
	public static CustomThreadExecutor getDefaultExecutor() {
		return defaultExecutor;
	}
	
	public static void setDefaultExecutor(CustomThreadExecutor defaultExecutor) {
		ThreadPoolGroupUtil.defaultExecutor = defaultExecutor;
	}
	
	/**
	 * get properties that whether custom thread pool is enabled.
	 * @return
	 */
	public static boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * set whether the custom thread pool function is enabled.
	 * @param enabled
	 */
	public static void setEnabled(boolean enabled) {
		ThreadPoolGroupUtil.enabled = enabled;
	}
	
	/**
	 * create customthreadexecutor according to its properties.
	 * @throws Exception
	 */
	private void createCustomThreadPool() throws Exception {
		if(SaxReader.handler.getCteList() == null) {
			return;
		}
		Iterator<CustomThreadExecutor> executors = SaxReader.handler.getCteList().iterator();
		while (executors.hasNext()) {
			CustomThreadExecutor c = executors.next();
			c.createExecutor();
	    }
	}
	
	/**
	 * set customthreadexecutor of each CustomMap whose threadpoolname matches the executor's name
	 */
	private void linkMapsToExecutors() {
		if(SaxReader.handler.getCteList() == null || SaxReader.handler.getMapList() == null) {
			return;
		}
		try {
			Iterator<CustomThreadExecutor> executors = SaxReader.handler.getCteList().iterator();
			Iterator<CustomMap> maps = null;
			while(executors.hasNext()) {
				CustomThreadExecutor c = executors.next();
				// The map list is walked again for every executor, so each map gets the executor
				// with its pool name. If several executors share a name, the last one in the list
				// wins.
				maps = SaxReader.handler.getMapList().iterator();
				while(maps.hasNext()) {
					CustomMap cm = maps.next();
					// An entry with neither a pool name nor a url ends all linking, leaving every
					// later entry without an executor. An executor without a name, which
					// createExecutor skips, links to no map.
					if(cm.getThreadpoolname() == null && cm.getUrl() == null) {
						return;
					} else if(c.getName() == null) {
						break;
					} else if (cm.getThreadpoolname().equals(c.getName())) {
						cm.setCustomThreadExecutor(c);
					} 
				}
			}
		} catch(Exception e) {
			log.error("Please check thread pool or map in ThreadPoolGroup.xml!");
			// Only unchecked exceptions can arrive here, so rethrowing needs no throws clause.
			throw e;
		}
		
	}
	
	/**
	 * get the CustomThreadExecutor of the first CustomMap whose url matches the request url
	 * @param requestUrl
	 * @return
	 */
	public static CustomThreadExecutor getCustomThreadpool(String requestUrl) {
		if(SaxReader.handler.getMapList() == null) {
			return getDefaultExecutor();
		}
		try {
			for(int i = 0; i < SaxReader.handler.getMapList().size(); i ++) {
				// An entry with neither a pool name nor a url ends the search, and the default
				// executor is returned.
				if(SaxReader.handler.getMapList().get(i).getThreadpoolname() == null && SaxReader.handler.getMapList().get(i).getUrl() == null) {
					break;
				} else if (matcher.match(SaxReader.handler.getMapList().get(i).getUrl(), requestUrl)) {
					if(SaxReader.handler.getMapList().get(i).getCustomThreadExecutor() != null) {
						 return SaxReader.handler.getMapList().get(i).getCustomThreadExecutor();
					} else {
						// A matching entry with no linked executor is a configuration error. It
						// surfaces below as a RuntimeException.
						throw new Exception();
					}
				}
			}
		} catch(Exception e){
			log.error("Map error in ThreadPoolGroup.xml.");
			throw new RuntimeException("Please check map in ThreadPoolGroup.xml.");
		}
		return getDefaultExecutor();
	}
	
	/**
	 * find ThreadPoolGroup.xml and parse it,if it is enabled, then create and get customthreadexecutor
	 * @throws Exception
	 */
	public static void startThreadPoolGroup() throws Exception {
		try {
			SaxReader.parse();
			// When the file disables the feature, startup returns quietly whatever setEnabled was
			// given.
			if(SaxReader.handler.getEnabled() == false) {
				return;
			} else if(SaxReader.handler.getEnabled() == true && isEnabled() == true) {
				ThreadPoolGroupUtil util = new ThreadPoolGroupUtil();
				// Pools are created before they are linked, so maps receive executors that already
				// have pools.
				util.createCustomThreadPool();
				util.linkMapsToExecutors();
			} else {
				log.error("The custom thread pool function is not enabled.");
				throw new RuntimeException("Cannot use thread pool group with the custom thread pool function is not enabled.");
			}
		}
		catch(Exception e) {
			log.error("Please check if the attributes conform to the specificetion in ThreadPoolGroup.xml!");
			throw e;
		}
	}
}
