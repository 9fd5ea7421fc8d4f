package com.ixsatra.app.services;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.utils.Settings;
import com.ixsatra.app.utils.SystemUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor that adds authorisation headers to requests
 */
public final class AuthenticationInterceptor implements Interceptor {
    public static final Companion Companion = new Companion();

    private final Settings settings;
    private final String authToken;
    private final String userUuid;
    private final String userName;

    /**
     * Token, UUID and user name are read once here. Later changes in Settings are not seen by this
     * instance, so ServiceGenerator makes a new one for every client it builds.
     */
    public AuthenticationInterceptor() {
        this.settings = FAApplication.getSettings();
        this.authToken = this.settings.getAuthToken();
        this.userUuid = this.settings.getUserUuid();
        this.userName = this.settings.getUserName();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request currRequest = chain.request();
        // header() replaces any existing value with the same name, while addHeader() appends. This
        // request therefore carries two Cache-Control headers. OkHttp rejects null header values,
        // so null settings values make this call throw.
        currRequest = currRequest.newBuilder()
                .header("auth_token", this.authToken)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("User-Agent", Companion.getUserAgent(Companion))
                .header("Fa-User-Uuid", this.userUuid)
                .header("Fa-User-Email", this.userName)
                .header("Fa-MobileIron-email", "")
                .addHeader("Cache-Control", "no-cache")
                .addHeader("Cache-Control", "no-store")
                .build();
        return chain.proceed(currRequest);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The agent string is rebuilt on every request rather than cached.
         */
        public static final String getUserAgent(Companion companion) {
            return companion.createUserAgent();
        }

        private String createUserAgent() {
            Object[] objArr = new Object[3];
            objArr[0] = SystemUtils.getAppVersionName();
            objArr[1] = SystemUtils.getDeviceInfo();
            objArr[2] = SystemUtils.getSystemInfo();
            // For example, "IxsaTra/<appVersion> <deviceName> <osVersion>/Android". Locale.US
            // keeps the formatting independent of the device locale.
            return String.format(Locale.US, "IxsaTra/%s %s %s/Android", Arrays.copyOf(objArr, objArr.length));
        }
    }
}
