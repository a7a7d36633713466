/*
 * Holds a store's id, its name and its orders, and moves them through an Android Parcel as two
 * strings, an order count, and then each order. createFromParcel reads the count first and calls
 * readParcelable that many times.
 */
package com.teltatro.alley.data

import android.os.Parcel
import android.os.Parcelable

data class OrderRecordList(
    val storeId: String,
    val storeName: String,
    val orders: ArrayList<Order>
): Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderRecordList> = Creator()
    }

    class Creator : Parcelable.Creator<OrderRecordList> {
        override fun createFromParcel(parcel: Parcel): OrderRecordList {
            return OrderRecordList(
                parcel.readString()!!,
                parcel.readString()!!,
                ArrayList<Order>().apply { repeat(parcel.readInt()) {add(parcel.readParcelable(OrderRecordList::class.java.classLoader)!!)} },
            )
        }

        override fun newArray(size: Int): Array<OrderRecordList?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(storeId)
        parcel.writeString(storeName)

        // The count must come before the orders because the reader uses it as the repeat bound.
        // Three orders write 3 and then three parcelables, and an empty list writes only 0.
        parcel.writeInt(orders.size)
        for(order in orders)
            parcel.writeParcelable(order, flags)
    }

    override fun describeContents(): Int {
        return 0
    }
}
