/*
 * Carries one prepay log entry: two integer codes, a reason text and a creation time, flattened
 * into a Parcel and rebuilt from it. Fields are written as int, int, string, string, and
 * createFromParcel reads them in exactly that order.
 */
package com.teltatro.alley.data

import android.os.Parcel
import android.os.Parcelable

data class PrepayRecord(
        val status: Int,
        val modify: Int,
        val reason: String,
        val createTime: String): Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            writeInt(status)
            writeInt(modify)
            writeString(reason)
            writeString(createTime)
        }
    }


    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PrepayRecord> = object : Parcelable.Creator<PrepayRecord> {
            // Reads follow the write order; since status and modify are both ints, swapping these
            // two reads would silently exchange their values.
            override fun createFromParcel(source: Parcel): PrepayRecord = PrepayRecord(
                    source.readInt(),
                    source.readInt(),
                    source.readString(),
                    source.readString()
            )
            override fun newArray(size: Int): Array<PrepayRecord?> {
                return arrayOfNulls(size)
            }
        }
    }
}
