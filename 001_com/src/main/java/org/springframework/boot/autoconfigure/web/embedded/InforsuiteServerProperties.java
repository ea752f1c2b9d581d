/*
 * Binds the server's "inforsuite" settings into a mutable bean with defaults; the threads,
 * accesslog and mbeanregistry groups are final and created eagerly, so their getters never return
 * null and binding fills them in place. InforsuiteWebServerFactoryCustomizer reads it: thread
 * limits and the three connection Integers go to each AbstractProtocol handler, accesslog becomes
 * an AccessLogValve when enabled, and the remaining values reach the factory or static setters of
 * other classes. Boxed Integer fields stay null when unset, which the customizer treats as keeping
 * the engine's own defaults.
 */
package org.springframework.boot.autoconfigure.web.embedded;

import java.util.Locale;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Inforsuite嵌入式服务器的配置项，前缀为"inforsuite"
 */
@ConfigurationProperties(prefix = "inforsuite")
public class InforsuiteServerProperties {

	/** 授权文件所在目录 */
	private String licensePath;

	/** 中央监控服务器地址(host:port)，为空时不注册监控servlet */
	private String centralServer;

	/**
	 * Copied to the factory through setEnableJvmInfo; off by default.
	 */
	private boolean enableJvmInfo = false;

	/**
	 * Copied to the factory through setEnableLicenseInfo; off by default.
	 */
	private boolean enableLicenseInfo = false;

	/** 授权信息中是否显示服务器版本 */
	private boolean showVersion = false;

	private boolean enableNio2 = false;

	private boolean classloadConflict = false;

	private boolean enableSlowRequest = false;

	/** 慢请求阈值(毫秒) */
	private int slowRequestThreshold = 5000;

	private boolean enableStuckThread = false;

	/** 卡住线程阈值(秒) */
	private int stuckthreadThreshold = 600;

	/** 中断卡住线程的阈值(秒)，0以下不中断 */
	private int stuckthreadInterruptthreadthreshold = -1;

	private String threadDumpPath;

	/** 触发线程转储的CPU使用率(%) */
	private int threadDumpCpuThreshold = 90;

	/** 两次线程转储的间隔(秒) */
	private int threadDumpIntervals = 60;

	/**
	 * Separate from jspPrecompilePath: the customizer publishes that path whether or not this flag
	 * is set.
	 */
	private boolean jspPrecompile = false;

	/** 预编译的JSP目录，以"/"结尾 */
	private String jspPrecompilePath = "/";

	/**
	 * The customizer passes the whole properties object, this flag and auditLogPath included, to
	 * EmVerifyUtil.setIsCreate.
	 */
	private boolean createAuditLog = false;

	private String auditLogPath;

	/**
	 * Empty string rather than null by default, so ConfigAndRegisterService.setAppName receives ""
	 * when the setting is absent.
	 */
	private String applicationName = "";

	/**
	 * Likewise, an absent setting gives ConfigAndRegisterService.setServiceName an empty string.
	 */
	private String serviceName = "";

	/**
	 * Read for every AbstractProtocol handler and also published to GetMonitorMetricsServlet, so
	 * both get the same max and minSpare.
	 */
	private final Threads threads = new Threads();

	/** 连接超时(毫秒) */
	private Integer connectionTimeout;

	/**
	 * Null means unset: the customizer then skips setMaxConnections and the engine keeps its
	 * default.
	 */
	private Integer maxConnections;

	/**
	 * Same rule as maxConnections: only a non-null value reaches setAcceptCount.
	 */
	private Integer acceptCount;

	/**
	 * Its enabled flag decides whether an AccessLogValve is added to the engine at all.
	 */
	private final Accesslog accesslog = new Accesslog();

	private final Mbeanregistry mbeanregistry = new Mbeanregistry();

	public String getLicensePath() {
		return licensePath;
	}

	public void setLicensePath(String licensePath) {
		this.licensePath = licensePath;
	}

	public String getCentralServer() {
		return centralServer;
	}

	public void setCentralServer(String centralServer) {
		this.centralServer = centralServer;
	}

	public boolean isEnableJvmInfo() {
		return enableJvmInfo;
	}

	public void setEnableJvmInfo(boolean enableJvmInfo) {
		this.enableJvmInfo = enableJvmInfo;
	}

	public boolean isEnableLicenseInfo() {
		return enableLicenseInfo;
	}

