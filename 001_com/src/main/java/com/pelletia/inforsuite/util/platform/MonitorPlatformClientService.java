/*
 * Gathers JVM memory and thread counts, connection-pool and connector limits, and license details
 * from the platform MBean server and license utilities, and posts them as JSON to a central server
 * over HTTPS. The public pushMonitorData collects the data once and starts a single-threaded
 * repeating task. Each run of that task calls getServerStatus and may then refresh the data and
 * post it. The static token and successfulChecks are shared by these runs: both the status check
 * and the push can replace the token through ConfigAndRegisterService. All JSON is assembled by
 * string concatenation, with every value written as a quoted string.
 */
package com.pelletia.inforsuite.util.platform;

import com.pelletia.bixi.AbstractProtocol;
import com.pelletia.bixi.ProtocolHandler;
import com.pelletia.bixi.connector.Connector;
import com.pelletia.bixi.util.ServerInfo;
import com.pelletia.cviccpr.license.License;
import com.pelletia.cviccpr.license.LicenseFileQO;
import com.pelletia.cviccpr.license.LicenseManagerUtils;
import com.pelletia.cviccpr.util.EmVerifyUtil;
import com.pelletia.inforsuite.log.logging.Log;
import com.pelletia.inforsuite.log.logging.LogFactory;
import com.pelletia.inforsuite.util.Diagnostics;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.springframework.boot.autoconfigure.web.embedded.InforsuiteServerProperties;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Use the monitoring module to obtain all monitoring values to the platform
 * server.
 */
public class MonitorPlatformClientService {

    /**
     * The logger is obtained with Log.class as its category rather than this class, so these
     * messages appear under that category.
     */
    private static final Log log = LogFactory.getLog(Log.class);

    /**
     * Built once, when the class loads, from the inforsuite.central-server property. A later
     * change to the property has no effect, and ConfigAndRegisterService.environment must already
     * be set before this class is first used.
     */
    private static final String SERVER_URL = "https://"
            + ConfigAndRegisterService.environment.getProperty("inforsuite.central-server")
            + "/management/metrics/statistics/takeMonitorData";

    /**
     * Queried with GET and an instanceName parameter. The status check must answer with the exact
     * body "true" before any push is made.
     */
    private static final String SERVER_STATUS_URL = "https://"
            + ConfigAndRegisterService.environment.getProperty("inforsuite.central-server")
            + "/management/metrics/statistics/getServerStatus";

    public static InforsuiteServerProperties inforsuiteProperties;

    /**
     * Also fixed at class load, then reassigned by getServerStatus and the private pushMonitorData
     * whenever a response or an exception calls for a new token. Every later request reads the
     * current value.
     */
    private static String token = ConfigAndRegisterService.getVerifiedToken();

    /**
     * Collects the monitoring data and schedules pushing it to the platform server.
     * 
     * @param restTemplate
     *            monitoring information HTTP request object
     * @param instanceId
     *            instance ID
     * @param connector
     *            server connector information
     */
    public static void pushMonitorData(RestTemplate restTemplate, String instanceId, Connector connector) {
        // One headers object is shared by every scheduled run. Each run sets x-api-token on it
        // again, so a refreshed token reaches the next request.
        HttpHeaders headers = new HttpHeaders();

        // A single thread means runs of this task never overlap. Each call to this method creates
        // its own scheduler and its own repeating task.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

        // The same MonitorData instance is posted on every run. The instance ID and config JSON
        // are set only here, while the monitor and VM fields are overwritten before each post.
        MonitorData data = new MonitorData();

        data.setInstanceId(instanceId);
        // Connector and datasource configuration is read only at this point; scheduled runs never
        // refresh it.
        setInforsuiteConfigData(data, connector);

        /*
         * Get JVM resource information
         */
        setInforsuiteMonitorData(data, connector);
        data.setInforsuiteVM(Diagnostics.getJsonVMInfo());

        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("x-api-token", token);
        // The first run starts immediately. Each later run starts 10 seconds after the previous
        // one ends. If a run throws, ScheduledExecutorService cancels every later run of this
        // task.
        log.info("Start pushing monitoring Data to platform server .");

        /*
         * Push the metric data through a fixed time task, with a fixed delay of
         * 10 seconds
         */
        scheduler.scheduleWithFixedDelay(
                () -> MonitorPlatformClientService.pushMonitorData(restTemplate, connector, data, headers), 0, 10,
                TimeUnit.SECONDS);

    }

