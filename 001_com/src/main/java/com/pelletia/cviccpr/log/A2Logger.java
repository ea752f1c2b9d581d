/*
 * Wraps a java.util.logging Logger behind debug, info and error, which map to FINE, INFO and
 * SEVERE.
 */
package com.pelletia.cviccpr.log;

import java.util.logging.Logger;

/**
 * 授权模块的日志工具，写入 java.util.logging
 */
public class A2Logger {

	private final Logger logger;

	private A2Logger(Logger logger) {
		this.logger = logger;
	}

	/*
	 * 名称为空时使用授权模块的包名
	 */
	public static A2Logger getLogger(String name) {
		// A null or blank name, such as the "" passed by FileUtil and the other helpers, falls
		// back to the package logger.
		if (name == null || "".equals(name.trim())) {
			name = "com.pelletia.cviccpr";
		}
		return new A2Logger(Logger.getLogger(name));
	}

	public void debug(String message) {
		logger.fine(message);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void error(String message) {
		logger.severe(message);
	}
}
