// Stand-in for the engine: its thread factory is Tomcat's TaskThreadFactory.
package com.pelletia.inforsuite.util.threads;

public class TaskThreadFactory extends org.apache.tomcat.util.threads.TaskThreadFactory {

	public TaskThreadFactory(String namePrefix, boolean daemon, int priority) {
		super(namePrefix, daemon, priority);
	}
}
