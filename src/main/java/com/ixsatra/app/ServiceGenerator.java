/*
 * Builds Retrofit service proxies for the sync server. A static block prepares one shared OkHttp
 * builder and one shared Retrofit builder. The OkHttp builder gets long timeouts, TLS and
 * cleartext connection specs, and the app's SSL factory when one exists. The Retrofit builder gets
 * two JSON converters. Each createService call puts a new AuthenticationInterceptor on the client,
 * pins a certificate for the host of the configured sync URL, and builds a fresh client and
 * Retrofit instance. Both builders are static state changed on every call, so createService is
 * synchronized. A sync URL that can't be parsed makes it throw IOException before any client
 * exists.
 */
package com.ixsatra.app;

import com.ixsatra.app.data.JsonConverterFactory;
import com.ixsatra.app.services.AuthenticationInterceptor;
import com.ixsatra.app.utils.Settings;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CertificatePinner;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit service generator.
 * Every client it builds carries the authentication interceptor and a certificate pin for the sync host.
 */
public final class ServiceGenerator {

    public static final ServiceGenerator instance = new ServiceGenerator();

    private static final Settings mSettings = FAApplication.getSettings();

    private static final OkHttpClient.Builder clientBuilder;
    private static final Retrofit.Builder retrofitBuilder;

    static {
        new HttpLoggingInterceptor().level(HttpLoggingInterceptor.Level.BASIC);
        clientBuilder = new OkHttpClient.Builder()
                .callTimeout(1200, TimeUnit.SECONDS)
                .readTimeout(600, TimeUnit.SECONDS)
                .writeTimeout(600, TimeUnit.SECONDS)
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT));

        // The custom SSL setup is applied only when both the socket factory and the trust manager
        // are available; otherwise OkHttp keeps its default TLS handling.
        SSLSocketFactory sSLSocketFactory = FAApplication.getSslSocketFactory();
        X509TrustManager trustManager = FAApplication.getTrustManager();
        if (sSLSocketFactory != null && trustManager != null) {
            clientBuilder.sslSocketFactory(sSLSocketFactory, trustManager);
        }

        AuthenticationInterceptor interceptor =
                new AuthenticationInterceptor();
        // This interceptor never reaches a built client, because createService clears the list and
        // adds a new one before building.
        if (!clientBuilder.interceptors().contains(interceptor)) {
            clientBuilder.addInterceptor(interceptor);
        }
        // Retrofit asks converter factories in the order they were added, so JsonConverterFactory
        // gets the first chance at each type and Gson handles the rest.
        retrofitBuilder = new Retrofit.Builder()
                .addConverterFactory(new JsonConverterFactory())
                .addConverterFactory(GsonConverterFactory.create());
    }

    private ServiceGenerator(){}

    /**
     * Pins only the sync host; when getServiceUrl returns null, control falls through to the
     * IOException, which createService passes on to its caller.
     */
    private CertificatePinner createCertificatePinner() throws IOException {
        URL serviceUrl = getServiceUrl();
        if(null != serviceUrl) {
            String hostname = serviceUrl.getHost();
            if (null != hostname) {
                // certificate pin
                String pin = FAApplication.getAppContext().getResources().getString(2131953578);
                return new CertificatePinner.Builder()
                        .add(hostname, pin)
                        .build();
            }
        }
        throw new IOException("Can't define a hostname");
    }

    /**
     * Returns null instead of throwing when the stored sync URL is malformed, and leaves the error
     * to createCertificatePinner.
     */
    private URL getServiceUrl(){
        try {
            return new URL(mSettings.getSyncUrlWithScheme());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized <S> S createService(Class<S> serviceClass) throws IOException {
        // The interceptor keeps the token and user it read when made, so each client gets a fresh one.
        clientBuilder.interceptors().clear();
        clientBuilder.addInterceptor(new AuthenticationInterceptor());
        // Setting the pinner on the shared builder replaces the one from the previous call, so a
        // changed sync host is pinned on the next service created.
        final OkHttpClient client = clientBuilder.certificatePinner(createCertificatePinner()).build();

        // The base URL is read again on each call, so a new sync URL setting takes effect for
        // services created afterwards.
        Retrofit retrofit = retrofitBuilder
                .baseUrl(mSettings.getSyncUrlWithScheme())
                .client(client)
                .build();

        return retrofit.create(serviceClass);
    }
}
