package com.lanrilor.privacy

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.lanrilor.privacy.ui.AWPrivacyMainActivity
import java.security.NoSuchAlgorithmException
import kotlin.DeprecationLevel
import kotlin.ReplaceWith

/**
 * AWPrivacyController is a singleton object to provide access points for interfacing with privacy logic.
 * call initialize to configure Privacy settings with a reference to SharedPreferences.
 */
@SuppressLint("StaticFieldLeak")
object AWPrivacyController {
    /**
     * Null until initialize(). Every store access uses ?., so calls made earlier are no-ops and
     * getters return null.
     */
    private var sharedPref: SharedPreferences? = null
    /**
     * Holds one callback. Each start, preview or intent call replaces the previous one.
     */
    private var onCallback: AWPrivacyCallback? = null

    /**
     * Initialize Privacy with an instance of [SharedPreferences]
     * could be called in onCreate method of main application subclass to run early.
     *
     * @param
     * pref instance of a shared preferences object
     */
    fun initialize(pref: SharedPreferences) {

        sharedPref = pref
        // initDefaults only fills missing keys, so calling initialize again keeps stored consent
        // state.
        initDefaults()
    }

    /**
     * Perform a reset to remove existing config changes in store and clean up.
     */
    fun reset() {
        // SharedPreferences.apply updates the in-memory map at once. That lets initDefaults below
        // see the keys as removed and restore first-run values.
        sharedPref?.edit()?.remove("configdatahash")?.remove("userconsentrequired")
            ?.remove("privacyaccpted")?.remove("datasharingdiapresnted")?.remove("datasharingoptinstatus")
            ?.apply()

        initDefaults()
    }