	public void setEnableLicenseInfo(boolean enableLicenseInfo) {
		this.enableLicenseInfo = enableLicenseInfo;
	}

	public boolean isShowVersion() {
		return showVersion;
	}

	public void setShowVersion(boolean showVersion) {
		this.showVersion = showVersion;
	}

	public boolean isEnableNio2() {
		return enableNio2;
	}

	public void setEnableNio2(boolean enableNio2) {
		this.enableNio2 = enableNio2;
	}

	public boolean isClassloadConflict() {
		return classloadConflict;
	}

	public void setClassloadConflict(boolean classloadConflict) {
		this.classloadConflict = classloadConflict;
	}

	public boolean isEnableSlowRequest() {
		return enableSlowRequest;
	}

	public void setEnableSlowRequest(boolean enableSlowRequest) {
		this.enableSlowRequest = enableSlowRequest;
	}

	public int getSlowRequestThreshold() {
		return slowRequestThreshold;
	}

	public void setSlowRequestThreshold(int slowRequestThreshold) {
		this.slowRequestThreshold = slowRequestThreshold;
	}

	public boolean isEnableStuckThread() {
		return enableStuckThread;
	}

	public void setEnableStuckThread(boolean enableStuckThread) {
		this.enableStuckThread = enableStuckThread;
	}

	public int getStuckthreadThreshold() {
		return stuckthreadThreshold;
	}

	public void setStuckthreadThreshold(int stuckthreadThreshold) {
		this.stuckthreadThreshold = stuckthreadThreshold;
	}

	public int getStuckthreadInterruptthreadthreshold() {
		return stuckthreadInterruptthreadthreshold;
	}

	public void setStuckthreadInterruptthreadthreshold(int stuckthreadInterruptthreadthreshold) {
		this.stuckthreadInterruptthreadthreshold = stuckthreadInterruptthreadthreshold;
	}

	public String getThreadDumpPath() {
		return threadDumpPath;
	}

	public void setThreadDumpPath(String threadDumpPath) {
		this.threadDumpPath = threadDumpPath;
	}

	public int getThreadDumpCpuThreshold() {
		return threadDumpCpuThreshold;
	}

	public void setThreadDumpCpuThreshold(int threadDumpCpuThreshold) {
		this.threadDumpCpuThreshold = threadDumpCpuThreshold;
	}

	public int getThreadDumpIntervals() {
		return threadDumpIntervals;
	}

	public void setThreadDumpIntervals(int threadDumpIntervals) {
		this.threadDumpIntervals = threadDumpIntervals;
	}

	public boolean isJspPrecompile() {
		return jspPrecompile;
	}

	public void setJspPrecompile(boolean jspPrecompile) {
		this.jspPrecompile = jspPrecompile;
	}

	public String getJspPrecompilePath() {
		return jspPrecompilePath;
	}

	public void setJspPrecompilePath(String jspPrecompilePath) {
		this.jspPrecompilePath = jspPrecompilePath;
	}

	public boolean isCreateAuditLog() {
		return createAuditLog;
	}

	public void setCreateAuditLog(boolean createAuditLog) {
		this.createAuditLog = createAuditLog;
	}

	public String getAuditLogPath() {
		return auditLogPath;
	}

