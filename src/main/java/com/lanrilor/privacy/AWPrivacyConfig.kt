package com.lanrilor.privacy

import android.content.Context
import android.content.res.Resources
import android.os.Parcel
import android.os.Parcelable

/**
 * `AWPrivacyConfig` defines configuration for privacy flow related callback values.
 *
 * @property privacyPolicyLink link to app privacy policy web page.
 * @property eulaConsentRequired set to true if EULA terms are required to be shown.
 * @property eulaLink link to EULA web page.
 * @property termsMessage message to show for EULA confirmation tick box.
 * @property dataSharingShow set to true to show a data sharing confirmation checkbox on consent page.
 * @property optOutText text to show if the data sharing in opted out.
 * @property ignoreConfigurationChanges stores boolean to decide whether to re-query consent if the  hash check value changes.
 * @property privacyConfigVersionHash stores a hash value to check for configuration changes.
 * @property appDataCollected stores parcelable array of data collected by the app.
 * @property appDataUsage stores parcelable array of data is for usage.
 * @property accessPermissions stores parcelable array of app permissions to be displayed on info page.
 * @property privacyMessages stores parcelable array of custom content and priority position of the message.
 * @property termsBinded store strings of eula into array from xml resource
 * @property primaryColor sets a string value for primary color of top bar.
 * @property applicationName sets a string value for the application name if not set value from template will be used.
 * @constructor  Construct an empty configuration.
 */

class AWPrivacyConfig() : Parcelable {

    var privacyPolicyLink : String? = null
    var eulaConsentRequired = false
    var eulaLink: String? = null
    var termsMessage: String? = null
    var dataSharingShow = false
    var optOutText: String? = null
    /**
     * Defaults to true, so a changed versionHash leaves stored consent alone unless the caller
     * sets this to false.
     */
    var ignoreConfigurationChanges = true
    var appDataCollected: ArrayList<AWPrivacyContent>? = null
    var appDataUsage: ArrayList<AWPrivacyContent>? = null
    var accessPermissions: ArrayList<AWPrivacyContent>? = null
    var privacyMessages: ArrayList<AWPrivacyContent>? = null
    var termsBinded: MutableList<String>? = null
    /**
     * primaryColor and applicationName are not part of versionHash, so changing them never
     * re-requires consent.
     */
    var primaryColor: String? = null
    var applicationName: String? = null

    /**
     * Not written to the parcel. It keeps its initial value until versionHash() runs on this
     * instance, and only toString reads it.
     */
    private var privacyConfigVersionHash: String = ""


    @Suppress("UNCHECKED_CAST")
    constructor(parcel: Parcel) : this() {
        privacyPolicyLink = parcel.readString()
        eulaConsentRequired = parcel.readBoolean()
        eulaLink = parcel.readString()
        termsMessage = parcel.readString()
        dataSharingShow = parcel.readBoolean()
        optOutText = parcel.readString()
        ignoreConfigurationChanges = parcel.readBoolean()
        // The safe cast leaves termsBinded null when a null list was written. The casts below also
        // accept null.
        termsBinded = parcel.readArrayList(String::class.java.classLoader) as? MutableList<String>
        appDataCollected =
            parcel.readArrayList(AWPrivacyContent::class.java.classLoader) as ArrayList<AWPrivacyContent>?
        appDataUsage =
            parcel.readArrayList(AWPrivacyContent::class.java.classLoader) as ArrayList<AWPrivacyContent>?
        accessPermissions =
            parcel.readArrayList(AWPrivacyContent::class.java.classLoader) as ArrayList<AWPrivacyContent>?
        privacyMessages =
            parcel.readArrayList(AWPrivacyContent::class.java.classLoader) as ArrayList<AWPrivacyContent>?
        primaryColor = parcel.readString()
        applicationName = parcel.readString()

    }


