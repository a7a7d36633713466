/*
 * Bundles a store's prepaid balance with its expiring amounts and its PrepayRecord log, so the
 * whole set travels in one Parcel. Each nested list is written as its size followed by each
 * element's own writeToParcel output. createFromParcel reads the size first, then calls the
 * element's CREATOR that many times. Reading and writing must therefore keep the same field order
 * and element layout.
 */
package com.teltatro.alley.data

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

data class PrepayRecordList(
        val storeId: String,
        val storeName: String,
        val memberPrepayMoney: Int,
        val expireMoney: ArrayList<ExpireMoney>,
        val records: ArrayList<PrepayRecord>
) : Parcelable {


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PrepayRecordList> = object : Parcelable.Creator<PrepayRecordList> {
            override fun createFromParcel(source: Parcel): PrepayRecordList {
                val store_id = source.readString()
                val store_name = source.readString()
                val memberPrepayMoney = source.readInt()
                // This is the count that writeToParcel wrote; for example, a value of 2 makes the
                // loop below consume two ExpireMoney entries before the records count is read.
                val sizeExpireMoney = source.readInt()
                val expireMoney = ArrayList<ExpireMoney>(sizeExpireMoney).apply {
                    repeat(sizeExpireMoney) {
                        add(ExpireMoney.CREATOR.createFromParcel(source))
                    }
                }
                val sizeRecords = source.readInt()
                val records = ArrayList<PrepayRecord>(sizeRecords).apply {
                    repeat(sizeRecords) {
                        add(PrepayRecord.CREATOR.createFromParcel(source))
                    }
                }


                return PrepayRecordList(
                        store_id,
                        store_name,
                        memberPrepayMoney,
                        expireMoney,
                        records
                )


            }

            override fun newArray(size: Int): Array<PrepayRecordList?> = arrayOfNulls(size)
        }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            writeString(storeId)
            writeString(storeName)
            writeInt(memberPrepayMoney)
            writeInt(expireMoney.size)
            // Elements are written inline without type tags, so the reader depends on the
            // preceding size to know where the records section begins.
            expireMoney.forEach { it.writeToParcel(out, flags) }

            writeInt(records.size)
            records.forEach { it.writeToParcel(out, flags) }
        }
    }

    override fun describeContents(): Int = 0
}