	public void setAuditLogPath(String auditLogPath) {
		this.auditLogPath = auditLogPath;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * No setter: binding and callers change this same Threads instance in place, and the
	 * customizer reads it on each customize call.
	 */
	public Threads getThreads() {
		return threads;
	}

	public Integer getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(Integer connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public Integer getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(Integer maxConnections) {
		this.maxConnections = maxConnections;
	}

	public Integer getAcceptCount() {
		return acceptCount;
	}

	public void setAcceptCount(Integer acceptCount) {
		this.acceptCount = acceptCount;
	}

	/**
	 * Returns the same Accesslog instance each time; there is no setter to replace it.
	 */
	public Accesslog getAccesslog() {
		return accesslog;
	}

	public Mbeanregistry getMbeanregistry() {
		return mbeanregistry;
	}

	/**
	 * 工作线程池
	 */
	public static class Threads {

		/**
		 * Default 200, applied by the customizer as each protocol's max threads and sent to
		 * GetMonitorMetricsServlet.
		 */
		private int max = 200;

		/**
		 * Default 10, applied as each protocol's minimum spare threads.
		 */
		private int minSpare = 10;

		public int getMax() {
			return max;
		}

		public void setMax(int max) {
			this.max = max;
		}

		public int getMinSpare() {
			return minSpare;
		}

		public void setMinSpare(int minSpare) {
			this.minSpare = minSpare;
		}
	}

	/**
	 * 引擎MBean注册
	 */
	public static class Mbeanregistry {

		private boolean enabled = false;

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}

	/**
	 * 访问日志valve的配置
	 */
	public static class Accesslog {

		/**
		 * Off by default; while false the customizer builds no valve, so none of the other
		 * Accesslog fields are read there.
		 */
		private boolean enabled = false;

		/** 请求属性存在时才记录 */
		private String conditionIf;

		/** 请求属性存在时不记录 */
		private String conditionUnless;

		private String pattern = "common";

		/**
		 * Directory, prefix and suffix go unchanged to the valve's setters of the same names.
		 */
		private String directory = "logs";

		private String prefix = "access_log";

		private String suffix = ".log";

		/**
		 * Null by default and passed to setEncoding even when null.
		 */
		private String encoding;

		/**
		 * Captured from the JVM default locale when the Accesslog object is created, in
		 * Locale.toString form, e.g. "en_US" for Locale.US; a later change of the default locale
		 * does not alter it.
		 */
		private String locale = Locale.getDefault().toString();

		/** 日志文件被外部删除或改名时重新创建 */
		private boolean checkExists = false;

		/**
		 * The one field whose valve setter has another name: it goes to setRotatable.
		 */
		private boolean rotate = true;

		/** 轮转时才在文件名中加日期 */
		private boolean renameOnRotate = false;

		/** 日志保留天数，-1为永久保留 */
		private int maxDays = -1;

		/**
		 * Starts with a dot and is handed to setFileDateFormat as is.
		 */
		private String fileDateFormat = ".yyyy-MM-dd";

		private boolean ipv6Canonical = false;

		private boolean requestAttributesEnabled = false;

		/**
		 * On by default and copied to setBuffered.
		 */
		private boolean buffered = true;

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public String getConditionIf() {
			return conditionIf;
		}

		public void setConditionIf(String conditionIf) {
			this.conditionIf = conditionIf;
		}

		public String getConditionUnless() {
			return conditionUnless;
		}

		public void setConditionUnless(String conditionUnless) {
			this.conditionUnless = conditionUnless;
		}

		public String getPattern() {
			return pattern;
		}

		public void setPattern(String pattern) {
			this.pattern = pattern;
		}

		public String getDirectory() {
			return directory;
		}

		public void setDirectory(String directory) {
			this.directory = directory;
		}

		public String getPrefix() {
			return prefix;
		}

		public void setPrefix(String prefix) {
			this.prefix = prefix;
		}

		public String getSuffix() {
			return suffix;
		}

		public void setSuffix(String suffix) {
			this.suffix = suffix;
		}

		public String getEncoding() {
			return encoding;
		}

		public void setEncoding(String encoding) {
			this.encoding = encoding;
		}

		public String getLocale() {
			return locale;
		}

		public void setLocale(String locale) {
			this.locale = locale;
		}

		public boolean isCheckExists() {
			return checkExists;
		}

		public void setCheckExists(boolean checkExists) {
			this.checkExists = checkExists;
		}

		public boolean isRotate() {
			return rotate;
		}

		public void setRotate(boolean rotate) {
			this.rotate = rotate;
		}

		public boolean isRenameOnRotate() {
			return renameOnRotate;
		}

		public void setRenameOnRotate(boolean renameOnRotate) {
			this.renameOnRotate = renameOnRotate;
		}

		public int getMaxDays() {
			return maxDays;
		}

		public void setMaxDays(int maxDays) {
			this.maxDays = maxDays;
		}

		public String getFileDateFormat() {
			return fileDateFormat;
		}

		public void setFileDateFormat(String fileDateFormat) {
			this.fileDateFormat = fileDateFormat;
		}

		public boolean isIpv6Canonical() {
			return ipv6Canonical;
		}

		public void setIpv6Canonical(boolean ipv6Canonical) {
			this.ipv6Canonical = ipv6Canonical;
		}

		public boolean isRequestAttributesEnabled() {
			return requestAttributesEnabled;
		}

		public void setRequestAttributesEnabled(boolean requestAttributesEnabled) {
			this.requestAttributesEnabled = requestAttributesEnabled;
		}

		public boolean isBuffered() {
			return buffered;
		}

		public void setBuffered(boolean buffered) {
			this.buffered = buffered;
		}
	}
}
