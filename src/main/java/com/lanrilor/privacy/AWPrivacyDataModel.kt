package com.lanrilor.privacy

import android.os.Parcel
import android.os.Parcelable

class AWPrivacyDataModel() : Parcelable {


    var mdmText: String = ""

    var mdmUrl: String = ""

    var appdata = ArrayList<AWPrivacyContent>()

    var apppermissions: ArrayList<AWPrivacyContent> = ArrayList()

    var custPrivacyText: String = ""

    var custPrivacyUrl: String = ""

    /**
     * Allow users to opt-in / opt-out from additional data collection. `true` by default. Optional.
     */
    var allowFeatureAnalytics = true

    /**
     * Private Use Only.When this value is false (default), User must agree to continue
     * in the flow. When true, user can cancel out of the flow. Optional.
     */
    var allowCancel = false

    /**
     * When true (default is false), the flow will ignore the customerPrivacyUrl and
     * customerPrivacyText. Optional.
     */
    var hideCustomerPrivacyPolicy = false


    /**
     * When true (default is false), the flow will ignore any App Config updates during
     * the privacy flow.
     */
    var ignoreConfigChanges = false

    /**
     * This boolean is meant for preview privacy feature so that we dont want to display data sharing dialog
     */
    var previewPrivacy = false

    var appSettingsRootPath: String = ""

    var appName: String = ""

    var screenOrientation = -1

    var awPrivacyCustomizations: AWPrivacyCustomizations? = null

    /**
     * Reads in the same sequence that writeToParcel writes: two strings, two typed lists, two
     * strings, five booleans, two strings, an int, then the nested customizations. Any change must
     * be mirrored on both sides.
     */
    constructor(parcel: Parcel) : this() {
        mdmText = parcel.readString()
        mdmUrl = parcel.readString()
        // readTypedList fills the existing list in place, so the property keeps its initial
        // instance.
        parcel.readTypedList(appdata, AWPrivacyContent.CREATOR)
        parcel.readTypedList(apppermissions, AWPrivacyContent.CREATOR)
        custPrivacyText = parcel.readString()
        custPrivacyUrl = parcel.readString()
        // Parcel.readBoolean and writeBoolean exist only from API level 29.
        allowFeatureAnalytics = parcel.readBoolean()!!
        allowCancel = parcel.readBoolean()!!
        hideCustomerPrivacyPolicy = parcel.readBoolean()!!
        ignoreConfigChanges = parcel.readBoolean()!!
        previewPrivacy = parcel.readBoolean()!!
        appSettingsRootPath = parcel.readString()
        appName = parcel.readString()
        screenOrientation = parcel.readInt()
        // This is null when writeParcelable was given null, so awPrivacyCustomizations stays
        // optional after a round trip.
        awPrivacyCustomizations = parcel.readParcelable(AWPrivacyCustomizations.CREATOR::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(mdmText)
        parcel.writeString(mdmUrl)
        parcel.writeTypedList(appdata)
        parcel.writeTypedList(apppermissions)
        parcel.writeString(custPrivacyText)
        parcel.writeString(custPrivacyUrl)
        parcel.writeBoolean(allowFeatureAnalytics)
        parcel.writeBoolean(allowCancel)
        parcel.writeBoolean(hideCustomerPrivacyPolicy)
        parcel.writeBoolean(ignoreConfigChanges)
        parcel.writeBoolean(previewPrivacy)
        parcel.writeString(appSettingsRootPath)
        parcel.writeString(appName)
        parcel.writeInt(screenOrientation)
        // Written last. The flags are passed through to the nested object's writeToParcel.
        parcel.writeParcelable(awPrivacyCustomizations, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AWPrivacyDataModel> {
        override fun createFromParcel(parcel: Parcel): AWPrivacyDataModel {
            return AWPrivacyDataModel(parcel)
        }

        override fun newArray(size: Int): Array<AWPrivacyDataModel?> {
            return arrayOfNulls(size)
        }
    }

}