    /**
     * Start the privacy feedback flow with privacy configuration, callback.
     *
     * @param context instance of the containing application context
     * @param awPrivacyConfig instance of the configured privacy settings
     * @param callback instance of AWPrivacyCallback.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun startPrivacyFlow(
        context: Context,
        awPrivacyConfig: AWPrivacyConfig, callback: AWPrivacyCallback
    ) {
        onCallback = callback

        // Stored consent state is brought up to date with this config before the activity starts.
        updateUserConsentRequired(awPrivacyConfig)

        val intent = Intent()
        intent.setClass(context, AWPrivacyMainActivity::class.java)
        // Required when context is not an Activity, such as an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Falls back to the app's label only when the caller left applicationName null.
        awPrivacyConfig.applicationName = awPrivacyConfig.applicationName
            ?: context.applicationInfo.loadLabel(context.packageManager).toString()
        // The config travels as a Parcelable, so the activity gets a copy and later edits to this
        // instance do not reach it.
        intent.putExtra("privacyconfigdata", awPrivacyConfig)
        intent.putExtra("PREVIEW_PRIVACY_POLICY", false)
        context.startActivity(intent)

    }

    /**
     * Start the preview page for privacy flow with privacy configuration, callback.
     *
     * @param context instance of the containing application context
     * @param awPrivacyConfig instance of the configured privacy settings
     * @param callback instance of AWPrivacyCallback.
     */
    fun previewPrivacy(
        context: Context,
        awPrivacyConfig: AWPrivacyConfig, callback: AWPrivacyCallback
    ) {
        // Preview never calls updateUserConsentRequired, so it leaves stored consent state
        // unchanged.
        onCallback = callback

        val intent = Intent()
        intent.setClass(context, AWPrivacyMainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Falls back to the app's label only when the caller left applicationName null.
        awPrivacyConfig.applicationName = awPrivacyConfig.applicationName
            ?: context.applicationInfo.loadLabel(context.packageManager).toString()

        intent.putExtra("privacyconfigdata", awPrivacyConfig)
        intent.putExtra("PREVIEW_PRIVACY_POLICY", true)
        context.startActivity(intent)

    }

    /**
     * Get the intent required to start the privacy feedback flow app.
     *
     * @param context instance of the containing application context
     * @param awPrivacyConfig instance of the configured privacy settings
     * @param callback instance of AWPrivacyCallback.
     * @return instance of an Intent to launch the privacy feedback flow.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun getPrivacyIntent(
        context: Context,
        awPrivacyConfig: AWPrivacyConfig, callback: AWPrivacyCallback
    ): Intent {
        onCallback = callback

        val intent = Intent()
        intent.setClass(context, AWPrivacyMainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        awPrivacyConfig.applicationName = awPrivacyConfig.applicationName
            ?: context.applicationInfo.loadLabel(context.packageManager).toString()
        intent.putExtra("privacyconfigdata", awPrivacyConfig)
        intent.putExtra("PREVIEW_PRIVACY_POLICY", false)
        // Consent state is updated when the intent is built, even if the intent is never started.
        updateUserConsentRequired(awPrivacyConfig)
        return intent
    }

    /**
     * Method for returning app data collected pre-filled defaults.
     *
     * @deprecated This method is deprecated and will be removed in future versions.
     *
     * @param context instance of the containing application context
     * @return an ArrayList<AWPrivacyContent> of app data collected default content.
     */
    @Deprecated(
        message = "This method is deprecated and will be removed in future versions.",
        replaceWith = ReplaceWith("AWPrivacyConfig.dataCollectionDefaultItems(:)"),
        level = DeprecationLevel.WARNING
    )
    fun getAppDataDefaults(context: Context): ArrayList<AWPrivacyContent> {
        return AWPrivacyConfig.dataCollectionDefaultItems(context)
    }

    /**
     * Method for returning app data type content pre-filled defaults.
     *
     * @param context instance of the containing application context
     * @param awPrivacyAppDataType for access permission enum
     * @return an AWPrivacyContent for the data type.
     */
    fun getAppDataContent(
        context: Context,
        awPrivacyAppDataType: AWPrivacyAppDataType
    ): AWPrivacyContent {
        // The when is exhaustive over the enum, so this placeholder is always replaced.
        var content = AWPrivacyContent()
        when (awPrivacyAppDataType) {
            AWPrivacyAppDataType.APP_DATA_DEVICE_HARDWARE ->
                content = AWPrivacyContent.makeInstance(
                    context.getString(R.string.gdpr_device_hardware),
                    context.getString(R.string.gdpr_device_hardware_txt),
                    R.drawable.ic_device_40, AWPrivacyConfig.APP_DATA_DEVICE_HARDWARE
                )

            AWPrivacyAppDataType.APP_DATA_APP_INFORMATION ->
                content = AWPrivacyContent.makeInstance(
                    context.getString(R.string.gdpr_app_information),
                    context.getString(R.string.gdpr_app_information_txt),
                    R.drawable.ic_app_info_40, AWPrivacyConfig.APP_DATA_APP_INFORMATION
                )

            AWPrivacyAppDataType.APP_DATA_USER_INFORMATION ->
                content = AWPrivacyContent.makeInstance(
                    context.getString(R.string.gdpr_user_information),
                    context.getString(R.string.gdpr_user_information_txt),
                    R.drawable.ic_user_40, AWPrivacyConfig.APP_DATA_USER_INFORMATION
                )

            AWPrivacyAppDataType.APP_DATA_DIAGNOSTICS ->
                content = AWPrivacyContent.makeInstance(
                    context.getString(R.string.gdpr_diagnostics),
                    context.getString(R.string.gdpr_diagnostics_txt),
                    R.drawable.ic_diagnostics_40, AWPrivacyConfig.APP_DATA_DIAGNOSTICS
                )

            AWPrivacyAppDataType.APP_DATA_NOTIFICATIONS ->
                content = AWPrivacyContent.makeInstance(
                    context.getString(R.string.gdpr_notifications),
                    context.getString(R.string.gdpr_notifications_txt),
                    R.drawable.ic_notifications_40, AWPrivacyConfig.APP_DATA_NOTIFICATIONS
                )
        }

        return content
    }

    /**
     * Method for returning access permissions for platform type content
     *
     * @param awPrivacyPermissionType for access permission enum of platform permissions
     * @return an Int of the icon resource value for icon for the permission.
     */
    fun getPermissionResource(awPrivacyPermissionType: AWPrivacyPermissionType): Int {
        // Each AWPrivacyPermissionType constant needs a branch here for the function to compile.
        when (awPrivacyPermissionType) {
            AWPrivacyPermissionType.PERMISSION_CALENDAR -> return R.drawable.ic_calendar
            AWPrivacyPermissionType.PERMISSION_CONTACTS -> return R.drawable.ic_contacts
            AWPrivacyPermissionType.PERMISSION_CAMERA -> return R.drawable.ic_camera
            AWPrivacyPermissionType.PERMISSION_LOCATION_SERVICES -> return R.drawable.ic_location
            AWPrivacyPermissionType.PERMISSION_PHONE -> return R.drawable.ic_phone
            AWPrivacyPermissionType.PERMISSION_PHOTO_GALLERY -> return R.drawable.ic_image
            AWPrivacyPermissionType.PERMISSION_NOTIFICATION -> return R.drawable.ic_notification
            AWPrivacyPermissionType.PERMISSION_NETWORK -> return R.drawable.ic_network
            AWPrivacyPermissionType.PERMISSION_STORAGE -> return R.drawable.ic_storage
            AWPrivacyPermissionType.PERMISSION_FINGERPRINT -> return R.drawable.ic_fingerprint
        }
    }

    /**
     * Method for returning the Boolean value stored to determine if user consent required. Standard readout.
     *
     * @returns true if user consent is required or false if not required.
     */
    fun getConsentRequired(): Boolean? {
        // Missing key reads as true, meaning consent is required. Returns null before
        // initialize().
        return getPrefvalue("userconsentrequired", true)
    }

    /**
     * Method for returning whether user consent is required.
     *
     * @param awPrivacyConfig AWPrivacyConfig instance for checking any changes to config.
     * @returns true if user consent is required or false if not required.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun getConsentRequired(awPrivacyConfig: AWPrivacyConfig): Boolean? {

        //Existing value is true skip all data hash comparison
        if (getConsentRequired() == true) {
            // A stored true short-circuits, so only a prior false is re-examined against the
            // config.
            return true
        }

        // When the key is missing, oldHash defaults to curHash and counts as unchanged. After
        // initialize the key holds "default", which never equals a SHA-256 hex hash, so the first
        // check counts as a change.
        val curHash = awPrivacyConfig.versionHash()
        val oldHash = sharedPref?.getString("configdatahash", curHash)

        // This check only reads; it never stores the new hash.
        if (oldHash != curHash) {
            //App config changed check if updates are ok before changing consent.
            return !awPrivacyConfig.ignoreConfigurationChanges
        } else {
            //check if there is an opt out value
            return when (awPrivacyConfig.dataSharingShow) {
                false -> {
                    //User does not need to consent to anything as we do not share any data.
                    false
                }
                else -> {
                    // Reached only with dataSharingShow true. Consent stays required until
                    // "datasharingdiapresnted" is stored as true.
                    when (true) {
                        (awPrivacyConfig.dataSharingShow)
                        -> {
                            if (getPrefvalue("datasharingdiapresnted", false) == false) true else false
                        }
                        else -> false
                    }
                }
            }
        }
    }

    /**
     * Setup default values for key controls on a first run.
     *
     */
    private fun initDefaults() {
        val editor = sharedPref?.edit()
        // Each default is written only if its key is absent, and all of them go in one apply.
        if (sharedPref?.contains("privacyaccpted") != true) {
            editor?.putBoolean("privacyaccpted", false)
        }

        if (sharedPref?.contains("datasharingoptinstatus") != true) {
            editor?.putBoolean("datasharingoptinstatus", false)
        }

        if (sharedPref?.contains("datasharingdiapresnted") != true) {
            editor?.putBoolean("datasharingdiapresnted", false)
        }

        if (sharedPref?.contains("userconsentrequired") != true) {
            editor?.putBoolean("userconsentrequired", true)
        }

        if (sharedPref?.contains("configdatahash") != true) {
            editor?.putString("configdatahash", "default")
        }
        editor?.apply()
    }

    /**
     * Trigger a callback indicating outcome of the privacy flow.
     *
     * @param result of type AWPrivacyResult.
     */
    fun triggerFeedbackComplete(result: AWPrivacyResult) {
        // Does nothing if no callback is registered. The callback is not cleared, so a second
        // trigger calls it again.
        onCallback?.onComplete(result)
    }

    /**
     * Sets a value for the preference to store boolean vlue for key prefKey.
     *
     * @param prefKey is the string storage key.
     * @param value is the boolean value to store for this key.
     *
     */
    fun setPrefValue(prefKey: String, value: Boolean) {
        // No-op before initialize().
        sharedPref?.edit()?.putBoolean(prefKey, value)?.apply()
    }

    /**
     * Get a value for the preference key to retrieve boolean vlue for key prefKey.
     *
     * @param prefKey is the string storage key.
     * @param defvalue is the default boolean value for the key.
     *
     * @return boolean value for the given key.
     */
    fun getPrefvalue(prefKey: String, defvalue: Boolean): Boolean? {
        return sharedPref?.getBoolean(prefKey, defvalue)
    }

    /**
     * Update the stored config hash value.
     *
     * @param hash is the hash value for this config.
     *
     */
    fun updateAppConfigHash(hash: String) {
        // The stored hash is what getConsentRequired and updateUserConsentRequired compare
        // versionHash against.
        sharedPref?.edit()?.putString("configdatahash", hash)?.apply()
    }

    /**
     * Update the state of user consent required with reference to the current config comparison.
     *
     * @param privacyConfig the config of the privacy settings to compare and possibly update.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun updateUserConsentRequired(privacyConfig: AWPrivacyConfig) {
        val curHash = privacyConfig.versionHash()
        val oldHash = sharedPref?.getString("configdatahash", curHash)

        if (oldHash != curHash) {
            // Returning without storing curHash means every later call sees the same change again.
            if (privacyConfig.ignoreConfigurationChanges == true) {
                //App config changed check if updates are ok before changing consent.
                return
            }
            // Written in a single apply: consent required, new hash stored, dialog-presented and
            // accepted flags cleared. "datasharingoptinstatus" is left as it was.
            sharedPref?.edit()?.putBoolean("userconsentrequired", true)
                ?.putString("configdatahash", curHash)
                ?.putBoolean("datasharingdiapresnted", false)
                ?.putBoolean("privacyaccpted", false)
                ?.apply()
        } else {
            // With the hash unchanged, this only ever raises consent to required when the data
            // sharing dialog has not been presented. It never clears it.
            if (privacyConfig.dataSharingShow == true) {
                when (privacyConfig.dataSharingShow) {
                    (privacyConfig.dataSharingShow)
                    -> if (getPrefvalue(
                            "datasharingdiapresnted",
                            false
                        ) != true
                    ) setPrefValue("userconsentrequired", true)
                    else -> {}
                }
            }
        }
    }

}
