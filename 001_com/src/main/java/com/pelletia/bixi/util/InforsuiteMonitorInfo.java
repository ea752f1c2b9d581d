/*
 * Reports host, JVM thread and Hikari connection-pool figures on demand, and registers itself in
 * the modeler Registry as Inforsuite:type=MonitorInfo,name="info" at construction. Memory and CPU
 * figures come from the com.sun.management OperatingSystemMXBean. Thread counts and pool figures
 * are attributes read off the platform MBeanServer, and thread limits are constructor arguments.
 * Nothing is sampled in the background: each getter computes its value when called, caches it in
 * the matching public field and returns it. JMX lookup failures in the thread and pool getters
 * propagate to the caller.
 */
package com.pelletia.bixi.util;

import com.pelletia.inforsuite.util.modeler.Registry;
import com.pelletia.inforsuite.util.platform.ConfigAndRegisterService;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.Objects;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.reactive.context.ReactiveWebServerApplicationContext;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;

/**
 * @description：服务器监控信息属性类
 */
public class InforsuiteMonitorInfo {
    /**
     * Each field holds the value from its getter's last call and stays zero until then; only
     * maxThreads and minThreads are set up front.
     */
    public long totalPhysicalMemorySize;
    public long usagePhysicalMemorySize;
    public int daemonThreadCount;
    public int peakThreadCount;
    public int threadCount;
    public int maxThreads;
    public int minThreads;
    public double cpuPercent;
    public int cpuCores;
    public int dataSourceActiveConnections;
    public int dataSourceMaximumPoolSize;
    public int dataSourceMinimumIdle;
	@Autowired(required = false)
	ServletWebServerApplicationContext serverContext;
	@Autowired(required = false)
	ReactiveWebServerApplicationContext reactiveServerContext;

