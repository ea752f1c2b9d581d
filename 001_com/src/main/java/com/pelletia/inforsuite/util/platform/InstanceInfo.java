/*
 * Plain bean with a getter and a setter for each of its eight fields and no other logic; every
 * field starts null, and the setters store whatever they are given without checks.
 */
package com.pelletia.inforsuite.util.platform;

/**
 * Identity of this instance, sent as JSON when it registers with the central server.
 */
public class InstanceInfo {
    /**
     * Stored as given; nothing here limits it to particular scheme values.
     */
    private String scheme;
    private String appName;
    private String serviceName;
    private String instanceName;
    private String clientIp;
    /**
     * Boxed Integer, so a port that was never set stays null instead of reading as 0.
     */
    private Integer port;
    private String contextPath;
    private String token;

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
