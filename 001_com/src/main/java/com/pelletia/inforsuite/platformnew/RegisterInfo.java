/*
 * Carries the registration payload: the inherited InstanceInfo identity plus CPU count, OS name
 * and architecture, server version and licence facts, each as a plain get/set property. Nothing is
 * computed or checked here. The String fields start as null and cpuCores as 0 until a caller fills
 * them.
 */
package com.pelletia.inforsuite.platformnew;

import com.pelletia.inforsuite.util.platform.InstanceInfo;

/**
 * The identity of {@link InstanceInfo} plus platform and licence facts of this instance, sent as
 * JSON by the new-style registration.
 */
public class RegisterInfo extends InstanceInfo {
    /**
     * A primitive int, so an instance that was never filled reports 0 cores, not null.
     */
    private int cpuCores;
    private String osName;
    private String osArch;
    private String serverVersion;
    /**
     * Held as a plain string; the class does not check that the path exists.
     */
    private String licensePath;
    /**
     * Kept as a string, so whatever date format the caller writes passes through unchanged.
     */
    private String expirationDate;
    private String proName;
    private String userInfor;
    private String serial;
    /**
     * A single String field, so more than one type has to be encoded into it by the caller.
     */
    private String licenseTypes;

    public int getCpuCores() {
        return cpuCores;
    }

    public void setCpuCores(int cpuCores) {
        this.cpuCores = cpuCores;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsArch() {
        return osArch;
    }

    public void setOsArch(String osArch) {
        this.osArch = osArch;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    public String getLicensePath() {
        return licensePath;
    }

    public void setLicensePath(String licensePath) {
        this.licensePath = licensePath;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getProName() {
        return proName;
    }

    public void setProName(String proName) {
        this.proName = proName;
    }

    public String getUserInfor() {
        return userInfor;
    }

    public void setUserInfor(String userInfor) {
        this.userInfor = userInfor;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getLicenseTypes() {
        return licenseTypes;
    }

    public void setLicenseTypes(String licenseTypes) {
        this.licenseTypes = licenseTypes;
    }
}
