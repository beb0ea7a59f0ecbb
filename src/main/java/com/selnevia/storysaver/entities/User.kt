package com.selnevia.storysaver.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * A user with a story tray entry. The parcel holds every field, in constructor order.
 */
class User(val userId: Long,
           val timeLatestReelMedia: Long,
           val timeExpiring: Long,
           val timeSeen: Long,
           val userName: String,
           val fullName: String,
           val userThumb: String,
           val following: Boolean,
           private var storyFavorite: Boolean) : Parcelable {

    val isStoryFavorite: Boolean
        get() = storyFavorite

    fun setStoryFavorite(favorite: Boolean) {
        storyFavorite = favorite
    }

    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(userId)
        parcel.writeLong(timeLatestReelMedia)
        parcel.writeLong(timeExpiring)
        parcel.writeLong(timeSeen)
        parcel.writeString(userName)
        parcel.writeString(fullName)
        parcel.writeString(userThumb)
        parcel.writeByte(if (following) 1 else 0)
        parcel.writeByte(if (storyFavorite) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User {
            return User(parcel)
        }

        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }
}
