/*
 * Holds the SSL settings as package-private fields that UndertowConfig fills while reading its
 * properties file; outside the package they can only be read. By default HTTPS is off, the port is
 * 8443, and every store, password and clientAuth is null.
 */
package com.pelletia.inforsuite.util.jfinal.config;

import com.pelletia.inforsuite.util.jfinal.ssl.JfinalSsl;

/**
 * The "undertow.ssl." settings of UndertowConfig. With enable set, the server serves HTTPS on
 * the port given here; store types left empty keep the engine's default.
 */
public class SslConfig {

    boolean enable = false;
    /**
     * Only the default; the key ssl.port overrides it.
     */
    int port = 8443;
    String keyStore;
    String keyStoreType;
    String keyStorePassword;
    String keyPassword;
    String trustStore;
    String trustStoreType;
    String trustStorePassword;
    String trustStoreProvider;
    /**
     * Null unless ssl.clientAuth is set; the getter then returns the enum constant that
     * UndertowConfig parsed.
     */
    JfinalSsl.ClientAuth clientAuth;

    public boolean isEnable() {
        return enable;
    }

    public int getPort() {
        return port;
    }

    public String getKeyStore() {
        return keyStore;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public String getTrustStore() {
        return trustStore;
    }

    public String getTrustStoreType() {
        return trustStoreType;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public String getTrustStoreProvider() {
        return trustStoreProvider;
    }

    public JfinalSsl.ClientAuth getClientAuth() {
        return clientAuth;
    }
}
