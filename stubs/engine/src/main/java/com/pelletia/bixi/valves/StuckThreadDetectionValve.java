// Stand-in for the engine: its stuck-thread valve is Tomcat's StuckThreadDetectionValve. The
// engine's thread-dump settings are only kept here; the stand-in takes no thread dumps.
package com.pelletia.bixi.valves;

import com.pelletia.bixi.Valve;

public class StuckThreadDetectionValve extends org.apache.catalina.valves.StuckThreadDetectionValve implements Valve {

	private int maxThread;

	private String threadDumpPath;

	private int threadDumpThreshold;

	private int threadDumpIntervals;

	public void setMaxThread(int maxThread) {
		this.maxThread = maxThread;
	}

	public void setThreadDumpPath(String threadDumpPath) {
		this.threadDumpPath = threadDumpPath;
	}

	public void setThreadDumpThreshold(int threadDumpThreshold) {
		this.threadDumpThreshold = threadDumpThreshold;
	}

	public void setThreadDumpIntervals(int threadDumpIntervals) {
		this.threadDumpIntervals = threadDumpIntervals;
	}
}
