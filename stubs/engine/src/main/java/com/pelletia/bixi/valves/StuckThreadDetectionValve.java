// Stand-in for the engine: its stuck-thread valve is Tomcat's StuckThreadDetectionValve. Each
// stuck-thread notice that valve logs (the message, then its java.lang.Throwable stack as printed)
// is also appended to inforsuite-stuckthread/stucklog.<yyyy-MM-dd>.log under the working
// directory. The engine's thread-dump settings are only kept here; the stand-in takes no thread dumps.
package com.pelletia.bixi.valves;

import com.pelletia.bixi.Valve;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class StuckThreadDetectionValve extends org.apache.catalina.valves.StuckThreadDetectionValve implements Valve {

	/** Tomcat's valve logs through this logger; the field keeps it, and so the handler, alive. */
	private static final Logger NOTICES = Logger.getLogger(org.apache.catalina.valves.StuckThreadDetectionValve.class.getName());

	static {
		NOTICES.addHandler(new Handler() {

			@Override
			public synchronized void publish(LogRecord record) {
				// only the notice of a stuck thread carries the thread's stack
				if (record.getThrown() == null) {
					return;
				}
				File log = new File("inforsuite-stuckthread", "stucklog." + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
				log.getParentFile().mkdirs();
				try (PrintWriter out = new PrintWriter(new FileWriter(log, true))) {
					out.println(record.getMessage());
					record.getThrown().printStackTrace(out);
				}
				catch (IOException e) {
					reportError(null, e, 0);
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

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
