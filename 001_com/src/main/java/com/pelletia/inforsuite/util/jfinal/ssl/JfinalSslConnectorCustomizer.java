/*
 * Converts JfinalSsl settings into one SSLHostConfig holding one certificate and attaches it to a
 * connector's HTTP/1.1 JSSE protocol, then marks the connector as https and secure. customize is
 * the only entry point: it settles the key password, fills the stores either from the provider's
 * loaded KeyStore objects or from the file names in the settings, and maps the client-auth mode to
 * a verification string. Both fields are fixed at construction, so repeated calls configure each
 * connector the same way.
 */
package com.pelletia.inforsuite.util.jfinal.ssl;

import java.security.KeyStore;

import org.apache.coyote.http11.AbstractHttp11JsseProtocol;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;

import com.pelletia.bixi.ProtocolHandler;
import com.pelletia.bixi.connector.Connector;
import com.pelletia.inforsuite.util.jfinal.util.JfinalWebServerException;

/**
 * Turns a connector into an HTTPS connector: the key store and trust store named in the
 * JfinalSsl settings, or those of a JfinalSslStoreProvider when one is given, their passwords,
 * and the client authentication.
 */
public class JfinalSslConnectorCustomizer {

    private final JfinalSsl ssl;

    /**
     * When non-null it takes precedence: the key store file, type and password and all trust-store
     * file settings are then ignored, though the key password still comes from ssl.
     */
    private final JfinalSslStoreProvider sslStoreProvider;

    public JfinalSslConnectorCustomizer(JfinalSsl ssl, JfinalSslStoreProvider sslStoreProvider) {
        this.ssl = ssl;
        this.sslStoreProvider = sslStoreProvider;
    }

    public void customize(Connector connector) {
        if (ssl == null || !ssl.isEnabled()) {
            return;
        }
        ProtocolHandler handler = connector.getProtocolHandler();
        // Any other handler type throws IllegalStateException naming its class.
        if (!(handler instanceof AbstractHttp11JsseProtocol)) {
            throw new IllegalStateException("SSL needs an HTTP/1.1 JSSE protocol, not " + handler.getClass().getName());
        }
        AbstractHttp11JsseProtocol<?> protocol = (AbstractHttp11JsseProtocol<?>) handler;
        SSLHostConfig hostConfig = new SSLHostConfig();
        hostConfig.setHostName(protocol.getDefaultSSLHostConfigName());
        SSLHostConfigCertificate certificate =
                new SSLHostConfigCertificate(hostConfig, SSLHostConfigCertificate.Type.UNDEFINED);
        // Computed before the store branch, so it applies to a provider's key store as well.
        String keyPassword = ssl.getKeyPassword() != null ? ssl.getKeyPassword() : ssl.getKeyStorePassword();
        if (keyPassword != null) {
            certificate.setCertificateKeyPassword(keyPassword);
        }
        if (sslStoreProvider != null) {
            configureStoresFromProvider(hostConfig, certificate);
        } else {
            configureStoresFromFiles(hostConfig, certificate);
        }
        hostConfig.addCertificate(certificate);
        hostConfig.setCertificateVerification(getCertificateVerification());
        protocol.addSslHostConfig(hostConfig);
        // setSSLEnabled comes after addSslHostConfig, so the protocol already holds its host
        // config when SSL is switched on.
        protocol.setSSLEnabled(true);
        connector.setScheme("https");
        connector.setSecure(true);
    }

    private void configureStoresFromProvider(SSLHostConfig hostConfig, SSLHostConfigCertificate certificate) {
        try {
            // The provider supplies a loaded KeyStore object, so no file, type or key store
            // password is set on this path.
            certificate.setCertificateKeystore(sslStoreProvider.getKeyStore());
            KeyStore trustStore = sslStoreProvider.getTrustStore();
            // A null trust store leaves the engine's default trust settings untouched.
            if (trustStore != null) {
                hostConfig.setTrustStore(trustStore);
            }
        } catch (Exception e) {
            throw new JfinalWebServerException("Could not load the key stores of the store provider", e);
        }
    }

    private void configureStoresFromFiles(SSLHostConfig hostConfig, SSLHostConfigCertificate certificate) {
        // A key store file is mandatory on this path; the trust-store settings below are optional
        // and each applies only when non-null.
        if (ssl.getKeyStore() == null) {
            throw new IllegalStateException("SSL is enabled but no key store is given");
        }
        certificate.setCertificateKeystoreFile(ssl.getKeyStore());
        if (ssl.getKeyStoreType() != null) {
            certificate.setCertificateKeystoreType(ssl.getKeyStoreType());
        }
        if (ssl.getKeyStorePassword() != null) {
            certificate.setCertificateKeystorePassword(ssl.getKeyStorePassword());
        }
        if (ssl.getTrustStore() != null) {
            hostConfig.setTruststoreFile(ssl.getTrustStore());
        }
        if (ssl.getTrustStorePassword() != null) {
            hostConfig.setTruststorePassword(ssl.getTrustStorePassword());
        }
        if (ssl.getTrustStoreType() != null) {
            hostConfig.setTruststoreType(ssl.getTrustStoreType());
        }
        if (ssl.getTrustStoreProvider() != null) {
            hostConfig.setTruststoreProvider(ssl.getTrustStoreProvider());
        }
    }

    /**
     * NEED maps to "required", WANT to "optional", and NONE or null to "none".
     */
    private String getCertificateVerification() {
        if (ssl.getClientAuth() == JfinalSsl.ClientAuth.NEED) {
            return "required";
        }
        if (ssl.getClientAuth() == JfinalSsl.ClientAuth.WANT) {
            return "optional";
        }
        return "none";
    }
}
