/*
 * Holds six text fields of one gift entry and moves them through an Android Parcel. A Parcel
 * stores values by position with no field names, so writeToParcel and Creator.createFromParcel
 * must handle the fields in the same order.
 */
package com.teltatro.alley.data

import android.os.Parcel
import android.os.Parcelable

data class ListGift(
    val productOrderId: String, val prepayOrderId: String, val name: String,
    val orderStartDate: String,
    val orderEndDate: String,
    val type: String

): Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ListGift> = Creator()
    }

    class Creator : Parcelable.Creator<ListGift> {
        override fun createFromParcel(parcel: Parcel): ListGift {
            // Reads the six strings in constructor order. Each !! throws if the parcel holds a
            // null at that slot, which writeToParcel never writes for these non-null fields.
            return ListGift(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ListGift?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(productOrderId)
        parcel.writeString(prepayOrderId)
        parcel.writeString(name)
        parcel.writeString(orderStartDate)
        parcel.writeString(orderEndDate)
        parcel.writeString(type)

    }
    override fun describeContents(): Int {
        return 0
    }
}
