/*
 * Holds HTTPS settings as plain mutable fields with no checks; JfinalSslConnectorCustomizer reads
 * them during customize and copies the values into the engine's host config, so later changes here
 * do not alter a connector already customized.
 */
package com.pelletia.inforsuite.util.jfinal.ssl;

/**
 * SSL settings handed to JfinalSslConnectorCustomizer, built from the server's SslConfig.
 */
public class JfinalSsl {

    /**
     * Whether the client must show a certificate.
     */
    public enum ClientAuth {
        /** no client certificate asked for */
        NONE,
        /** a client certificate is asked for but not required */
        WANT,
        /** a client certificate is required */
        NEED
    }

    /**
     * Defaults to true, so a new object turns HTTPS on as soon as it reaches the customizer; only
     * false here, or a null settings object, makes customize return without touching the
     * connector.
     */
    private boolean enabled = true;
    private String keyStore;
    private String keyStoreType;
    /**
     * Besides opening the key store file, this is also the private key password whenever
     * keyPassword is null.
     */
    private String keyStorePassword;
    /**
     * Wins over keyStorePassword: "k" and "s" give "k"; null and "s" give "s"; both null means no
     * key password is set at all.
     */
    private String keyPassword;
    /**
     * This and the three trust fields below are read only when no store provider is given, and
     * each reaches the host config only when non-null.
     */
    private String trustStore;
    private String trustStorePassword;
    private String trustStoreType;
    private String trustStoreProvider;
    /**
     * Null is treated like NONE and gives certificate verification "none".
     */
    private ClientAuth clientAuth;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(String keyStore) {
        this.keyStore = keyStore;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public String getTrustStore() {
        return trustStore;
    }

    public void setTrustStore(String trustStore) {
        this.trustStore = trustStore;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    public String getTrustStoreType() {
        return trustStoreType;
    }

    public void setTrustStoreType(String trustStoreType) {
        this.trustStoreType = trustStoreType;
    }

    public String getTrustStoreProvider() {
        return trustStoreProvider;
    }

    public void setTrustStoreProvider(String trustStoreProvider) {
        this.trustStoreProvider = trustStoreProvider;
    }

    public ClientAuth getClientAuth() {
        return clientAuth;
    }

    public void setClientAuth(ClientAuth clientAuth) {
        this.clientAuth = clientAuth;
    }
}
