/*
 * Builds a Spring HTTP request factory backed by an Apache HttpClient whose TLS context uses
 * SSLX509TrustManager as its only trust manager. The constructor hands the static builder's client
 * to the superclass, so every request made through this factory goes over that socket factory with
 * TLSv1.2 and TLSv1 enabled and the allow-all hostname verifier.
 */
package com.talravo.manager.powervm.util;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class HttpClientRequestFactory extends HttpComponentsClientHttpRequestFactory {

	public HttpClientRequestFactory() {
		super(getSSLHttpClient());
	}

	public static HttpClient getSSLHttpClient() {
		SSLContext sc = null;
		try {
			sc = SSLContext.getInstance("SSL");
			TrustManager[] trustAllCerts = new TrustManager[] { new SSLX509TrustManager() };
			sc.init(null, trustAllCerts, new SecureRandom());
		} catch (KeyManagementException | NoSuchAlgorithmException e) {
		}

		// The null argument leaves the cipher suites to the socket factory's defaults; only the
		// protocol list is restricted.
		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sc, new String[] { "TLSv1.2", "TLSv1" }, null,
				SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

		return HttpClients.custom().setSSLSocketFactory(sslsf).build();
	}

}
