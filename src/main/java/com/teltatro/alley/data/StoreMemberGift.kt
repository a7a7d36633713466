/*
 * Carries a gift name and its feature tags as a Parcelable, rebuilt from a Parcel in the same
 * field order used to write it.
 */
package com.teltatro.alley.data

import android.os.Parcel
import android.os.Parcelable

data class StoreMemberGift(val name: String, val featureTag: ArrayList<String>) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The order here (name, then tag list) must match the reads in createFromParcel, or
        // decoding shifts fields.
        out.apply {
            writeString(name)
            writeStringList(featureTag)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<StoreMemberGift> {
            override fun createFromParcel(parcel: Parcel): StoreMemberGift {
                // If either value comes back null from the Parcel, !! throws instead of building
                // the object.
                return StoreMemberGift(parcel.readString()!!, parcel.createStringArrayList()!!)
            }

            override fun newArray(size: Int): Array<StoreMemberGift?> {
                return arrayOfNulls(size)
            }
        }
    }
}
