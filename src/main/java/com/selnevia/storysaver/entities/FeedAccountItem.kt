/*
 * Holds one feed post of an account (owner, texts, like count, time and its media entries in
 * urlItems) and lets it travel through Android Parcels. writeToParcel and the Parcel constructor
 * must handle the ten properties in the same order, and CREATOR is the companion Android uses to
 * rebuild instances.
 */
package com.selnevia.storysaver.entities

import android.os.Parcel
import android.os.Parcelable

data class FeedAccountItem(val userId:Long,
                           val shortCode: String,
                           val thumb: String,
                           val userName : String,
                           var fullName : String,
                           var location : String,
                           var likes : Long,
                           var caption : String,
                           var time : Long,
                           val urlItems : ArrayList<FeedUrlItem>): ObjInfo() , Parcelable{
    /**
     * Reads fields in exactly the order writeToParcel writes them. The !! assertions hold because
     * each string was written from a non-null property. The class loader lets readArrayList
     * rebuild the FeedUrlItem elements.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readArrayList(FeedUrlItem::class.java.classLoader) as ArrayList<FeedUrlItem>) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(userId)
        parcel.writeString(shortCode)
        parcel.writeString(thumb)
        parcel.writeString(userName)
        parcel.writeString(fullName)
        parcel.writeString(location)
        parcel.writeLong(likes)
        parcel.writeString(caption)
        parcel.writeLong(time)
        parcel.writeList(urlItems)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FeedAccountItem> {
        override fun createFromParcel(parcel: Parcel): FeedAccountItem {
            return FeedAccountItem(parcel)
        }

        override fun newArray(size: Int): Array<FeedAccountItem?> {
            return arrayOfNulls(size)
        }
    }

}
