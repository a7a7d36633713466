/*
 * Wraps a single holiday string and writes it to and reads it from an Android Parcel.
 * describeContents returns 0 because no file descriptors are carried.
 */
package com.teltatro.alley.data

import android.os.Parcel
import android.os.Parcelable

data class Other(
    val holiday: String
): Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Other> = Creator()
    }

    class Creator : Parcelable.Creator<Other> {
        override fun createFromParcel(parcel: Parcel): Other {
            return Other(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Other?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(holiday)
    }

    override fun describeContents(): Int {
        return 0
    }
}
