/*
 * Parcelable pair of an integer value and its expiry time string.
 */
package com.teltatro.alley.data

import android.os.Parcel
import android.os.Parcelable

data class Giveaway(
    val value: Int,
    val expireTime: String
) :Parcelable {
    /**
     * Reads the int before the string, mirroring writeToParcel; reordering either side would
     * misread the parcel.
     */
    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString()!!) {
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(value)
        parcel.writeString(expireTime)
    }

    /**
     * Named CREATOR, which Android requires in order to rebuild Giveaway instances and arrays from
     * a parcel.
     */
    companion object CREATOR : Parcelable.Creator<Giveaway> {
        override fun createFromParcel(parcel: Parcel): Giveaway {
            return Giveaway(parcel)
        }

        override fun newArray(size: Int): Array<Giveaway?> {
            return arrayOfNulls(size)
        }
    }

}
