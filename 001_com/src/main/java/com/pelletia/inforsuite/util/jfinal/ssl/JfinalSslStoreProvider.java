/*
 * Supplies the key store and trust store for SSL setup.
 */
package com.pelletia.inforsuite.util.jfinal.ssl;

import java.security.KeyStore;

public interface JfinalSslStoreProvider {

    KeyStore getKeyStore() throws Exception;

    KeyStore getTrustStore() throws Exception;
}
