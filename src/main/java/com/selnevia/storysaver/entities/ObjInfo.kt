/*
 * A Parcelable base with no fields. writeToParcel writes nothing and the Parcel constructor reads
 * nothing, so an unparcelled ObjInfo comes back as an empty instance.
 */
package com.selnevia.storysaver.entities

import android.os.Parcel
import android.os.Parcelable

open class ObjInfo() : Parcelable {
    constructor(parcel: Parcel) : this() {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ObjInfo> {
        override fun createFromParcel(parcel: Parcel): ObjInfo {
            return ObjInfo(parcel)
        }

        override fun newArray(size: Int): Array<ObjInfo?> {
            return arrayOfNulls(size)
        }
    }
}
