/*
 * Replaces the process-wide defaults of HttpsURLConnection. A hostname verifier that passes every
 * host is installed first. A TLS SSLContext is then built on one trust manager whose client and
 * server checks do nothing, so every certificate chain is accepted, and that context's socket
 * factory becomes the default.
 */
package com.tm.datamanager.webservicesmanager.certifieds;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class BaseCertified {

    public void allowAllSSL() {
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
        TrustManager[] trustManagers = {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Returns an empty array rather than null; no issuer is named.
                return new X509Certificate[0];
            }
        }};
        // The default socket factory changes only if getInstance and init both succeed. If either
        // fails, the stack trace is printed and the previous factory stays, but the hostname
        // verifier set above remains installed.
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
    }
}
