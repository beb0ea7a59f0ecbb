/*
 * Describes one saved media file by path, duration, date, size and video flag, and can travel
 * through Parcels or Java serialization. Its ordering puts later dates first, so sorting a list
 * yields the newest entries first.
 */
package com.selnevia.storysaver.entities

import android.os.Parcel
import android.os.Parcelable

open class HistoryDetail(val name: String, val pathAbsolute: String, val duration: Long, val date: Long, val width: Int, val height: Int, val isVideo: Boolean) : Parcelable, Comparable<HistoryDetail>, java.io.Serializable {
    /**
     * Reads in writeToParcel's order. isVideo comes back true for any nonzero byte, which matches
     * the 1 or 0 written out.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readLong(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readByte() != 0.toByte()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(pathAbsolute)
        parcel.writeLong(duration)
        parcel.writeLong(date)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeByte(if (isVideo) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Descending by date: with this.date 200 and other.date 100 it returns -1, so this sorts
     * first. Equal dates give 0 even when other fields differ.
     */
    override fun compareTo(other: HistoryDetail): Int {
        return if (other.date < this.date) {
            -1
        } else if (other.date == this.date) {
            0
        } else {
            1
        }
    }

    companion object CREATOR : Parcelable.Creator<HistoryDetail> {
        override fun createFromParcel(parcel: Parcel): HistoryDetail {
            return HistoryDetail(parcel)
        }

        override fun newArray(size: Int): Array<HistoryDetail?> {
            return arrayOfNulls(size)
        }
    }

}
