package com.lanrilor.privacy

import android.os.Parcel
import android.os.Parcelable

/**
 * `AWPrivacyContent` class defines each privacy content with value at its position.
 *
 * @property title holds the title text for the item.
 * @property summary holds summary text for the item.
 * @property id holds the resource id for the drawable.
 * @property contentType holds the content type value of the item.
 * @constructor  Construct an empty content item instance.
 */

class AWPrivacyContent() : Parcelable {

    var title: String = ""
    var summary: String = ""
    var contentType: Int = AWPrivacyConfig.OTHER
    var id : Int = 0

    /**
     * Reads title, summary, id, then contentType, mirroring writeToParcel. The `!!` holds for
     * parcels written here because both strings are non-null.
     */
    constructor(parcel: Parcel) : this() {
        title = parcel.readString()!!
        summary = parcel.readString()!!
        id = parcel.readInt()
        contentType = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(summary)
        parcel.writeInt(id)
        parcel.writeInt(contentType)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR yields the static CREATOR field Android requires for
     * Parcelable.
     */
    companion object CREATOR : Parcelable.Creator<AWPrivacyContent> {

        @JvmStatic
        fun makeInstance(title: String, summary: String, resId: Int, contentType: Int): AWPrivacyContent {
            val awObj = AWPrivacyContent()
            awObj.title = title
            awObj.summary = summary
            awObj.id = resId
            awObj.contentType = contentType
            return awObj
        }

        override fun createFromParcel(parcel: Parcel): AWPrivacyContent {
            return AWPrivacyContent(parcel)
        }

        override fun newArray(size: Int): Array<AWPrivacyContent?> {
            return arrayOfNulls(size)
        }

    }

}
