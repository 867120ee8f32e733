/*
 * Builds Retrofit instances over an OkHttp client that adds a JSON content type, app ID, tenant ID
 * and service-token header to every request. Each build method stores the credentials on the
 * Builder and then creates a fresh client. That client's interceptor reads those Builder fields
 * when each request is sent, so a later build call on the same Builder also changes the headers
 * sent through Retrofit instances it built earlier. buildRequest decodes with a field-based
 * Jackson mapper and posts callbacks to the main looper, while buildRequestBadge uses Gson and
 * Retrofit's default callback executor.
 */
package com.vmware.vmwarebriefing.utils.client;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vmwarebriefing.BuildConfig;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class RetrofitClient {

    /**
     * Used for both the connect and read timeouts, in seconds, so a stalled server fails a call
     * after 60 seconds in either phase.
     */
    private static int OKHTTP_CLIENT_TIMEOUT = 60;

    public static class Builder {

        private OkHttpClient okHttpClient;
        private JacksonConverterFactory jacksonConverterFactory;
        private String appId = "";
        private String tenantId = "";
        private String serviceToken = "";

        /**
         * Credentials are assigned before the client is built, and the interceptor reads them per
         * request rather than copying them here.
         */
        public Retrofit buildRequest(String baseUrl, String appId, String tenantId, String serviceToken) {
            this.appId = appId;
            this.tenantId = tenantId;
            this.serviceToken = serviceToken;
            okHttpClient = getSimpleHttpClient();
            jacksonConverterFactory = getJacksonConverterFactory();
            // Callbacks on the main thread, as Retrofit gives them on a device; on a JVM host
            // (Robolectric) it would otherwise call back on OkHttp's thread.
            return new Retrofit.Builder()
                    .client(okHttpClient)
                    .baseUrl(baseUrl)
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .addConverterFactory(jacksonConverterFactory)
                    .build();
        }

        /**
         * Takes the base URL as the last argument, unlike buildRequest, which takes it first.
         */
        public Retrofit buildRequestBadge(String appId, String tenantId, String serviceToken, String badgeUrl) {
            this.appId = appId;
            this.tenantId = tenantId;
            this.serviceToken = serviceToken;
            okHttpClient = getSimpleHttpClient();
            jacksonConverterFactory = getJacksonConverterFactory();
            return new Retrofit.Builder()
                    .client(okHttpClient)
                    .baseUrl(badgeUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        private OkHttpClient getSimpleHttpClient() {
            final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(OKHTTP_CLIENT_TIMEOUT, TimeUnit.SECONDS);
            clientBuilder.readTimeout(OKHTTP_CLIENT_TIMEOUT, TimeUnit.SECONDS);
            // With redirects off, a 3xx response reaches the caller as it is instead of being
            // followed.
            clientBuilder.followRedirects(false);
            clientBuilder.addInterceptor(new HeaderInterceptor());
            return clientBuilder.build();
        }

        private JacksonConverterFactory getJacksonConverterFactory() {
            ObjectMapper objectMapper = new ObjectMapper();
            // Turning off all auto-detection and then allowing fields of any visibility maps JSON
            // to fields only, private ones included, and ignores getters and setters.
            objectMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
            objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
            // JSON keys with no matching field are skipped instead of failing the call.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // Null fields are left out of serialized request bodies.
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            return JacksonConverterFactory.create(objectMapper);

        }

        private class HeaderInterceptor implements Interceptor {

            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();

                // addHeader appends rather than replaces, so a request that already carries one of
                // these names sends both values.
                Request newRequest = request.newBuilder()
                        .addHeader("Content-Type", "application/json")
                        .addHeader("X-AppID", appId)
                        .addHeader("X-TenantID", tenantId)
                        .addHeader(BuildConfig.SERVICE_TOKEN, serviceToken)
                        .build();

                return chain.proceed(newRequest);
            }
        }
    }
}
