/*
 * Parcelable pair of a money amount and its expiry time, both held as strings.
 */
package com.teltatro.alley.data

import android.os.Parcel
import android.os.Parcelable

data class ExpireMoney(
    val money: String,
    val expireTime: String
) :Parcelable {
    /**
     * Read order must match writeToParcel, money first and then expireTime; a null string throws
     * at the !!.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!) {
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(money)
        parcel.writeString(expireTime)
    }

    companion object CREATOR : Parcelable.Creator<ExpireMoney> {
        override fun createFromParcel(parcel: Parcel): ExpireMoney {
            return ExpireMoney(parcel)
        }

        override fun newArray(size: Int): Array<ExpireMoney?> {
            return arrayOfNulls(size)
        }
    }

}
