/*
 * Holds the connection settings for a configuration center: server address, data ID, tenant, group
 * and service name. Values are set and read only through plain getters and setters, with no
 * validation or defaults. Every field stays null until its setter is called, so callers must set
 * each value they later read.
 */
package com.pelletia.inforsuite.util.platform;

/**
 * Nacos center configuration class
 */
public class NacosConf {
    /**
     * nacos server address
     */
    private String nacosServer;
    /**
     * dataid registered by the configuration
     */
    private String dataId;
    /**
     * tenant
     */
    private String tenant;
    /**
     * The group to which the configuration belongs
     */
    private String nacosGroup;
    /**
     * Service name
     */
    private String serviceName;

    public String getNacosServer() {
        return nacosServer;
    }

    public void setNacosServer(String nacosServer) {
        this.nacosServer = nacosServer;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getNacosGroup() {
        return nacosGroup;
    }

    public void setNacosGroup(String nacosGroup) {
        this.nacosGroup = nacosGroup;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

}
