/*
 * Holds settings for one named thread pool and builds a ThreadPoolExecutor from them on request.
 * createExecutor checks the name and priority, then wires a TaskQueue bounded by maxQueueSize, a
 * TaskThreadFactory and the executor to each other. execute hands each task to that executor, so
 * createExecutor (or setExecutor) must run before the first execute call.
 */
package com.pelletia.inforsuite.util.threadpoolGroup;

import com.pelletia.bixi.kernel.StandardThreadExecutor;
import com.pelletia.inforsuite.log.logging.Log;
import com.pelletia.inforsuite.log.logging.LogFactory;
import com.pelletia.inforsuite.util.threads.Constants;
import com.pelletia.inforsuite.util.threads.TaskQueue;
import com.pelletia.inforsuite.util.threads.TaskThreadFactory;
import com.pelletia.inforsuite.util.threads.ThreadPoolExecutor;

import java.util.concurrent.TimeUnit;

/**
 * the user's customthreadexecutor that contains its properties
 *
 *
 */
public class CustomThreadExecutor extends StandardThreadExecutor {

	protected int threadPriority;

	/**
	 * Defaults to true, so pool threads do not keep the JVM running on their own.
	 */
	protected boolean daemon = true;

	protected int maxThreads;

	protected int minSpareThreads;

	/**
	 * Milliseconds, matching the TimeUnit passed at executor creation; 60000 lets a spare thread
	 * sit idle one minute.
	 */
	protected int maxIdleTime = 60000;
	
	protected ThreadPoolExecutor executor = null;

	protected String name;
	
	/**
	 * Integer.MAX_VALUE leaves the task queue bounded only by memory unless a smaller size is set.
	 */
	protected int maxQueueSize = Integer.MAX_VALUE;
	
	private TaskQueue taskqueue = null;
	
	private static final Log log = LogFactory.getLog( CustomThreadExecutor.class );

	@Override
	public int getThreadPriority() {
		return threadPriority;
	}

	@Override
	public void setThreadPriority(int threadPriority) {
		this.threadPriority = threadPriority;
	}

	@Override
	public int getMaxThreads() {
		return maxThreads;
	}

	@Override
	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	@Override
	public int getMinSpareThreads() {
		return minSpareThreads;
	}

	@Override
	public void setMinSpareThreads(int minSpareThreads) {
		this.minSpareThreads = minSpareThreads;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int getMaxQueueSize() {
		return maxQueueSize;
	}

	@Override
	public void setMaxQueueSize(int maxQueueSize) {
		this.maxQueueSize = maxQueueSize;
	}

	@Override
	public String getNamePrefix(){
		 // Derived from name rather than namePrefix, e.g. name "io" gives thread prefix "io--".
		 return name+"--";
	}
	
	@Override
	public void setNamePrefix(String namePrefix){
		 this.namePrefix = namePrefix;
	}
	
	public ThreadPoolExecutor getExecutor() {
		return executor;
	}

	public void setExecutor(ThreadPoolExecutor executor) {
		this.executor = executor;
	}

    @Override
    public void execute(Runnable command) {
        // Still null if createExecutor returned early because nothing was configured.
        if( executor != null ) {
        	executor.execute(command);
        } else {
            throw new IllegalStateException(
                    sm.getString("customThreadExecutor.notStarted"));
        }
    }

	/**
	 * check the customthreadexecutor properties and check to createExecutor according to properties
	 * @throws Exception
	 */
    public void createExecutor() throws Exception {
    	try{
    		// With priority, both thread counts zero and no name, the pool counts as unconfigured
    		// and no executor is built; a priority of 5 with no name instead fails just below.
    		if ((getThreadPriority() != 0) || (getMinSpareThreads() != 0) || (getMaxThreads() != 0)  || (getName() != null)) {
    			if(getName() == null) {
    				throw new RuntimeException("Name cannot be null in ThreadPoolGroup.xml!");
    			} else {
    				// A named pool left at priority 0 fails here, since the accepted range is 1 to
    				// 10.
    				if (!(getThreadPriority() >= Thread.MIN_PRIORITY && getThreadPriority() <= Thread.MAX_PRIORITY)) {
    					throw new RuntimeException("ThreadPriority must be 1 to 10!");
    				} else {
    					// The queue must exist for the executor's constructor, and setParent can
    					// only link it back once the executor exists.
    					taskqueue = new TaskQueue(getMaxQueueSize());
				        TaskThreadFactory tf = new TaskThreadFactory(getNamePrefix(), daemon, getThreadPriority());
				        executor = new ThreadPoolExecutor(getMinSpareThreads(), getMaxThreads(), maxIdleTime, TimeUnit.MILLISECONDS, taskqueue, tf);
				        executor.setThreadRenewalDelay(Constants.DEFAULT_THREAD_RENEWAL_DELAY);
				        taskqueue.setParent(executor);
    				}
    			}
    		}
    	} catch(IllegalArgumentException e) {
    		// Only IllegalArgumentException is logged here; the RuntimeExceptions thrown above
    		// pass out unlogged.
    		log.error("Cannot create custom thread pool,please check thread pool in ThreadPoolGroup.xml.");
    		throw e;
    	}
       
    }

}
