/*
 * Builds two shared OkHttp clients on first use. The default one has a 15 s connect timeout and 20
 * s read and write timeouts. The other is derived from it, and its TLS layer takes any server
 * certificate and host name. getClient chooses by the node's cert string, and only "ignore" gets
 * the second client. Both use double-checked locking on the class with volatile fields, so each is
 * built once and shared across threads.
 */
package http;

import android.content.Context;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * The OkHttp clients of the API calls. A proxy node names how its certificate is checked:
 * "ignore" accepts any certificate and host name (the node is addressed by IP); any other value
 * ("ca", empty) checks against the system's CAs.
 */
public final class HttpClientFactory {

    /**
     * Being volatile, a field that a thread sees as non-null is also seen fully built.
     */
    private static volatile OkHttpClient defaultClient;
    private static volatile OkHttpClient trustAllClient;

    private HttpClientFactory() {
    }

    public static OkHttpClient getDefaultClient() {
        if (defaultClient == null) {
            synchronized (HttpClientFactory.class) {
                if (defaultClient == null) {
                    defaultClient = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(20, TimeUnit.SECONDS)
                            .writeTimeout(20, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return defaultClient;
    }

    public static OkHttpClient getClient(Context context, String cert) {
        // Calling equals on the literal lets a null cert take the default client. The context is
        // not used.
        if (!"ignore".equals(cert)) {
            return getDefaultClient();
        }
        if (trustAllClient == null) {
            synchronized (HttpClientFactory.class) {
                if (trustAllClient == null) {
                    trustAllClient = buildTrustAllClient();
                }
            }
        }
        return trustAllClient;
    }

    private static OkHttpClient buildTrustAllClient() {
        X509TrustManager trustManager = new X509TrustManager() {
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
        };
        // If setting up TLS fails, the default client is returned. getClient stores it in
        // trustAllClient, so later "ignore" calls reuse it without trying again.
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            SSLSocketFactory socketFactory = sslContext.getSocketFactory();
            // newBuilder keeps the default client's timeouts and shares its connection pool.
            return getDefaultClient().newBuilder()
                    .sslSocketFactory(socketFactory, trustManager)
                    .hostnameVerifier((hostname, session) -> true)
                    .build();
        } catch (Exception e) {
            return getDefaultClient();
        }
    }
}
