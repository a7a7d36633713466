/*
 * Bundles a store's id and name, three integers, its orders and its gift entries, and sends them
 * through an Android Parcel. The scalars go first, then each list as a count followed by its
 * elements. createFromParcel must read them back in exactly this order, and each list needs the
 * read call that matches how it was written.
 */
package com.teltatro.alley.data

import android.os.Parcel
import android.os.Parcelable

data class OrderList(val storeId: String, val storeName: String, val enablePrepay: Int,
                     val prepay: Int, val expireMoney: Int,
                     val orders: ArrayList<Order>, val giveaways: ArrayList<ListGift>):Parcelable{

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderList> = Creator()
    }

    class Creator : Parcelable.Creator<OrderList> {
        override fun createFromParcel(parcel: Parcel): OrderList {
            return OrderList(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                ArrayList<Order>().apply { repeat(parcel.readInt()) {add(parcel.readParcelable(OrderList::class.java.classLoader)!!)} },
                ArrayList<ListGift>().apply { repeat(parcel.readInt()){add(ListGift.CREATOR.createFromParcel(parcel))} }
            )
        }

        override fun newArray(size: Int): Array<OrderList?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(storeId)
        parcel.writeString(storeName)
        parcel.writeInt(enablePrepay)
        parcel.writeInt(prepay)
        parcel.writeInt(expireMoney)
        parcel.writeInt(orders.size)
        for(order in orders)
            // writeParcelable puts each element's class name before its data, which the reader
            // resolves through readParcelable with a class loader.
            parcel.writeParcelable(order,flags)
        parcel.writeInt(giveaways.size)
        for(g in giveaways)
            // Gifts are written with writeToParcel directly and carry no class header, so the
            // reader calls ListGift.CREATOR itself. For example, one gift adds an int 1 and then
            // six strings.
            g.writeToParcel(parcel,flags)
    }

    override fun describeContents(): Int {
        return 0
    }


}
