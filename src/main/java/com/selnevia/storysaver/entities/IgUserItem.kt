/*
 * Holds one item's ids, author, title, counts, post time, description and two URLs, and turns
 * itself into an Android Parcel so it can be passed between components. writeToParcel writes the
 * twelve fields in declaration order, and the Parcel constructor reads them back in that same
 * order. The two lists must therefore change together. It extends ObjInfo, but it does not call
 * ObjInfo's parcel methods.
 */
package com.selnevia.storysaver.entities

import android.os.Parcel
import android.os.Parcelable

data class IgUserItem(val id: String,
                      val shortCode: String,
                      val userName: String,
                      val userThumb: String,
                      val title: String,
                      val duration: Double,
                      val videoViewCount: Long,
                      val likeCount: Long,
                      val timePost: Long,
                      val description: String,
                      val urlThumb: String,
                      val urlDownload: String) : ObjInfo(), Parcelable {
    /**
     * Each !! throws NullPointerException if a string slot holds null. The string fields are
     * non-null types, so writeToParcel never writes one.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readDouble(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(shortCode)
        parcel.writeString(userName)
        parcel.writeString(userThumb)
        parcel.writeString(title)
        // The double and the three longs sit between the fifth and sixth strings. Reading them
        // with another type or at another position shifts every later field.
        parcel.writeDouble(duration)
        parcel.writeLong(videoViewCount)
        parcel.writeLong(likeCount)
        parcel.writeLong(timePost)
        parcel.writeString(description)
        parcel.writeString(urlThumb)
        parcel.writeString(urlDownload)
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The Android Parcelable mechanism looks up the field named CREATOR when it rebuilds an
     * instance.
     */
    companion object CREATOR : Parcelable.Creator<IgUserItem> {
        override fun createFromParcel(parcel: Parcel): IgUserItem {
            return IgUserItem(parcel)
        }

        override fun newArray(size: Int): Array<IgUserItem?> {
            // The slots start null and are filled by the caller.
            return arrayOfNulls(size)
        }
    }

}