    /*
     * Read monitoring module JSON metrics data
     */
    private static void setInforsuiteMonitorData(MonitorData data, Connector connector) {
        // The platform MBean server exposes the JVM's own Memory and Threading beans, plus any
        // pool beans that Hikari registered in this JVM.
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        log.debug("Start collecting surveillance information");
        try {
            ObjectName threadObjName = new ObjectName("java.lang:type=Threading");
            ObjectName operatingSystem = new ObjectName("java.lang:type=OperatingSystem");
            ObjectName memory = new ObjectName("java.lang:type=Memory");
            // This name is used unless spring.datasource.hikari.pool-name is set. It must match
            // the registered pool name, or the pool object names below will not be found.
            String poolName = "HikariPool-1";
            if (ConfigAndRegisterService.environment.getProperty("spring.datasource.hikari.pool-name") != null) {
                poolName = ConfigAndRegisterService.environment.getProperty("spring.datasource.hikari.pool-name");
            }

            try {
                // The text form of the CompositeData is parsed with a regex rather than read by
                // key. Each value found is a byte count.
                String heapMemoryUsage = mBeanServer.getAttribute(memory, "HeapMemoryUsage").toString();
                String nonHeapMemoryUsage = mBeanServer.getAttribute(memory, "NonHeapMemoryUsage").toString();
                // Each helper call must find its key. A null result makes Long.parseLong throw
                // NumberFormatException, which none of the catches in this method handle.
                String committedStr = getValueFromCompositeData(heapMemoryUsage, "committed");
                String initStr = getValueFromCompositeData(heapMemoryUsage, "init");
                String maxStr = getValueFromCompositeData(heapMemoryUsage, "max");
                String usedStr = getValueFromCompositeData(heapMemoryUsage, "used");
                // Integer division truncates to whole MiB. For example, 268435456 bytes gives 256,
                // and 1500000 bytes gives 1.
                long committed = Long.parseLong(committedStr) / 1024 / 1024;
                long init = Long.parseLong(initStr) / 1024 / 1024;
                long max = Long.parseLong(maxStr) / 1024 / 1024;
                long used = Long.parseLong(usedStr) / 1024 / 1024;

                String nonHeapcommittedStr = getValueFromCompositeData(nonHeapMemoryUsage, "committed");
                String nonHeapinitStr = getValueFromCompositeData(nonHeapMemoryUsage, "init");
                String nonHeapusedStr = getValueFromCompositeData(nonHeapMemoryUsage, "used");
                long nonHeapcommitted = Long.parseLong(nonHeapcommittedStr) / 1024 / 1024;
                long nonHeapinit = Long.parseLong(nonHeapinitStr) / 1024 / 1024;
                long nonHeapused = Long.parseLong(nonHeapusedStr) / 1024 / 1024;

                long usedMemory = (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024;

                // Every value is quoted, as in "committed":"256". Each field written here ends
                // with a comma, so a later field must always follow it.
                String jsonInforsuiteMonitorData = "{";
                jsonInforsuiteMonitorData = jsonInforsuiteMonitorData + "\"committed\":" + "\"" + committed + "\",";
                jsonInforsuiteMonitorData = jsonInforsuiteMonitorData + "\"init\":" + "\"" + init + "\",";
                jsonInforsuiteMonitorData = jsonInforsuiteMonitorData + "\"max\":" + "\"" + max + "\",";
                jsonInforsuiteMonitorData = jsonInforsuiteMonitorData + "\"used\":" + "\"" + used + "\",";
                jsonInforsuiteMonitorData = jsonInforsuiteMonitorData + "\"nonHeapcommitted\":" + "\"" + nonHeapcommitted
                        + "\",";
                jsonInforsuiteMonitorData = jsonInforsuiteMonitorData + "\"nonHeapinit\":" + "\"" + nonHeapinit + "\",";
                jsonInforsuiteMonitorData = jsonInforsuiteMonitorData + "\"nonHeapused\":" + "\"" + nonHeapused + "\",";

                // If the pool beans are not registered, InstanceNotFoundException skips the rest
                // of this block. Each assignment finishes only after its attribute read succeeds,
                // so earlier keys stay intact and no half-written key is left.
                try {
                    // Hikari registers its runtime statistics under "Pool (name)" and its settings
                    // under "PoolConfig (name)".
                    ObjectName hikariPoolStatus = new ObjectName("com.zaxxer.hikari:type=Pool (" + poolName + ")");
                    ObjectName hikariDataSource = new ObjectName(
                            "com.zaxxer.hikari:type=PoolConfig (" + poolName + ")");
                    jsonInforsuiteMonitorData = jsonInforsuiteMonitorData + "\"DataSourceActiveConnections\":" + "\""
                            + mBeanServer.getAttribute(hikariPoolStatus, "ActiveConnections") + "\",";
                    jsonInforsuiteMonitorData = jsonInforsuiteMonitorData + "\"DataSourceMaximumPoolSize\":" + "\""
                            + mBeanServer.getAttribute(hikariDataSource, "MaximumPoolSize") + "\",";
                    jsonInforsuiteMonitorData = jsonInforsuiteMonitorData + "\"DataSourceMinimumIdle\":" + "\""
                            + mBeanServer.getAttribute(hikariDataSource, "MinimumIdle") + "\",";
                    jsonInforsuiteMonitorData = jsonInforsuiteMonitorData + "\"DataSourceType\":\"Hikari\",";
                } catch (InstanceNotFoundException ex) {
                    log.debug("Failure to collect hikari datasource information");
                }

                jsonInforsuiteMonitorData = jsonInforsuiteMonitorData + "\"DaemonThreadCount\":" + "\""
                        + mBeanServer.getAttribute(threadObjName, "DaemonThreadCount") + "\",";

                jsonInforsuiteMonitorData = jsonInforsuiteMonitorData + "\"PeakThreadCount\":" + "\""
                        + mBeanServer.getAttribute(threadObjName, "PeakThreadCount") + "\",";

                jsonInforsuiteMonitorData = jsonInforsuiteMonitorData + "\"ThreadCount\":" + "\""
                        + mBeanServer.getAttribute(threadObjName, "ThreadCount") + "\",";

                // get the maximum and minimum spare thread counts of the connector
                ProtocolHandler handler = connector.getProtocolHandler();
                // minThreads is the last connector key and has no trailing comma, because the
                // license fragment brings its own leading comma.
                if (handler instanceof AbstractProtocol) {
                    AbstractProtocol protocol = (AbstractProtocol) handler;
                    jsonInforsuiteMonitorData = jsonInforsuiteMonitorData + "\"maxThreads\":" + "\""
                            + protocol.getMaxThreads() + "\",";
                    jsonInforsuiteMonitorData = jsonInforsuiteMonitorData + "\"minThreads\":" + "\""
                            + protocol.getMinSpareThreads() + "\"";
                }

                // get licenseinfo
                jsonInforsuiteMonitorData = createLicenseInfoJson(jsonInforsuiteMonitorData);
                // createLicenseInfoJson returns its input unchanged on failure, so the object
                // still closes without license keys.
                jsonInforsuiteMonitorData = jsonInforsuiteMonitorData + "}";
                // The monitor field is replaced only if every read above succeeded. After a caught
                // failure, the value from the previous run stays on the data object.
                data.setInforsuiteMonitor(jsonInforsuiteMonitorData);
            } catch (MBeanException e) {
                // Each MBean failure is logged at debug level and its stack trace is printed. The
                // method then returns normally, without updating the monitor field.
                log.debug("Failure to collect information");
                e.printStackTrace();
            } catch (AttributeNotFoundException e) {
                log.debug("Failure to collect information");
                e.printStackTrace();
            } catch (InstanceNotFoundException e) {
                log.debug("Failure to collect information");
                e.printStackTrace();
            } catch (ReflectionException e) {
                log.debug("Failure to collect information");
                e.printStackTrace();
            }

        } catch (MalformedObjectNameException e) {
            // A malformed object name stops all collection in this run.
            log.warn("Can not collect information");
            e.printStackTrace();
        }
        log.debug("Surveillance information collection completed");
    }

    /*
     * Read monitoring module JSON configuration data
     */
    private static void setInforsuiteConfigData(MonitorData data, Connector connector) {
        // This config JSON holds the connector limits and, when present, the datasource settings.
        String jsonData = null;
        jsonData = "{";

        // Connector limits: max connections, max threads, accept count and
        // minimum spare threads
        ProtocolHandler handler = connector.getProtocolHandler();
        if (handler instanceof AbstractProtocol) {
            AbstractProtocol protocol = (AbstractProtocol) handler;
            jsonData = jsonData + "\"maxConnections\":" + "\"" + protocol.getMaxConnections() + "\",";
            jsonData = jsonData + "\"maxThreads\":" + "\"" + protocol.getMaxThreads() + "\",";
            jsonData = jsonData + "\"acceptCount\":" + "\"" + protocol.getAcceptCount() + "\",";
            jsonData = jsonData + "\"minThreads\":" + "\"" + protocol.getMinSpareThreads() + "\"";
        }

        ObjectName hikariDataSource = null;
        try {
            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            // This name differs from the per-pool names in setInforsuiteMonitorData. It matches a
            // bean registered with name=dataSource and type=HikariDataSource.
            hikariDataSource = new ObjectName("com.zaxxer.hikari:name=dataSource,type=HikariDataSource");
            // All three attributes are read before the assignment, so either all three keys are
            // added or none are. A missing bean is silently ignored by the empty catch.
            jsonData = jsonData + "," + "\"DataSourceMaximumPoolSize\":" + "\""
                    + mBeanServer.getAttribute(hikariDataSource, "MaximumPoolSize") + "\","
                    + "\"DataSourceMinimumIdle\":" + "\""
                    + mBeanServer.getAttribute(hikariDataSource, "MinimumIdle") + "\","
                    + "\"DataSourceConnectionTimeout\":" + "\""
                    + mBeanServer.getAttribute(hikariDataSource, "ConnectionTimeout") + "\"";
        } catch (InstanceNotFoundException ex) {
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        // An example result is
        // {"maxConnections":"200","maxThreads":"200","acceptCount":"100","minThreads":"10"} when
        // no datasource bean exists.
        jsonData = jsonData + "}";
        log.debug("Start collecting instance configuration information");
        data.setInforsuiteConfig(jsonData);
        log.debug("Surveillance configuration information collection completed");
    }

    /*
     * Obtain memory value from composite data
     */
    private static String getValueFromCompositeData(String compositeDataStr, String itemName) {
        // itemName is placed in the pattern as it is, and find returns the first match. In
        // "...init=268435456, max=..." with itemName init, the match is "init=268435456", which
        // yields "268435456".
        Pattern regexPattern = Pattern.compile(itemName + "=\\d+");
        Matcher matcher = regexPattern.matcher(compositeDataStr);
        if (matcher.find()) {
            String matchedStr = matcher.group();
            // The text after the first '=' is returned.
            return matchedStr.substring(matchedStr.indexOf('=') + 1);
        } else {
            // The result is null when the key is absent or its value is not made only of digits.
            return null;
        }
    }

    /**
     * This package-private counter is shared by every scheduled task in the JVM. It is raised only
     * by getServerStatus and reset only by pushMonitorData.
     */
    static int successfulChecks = 0;

    /*
     * Transfer the monitor data to the platform server via HTTP communication
     */
    private static void pushMonitorData(RestTemplate restTemplate, Connector connector, MonitorData data,
            HttpHeaders headers) {
        // The status check runs first so that a success increments successfulChecks before the
        // comparison. Pushes therefore happen on every second successful check. successfulChecks
        // is reset after each attempt, whether or not the post succeeded.
        if (getServerStatus(restTemplate, headers) && successfulChecks > 1) {
            // Memory, thread, pool and license data are gathered again right before each post, so
            // every push carries fresh values.
            setInforsuiteMonitorData(data, connector);
            data.setInforsuiteVM(Diagnostics.getJsonVMInfo());
            // The header is set again because getServerStatus may have replaced the token during
            // this run.
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.set("x-api-token", token);
            HttpEntity<MonitorData> request = new HttpEntity<>(data, headers);
            try {
                log.debug("begin to get /takeMonitorData method from platform server .");
                // A body of exactly "true" means the data was accepted. Any other body, including
                // null, makes this run fetch a new token for the next run.
                ResponseEntity<String> response = restTemplate.postForEntity(SERVER_URL, request, String.class);
                if (!"true".equals(response.getBody())) {
                    token = ConfigAndRegisterService.getToken(restTemplate);
                }
            } catch (Exception e) {
                log.debug("Exception for /takeMonitorData method from platform server . get token again .");
                // After a failed post, the data is not sent again in this run; only the token is
                // renewed.
                token = ConfigAndRegisterService.getToken(restTemplate);
            }
            successfulChecks = 0;
        } else {
            // This branch also runs after the first successful check, when successfulChecks is
            // still 1.
            log.debug("can not connect to the platform server,stop collecting monitor data.");
        }

    }

    /*
     * Check whether the platform server is running normally
     */
    private static Boolean getServerStatus(RestTemplate restTemplate, HttpHeaders headers) {
        // The shared headers carry the newest token, and a GET is sent with no body.
        headers.set("x-api-token", token);
        HttpEntity<MonitorData> entity = new HttpEntity<>(headers);
        ResponseEntity serverStatus = null;
        String statusContent = null;
        try {

            serverStatus = restTemplate.exchange(SERVER_STATUS_URL + "?instanceName="
                    + ConfigAndRegisterService.getInstanceName(), HttpMethod.GET, entity, String.class);
            // A null body throws NullPointerException here. The catch below handles it like any
            // other failure, by refreshing the token and checking again.
            statusContent = serverStatus.getBody().toString();
            // Only the exact text "true" counts as a healthy server and raises successfulChecks.
            if (statusContent.equals("true")) {
                successfulChecks++;
                return true;
            } else if (statusContent.contains("token verify fail")) {

                // When the token is rejected, a new one is fetched, and a null token ends the
                // check at once. Otherwise the check runs again with the new token.
                token = ConfigAndRegisterService.getToken(restTemplate);
                if (null == token) {
                    return false;
                }
                // The repeated check can raise successfulChecks, but its result is not returned, so
                // this call still ends with false.
                getServerStatus(restTemplate, headers);
            }

        } catch (Exception e) {
            log.debug("Exception for /getServerStatus method from platform server.");
            // Any exception, including a network error, leads to a new token and another check,
            // unless the token comes back null.
            token = ConfigAndRegisterService.getToken(restTemplate);
            if (null == token) {
                return false;
            }
            getServerStatus(restTemplate, headers);
        }
        // Every path except the exact "true" body returns false, including the ones that
        // re-checked.
        return false;
    }

    /*
     * Create license information module JSON data
     */
    public static String createLicenseInfoJson(String jsonInforsuiteMonitorData) {
        // The fragment starts with a comma, so that it can be appended directly after the caller's
        // last field.
        StringBuilder sb = new StringBuilder();
        try {
            String licensePath = "";
            licensePath = EmVerifyUtil.finalPath;
            LicenseManagerUtils iasLicenseManager = null;
            // This query object, together with licensePath, selects the license instance to read.
            LicenseFileQO iasLicenseQo = new LicenseFileQO("Server", "V10");

            LicenseManagerUtils embeddediasLicenseManager = null;
            try {
                // If this fails, the manager stays null. The first use of it below then throws,
                // and the outer catch returns the input unchanged.
                embeddediasLicenseManager = LicenseManagerUtils.getLicenseInstance(iasLicenseQo, licensePath);
            } catch (Exception e) {
            }

            // EmVerifyUtil.date is reported as the application start time and is also the base for
            // the expiration date.
            Date date = EmVerifyUtil.date;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // A license file under licensePath takes priority. Without it, the path is taken from
            // the license.infor resource on the class loader.
            File file = new File(licensePath + File.separator + "license.infor");
            String licenseInfoPath = "";
            if (file.exists()) {
                String filePath = file.getAbsolutePath();
                // Backslashes are turned into forward slashes, so that Windows paths need no
                // escaping inside the JSON string.
                licenseInfoPath = filePath.replaceAll("\\\\", "/");
            }
            String formal = embeddediasLicenseManager.getFeature("formal");

            // get version
            String embedded = ServerInfo.getServerInfo();
            // The version text is kept from the first '1' onward. Without a '1', substring(-1)
            // throws, and the outer catch drops the whole license fragment.
            embedded = embedded.substring(embedded.indexOf("1"));
            sb.append(",\"serverVersion\": \"Inforsuite Embedded ").append(embedded).append("\",");
            // get license path
            sb.append("\"licensePath\": \"").append(file.exists() ? licenseInfoPath
                    : EmVerifyUtil.class.getClassLoader().getResource("license.infor").toString().substring(10)).append("\",");
            // get license version
            sb.append("\"licenseVersion\": \"").append(embeddediasLicenseManager.getFeature("licensee")).append("\",");
            sb.append("\"applicationStartedTime\": \"").append(sdf.format(date)).append("\",");

            License license = embeddediasLicenseManager.getLicense();
            sb.append("\"licenseStatus\": {");

            // formal != "true" : Evaluation license
            if (!"true".equals(formal)) {
                sb.append("\"isFormalLicense\": false,");
                // The expiration date is the start date plus daysLeft minus one. For a start on
                // day D with daysLeft of 30, the result is D+29, formatted as yyyy-MM-dd.
                cal.add(Calendar.DAY_OF_MONTH, embeddediasLicenseManager.daysLeft() - 1);
                sb.append("\"expirationDate\": \"")
                        .append(new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime())).append("\",");
                // daysLeft is written as a number in quotes. A formal license writes the text
                // Never instead.
                sb.append("\"daysLeftForEvaluation\": \"").append(embeddediasLicenseManager.daysLeft()).append("\",");
            } else {
                sb.append("\"isFormalLicense\": true,");
                sb.append("\"daysLeftForEvaluation\": \"Never\",");
            }
            // get license ip
            sb.append("\"ip\": \"").append(license.getIp()).append("\",");
            // get license license name
            sb.append("\"licensee\": \"").append(license.getLicensee()).append("\",");
            // get serial
            sb.append("\"serial\": \"").append(license.getSerial()).append("\",");
            // get batch
            sb.append("\"batch\": \"")
                    .append(license.getFeatrueMap().get("batch") == null ? "-1" : license.getFeatrueMap().get("batch"))
                    .append("\",");
            // get number
            sb.append("\"number\": \"")
                    .append(license.getFeatrueMap().get("number") == null ? "-1" : license.getFeatrueMap().get("number"))
                    .append("\",");
            // get totalNumber
            sb.append("\"totalNumber\": \"").append(license.getFeatrueMap().get("totalNumber") == null ? "-1"
                    : license.getFeatrueMap().get("totalNumber")).append("\",");
            // get userinfor
            sb.append("\"userinfor\": \"").append(license.getUserInfor()).append("\",");
            // get proname
            sb.append("\"proname\": \"").append(license.getProname()).append("\"");
            // This closes only licenseStatus. The caller closes the outer object.
            sb.append("}");
            // Content is appended only after every step has succeeded, so a failure part way
            // through adds nothing.
            jsonInforsuiteMonitorData = jsonInforsuiteMonitorData + sb.toString();
        } catch (Exception e) {
            // On any exception, the caller's JSON is returned without license keys.
            e.printStackTrace();
        }
        return jsonInforsuiteMonitorData;
    }
}
