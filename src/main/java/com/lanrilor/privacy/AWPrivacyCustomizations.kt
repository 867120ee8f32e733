/*
 * Holds ten display strings for titles and summaries, each defaulting to empty, and lets them
 * travel between Android components as a Parcelable. The parcel constructor reads the fields in
 * the same order that writeToParcel writes them, which is not their declaration order, and CREATOR
 * builds instances through that constructor.
 */
package com.lanrilor.privacy

import android.os.Parcel
import android.os.Parcelable

class AWPrivacyCustomizations() : Parcelable {

  var dataCollectedSummary: String = ""

  var permissionsSummary: String = ""

  var mdmSummary: String = ""

  var dataCollectedTitle: String = ""

  var permissionsTitle: String = ""

  var mdmTitle: String = ""

  var dataSharingTextTitle: String = ""

  var dataSharingTextSummary: String = ""

  var yourCompanyPrivacyPolicyTitle: String = ""

  var privacySummary: String = ""

  constructor(parcel: Parcel) : this() {
    // Reads must match writeToParcel field for field, because a parcel has no field names;
    // reordering one side alone shifts every later value into the wrong property.
    privacySummary = parcel.readString()
    dataCollectedSummary = parcel.readString()
    permissionsSummary = parcel.readString()
    mdmSummary = parcel.readString()
    dataCollectedTitle = parcel.readString()
    permissionsTitle = parcel.readString()
    mdmTitle = parcel.readString()
    yourCompanyPrivacyPolicyTitle = parcel.readString()
    dataSharingTextTitle = parcel.readString()
    dataSharingTextSummary = parcel.readString()
  }
  
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(privacySummary)
    parcel.writeString(dataCollectedSummary)
    parcel.writeString(permissionsSummary)
    parcel.writeString(mdmSummary)
    parcel.writeString(dataCollectedTitle)
    parcel.writeString(permissionsTitle)
    parcel.writeString(mdmTitle)
    parcel.writeString(yourCompanyPrivacyPolicyTitle)
    parcel.writeString(dataSharingTextTitle)
    parcel.writeString(dataSharingTextSummary)
  }

  /**
   * Zero means the parcel holds no file descriptors.
   */
  override fun describeContents(): Int {
    return 0
  }

  /**
   * Android looks up this companion by the name CREATOR to unparcel instances.
   */
  companion object CREATOR : Parcelable.Creator<AWPrivacyCustomizations> {
    override fun createFromParcel(parcel: Parcel): AWPrivacyCustomizations {
      return AWPrivacyCustomizations(parcel)
    }

    /**
     * Returns an array of the requested size with every slot null.
     */
    override fun newArray(size: Int): Array<AWPrivacyCustomizations?> {
      return arrayOfNulls(size)
    }
  }

}
