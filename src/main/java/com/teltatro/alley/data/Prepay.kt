/*
 * Carries one prepaid offer across Android Parcels: its id, amounts, note strings, gift and
 * payment-method lists, and its store. A Parcel holds no field names, so writeToParcel and the
 * private Parcel constructor must handle the fields in exactly the same sequence. CREATOR is the
 * only path into that constructor.
 */
package com.teltatro.alley.data

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

data class Prepay(
    val prepayId: String,
    val money: Int,
    val giveaway: Int,
    val salePrice: Int,
    val discount: Int,
    val buyLimit: Int,
    val totalValue: Int,
    val paymentNote: String,
    val giveawayExpireDate: String,
    val gift: java.util.ArrayList<GiftPrepay>,
    val paymentMethod: java.util.ArrayList<com.teltatro.alley.data.PaymentMethod>,
    val store: com.teltatro.alley.data.StoreInPrepay
): Parcelable, Serializable {
    companion object CREATOR : Parcelable.Creator<com.teltatro.alley.data.Prepay> {
        override fun createFromParcel(parcel: Parcel): com.teltatro.alley.data.Prepay {
            return com.teltatro.alley.data.Prepay(parcel)
        }

        override fun newArray(size: Int): Array<com.teltatro.alley.data.Prepay?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Kotlin evaluates these arguments left to right, so each read takes the field that
     * writeToParcel wrote at the same position. Reordering either side shifts every later field.
     * Each !! throws if a null string is read.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        arrayListOf<GiftPrepay>().also { array ->
            repeat (parcel.readInt()) {
                // Each list is read as a count followed by that many objects. For example, a count
                // of 2 is followed by two serialized gifts. An element of another type fails the
                // cast with ClassCastException.
                array.add(parcel.readSerializable() as GiftPrepay)
            }
        },
        arrayListOf<com.teltatro.alley.data.PaymentMethod>().also { array ->
            repeat (parcel.readInt()) {
                array.add(parcel.readSerializable() as com.teltatro.alley.data.PaymentMethod)
            }
        },
        com.teltatro.alley.data.StoreInPrepay.CREATOR.createFromParcel(parcel)
    )


    /**
     * 0 declares that the written contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(prepayId)
        parcel.writeInt(money)
        parcel.writeInt(giveaway)
        parcel.writeInt(salePrice)
        parcel.writeInt(discount)
        parcel.writeInt(buyLimit)
        parcel.writeInt(totalValue)
        parcel.writeString(paymentNote)
        parcel.writeString(giveawayExpireDate)
        // The size goes first so the constructor knows how many Serializable entries follow. An
        // empty list writes only the int 0.
        parcel.run {
            writeInt(gift.size)
            gift.forEach { writeSerializable(it) }
        }
        parcel.run {
            writeInt(paymentMethod.size)
            paymentMethod.forEach { writeSerializable(it) }
        }
        // The store is appended with no type marker, so the reader rebuilds it directly through
        // StoreInPrepay.CREATOR at this same position.
        store.writeToParcel(parcel, flags)

    }
}
