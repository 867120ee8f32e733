package com.lanrilor.privacy

import android.content.Context
import android.content.res.Resources
import android.os.Parcel
import android.os.Parcelable
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.DeprecationLevel
import kotlin.ReplaceWith
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Defines the parameters to pass to GDPR.
 * <p>
 * User can set the required params here and then pass the object of this class to the privacy notice screens.
 *
 * `AWPrivacyConfig` defines configuration for privacy flow related callback values.
 *
 * @property privacyPolicyLink link to app privacy policy web page.
 * @property eulaConsentRequired set to true if EULA terms are required to be shown.
 * @property eulaLink link to EULA web page.
 * @property termsMessage message to show for EULA confirmation tick box.
 * @property dataSharingShow set to true to show a data sharing confirmation checkbox on consent page.
 * @property optOutText text to show if the data sharing in opted out.
 * @property ignoreConfigurationChanges stores boolean to decide whether to re-query consent if the  hash check value changes.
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
    var optOutText: String? = null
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

    /**
     *  Holds the data model for the privacy notice.
     */
    @Deprecated(
        "This api is deprecated and will be removed in future versions.",
        ReplaceWith(""),
        DeprecationLevel.WARNING
    )
    var awPrivacyDataModel=AWPrivacyDataModel()

    /**
     * Boolean property (default true) to indicate if data sharing should considered or not.
     */
    var dataSharingShow:Boolean=true

    /**
     * Boolean property (default true) to indicate if enterprise policy section should considered or not.
     */
    var enterprisePolicyShow:Boolean=true

     /**
     * Keeps the value for screen oreientation for GDPR screens.
     */
    var preferredScreenOrientation = -1

    /**
     * Holds the application name.
     */
    var applicationName: String? = null

    /**
     * Flag that indicates if Reject button  for GDPR dailogs should be visible or not.
     * Default value of this flag is false.
     */
    var privacyRejectShow: Boolean = false

    /**
     * View AWPrivacyCustomizations.
     * Title for About Privacy section.
     */
   var aboutPrivacyTitle:String?=null

    /**
     * View AWPrivacyCustomizations.
     * Details text for About Privacy section.
     */
    var aboutPrivacyDescription : String?=null

    /**
     * View AWPrivacyCustomizations.
     * Title for Data sharing section.
     */
    var dataSharingTitle:String?=null

    /**
     * View AWPrivacyCustomizations.
     * Details text for Data sharing section.
     */
    var dataSharingDescription:String?=null

    /**
     * View AWPrivacyCustomizations.
     * Link for more details of Device Management section.
     */
     var deviceManagementLink: String? = null

    /**
     * View AWPrivacyCustomizations.
     * Title for Device Management section.
     */
    var deviceManagementTitle:String?=null

    /**
     * View AWPrivacyCustomizations.
     * Details text for Device Management section.
     */
   var deviceManagementDescription:String?=null

    /**
     * View AWPrivacyCustomizations.
     * Title for App Permissions section.
     */
    var appPermissionTitle :String?=null

    /**
     * View AWPrivacyCustomizations.
     * Details text for App Permissions section.
     */
    var appPermissionDescription:String?=null

    /**
     * View AWPrivacyCustomizations.
     * List of AWPrivacyContent for Application Permissions.
     */
    var appPermissionItems : ArrayList<AWPrivacyContent>?=null

    /**
     * View AWPrivacyCustomizations.
     * Details text for What data application collects section.
     */
   var dataCollectionDescription :String?=null

    /**
     * View AWPrivacyCustomizations.
     * List of AWPrivacyContent for Data Collection section.
     */
   var dataCollectionItems:ArrayList<AWPrivacyContent>?=null

    /**
     * View AWPrivacyCustomizations.
     * Title for What data application collects section.
     */
    var dataCollectionTitle :String?=null

    /**
     * View AWPrivacyCustomizations.
     * String for Data Sharing Navigation.
     */
    var dataSharingNavigation :String?=null

    /**
     * Link for more details of Enterprise Policy section.
     */
    var enterprisePolicyLink: String? = null

    /**
     * View AWPrivacyCustomizations.
     * Title for Enterprise Policy section.
     */
    var enterprisePolicyTitle:String?=null

    /**
     * View AWPrivacyCustomizations.
     * Details text for Enterprise Policy section.
     */
    var enterprisePolicyDescription :String? = null

    /**
     * Boolean flag to indicate if application should ignore configuration changes or not .
     */
    var ignoreConfigurationChanges: Boolean = false


    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added, removed or moved
     * in one method must change the same way in the other, or every later field is read from the
     * wrong bytes.
     */
    constructor(parcel: Parcel) : this() {
        // Uses the class loader of AWPrivacyDataModel so the nested Parcelable can be resolved
        // when the parcel is read in another component.
        awPrivacyDataModel = parcel.readParcelable(AWPrivacyDataModel::class.java.classLoader)
        applicationName = parcel.readString()
        // Parcel.readBoolean and Parcel.writeBoolean exist only from Android API level 29, so this
        // class needs that level on both sides.
        privacyRejectShow = parcel.readBoolean() ?: false
        aboutPrivacyTitle = parcel.readString()
        aboutPrivacyDescription = parcel.readString()
        dataSharingShow = parcel.readBoolean() ?: true
        dataSharingTitle = parcel.readString()
        dataSharingDescription = parcel.readString()
        deviceManagementLink = parcel.readString()
        deviceManagementTitle = parcel.readString()
        deviceManagementDescription = parcel.readString()
        appPermissionTitle = parcel.readString()
        appPermissionDescription = parcel.readString()
        // Returns null when a null list was written and an empty list when an empty one was, so
        // both states survive the round trip.
        appPermissionItems = parcel.createTypedArrayList(AWPrivacyContent)
        dataCollectionDescription = parcel.readString()
        dataCollectionItems = parcel.createTypedArrayList(AWPrivacyContent)
        dataCollectionTitle = parcel.readString()
        dataSharingNavigation = parcel.readString()
        enterprisePolicyLink = parcel.readString()
        enterprisePolicyShow = parcel.readBoolean() ?: false
        enterprisePolicyTitle = parcel.readString()
        enterprisePolicyDescription = parcel.readString()
        // An unset orientation travels as its default of -1.
        preferredScreenOrientation = parcel.readInt()
        ignoreConfigurationChanges = parcel.readBoolean() ?: false
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The deprecated data model is still written first, so it keeps its slot in the parcel
        // layout.
        parcel.writeParcelable(awPrivacyDataModel, flags)
        parcel.writeString(applicationName)
        parcel.writeBoolean(privacyRejectShow)
        parcel.writeString(aboutPrivacyTitle)
        parcel.writeString(aboutPrivacyDescription)
        parcel.writeBoolean(dataSharingShow)
        parcel.writeString(dataSharingTitle)
        parcel.writeString(dataSharingDescription)
        parcel.writeString(deviceManagementLink)
        parcel.writeString(deviceManagementTitle)
        parcel.writeString(deviceManagementDescription)
        parcel.writeString(appPermissionTitle)
        parcel.writeString(appPermissionDescription)
        parcel.writeTypedList(appPermissionItems)
        parcel.writeString(dataCollectionDescription)
        parcel.writeTypedList(dataCollectionItems)
        parcel.writeString(dataCollectionTitle)
        parcel.writeString(dataSharingNavigation)
        parcel.writeString(enterprisePolicyLink)
        parcel.writeBoolean(enterprisePolicyShow)
        parcel.writeString(enterprisePolicyTitle)
        parcel.writeString(enterprisePolicyDescription)
        parcel.writeInt(preferredScreenOrientation)
        parcel.writeBoolean(ignoreConfigurationChanges)
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Utility method to return the hash generated for the particular GDPR collection
     */
    @Throws(NoSuchAlgorithmException::class)
    fun versionHash(): String {
        // The hash covers only the two links and the item summaries, in list order. Titles,
        // descriptions, flags and the application name do not change it, and reordering items
        // does.
        val builder = StringBuilder()
        // A null link contributes nothing, so null and "" hash the same. Parts are joined without
        // separators, so links "ab" and "c" hash the same as "a" and "bc".
        builder.append(deviceManagementLink ?: "")
        builder.append(enterprisePolicyLink ?: "")
        // A null list and an empty list both contribute nothing.
        appPermissionItems?.forEach {
            builder.append(it.summary)
        }
        dataCollectionItems?.forEach {
            builder.append(it.summary)
        }
        return hash256(builder.toString())
    }

    /**
     * This is internal method used to generate the uppercase hex SHA-256 hash for the particular GDPR data.
     *
     * @param data the text to hash
     * @hide
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun hash256(data: String): String {
        val digest: MessageDigest = MessageDigest.getInstance("SHA-256")
        // Kotlin's toByteArray() encodes as UTF-8 by default, so the hash does not depend on the
        // platform charset.
        val byteRep = digest.digest(data.toByteArray())
        // SHA-256 gives 32 bytes, so the result is always 64 characters.
        val hexBuilder = StringBuilder(byteRep.size * 2)
        val hexChars = "0123456789ABCDEF"
        for (c in byteRep) {
            // The byte is sign-extended by toInt(), so the mask keeps only the high nibble. For
            // byte 0xAB (-85), -85 shr 4 is -6, and -6 and 15 is 10, which gives 'A'. The next
            // line gives 11, which is 'B'.
            hexBuilder.append(hexChars[c.toInt() shr 4 and 15])
            hexBuilder.append(hexChars[c.toInt() and 15])
        }
        return hexBuilder.toString()
    }

    /**
     * Sets the data collection items.
     * <p>
     * @param appdatainfo list of AWPrivacyContent
     *
     * @deprecated This is deprecated method
     */
    @Deprecated(
        "This method is deprecated and will be removed in future versions.",
        ReplaceWith("dataCollectionItems"),
        DeprecationLevel.WARNING
    )
    fun setAppData(appdatainfo: ArrayList<AWPrivacyContent>) {
        dataCollectionItems = appdatainfo
    }

    /**
     * Sets the app permission items.
     * <p>
     * @param permissionsinfo list of AWPrivacyContent
     *
     * @deprecated This is deprecated method
     */
    @Deprecated(
        "This method is deprecated and will be removed in future versions.",
        ReplaceWith("appPermissionItems"),
        DeprecationLevel.WARNING
    )
    fun setAppPermissions(permissionsinfo: ArrayList<AWPrivacyContent>) {
        appPermissionItems = permissionsinfo
    }


    /**
     * Hide customer url
     * <p>
     * @deprecated This is deprecated method
     */
    @Deprecated(
        "This method is deprecated and will be removed in future versions.",
        ReplaceWith("enterprisePolicyShow"),
        DeprecationLevel.WARNING
    )
    /**
     * Only clears the flag; showing the section again needs enterprisePolicyShow set to true.
     */
    fun hideCustomerPrivacyPolicy() {
        enterprisePolicyShow = false
    }


    /**
     * Set boolean on whether app can ignore configuration changes
     * <p>
     * @param ignoreConfigChanges boolean representing whether to  ignore Configuration Changes
     * @deprecated This is deprecated method
     */
    @Deprecated(
        "This method is deprecated and will be removed in future versions.",
        ReplaceWith("ignoreConfigurationChanges"),
        DeprecationLevel.WARNING
    )
    fun setIgnoreConfigChanges(ignoreConfigChanges: Boolean) {
        ignoreConfigurationChanges = ignoreConfigChanges

    }

    /**
     * Set app settings path
     * <p>
     * @param path string representing path for app settings
     * @deprecated This is deprecated method
     */
    @Deprecated(
        "This method is deprecated and will be removed in future versions.",
        ReplaceWith("dataSharingNavigation"),
        DeprecationLevel.WARNING
    )
    fun setAppSettingsRootPath(path: String) {
        dataSharingNavigation = path
    }


    /**
     * Set app name
     * <p>
     * @param name string representing the application name
     * @deprecated This is deprecated method
     */
    @Deprecated(
        "This method is deprecated and will be removed in future versions.",
        ReplaceWith("applicationName"),level = DeprecationLevel.WARNING
    )
    fun setAppName(name: String) {
        applicationName = name
    }


    /**
     * Set Screen Orientation for GDPR/ePrivacy screens
     * <p>
     * @param screenOrientation the preferred screen orientation
     * @deprecated This is deprecated method
     */
    @Deprecated(
        "This method is deprecated and will be removed in future versions.",
        ReplaceWith("preferredScreenOrientation"),level = DeprecationLevel.WARNING
    )
    fun setScreenOrientation(screenOrientation: Int) {
        preferredScreenOrientation = screenOrientation
    }

    /**
     * Sets both the policy description and its link, so the link also changes versionHash.
     */
    @Deprecated(
        "This method is deprecated and will be removed in future versions.",
        ReplaceWith("enterprisePolicyDescription and enterprisePolicyLink"),level = DeprecationLevel.WARNING
    )
    fun setCustPrivacyInfo(custPrivacyText: String, custPrivacyUrl: String) {
        enterprisePolicyDescription = custPrivacyText
        enterprisePolicyLink = custPrivacyUrl

    }

    @Deprecated(
        "This method is deprecated and will be removed in future versions.",
        ReplaceWith("dataSharingShow"),level = DeprecationLevel.WARNING
    )
    fun setAllowFeatureAnalytics(featureAnayltics: Boolean) {
        dataSharingShow = featureAnayltics
    }

    @Deprecated(
        "This method is deprecated and will be removed in future versions.",
        ReplaceWith("privacyRejectShow"),level = DeprecationLevel.WARNING
    )
    fun setAllowCancel(allowCancel: Boolean) {
        privacyRejectShow = allowCancel
    }

    @Deprecated(
        "This method is deprecated and will be removed in future versions.",
        ReplaceWith("deviceManagementLink,deviceManagementTitle  and deviceManagementDescription "),level = DeprecationLevel.WARNING
    )
    fun setMDMInfo(mdmText :String, mdmUrl :String){
      deviceManagementLink = mdmUrl
    }


    @Deprecated(
        "This method is deprecated and will be removed in future versions.",
        ReplaceWith("aboutPrivacyDescription,dataCollectionDescription,appPermissionDescription," +
                "deviceManagementDescription,dataCollectionTitle,appPermissionTitle ," +
                "deviceManagementTitle,enterprisePolicyTitle,dataSharingTitle,dataSharingDescription"),level = DeprecationLevel.WARNING
    )
    /**
     * Copies ten text fields from the customizations object. Links, item lists and show flags are
     * left unchanged.
     */
    fun setPrivacyCustomizations(awPrivacyCustomizations:AWPrivacyCustomizations){
        aboutPrivacyDescription=awPrivacyCustomizations.privacySummary

        dataCollectionDescription = awPrivacyCustomizations.dataCollectedSummary
        appPermissionDescription=awPrivacyCustomizations.permissionsSummary
        deviceManagementDescription= awPrivacyCustomizations.mdmSummary

        dataCollectionTitle = awPrivacyCustomizations.dataCollectedTitle
        appPermissionTitle = awPrivacyCustomizations.permissionsTitle
        deviceManagementTitle=awPrivacyCustomizations.mdmTitle
        enterprisePolicyTitle=awPrivacyCustomizations.yourCompanyPrivacyPolicyTitle
        dataSharingTitle=awPrivacyCustomizations.dataSharingTextTitle
        dataSharingDescription=awPrivacyCustomizations.dataSharingTextSummary

    }

    override fun toString(): String {
        return "AWPrivacyConfig(privacyPolicyLink=$privacyPolicyLink, eulaConsentRequired=$eulaConsentRequired, eulaLink=$eulaLink, termsMessage=$termsMessage, dataSharingShow=$dataSharingShow, optOutText=$optOutText, ignoreConfigurationChanges=$ignoreConfigurationChanges, appDataCollected=$appDataCollected, appDataUsage=$appDataUsage, accessPermissions=$accessPermissions, privacyMessages=$privacyMessages, termsBinded=$termsBinded, primaryColor=$primaryColor, applicationName=$applicationName)"
    }

    /**
     * These are plain vals, not const, so Java callers reach them through the Companion getters,
     * not as static fields.
     */
    companion object {
        /**
         * Data the application collects relate to the device itself.
         */
        val APP_DATA_DEVICE_HARDWARE = 0

        /**
         * Data the application collects relate to the user information.
         */
        val APP_DATA_USER_INFORMATION = 1

        /**
         * Data the application collects relate to the app notifications.
         */
        val APP_DATA_NOTIFICATIONS = 2

        /**
         * Data the application collects relate to the app app information.
         */
        val APP_DATA_APP_INFORMATION = 3

        /**
         * Data the application collects relate to application diagnostics.
         */
        val APP_DATA_DIAGNOSTICS = 4

        /**
         * Data the application collects relate to application permissions .
         */
        val APP_PERMISSIONS = 5

        /**
         * Categories use the values 0 to 6, with OTHER as the highest.
         */
        val OTHER =6

        @JvmField
        val CREATOR: Parcelable.Creator<AWPrivacyConfig> = object :Parcelable.Creator<AWPrivacyConfig>{
            override fun createFromParcel(parcel: Parcel): AWPrivacyConfig? {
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
         * @param context context
         * @returns ArrayList<AWPrivacyContent>
         * This function provides us the default data collection information: Diagnostics, App Information, User Information and Device Hardware
         */
        @JvmStatic
        fun dataCollectionDefaultItems(context: Context) : ArrayList<AWPrivacyContent> {
            // A new list is built on each call, so callers may change it freely. Its order is
            // Diagnostics, App Information, User Information, Device Hardware. Because versionHash
            // joins summaries in list order, reordering these items changes the hash.
            var dataCollectionItems: ArrayList<AWPrivacyContent> = ArrayList()
            dataCollectionItems.add(AWPrivacyContent.CREATOR.makeInstance(context.getString(R.string.gdpr_diagnostics), context.getString(R.string.gdpr_diagnostics_txt),  R.drawable.ic_diagnostics_40,
                APP_DATA_DIAGNOSTICS))
            dataCollectionItems.add(AWPrivacyContent.CREATOR.makeInstance(context.getString(R.string.gdpr_app_information), context.getString(R.string.gdpr_app_information_txt),  R.drawable.ic_app_info_40,
                APP_DATA_APP_INFORMATION))
            dataCollectionItems.add(AWPrivacyContent.CREATOR.makeInstance(context.getString(R.string.gdpr_user_information), context.getString(R.string.gdpr_user_information_txt),  R.drawable.ic_user_40,
                APP_DATA_USER_INFORMATION))
            dataCollectionItems.add(AWPrivacyContent.CREATOR.makeInstance(context.getString(R.string.gdpr_device_hardware), context.getString(R.string.gdpr_device_hardware_txt),   R.drawable.ic_device_40,
                APP_DATA_DEVICE_HARDWARE))
            return dataCollectionItems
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