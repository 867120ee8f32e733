/*
 * Builds a Retrofit instance whose OkHttp client adds a JSON content type, an app id, a tenant id
 * and a service token as headers to every request. buildRequest stores those three values in the
 * Builder's companion object before it builds the client. The interceptor reads them from there on
 * each call, so every client built here sends the values most recently passed in. Connect and read
 * timeouts come from OKHTTP_CLIENT_TIMEOUT, redirects are not followed, and response bodies are
 * converted with Gson.
 */
package com.vmware.vmwarebriefing.utils.client

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.jackson.JacksonConverterFactory

class RetrofitController {
    class Builder {
        lateinit var okHttpClient: OkHttpClient
        lateinit var jacksonConverterFactory: JacksonConverterFactory

        fun buildRequest(
            baseUrl: String,
            appId: String,
            tenantId : String,
            serviceToken : String
        ): Retrofit {
            // These must be set before any request is sent, because the lateinit fields throw if
            // the interceptor reads them first.
            Companion.mappId = appId;
            Companion.mtenantId = tenantId;
            Companion.mserviceToken = serviceToken;
            okHttpClient = getSimpleHttpClient()
            return Retrofit.Builder().client(okHttpClient)
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }

        fun getSimpleHttpClient(): OkHttpClient {
            val builder = OkHttpClient.Builder()
            // The timeout is in seconds and is read when the client is built, so a later change
            // does not affect clients that already exist.
            builder.connectTimeout(OKHTTP_CLIENT_TIMEOUT, TimeUnit.SECONDS)
            builder.readTimeout(OKHTTP_CLIENT_TIMEOUT, TimeUnit.SECONDS)
            // With redirects turned off, a 3xx response is handed back to the caller unchanged.
            builder.followRedirects(false)
            builder.addInterceptor(HeaderIntercepter())
            return builder.build()
        }

        class HeaderIntercepter : Interceptor {

            lateinit var request : Request

            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain?): Response {
                request = chain!!.request()
                return chain.proceed(request.newBuilder().addHeader("Content-Type", "application/json")
                    .addHeader("SMIE-VMWARE-002076", mappId)
                    .addHeader("SMIE-VMWARE-0298", mtenantId)
                    .addHeader("service-token", mserviceToken)
                    .build())
            }
        }



        companion object{
            lateinit var mappId : String
            lateinit var mtenantId : String
            lateinit var mserviceToken : String
        }

    }

    companion object {
        /*
     * In seconds Default connection Response timeout
     */
        var OKHTTP_CLIENT_TIMEOUT: Long = 60
    }
}
