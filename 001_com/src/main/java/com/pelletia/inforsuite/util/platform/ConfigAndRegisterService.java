/*
 * Keeps process-wide static settings for this instance and talks to a central server over HTTPS
 * through a RestTemplate the caller supplies. getToken must run first: it logs in with credentials
 * from central-server-info.properties and stores the returned token, which register and regisNacos
 * then send in the x-api-token header. register fills an InstanceInfo through setConfig, from the
 * Spring Environment, the setters and the host's network interfaces, and succeeds only on the
 * reply UP. regisNacos sends Nacos settings read from the Environment, or does nothing when no
 * server address and namespace are configured. All state is static, so every caller shares one
 * instance identity.
 */
package com.pelletia.inforsuite.util.platform;

import com.pelletia.inforsuite.log.logging.Log;
import com.pelletia.inforsuite.log.logging.LogFactory;
import com.pelletia.inforsuite.util.compat.JrePlatform;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class ConfigAndRegisterService {
    private static final Log log = LogFactory.getLog(Log.class);
    /**
     * Empty until getToken runs; getToken then overwrites it with its result, which is null on
     * failure.
     */
    private static String verifiedToken = "";

    public static String getVerifiedToken() {
        return verifiedToken;
    }

    public static void setVerifiedToken(String verifiedToken) {
        ConfigAndRegisterService.verifiedToken = verifiedToken;
    }

    private static Integer port;
    private static String contextPath;
    /**
     * A random name made of ins_ followed by 10 letters or digits; setConfig replaces it with the
     * host name under Kubernetes.
     */
    private static String instanceName = "ins_" + getRandomString(10);

    /**
     * Must be set through setEnvironment before getServiceName, setNacosConf, getToken, register
     * or regisNacos, which read it with no null check.
     */
    public static Environment environment;

    private static String appName;
    private static String serviceName;

    public static final String accessKey = getRandomString(16); //Made anew by each process to encrypt the inforsuite instanceName: only the tokens it gave the central server are accepted

    /**
     * Falls back to Default-Application when no name, or an empty one, was set.
     */
    public static String getAppName(){
        if (appName == null || appName.isEmpty())
            return "Default-Application";
        else
            return appName;
    }
    public static void setAppName(String appName){
        ConfigAndRegisterService.appName = appName;
    }
    /**
     * spring.application.name wins over the set name, and an empty property value is returned as
     * it is; Default-Service is used only when the property is missing and the set name is missing
     * or empty.
     */
    public static String getServiceName(){
        String servName = environment.getProperty("spring.application.name");
        if(servName == null){
            if(serviceName == null || serviceName.isEmpty()){
                return "Default-Service";
            }else {
                return serviceName;
            }
        }else {
            return servName;
        }
    }
    public static void setServiceName(String serviceName){
        ConfigAndRegisterService.serviceName = serviceName;
    }

    public static void setEnvironment(Environment environment) {
        ConfigAndRegisterService.environment = environment;
    }

    /**
     * Defaults to 8080 when no port was set.
     */
    public static Integer getPort() {
        if (port == null)
            return 8080;
        return port;
    }

    public static void setPort(Integer port) {
        ConfigAndRegisterService.port = port;
    }

    public static String getContextPath() {
        return contextPath;
    }

    public static void setContextPath(String contextPath) {
        ConfigAndRegisterService.contextPath = contextPath;
    }

    public static String getInstanceName() {
        return instanceName;
    }

    public static void setInstanceName(String instanceName) {
        ConfigAndRegisterService.instanceName = instanceName;
    }

    /**
     * Reads one key from central-server-info.properties on the classpath and reloads the file on
     * every call. Returns null when the file or the key is absent, or on a read error.
     */
    public static String getProperties(String propertyName) {
        Properties prop = new Properties();
        try (InputStream in = ConfigAndRegisterService.class.getClassLoader().getResourceAsStream("central-server-info.properties")) {
            if (in == null) {
                return null;
            }
            prop.load(in);
            return prop.getProperty(propertyName);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Fills instanceInfo with the app and service names, local IP, port, context path, instance
     * name and token. Order matters: under Kubernetes the host name replaces instanceName before
     * the token is built, so the token comes from the same name that is sent and stored for later
     * getInstanceName calls.
     */
    public static void setConfig(InstanceInfo instanceInfo) {
        instanceInfo.setAppName(getAppName());
        instanceInfo.setServiceName(getServiceName());
        String clientIP = "";
        // Windows takes the address the local host name resolves to; other systems scan the
        // network interfaces.
        if (JrePlatform.IS_WINDOWS) {
            clientIP = getWindowsLocalIP();
        } else {
            clientIP = getLinuxLocalIp();
        }

        if (isRunningInKubernetes()) {
            try {
                // If the host name cannot be resolved, the random instance name is kept.
                instanceName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
            }
        }

        String token = AESUtil.encrypt(instanceName, accessKey);
        instanceInfo.setInstanceName(instanceName);
        ConfigAndRegisterService.setInstanceName(instanceName);
        instanceInfo.setClientIp(clientIP);
        instanceInfo.setPort(getPort());
        instanceInfo.setContextPath(contextPath);
        instanceInfo.setToken(token);
    }

    /**
     * Returns true when the KUBERNETES_SERVICE_HOST variable is set or the service-account
     * directory exists; either one is enough.
     */
    public static boolean isRunningInKubernetes() {
        if (System.getenv("KUBERNETES_SERVICE_HOST") != null) {
            return true;
        }
        Path path = Paths.get("/var/run/secrets/kubernetes.io/serviceaccount");
        if (Files.exists(path)) {
            return true;
        }
        return false;
    }

    /**
     * Fills nacosConf only when both the Nacos server address and the namespace are configured;
     * otherwise it is left as it was, and regisNacos treats a null server as no config.
     */
    public static void setNacosConf(NacosConf nacosConf) {
        String nacosPrefix = environment.getProperty("spring.cloud.nacos.config.prefix");
        // Without an explicit prefix the service name is used
        String serviceName = nacosPrefix == null ? getServiceName() : nacosPrefix;
        String nacosServer = environment.getProperty("spring.cloud.nacos.server-addr");
        // The group defaults to DEFAULT_GROUP and the extension to properties when they are unset.
        String nacosGroup = environment.getProperty("spring.cloud.nacos.config.group", "DEFAULT_GROUP");
        String nacosNamespace = environment.getProperty("spring.cloud.nacos.config.namespace");
        String nacosActive = environment.getProperty("spring.profiles.active");
        String nacosExtension = environment.getProperty("spring.cloud.nacos.config.file-extension", "properties");
        // Example: service order, profile dev and the default extension give order-dev.properties;
        // with no active profile the result is order.properties.
        nacosActive = nacosActive == null ? "" : "-" + nacosActive;
        String dataId = serviceName + nacosActive + "." + nacosExtension;

        if ((nacosServer != null) && (nacosNamespace != null)) {
            nacosConf.setNacosServer(nacosServer);
            nacosConf.setServiceName(serviceName);
            nacosConf.setNacosGroup(nacosGroup);
            nacosConf.setTenant(nacosNamespace);
            nacosConf.setDataId(dataId);
        }
    }

    /**
     * Picks each character uniformly from the 62 letters and digits, from a SecureRandom (accessKey
     * is made this way). A length of 0 gives an empty string.
     */
    public static String getRandomString(int length) {
        String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(62);
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }

    /**
     * Returns null without sending a request when the server property or either credential is
     * missing or empty. The password is sent as its MD5 hex digest, not in plain form. Any failure
     * is logged at debug and yields null, and the result, null or not, replaces the stored
     * verified token.
     */
    public static String getToken(RestTemplate restTemplate) {
        String token = null;
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            String server = environment.getProperty("inforsuite.central-server");
            String username = getProperties("central-server-username");
            String password = getProperties("central-server-password");
            if (server == null || username == null || password == null || "".equals(server) || "".equals(username) || "".equals(password)) {
                return null;
            }
            password = DigestUtils.md5Hex(password);
            String url = "https://" + server + "//management/metrics/pull/getToken";
            User user = new User(username, password);
            HttpEntity<User> request = new HttpEntity<User>(user, headers);
            log.debug("begin to get token from platform server .");
            ResponseEntity<String> response = restTemplate.postForEntity(url, request, String.class);
            if (response.getBody() != null) {
                token = response.getBody();
                log.debug("Successful get token from platform server .");
            } else {
                log.debug("Can not get token from platfrom server .");
            }
        } catch (Exception e) {
            log.debug("Exception for /getToken method ." + e.getMessage());
        }
        setVerifiedToken(token);
        return token;
    }
    /**
     * Returns true only when the reply body is exactly UP. It sends whatever token getToken last
     * stored, so getToken should succeed first. A null or empty scheme becomes http.
     */
    public static Boolean register(RestTemplate restTemplate, String scheme) {
        InstanceInfo instanceInfo = new InstanceInfo();
        if (scheme == null || scheme.isEmpty())
            scheme = "http";
        instanceInfo.setScheme(scheme);
        setConfig(instanceInfo);
        HttpHeaders headers = new HttpHeaders();
        headers.set("x-api-token", getVerifiedToken());
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<InstanceInfo> request = new HttpEntity<InstanceInfo>(instanceInfo, headers);

        String server = environment.getProperty("inforsuite.central-server");
        String url = "https://" + server + "/management/metrics/statistics/register";
        try {
            log.debug("begin to get /register method from platform server .");
            ResponseEntity<String> response = restTemplate.postForEntity(url, request, String.class);
            // A null body throws inside the try and ends as false through the catch.
            if (response.getBody().equals("UP")) {
                log.info("Successful registration with the server");
                return true;
            } else {
                log.debug("response body not UP .");
            }
        } catch (Exception e) {
            log.debug("Exception from /register method ." + e.getMessage());
        }
        return false;
    }

    /**
     * Does nothing when setNacosConf found no server. The reply is only logged, and any failure is
     * logged and swallowed, so callers get no result either way.
     */
    public static void regisNacos(RestTemplate restTemplate) {
        NacosConf nacosConf = new NacosConf();
        setNacosConf(nacosConf);
        if (nacosConf.getNacosServer() == null) {
            log.debug("No nacos config");
            return;
        }

        HttpHeaders headers = new HttpHeaders();
        headers.set("x-api-token", ConfigAndRegisterService.getVerifiedToken());
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<NacosConf> request = new HttpEntity<NacosConf>(nacosConf, headers);
        String server = environment.getProperty("inforsuite.central-server");

        String url = "https://" + server + "/management/metrics/statistics/regisNacos";
        try {
            log.debug("begin to get /regisNacos method for platform server .");
            ResponseEntity<String> response = restTemplate.postForEntity(url, request, String.class);
            log.debug("end to get /regisNacos method ." + response.getBody());
        } catch (Exception e) {
            log.info("There was something wrong during record nacos'info");
        }
    }

    /**
     * Skips interfaces whose names contain docker or are lo, loopback addresses, and addresses
     * containing ::, 0:0: or fe80. When several addresses qualify, the last one found wins. When
     * none qualifies, the result is an empty string.
     */
    private static String getLinuxLocalIp() {
        String ip = "";
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                String name = ni.getName();
                if (name.contains("docker") || name.equals("lo")) {
                    continue;
                }
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress ia = addresses.nextElement();
                    if (ia.isLoopbackAddress()) {
                        continue;
                    }
                    String ipaddress = ia.getHostAddress().toString();
                    if (ipaddress.contains("::") || ipaddress.contains("0:0:") || ipaddress.contains("fe80")) {
                        continue;
                    }
                    ip = ipaddress;
                }
            }
        } catch (SocketException ex) {
            log.error("Error when get IP!!!");
        }
        return ip;
    }

    /**
     * Returns the address the local host name resolves to, or an empty string when the name cannot
     * be resolved.
     */
    private static String getWindowsLocalIP() {
        String ipAddress = "";
        try {
            ipAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            log.error("Error when get IP!!!");
        }
        return ipAddress;
    }
}
