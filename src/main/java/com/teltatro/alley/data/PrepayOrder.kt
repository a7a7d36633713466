/*
 * Carries one prepaid purchase order across Android Parcels: its ids, status strings, amounts,
 * store, gift list and giveaway. CREATOR rebuilds the order by reading fields in the exact
 * sequence writeToParcel emits them. The nested StoreInPrepay and Giveaway values are written and
 * read inline at their own slots in that sequence.
 */
package com.teltatro.alley.data

import android.os.Parcel
import android.os.Parcelable

data class PrepayOrder(
    val prepayOrderId: String,
    val orderCode: String,
    val status: String,
    val invoiceStyle: String,
    val prepayId: String,
    val prepay: Int,
    val memberPrepayMoney: Int,
    val createTime: String,
    val store: com.teltatro.alley.data.StoreInPrepay,
    val payPrice: Int,
    val quantity: Int,
    val paymentMethodId: Int,
    val gift: java.util.ArrayList<GiftPrepay>,
    val giveaway: com.teltatro.alley.data.Giveaway
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<com.teltatro.alley.data.PrepayOrder> {
        override fun createFromParcel(parcel: Parcel): com.teltatro.alley.data.PrepayOrder {
            // The argument order is the read order. The store sits between createTime and
            // payPrice, so adding a field before it on only one side would make the store read the
            // wrong bytes. Each !! throws on a null string.
            return com.teltatro.alley.data.PrepayOrder(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString()!!,
                com.teltatro.alley.data.StoreInPrepay.CREATOR.createFromParcel(parcel),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                arrayListOf<GiftPrepay>().also { array ->
                    repeat (parcel.readInt()) {
                        // The gift count is read first. With a count of 0, the loop reads nothing
                        // and the next bytes belong to the giveaway.
                        array.add(parcel.readSerializable() as GiftPrepay)
                    }
                },
                com.teltatro.alley.data.Giveaway.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<PrepayOrder?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(prepayOrderId)
        parcel.writeString(orderCode)
        parcel.writeString(status)
        parcel.writeString(invoiceStyle)
        parcel.writeString(prepayId)
        parcel.writeInt(prepay)
        parcel.writeInt(memberPrepayMoney)
        parcel.writeString(createTime)
        // This is written mid-stream without a marker, matching the StoreInPrepay.CREATOR call in
        // createFromParcel.
        store.writeToParcel(parcel, flags)
        parcel.writeInt(payPrice)
        parcel.writeInt(quantity)
        parcel.writeInt(paymentMethodId)
        // The size is written and then each element, mirroring the repeat loop on the reading
        // side.
        parcel.run {
            writeInt(gift.size)
            gift.forEach { writeSerializable(it) }
        }
        // This comes last in the stream and is read back through Giveaway.CREATOR.
        giveaway.writeToParcel(parcel, flags)
    }
}
