/*
 * Holds a membership flag string as a Parcelable. The flag is written to and read back from a
 * Parcel as one string, and isMember turns it into a Boolean.
 */
package com.teltatro.alley.data

import android.os.Parcel
import android.os.Parcelable

data class StoreMember(private val isMember: String) : Parcelable {

    fun isMember() : Boolean {
        // Only the exact value "1" yields true; "0", "true" or an empty string all give false.
        return isMember.isNotEmpty() && isMember == "1"
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(isMember)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<StoreMember> {
            override fun createFromParcel(parcel: Parcel): StoreMember {
                // Reads back the single string written by writeToParcel; a null string makes !!
                // throw.
                return StoreMember(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<StoreMember?> {
                return arrayOfNulls(size)
            }
        }
    }
}