    /**
     * The thread limits are stored as given and never recomputed. Exceptions from building the
     * object name or from registering are only printed, so construction still completes.
     */
    public InforsuiteMonitorInfo(int maxThreads, int minThreads) {
        this.maxThreads = maxThreads;
        this.minThreads = minThreads;
        ObjectName objectName = null;
        try {
            objectName = new ObjectName("Inforsuite:type=MonitorInfo,name=\"info\"");
        } catch (MalformedObjectNameException e) {
            e.printStackTrace();
        }
        try {
            Objects.requireNonNull(Registry.getRegistry(null, null)).registerComponent(this, objectName, InforsuiteMonitorInfo.class.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*
     * 系统的总物理内存（MB）
     */
    public long getTotalPhysicalMemorySize() {
        // The cast needs the platform bean to implement the com.sun.management interface;
        // otherwise it throws ClassCastException.
        OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // Bytes are divided by 1,048,576 with truncation, e.g. 17,179,869,184 bytes gives 16384
        // MB.
        totalPhysicalMemorySize = osBean.getTotalPhysicalMemorySize() / (1024 * 1024L);
        return totalPhysicalMemorySize;
    }

    /*
     * 系统使用的物理内存（MB）
     */
    public long getUsagePhysicalMemorySize() {
        OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // Used memory is total minus free, e.g. 8,589,934,592 total minus 3,221,225,472 free is
        // 5,368,709,120 bytes, or 5120 MB after the division below.
        long usedSize = osBean.getTotalPhysicalMemorySize() - osBean.getFreePhysicalMemorySize();
        usagePhysicalMemorySize = usedSize / (1024 * 1024L);
        return usagePhysicalMemorySize;
    }

    /*
     * 当前系统后台线程数
     */
    public int getDaemonThreadCount()
            throws MalformedObjectNameException, ReflectionException, AttributeNotFoundException, InstanceNotFoundException, MBeanException {
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        ObjectName threadObjName = new ObjectName("java.lang:type=Threading");
        // The attribute is read as an Object and parsed through its text, so any numeric type is
        // accepted as long as the value fits in int; a larger one throws NumberFormatException.
        daemonThreadCount = Integer.parseInt(mBeanServer.getAttribute(threadObjName, "DaemonThreadCount").toString());
        return daemonThreadCount;
    }


    /*
     * 当前系统运行线程峰值
     */
    public int getPeakThreadCount() throws MalformedObjectNameException, ReflectionException, AttributeNotFoundException, InstanceNotFoundException, MBeanException {
        // Peak is the highest live thread count since JVM start or since the threading bean's peak
        // was last reset.
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        ObjectName threadObjName = new ObjectName("java.lang:type=Threading");
        peakThreadCount = Integer.parseInt(mBeanServer.getAttribute(threadObjName, "PeakThreadCount").toString());
        return peakThreadCount;
    }

    /*
     * 当前系统运行线程
     */
    public int getThreadCount() throws MalformedObjectNameException, ReflectionException, AttributeNotFoundException, InstanceNotFoundException, MBeanException {
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        ObjectName threadObjName = new ObjectName("java.lang:type=Threading");
        threadCount = Integer.parseInt(mBeanServer.getAttribute(threadObjName, "ThreadCount").toString());
        return threadCount;
    }

    /*
     * 最大线程数
     */
    public int getMaxThreads() {
        return maxThreads;
    }

    /*
     * 最小线程数
     */
    public int getMinThreads() {
        return minThreads;
    }

    /*
     * CPU使用率
     */
    public double getCpuPercent() {
        OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // getSystemCpuLoad yields a fraction from 0.0 to 1.0, e.g. 0.25 becomes 25.0; when the
        // load is unavailable it is negative, and the result stays negative.
        cpuPercent = osBean.getSystemCpuLoad() * 100;
        return cpuPercent;
    }

    /*
     * CPU 核数
     */
    public int getCpuCores() {
        // Counts processors available to the JVM, which may be fewer than the machine has and can
        // change between calls.
        cpuCores = Runtime.getRuntime().availableProcessors();
        return cpuCores;
    }

    /*
     * 当前系统激活的数据源连接
     */
    public int getDataSourceActiveConnections()
            throws MalformedObjectNameException, ReflectionException, AttributeNotFoundException, InstanceNotFoundException, MBeanException {
    	// The pool name defaults to HikariPool-1 and is replaced by
    	// spring.datasource.hikari.pool-name when that property is set in the shared environment.
    	String poolName = "HikariPool-1";
    	if((ConfigAndRegisterService.environment.getProperty("spring.datasource.hikari.pool-name")!=null)) {
    		poolName = ConfigAndRegisterService.environment.getProperty("spring.datasource.hikari.pool-name");
    	}
    
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        // Active connections come from the Pool (name) bean; if no MBean is registered under that
        // name, getAttribute throws InstanceNotFoundException to the caller.
        ObjectName hikariPoolStatus = new ObjectName("com.zaxxer.hikari:type=Pool (" + poolName + ")");
        dataSourceActiveConnections = Integer
                .parseInt(mBeanServer.getAttribute(hikariPoolStatus, "ActiveConnections").toString());
        return dataSourceActiveConnections;
    }

    /**
     * 获取连接池配置的最大连接数
     */
    public int getDataSourceMaximumPoolSize()
            throws MalformedObjectNameException, ReflectionException, AttributeNotFoundException, InstanceNotFoundException, MBeanException {
       String poolName ="HikariPool-1";
    	if((ConfigAndRegisterService.environment.getProperty("spring.datasource.hikari.pool-name")!=null)) {
    		poolName = ConfigAndRegisterService.environment.getProperty("spring.datasource.hikari.pool-name");
    	}
    	MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        // Configured limits come from the PoolConfig (name) bean rather than the live Pool bean,
        // e.g. pool name orders gives com.zaxxer.hikari:type=PoolConfig (orders).
        ObjectName hikariDataSource = new ObjectName(
                "com.zaxxer.hikari:type=PoolConfig (" + poolName + ")");
        dataSourceMaximumPoolSize = Integer
                .parseInt(mBeanServer.getAttribute(hikariDataSource, "MaximumPoolSize").toString());
        return dataSourceMaximumPoolSize;
    }

    /**
     * 获取连接池配置的最小空闲连接数
     */
    public int getDataSourceMinimumIdle()
            throws MalformedObjectNameException, ReflectionException, AttributeNotFoundException, InstanceNotFoundException, MBeanException {
    	String poolName ="HikariPool-1";
    	if((ConfigAndRegisterService.environment.getProperty("spring.datasource.hikari.pool-name")!=null)) {
    		poolName = ConfigAndRegisterService.environment.getProperty("spring.datasource.hikari.pool-name");
    	}
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        ObjectName hikariDataSource = new ObjectName(
                "com.zaxxer.hikari:type=PoolConfig (" + poolName + ")");
        // Uses the same pool name lookup and PoolConfig bean as getDataSourceMaximumPoolSize,
        // reading MinimumIdle instead.
        dataSourceMinimumIdle = Integer
                .parseInt(mBeanServer.getAttribute(hikariDataSource, "MinimumIdle").toString());
        return dataSourceMinimumIdle;
    }


}