    /**
     * Order here is the wire format read by the Parcel constructor, with termsBinded fourth, after
     * ignoreConfigurationChanges.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.privacyPolicyLink)
        parcel.writeBoolean(this.eulaConsentRequired)
        parcel.writeString(this.eulaLink)
        parcel.writeString(this.termsMessage)
        parcel.writeBoolean(this.dataSharingShow)
        parcel.writeString(this.optOutText)
        parcel.writeBoolean(this.ignoreConfigurationChanges)
        parcel.writeList(this.termsBinded)
        parcel.writeList(this.appDataCollected)
        parcel.writeList(this.appDataUsage)
        parcel.writeList(this.accessPermissions)
        parcel.writeList(this.privacyMessages)
        parcel.writeString(this.primaryColor)
        parcel.writeString(this.applicationName)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "AWPrivacyConfig(privacyPolicyLink=$privacyPolicyLink, eulaConsentRequired=$eulaConsentRequired, eulaLink=$eulaLink, termsMessage=$termsMessage, dataSharingShow=$dataSharingShow, optOutText=$optOutText, ignoreConfigurationChanges=$ignoreConfigurationChanges, appDataCollected=$appDataCollected, appDataUsage=$appDataUsage, accessPermissions=$accessPermissions, privacyMessages=$privacyMessages, termsBinded=$termsBinded, primaryColor=$primaryColor, applicationName=$applicationName, privacyConfigVersionHash=$privacyConfigVersionHash)"
    }

    /**
     * versionHash: generates a hash value of the values in this.privacyConfig to check for updates.
     *
     * @return a hash string representing the privacyConfig version.
     */
    fun versionHash(): String {
        // Joins the consent-relevant fields with "." separators. Null strings and lists are
        // appended as "null", so a null list and an unset list hash the same.
        val s = StringBuilder()
        s.append(this.privacyPolicyLink).append(".")
        s.append(this.eulaLink).append(".")
        s.append(this.eulaConsentRequired.toString()).append(".")
        s.append(this.termsBinded.toString()).append(".")
        s.append(this.termsMessage).append(".")
        s.append(this.optOutText).append(".")
        s.append(this.dataSharingShow.toString()).append(".")
        s.append(this.appDataCollected.toString()).append(".")
        s.append(this.appDataUsage.toString()).append(".")
        s.append(this.accessPermissions.toString()).append(".")
        s.append(this.privacyMessages.toString()).append(".")
        // This is a 32-bit String.hashCode in decimal and may be negative; "a".hashCode() gives
        // "97". It also caches the result in privacyConfigVersionHash.
        privacyConfigVersionHash = s.toString().hashCode().toString()
        return privacyConfigVersionHash
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<AWPrivacyConfig> {

            override fun createFromParcel(parcel: Parcel): AWPrivacyConfig {
                return AWPrivacyConfig(parcel)
            }

            override fun newArray(size: Int): Array<AWPrivacyConfig?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Create an instance of [AWPrivacyConfig].
         *
         * @return an instance of a AWPrivacyConfig.
         */
        fun makeInstance(): AWPrivacyConfig {
            return AWPrivacyConfig()
        }

        /**
         * Create default app data collected items to prefill privacy page.
         *
         * @return an ArrayList<AWPrivacyContent> of app data collected items.
         */
        fun dataCollectionDefaultItems(context: Context): ArrayList<AWPrivacyContent> {
            // Items appear in list order (hardware, app information, user, diagnostics,
            // notifications), not in the order of their Int codes.
            val defaultList = ArrayList<AWPrivacyContent>()

            defaultList.add(
                AWPrivacyContent.makeInstance(
                    context.getString(R.string.gdpr_device_hardware),
                    context.getString(R.string.gdpr_device_hardware_txt),
                    R.drawable.ic_device_40, AWPrivacyConfig.APP_DATA_DEVICE_HARDWARE
                )
            )
            defaultList.add(
                AWPrivacyContent.makeInstance(
                    context.getString(R.string.gdpr_app_information),
                    context.getString(R.string.gdpr_app_information_txt),
                    R.drawable.ic_app_info_40, AWPrivacyConfig.APP_DATA_APP_INFORMATION
                )
            )
            defaultList.add(
                AWPrivacyContent.makeInstance(
                    context.getString(R.string.gdpr_user_information),
                    context.getString(R.string.gdpr_user_information_txt),
                    R.drawable.ic_user_40, AWPrivacyConfig.APP_DATA_USER_INFORMATION
                )
            )

            defaultList.add(
                AWPrivacyContent.makeInstance(
                    context.getString(R.string.gdpr_diagnostics),
                    context.getString(R.string.gdpr_diagnostics_txt),
                    R.drawable.ic_diagnostics_40, AWPrivacyConfig.APP_DATA_DIAGNOSTICS
                )
            )

            defaultList.add(
                AWPrivacyContent.makeInstance(
                    context.getString(R.string.gdpr_notifications),
                    context.getString(R.string.gdpr_notifications_txt),
                    R.drawable.ic_notifications_40, AWPrivacyConfig.APP_DATA_NOTIFICATIONS
                )
            )

            return defaultList
        }

        /**
         * Create default app data usage items to prefill privacy page.
         *
         * @return an ArrayList<AWPrivacyContent> of app data usage items.
         */
        fun dataUsageDefaultItems(): ArrayList<AWPrivacyContent>? {
            // There are no usage defaults, so callers get null rather than an empty list.
            return null
        }

        /**
         * Create default access permissions items to prefill privacy page.
         *
         * @return an ArrayList<AWPrivacyContent> of app permissions items.
         */
        fun appPermissionDefaultItems(context: Context): ArrayList<AWPrivacyContent>? {
            val defaultList = ArrayList<AWPrivacyContent>()

            val resources: Resources = context.resources

            // The title and message arrays are paired by index, so group_message must have at
            // least as many entries as group_title.
            val permGroups = resources.getStringArray(R.array.group_title)

            val permGroupMsgs = resources.getStringArray(R.array.group_message)

            permGroups.forEachIndexed { index, content ->
                if (content.isNotEmpty() && permGroupMsgs[index].isNotEmpty()) {
                    val awContent = AWPrivacyContent.makeInstance(
                        permGroups[index], permGroupMsgs[index],
                        MediaUtils().getIconForTitle(content), AWPrivacyConfig.OTHER
                    )
                    defaultList.add(awContent)
                }
            }

            // Always returns a list, possibly empty, although the return type is nullable.
            return defaultList
        }

        /**
         * Create default app messages items to prefill privacy page.
         *
         * @return an ArrayList<AWPrivacyContent> of app messages items.
         */
        fun appMessagesDefaultItems(): ArrayList<AWPrivacyContent>? {
            return null
        }

        /** data collection type = 0 **/
        val APP_DATA_DEVICE_HARDWARE: Int = 0
        val APP_DATA_USER_INFORMATION: Int = 1
        val APP_DATA_NOTIFICATIONS: Int = 2
        val APP_DATA_APP_INFORMATION: Int = 3
        val APP_DATA_DIAGNOSTICS: Int = 4
        /**
         * Used for permission items and as the AWPrivacyContent default type.
         */
        val OTHER: Int = 5

    }

}

/**
 * Read a Boolean from a parcel.
 *
 * @return true or false for a boolean in the parcel or null for if no boolean is set.
 */
fun Parcel.readBoolean(): Boolean? {
    // Tri-state decoding: 1 is true, 0 is false, and any other int, including the -1 from
    // writeBoolean(null), gives null.
    return when(readInt()) {
        0 -> false
        1 -> true
        else -> null
    }
}

/**
 * Write a Boolean to a parcel.
 *
 * @param flag the boolean to write true, false or null.
 */
fun Parcel.writeBoolean(flag: Boolean?) {
    // -1 encodes null, so null round-trips through readBoolean.
    when(flag) {
        true -> writeInt(1)
        false -> writeInt(0)
        else -> writeInt(-1)
    }
}
