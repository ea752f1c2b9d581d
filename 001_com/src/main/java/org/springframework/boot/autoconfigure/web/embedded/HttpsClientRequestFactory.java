/*
 * Extends Spring's SimpleClientHttpRequestFactory: for each HTTPS connection it prepares, it
 * installs a new TLS socket factory built on AcceptingTrustManager and a host name verifier that
 * returns true, then lets the superclass apply its usual request setup; plain HTTP connections go
 * straight to the superclass.
 */
package org.springframework.boot.autoconfigure.web.embedded;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * Request factory for calls to the central monitoring server, which serves HTTPS with a
 * self-signed certificate: its HTTPS connections accept that certificate and its host name.
 */
public class HttpsClientRequestFactory extends SimpleClientHttpRequestFactory {

	@Override
	protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
		if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
			try {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, new TrustManager[] { new AcceptingTrustManager() }, null);
				httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
			} catch (GeneralSecurityException e) {
				// A missing algorithm or a failed init surfaces as IOException, the checked type
				// prepareConnection is allowed to throw.
				throw new IOException("Cannot set up TLS for the central server", e);
			}
			httpsConnection.setHostnameVerifier((hostname, session) -> true);
		}
		super.prepareConnection(connection, httpMethod);
	}

	/**
	 * Both check methods return without throwing, which is how any presented chain passes;
	 * getAcceptedIssuers returns an empty array.
	 */
	private static class AcceptingTrustManager implements X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
