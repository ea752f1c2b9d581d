package com.pelletia.inforsuite.util.platform;

/**
 * Carrier for one instance's monitoring payloads, each held as a string.
 */
public class MonitorData {
    /**
     * The field starts with a capital letter, but the accessors are getInstanceId and
     * setInstanceId. Getter-based serializers therefore see the property as instanceId.
     */
    private String InstanceId;
    private String inforsuiteVM;
    private String inforsuiteConfig;
    private String inforsuiteMonitor;

    public String getInstanceId() {
        return InstanceId;
    }

    public void setInstanceId(String instanceId) {
        InstanceId = instanceId;
    }

    public String getInforsuiteVM() {
        return inforsuiteVM;
    }

    public void setInforsuiteVM(String inforsuiteVM) {
        this.inforsuiteVM = inforsuiteVM;
    }

    public String getInforsuiteConfig() {
        return inforsuiteConfig;
    }

    public void setInforsuiteConfig(String inforsuiteConfig) {
        this.inforsuiteConfig = inforsuiteConfig;
    }

    public String getInforsuiteMonitor() {
        return inforsuiteMonitor;
    }

    public void setInforsuiteMonitor(String inforsuiteMonitor) {
        this.inforsuiteMonitor = inforsuiteMonitor;
    }
}
