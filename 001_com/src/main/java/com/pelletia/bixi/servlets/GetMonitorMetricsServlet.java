/*
 * Serves a JSON snapshot of host and JVM metrics, but only to callers whose token header decrypts,
 * with the configured access key, to this instance's name. After the check, doGet gathers CPU
 * load, physical memory, thread counts, the limits pushed in through setThreadProperties, Hikari
 * pool figures, disk space summed over all file-system roots, and the VM name and spec version. It
 * writes them line by line into a StringBuilder. A failure outside the Hikari block clears the
 * buffer and answers 500.
 */
package com.pelletia.bixi.servlets;

import com.pelletia.inforsuite.util.platform.AESUtil;
import com.pelletia.inforsuite.util.platform.ConfigAndRegisterService;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.text.DecimalFormat;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetMonitorMetricsServlet extends HttpServlet {

    /**
     * Static, so shared by every instance of the servlet; both stay 0 until setThreadProperties is
     * called.
     */
    private static int maxThread;
    private static int minSpareThread;

    public static void setThreadProperties(int maxThread, int minSpareThread) {
        GetMonitorMetricsServlet.maxThread = maxThread;
        GetMonitorMetricsServlet.minSpareThread = minSpareThread;
    }

    @Override
    public void init() throws ServletException {
        super.init();
    }

    /**
     * 获取并发布Infosuite的metrics(Json格式)
     *
     * @param request
     * @param response
     * @throws ServletException
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        super.service(request, response);
    }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        //对请求header中的token加密参数进行解密，并验证token是否正确
        String token = request.getHeader("token");
        // decryptError is the marker that means the token could not be decrypted; both rejection
        // paths write the same text with the default status and no JSON content type.
        String validateString = AESUtil.decrypt(token, ConfigAndRegisterService.accessKey);
        if (validateString.equals("decryptError")) {
            try {
                response.getWriter().println("token is error!");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }
        // The decrypted text must equal the instance name exactly, including case.
        if (!validateString.equals(ConfigAndRegisterService.getInstanceName())) {
            try {
                response.getWriter().println("token is error!");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }
        StringBuilder jsonData = new StringBuilder();
        try {
            RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            ObjectName threadObjName = new ObjectName("java.lang:type=Threading");
            // Used unless the spring property is set; the name is spliced into the Hikari MBean
            // names below.
            String poolName = "HikariPool-1";
            if (ConfigAndRegisterService.environment.getProperty("spring.datasource.hikari.pool-name") != null) {
                poolName = ConfigAndRegisterService.environment.getProperty("spring.datasource.hikari.pool-name");
            }
            ObjectName osObjName = new ObjectName("java.lang:type=OperatingSystem");
            // 获取cpu使用率
            double processCpu = (double) mBeanServer.getAttribute(osObjName, "ProcessCpuLoad");
            double systemCpu = (double) mBeanServer.getAttribute(osObjName, "SystemCpuLoad");
            // 获取物理内存大小、剩余内存大小、CPU核数等
            long totalPhysicalMemorySize = (long) mBeanServer.getAttribute(osObjName, "TotalPhysicalMemorySize");
            long freePhysicalMemorySize = (long) mBeanServer.getAttribute(osObjName, "FreePhysicalMemorySize");
            long usagePhysicalMemorySize = totalPhysicalMemorySize - freePhysicalMemorySize;
            double processCpuLoad = processCpu * 100;
            double systemCpuLoad = systemCpu * 100;
            // #.## keeps at most two decimals and drops trailing zeros: 0.1234*100 prints 12.34,
            // and 0.5*100 prints 50.
            DecimalFormat df = new DecimalFormat("#.##");
            String processCpuUsage = df.format(processCpuLoad);
            String systemCpuUsage = df.format(systemCpuLoad);
            int cores = Runtime.getRuntime().availableProcessors();

            jsonData.append("{\n");
            // Bytes become whole MiB by truncating division: 17,179,869,184 bytes gives 16384.
            jsonData.append("\"totalPhysicalMemorySize\":" + "\"" + totalPhysicalMemorySize / 1024 / 1024 + "\"" + ",\n");
            jsonData.append("\"usagePhysicalMemorySize\":" + "\"" + usagePhysicalMemorySize / 1024 / 1024 + "\"" + ",\n");
            jsonData.append("\"processCpuUsage\":" + "\"" + processCpuUsage + "\"" + ",\n");
            jsonData.append("\"systemCpuUsage\":" + "\"" + systemCpuUsage + "\"" + ",\n");
            // This is the load expressed as cores in use: 25% on 8 cores gives 25*8*0.01 = 2.0. It
            // is not run through df, so it can carry long floating-point tails.
            jsonData.append("\"processCpuUsageCores\":" + "\"" + (processCpuLoad * cores * 0.01) + "\"" + ",\n");
            jsonData.append("\"systemCpuUsageCores\":" + "\"" + (systemCpuLoad * cores * 0.01) + "\"" + ",\n");
            jsonData.append("\"CPUCores\":" + "\"" + cores + "\",\n");
            jsonData.append("\"DaemonThreadCount\":" + "\""
                    + mBeanServer.getAttribute(threadObjName, "DaemonThreadCount") + "\""
                    + ",\n");
            jsonData.append("\"PeakThreadCount\":" + "\""
                    + mBeanServer.getAttribute(threadObjName, "PeakThreadCount")
                    + "\""
                    + ",\n");
            jsonData.append("\"ThreadCount\":" + "\"" + mBeanServer.getAttribute(threadObjName, "ThreadCount")
                    + "\""
                    + ",\n");
            jsonData.append("\"maxThreads\":" + "\"" + maxThread + "\",\n");
            jsonData.append("\"minThreads\":" + "\"" + minSpareThread + "\",\n");
            // Pool supplies the live count and PoolConfig the sizes. Any failure here, such as no
            // MBean for that pool name, is swallowed; fields appended before the failure stay and
            // the rest are omitted.
            try {
                ObjectName hikariPoolStatus = new ObjectName("com.zaxxer.hikari:type=Pool (" + poolName + ")");
                ObjectName hikariDataSource = new ObjectName("com.zaxxer.hikari:type=PoolConfig (" + poolName + ")");
                jsonData.append("\"DataSourceActiveConnections\":" + "\"" +
                        mBeanServer.getAttribute(hikariPoolStatus, "ActiveConnections") + "\"" + ",\n");
                jsonData.append("\"DataSourceMaximumPoolSize\":" + "\"" +
                        mBeanServer.getAttribute(hikariDataSource, "MaximumPoolSize") + "\"" + ",\n");
                jsonData.append("\"DataSourceMinimumIdle\":" + "\"" +
                        mBeanServer.getAttribute(hikariDataSource, "MinimumIdle") + "\"" + ",\n");
                jsonData.append("\"DataSourceType\":" + "\"Hikari\",\n");
            } catch (Exception e) {
            }
            //获取硬盘使用率：总空间和已使用空间
            File[] disks = File.listRoots();
            long totalSpace = 0L;
            long usableSpace = 0L;
            // Space is summed over all roots, so the figures describe every mounted root together
            // rather than a single disk.
            for (File root : disks) {
                totalSpace += root.getTotalSpace();
                usableSpace += root.getUsableSpace();
            }
            long usedSpace = totalSpace - usableSpace;
            float useRate = 0;
            // This guards the division when no root reports any space. For example, 500 GiB total
            // and 200 GiB usable gives 300 used and a rate of 60.
            if (totalSpace == 0L) {
                useRate = 0;
            } else {
                useRate = (float) (usedSpace * 1.0 / totalSpace * 100);
            }
            // Bytes become whole GiB, truncated, so under 1 GiB prints 0.
            jsonData.append("\"DiskTotalSpace\":" + "\"" + totalSpace / 1024 / 1024 / 1024 + "\"" + ",\n");
            jsonData.append("\"DiskUsedSpace\":" + "\"" + usedSpace / 1024 / 1024 / 1024 + "\"" + ",\n");
            jsonData.append("\"DiskUseRate\":" + "\"" + df.format(useRate) + "\"" + ",\n");

            jsonData.append("\"vmName\":" + "\"" + runtimeMXBean.getVmName() + "\"" + ",\n");
            // The last field has no trailing comma, so the closing brace yields well-formed JSON.
            jsonData.append("\"specVersion\":" + "\"" + runtimeMXBean.getSpecVersion() + "\"\n");
            jsonData.append("}");
        } catch (Exception e) {
            e.printStackTrace();
            // no partial JSON: the failure is the reply
            jsonData.setLength(0);
            // The status is set before the writer is used, so the 500 is still sent; the body
            // printed below is then just a line break.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        // Applies to both the success and the failure reply.
        response.setContentType("application/json");
        try {
            response.getWriter().println(jsonData);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        this.doGet(request, response);
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
