// Stand-in for the engine: its log factory hands out Tomcat juli logs.
package com.pelletia.inforsuite.log.logging;

public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> clazz) {
		return new JuliLog(org.apache.juli.logging.LogFactory.getLog(clazz));
	}

	private static final class JuliLog implements Log {

		private final org.apache.juli.logging.Log log;

		JuliLog(org.apache.juli.logging.Log log) {
			this.log = log;
		}

		@Override
		public boolean isDebugEnabled() {
			return log.isDebugEnabled();
		}

		@Override
		public boolean isErrorEnabled() {
			return log.isErrorEnabled();
		}

		@Override
		public boolean isFatalEnabled() {
			return log.isFatalEnabled();
		}

		@Override
		public boolean isInfoEnabled() {
			return log.isInfoEnabled();
		}

		@Override
		public boolean isTraceEnabled() {
			return log.isTraceEnabled();
		}

		@Override
		public boolean isWarnEnabled() {
			return log.isWarnEnabled();
		}

		@Override
		public void trace(Object message) {
			log.trace(message);
		}

		@Override
		public void trace(Object message, Throwable t) {
			log.trace(message, t);
		}

		@Override
		public void debug(Object message) {
			log.debug(message);
		}

		@Override
		public void debug(Object message, Throwable t) {
			log.debug(message, t);
		}

		@Override
		public void info(Object message) {
			log.info(message);
		}

		@Override
		public void info(Object message, Throwable t) {
			log.info(message, t);
		}

		@Override
		public void warn(Object message) {
			log.warn(message);
		}

		@Override
		public void warn(Object message, Throwable t) {
			log.warn(message, t);
		}

		@Override
		public void error(Object message) {
			log.error(message);
		}

		@Override
		public void error(Object message, Throwable t) {
			log.error(message, t);
		}

		@Override
		public void fatal(Object message) {
			log.fatal(message);
		}

		@Override
		public void fatal(Object message, Throwable t) {
			log.fatal(message, t);
		}
	}
}
