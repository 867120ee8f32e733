package com.vmware.vmwarebriefing

import android.app.Application

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.vmware.vmwarebriefing.common.utils.SharedPrefsUtils

/**
 * The application: opens the preference store and starts Firebase before any screen runs, and
 * keeps the "app is in the foreground" flag that MainActivity sets and NotificationService reads.
 */
class VmwareBriefingApp : Application() {

    companion object {
        private var appOpen = false

        @JvmStatic
        fun setAppOpen(open: Boolean) {
            appOpen = open
        }

        @JvmStatic
        fun isAppOpen(): Boolean = appOpen
    }

    override fun onCreate() {
        super.onCreate()
        SharedPrefsUtils.init(this)
        // No google-services file here: the project settings are given in code. They are local
        // placeholders in the shape Firebase checks, enough for FirebaseInstanceId and
        // FirebaseMessaging to come up; no Firebase project answers to them.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, FirebaseOptions.Builder()
                .setApplicationId("1:000000000000:android:0000000000000000")
                .setProjectId("briefing-local")
                .setApiKey("AIzaLocalPlaceholderKeyNotARealKey00000")
                .setGcmSenderId("000000000000")
                .build())
        }
    }
}
