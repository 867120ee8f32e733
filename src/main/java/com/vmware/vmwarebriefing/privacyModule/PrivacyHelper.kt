/*
 * Builds the configuration for a privacy consent screen from the app's string resources.
 * Constructing the helper initializes the privacy controller with a private preferences file.
 * getPrivacyConfig then fills a fresh config with analytics allowed, custom privacy text and link,
 * default app data, the app name and five permission entries. Each call returns a new config
 * object, while the controller and its preferences file stay the same across calls.
 */
package com.vmware.vmwarebriefing.privacyModule

import android.content.Context
import android.content.SharedPreferences

import com.lanrilor.privacy.AWPrivacyConfig
import com.lanrilor.privacy.AWPrivacyContent
import com.lanrilor.privacy.AWPrivacyController
import com.lanrilor.privacy.AWPrivacyPermissionType
import com.vmware.vmwarebriefing.R

class PrivacyHelper(private val context: Context) {

    private val TAG: String = PrivacyHelper::class.java.getSimpleName()
    private val PRIVACY_PREF = "VBCPRIVACYPREF"
    /**
     * Holds the controller singleton object rather than a new instance, so every helper
     * initializes that same controller.
     */
    private var awPrivacyController : AWPrivacyController
    private var preferences : SharedPreferences

    init {
        awPrivacyController = AWPrivacyController
        preferences = context.getSharedPreferences(PRIVACY_PREF, Context.MODE_PRIVATE)
        // Runs on every construction and hands the controller the preferences file named by
        // PRIVACY_PREF.
        awPrivacyController.initialize(preferences)
    }

    fun getPrivacyConfig(): AWPrivacyConfig {
        val awPrivacyConfig = AWPrivacyConfig()
        awPrivacyConfig.setAllowFeatureAnalytics(true)
        awPrivacyConfig.setCustPrivacyInfo(getString(R.string.string_custom_privacy_text), getString(R.string.string_custom_privacy_url))
        awPrivacyConfig.setAppData(awPrivacyController.getAppDataDefaults(context))
        // Each entry pairs a title and summary string with an id that the controller maps from a
        // permission type. They are added in the order phone, camera, location, network, storage.
        var awPrivacyContents : ArrayList<AWPrivacyContent> = ArrayList<AWPrivacyContent>()

        //Phone Permission
        var awPrivacyContent : AWPrivacyContent = AWPrivacyContent()
        awPrivacyContent.title = getString(R.string.string_phone_title)
        awPrivacyContent.summary = getString(R.string.string_phone_summary)
        awPrivacyContent.id = awPrivacyController.getPermissionResource(AWPrivacyPermissionType.PERMISSION_PHONE)
        awPrivacyContents.add(awPrivacyContent)

        //Camera Permission
        awPrivacyContent = AWPrivacyContent()
        awPrivacyContent.title = getString(R.string.string_camera_title)
        awPrivacyContent.summary = getString(R.string.string_camera_summary)
        awPrivacyContent.id = awPrivacyController.getPermissionResource(AWPrivacyPermissionType.PERMISSION_CAMERA)
        awPrivacyContents.add(awPrivacyContent)

        //Location Permission
        awPrivacyContent = AWPrivacyContent()
        awPrivacyContent.title = getString(R.string.string_location_title)
        awPrivacyContent.summary = getString(R.string.string_location_summary)
        awPrivacyContent.id = awPrivacyController.getPermissionResource(AWPrivacyPermissionType.PERMISSION_LOCATION_SERVICES)
        awPrivacyContents.add(awPrivacyContent)

        //Network Permission
        awPrivacyContent = AWPrivacyContent()
        awPrivacyContent.title = getString(R.string.string_network_title)
        awPrivacyContent.summary = getString(R.string.string_network_summary)
        awPrivacyContent.id = awPrivacyController.getPermissionResource(AWPrivacyPermissionType.PERMISSION_NETWORK)
        awPrivacyContents.add(awPrivacyContent)

        //Storage Permission
        awPrivacyContent = AWPrivacyContent()
        awPrivacyContent.title = getString(R.string.string_storage_title)
        awPrivacyContent.summary = getString(R.string.string_storage_summary)
        awPrivacyContent.id = awPrivacyController.getPermissionResource(AWPrivacyPermissionType.PERMISSION_STORAGE)
        awPrivacyContents.add(awPrivacyContent)

        awPrivacyConfig.setAppName(getString(R.string.app_name))
        awPrivacyConfig.setAppPermissions(awPrivacyContents)
        return awPrivacyConfig
    }


    private fun getString(resId: Int): String {
        // Falls back to an empty string if the lookup yields null, so the config setters always
        // receive a non-null value.
        return context.getString(resId) ?: ""
    }

}
