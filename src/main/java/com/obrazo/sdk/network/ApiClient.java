/*
 * Builds and caches the Retrofit ApiService for SdkConfig's base URL, on an OkHttp client that
 * retries authentication through RetryAuthenticator and times each call with a
 * TimingEventListener. getService compares the cached URL with the current one on every call, so a
 * changed base URL makes the next call rebuild both the service and its client. Before Lollipop
 * the client gets a TLS 1.2 socket factory built on the platform's default trust manager.
 */
package com.obrazo.sdk.network;

import android.os.Build;

import com.obrazo.sdk.utils.SdkConfig;
import com.google.gson.GsonBuilder;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One service on one client, built for the base URL set in SdkConfig (again when it changes).
 */
public class ApiClient {

    private static String baseUrl;
    private static ApiService service;

    public static synchronized ApiService getService() {
        // Synchronized, so concurrent callers never build two services at once.
        if (service == null || !SdkConfig.getBaseUrl().equals(baseUrl)) {
            // the service and its URL are kept together, once Retrofit has taken the URL
            final String url = SdkConfig.getBaseUrl();
            service = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(createClient())
                    // The models mark the fields they send with @Expose.
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()))
                    .build()
                    .create(ApiService.class);
            baseUrl = url;
        }
        return service;
    }

    private static OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .authenticator(new RetryAuthenticator())
                .eventListenerFactory(call -> new TimingEventListener());
        // TLS 1.2 is supported but not enabled by default before Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates.
                factory.init((KeyStore) null);
                X509TrustManager trustManager = (X509TrustManager) factory.getTrustManagers()[0];
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, new TrustManager[] { trustManager }, null);
                // OkHttp takes the trust manager together with the factory to verify certificate
                // chains.
                builder.sslSocketFactory(new Tls12SocketFactory(sslContext.getSocketFactory()), trustManager);
            } catch (GeneralSecurityException e) {
                // A missing TLS 1.2 provider or a failing init stops client creation, so
                // getService throws instead of returning a client.
                throw new IllegalStateException(e);
            }
        }
        return builder.build();
    }
}
