/*
 * Holds one prepaid payment entry for a store so Android can pass it between components as a
 * Parcel. writeToParcel writes the six fields in declaration order, and CREATOR.createFromParcel
 * reads them back in that same order, so the two lists must change together.
 */
package com.teltatro.alley.data

import android.os.Parcel
import android.os.Parcelable

data class PrepayPaymentRecord(
        val storeId:String,
        val storeName: String,
        val storeImage:String,
        val memberPrepayMoney:Int,
        val payTime: String,
        val payPrice: String): Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {

        out.apply {
            writeString(storeId)
            writeString(storeName)
            writeString(storeImage)
            // The balance is the only Int here; the matching readInt is the fourth read in
            // createFromParcel, so both its type and its position must line up.
            writeInt(memberPrepayMoney)
            writeString(payTime)
            writeString(payPrice)

        }
    }


    override fun describeContents(): Int {
        // Every field is a String or an Int, so no special content flags are reported.
        return 0
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PrepayPaymentRecord> = object : Parcelable.Creator<PrepayPaymentRecord> {
            override fun createFromParcel(source: android.os.Parcel): PrepayPaymentRecord = PrepayPaymentRecord(
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readInt(),
                    source.readString(),
                    source.readString()
            )

            override fun newArray(size: Int): Array<PrepayPaymentRecord?> {
                return arrayOfNulls(size)
            }
        }
    }
}
