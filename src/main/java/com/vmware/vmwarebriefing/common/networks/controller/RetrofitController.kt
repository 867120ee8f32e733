package com.vmware.vmwarebriefing.common.networks.controller

import android.os.Handler
import android.os.Looper
import com.vmware.vmwarebriefing.BuildConfig
import com.vmware.vmwarebriefing.common.utils.SharedPrefsUtils
import com.vmware.vmwarebriefing.utils.MiscUtils
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the briefing API. The base URL is BuildConfig.BASE_URL_PROD unless the system property
 * app.baseUrl names another; either way it is made to end in "/", as Retrofit needs.
 * briefingApi sends the stored token, renewed first when it has expired; getBriefingTempApi sends
 * the given one.
 */
class RetrofitController {
    companion object {
        @get:JvmName("instance")
        val instance = RetrofitController()

        fun getInstance(): RetrofitController = instance
    }

    /** One connection pool and dispatcher for every API built here. */
    private val sharedClient = OkHttpClient()

    @get:JvmName("briefingApi")
    val briefingApi: BriefingApi
        get() = create { storedAuthorization() }

    fun getBriefingApi(): BriefingApi = briefingApi

    fun getBriefingTempApi(token: String): BriefingApi = create { "Bearer $token" }

    private fun create(authorization: () -> String?): BriefingApi {
        var baseUrl = System.getProperty("app.baseUrl", BuildConfig.BASE_URL_PROD)
        if (!baseUrl.endsWith("/")) baseUrl += "/"
        val client = sharedClient.newBuilder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            authorization()?.let { request.header("Authorization", it) }
            chain.proceed(request.build())
        }.build()
        // Callbacks on the main thread, as Retrofit's Android platform gives them; on a JVM host
        // (Robolectric) it would otherwise call back on OkHttp's thread.
        return Retrofit.Builder().baseUrl(baseUrl).client(client)
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(GsonConverterFactory.create()).build().create(BriefingApi::class.java)
    }

    /**
     * "<tokenType> <accessToken>" from the prefs, or null when none is stored. The expiry is an
     * epoch-millisecond time; past it the refresh token buys a new token, stored like the first.
     */
    @Synchronized
    private fun storedAuthorization(): String? {
        val prefs = SharedPrefsUtils.getInstance() ?: return null
        if (prefs.getAccessToken().isEmpty()) return null
        if (System.currentTimeMillis() >= prefs.getExpiryTime() && prefs.getRefreshToken().isNotEmpty()) {
            try {
                val response = create { null }.getRefreshToken(prefs.getRefreshToken()).execute()
                if (response.isSuccessful) MiscUtils.setTokenDetails(response.body())
            } catch (e: Exception) {
                // Offline: the old token goes out and the server's answer decides.
            }
        }
        return prefs.getTokenType() + " " + prefs.getAccessToken()
    }
}
