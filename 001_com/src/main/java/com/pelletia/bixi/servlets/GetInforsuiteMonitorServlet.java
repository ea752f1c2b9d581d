/*
 * Serves a one-line JSON snapshot of the JVM: heap and non-heap memory from the platform Memory
 * MBean, physical memory from the OperatingSystem MBean, Hikari data-source settings when that
 * MBean is registered, and thread counts from the Threading MBean. doGet reads each attribute
 * through the platform MBean server. It pulls the numbers out of the memory-usage text with
 * getValueFromCompositeData and concatenates everything into one string whose values are all
 * quoted. createNewFile builds a timestamped log file under inforsuite-JVMInfo, prunes files there
 * older than 30 days, and is the only writer of the formatter and dateStamp fields.
 */
package com.pelletia.bixi.servlets;

import com.pelletia.inforsuite.log.logging.Log;
import com.pelletia.inforsuite.log.logging.LogFactory;
import com.pelletia.inforsuite.util.res.StringManager;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetInforsuiteMonitorServlet extends HttpServlet {

    /**
     * Resource keys from this bundle supply the warning and error texts logged by createNewFile.
     */
    private static final StringManager sm = StringManager.getManager("com.pelletia.bixi.servlets");
    private static final Log log = LogFactory.getLog(SaveJVMInfoServlet.class);
    /**
     * Replaced on every createNewFile call, so the field holds whichever formatter the latest call
     * built.
     */
    protected SimpleDateFormat fileDateFormatter = null;
    /**
     * Volatile, so a stamp written by one request thread is visible to others reading the field.
     */
    private volatile String dateStamp = "";

    @Override
    public void init() throws ServletException {
        super.init();
    }

    /**
     * 获取并发布JVMmetrics(Json格式)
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
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        ManagementFactory.getOperatingSystemMXBean();


        try {
            // Any of these constructors can throw MalformedObjectNameException, which only the
            // outer catch handles: nothing is written and the status stays at its default.
            ObjectName threadObjName = new ObjectName("java.lang:type=Threading");
            ObjectName osObjName = new ObjectName("java.lang:type=OperatingSystem");
            ObjectName memory = new ObjectName("java.lang:type=Memory");
            // The Hikari name is fixed here and is only queried inside its own try below, so a
            // missing pool drops just the data-source fields.
            ObjectName hikariDataSource = new ObjectName("com.zaxxer.hikari:name=dataSource,type=HikariDataSource");
            try {
                // The CompositeData for memory usage is turned into text and searched by key with
                // a regex, rather than read field by field.
                String heapMemoryUsage = mBeanServer.getAttribute(memory, "HeapMemoryUsage").toString();
                String nonHeapMemoryUsage = mBeanServer.getAttribute(memory, "NonHeapMemoryUsage").toString();
                //获取字符串中committed指定的值
                String committedStr = getValueFromCompositeData(heapMemoryUsage, "committed");
                String initStr = getValueFromCompositeData(heapMemoryUsage, "init");
                String maxStr = getValueFromCompositeData(heapMemoryUsage, "max");
                String usedStr = getValueFromCompositeData(heapMemoryUsage, "used");
                // Long.parseLong needs a digit string; getValueFromCompositeData returns null when
                // the key is absent or its value is not plain digits.
                long committed = Long.parseLong(committedStr);
                long init = Long.parseLong(initStr);
                long max = Long.parseLong(maxStr);
                long used = Long.parseLong(usedStr);
                String nonHeapcommittedStr = getValueFromCompositeData(nonHeapMemoryUsage, "committed");
                String nonHeapinitStr = getValueFromCompositeData(nonHeapMemoryUsage, "init");
                String nonHeapmaxStr = getValueFromCompositeData(nonHeapMemoryUsage, "max");
                String nonHeapusedStr = getValueFromCompositeData(nonHeapMemoryUsage, "used");
                long nonHeapcommitted = Long.parseLong(nonHeapcommittedStr);
                long nonHeapinit = Long.parseLong(nonHeapinitStr);
                // Only the non-heap max is guarded: the JVM reports an undefined max as -1, the
                // text then reads max=-1, the \d+ pattern finds no match, and 0 is reported
                // instead.
                long nonHeapmax = nonHeapmaxStr == null ? 0 : Long.parseLong(nonHeapmaxStr);
                long nonHeapused = Long.parseLong(nonHeapusedStr);
                // 定义用于存储JVM监控参数的JSON格式数据
                String jsonInforsuiteMonitorData = "";

                // Every value is embedded as a JSON string, not a number, and each field ends with
                // a comma so the blocks below can keep appending.
                jsonInforsuiteMonitorData = "{" + "\"committed\":" + "\"" + committed + "\"" + ","
                        + "\"init\":" + "\"" + init + "\"" + ","
                        + "\"max\":" + "\"" + max + "\"" + ","
                        + "\"used\":" + "\"" + used + "\"" + ","
                        + "\"nonHeapcommitted\":" + "\"" + nonHeapcommitted + "\"" + ","
                        + "\"nonHeapinit\":" + "\"" + nonHeapinit + "\"" + ","
                        + "\"nonHeapmax\":" + "\"" + nonHeapmax + "\"" + ","
                        + "\"nonHeapused\":" + "\"" + nonHeapused + "\"" + ","
                        + "\"TotalPhysicalMemorySize\":" + "\""
                        + mBeanServer.getAttribute(osObjName, "TotalPhysicalMemorySize") + "\"" + ","
                        + "\"FreePhysicalMemorySize\":" + "\""
                        + mBeanServer.getAttribute(osObjName, "FreePhysicalMemorySize") + "\"" + ",";

                // Each += calls getAttribute before assigning, so if the Hikari MBean is not
                // registered the throw leaves only whole fields already added; other exceptions
                // here reach the outer catches and give a 500.
                try {
                    //get the data of datasource mbean
                    jsonInforsuiteMonitorData +=
                            "\"DataSourceMaximumPoolSize\":" + "\"" + mBeanServer.getAttribute(hikariDataSource, "MaximumPoolSize") + "\"" + ",";
                    jsonInforsuiteMonitorData +=
                            "\"DataSourceMinimumIdle\":" + "\"" + mBeanServer.getAttribute(hikariDataSource, "MinimumIdle") + "\"" + ",";
                    jsonInforsuiteMonitorData +=
                            "\"DataSourceConnectionTimeout\":" + "\"" + mBeanServer.getAttribute(hikariDataSource, "ConnectionTimeout") + "\"" + ",";
                } catch (javax.management.InstanceNotFoundException v) {
                    v.getMessage();
                }

                jsonInforsuiteMonitorData +=
                        "\"DaemonThreadCount\":" + "\"" + mBeanServer.getAttribute(threadObjName, "DaemonThreadCount") + "\"" + ",";
                jsonInforsuiteMonitorData +=
                        "\"PeakThreadCount\":" + "\"" + mBeanServer.getAttribute(threadObjName, "PeakThreadCount") + "\"" + ",";
                // The last field has no trailing comma, so the closing brace yields well-formed
                // JSON.
                jsonInforsuiteMonitorData +=
                        "\"ThreadCount\":" + "\"" + mBeanServer.getAttribute(threadObjName, "ThreadCount") + "\"";

                jsonInforsuiteMonitorData += "}";

                // The content type is set before getWriter is called, since a charset set after
                // the writer is obtained is ignored by the servlet API.
                response.setContentType("application/json");
                try {
                    response.getWriter().println(jsonInforsuiteMonitorData);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (MBeanException e) {
                e.printStackTrace();
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } catch (AttributeNotFoundException e) {
                e.printStackTrace();
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } catch (InstanceNotFoundException e) {
                e.printStackTrace();
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } catch (ReflectionException e) {
                e.printStackTrace();
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } catch (javax.management.MalformedObjectNameException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the digits after the first key=digits run anywhere in the text, or null when none
     * matches; for example, data containing init=262144000 with key init gives 262144000.
     */
    private static String getValueFromCompositeData(String data, String key) {
        // 构建正则表达式模式，匹配key对应的值
        Pattern pattern = Pattern.compile(key + "=\\d+");
        Matcher matcher = pattern.matcher(data);

        // 查找匹配的结果
        if (matcher.find()) {
            String matchedStr = matcher.group();
            return matchedStr.substring(matchedStr.indexOf('=') + 1);
        }
        return null;

    }

    /**
     * Builds a path named to the second, creates the parent directory and the file if missing,
     * then deletes old regular files in that directory. Failures are only logged, never thrown,
     * and the File is returned even when creation failed.
     */
    protected File createNewFile() {
        // 获取当前日期
        fileDateFormatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        dateStamp = fileDateFormatter.format(new Date(System.currentTimeMillis()));
        // 拼接文件名。
        File file = new File("inforsuite-JVMInfo/jvmInfolog." + dateStamp + ".log");
        // 获取日志文件的打印目录
        File fileParent = file.getParentFile();
        // 父目录不存在时创建
        if (!fileParent.exists()) {
            if (!fileParent.mkdirs()) {
                log.warn(sm.getString("saveJVMInfoServlet.mkdirFail"));
            }
        }
        // 获取日志文件
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    log.warn(sm.getString("saveJVMInfoServlet.createNewFileFail"));
                }
            } catch (IOException e) {
                log.error(sm.getString("saveJVMInfoServlet.createNewFileFail", e.getMessage()));
            }
        }
        // 1个月（按30天计算）
        long deleteIfLastModifiedBefore = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 30L);
        // 删除过期的日志文件 (every file in the directory)
        File[] logs = fileParent.listFiles();
        // listFiles returns null when the directory is missing or unreadable; the empty array then
        // skips the loop.
        for (File old : logs != null ? logs : new File[0]) {
            // Directories are skipped, and the file just created has a current timestamp, so this
            // pass does not delete it.
            if (old.isFile() && old.lastModified() < deleteIfLastModifiedBefore) {
                if (!old.delete()) {
                    log.warn(sm.getString("saveJVMInfoServlet.deleteFileFail"));
                }
            }
        }
        return file;
    }

    /**
     * POST requests get exactly the same reply as GET.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        this.doGet(request, response);
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
