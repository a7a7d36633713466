/*
 * Passes a store's prepay flag and member prepaid balance through Android Parcels as two ints,
 * which are written and read in the same order.
 */
package com.teltatro.alley.data

import android.os.Parcel
import android.os.Parcelable

data class PrepayInStore(
    val enablePrepay: Int,
    val memberPrepayMoney: Int
): Parcelable {
    companion object CREATOR : Parcelable.Creator<com.teltatro.alley.data.PrepayInStore> {
        override fun createFromParcel(parcel: Parcel): PrepayInStore {
            // Arguments are evaluated left to right, so the first int read becomes enablePrepay
            // and the second becomes memberPrepayMoney, matching writeToParcel.
            return PrepayInStore(parcel.readInt(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<PrepayInStore?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(enablePrepay)
        parcel.writeInt(memberPrepayMoney)
    }

}
