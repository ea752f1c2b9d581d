// Stand-in for the engine: its executor queue is Tomcat's TaskQueue.
package com.pelletia.inforsuite.util.threads;

public class TaskQueue extends org.apache.tomcat.util.threads.TaskQueue {

	private static final long serialVersionUID = 1L;

	public TaskQueue() {
		super();
	}

	public TaskQueue(int capacity) {
		super(capacity);
	}
}
