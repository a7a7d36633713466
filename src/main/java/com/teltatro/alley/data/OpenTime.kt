/*
 * Holds one list of strings per weekday, Sunday through Saturday, and moves them through an
 * Android Parcel. writeToParcel writes seven string lists in a fixed day order, and Creator reads
 * seven lists back in the same order. Swapping two lines on either side gives one day's entries to
 * another day without any error.
 */
package com.teltatro.alley.data

import android.os.Parcel
import android.os.Parcelable

data class OpenTime(
    val sun: ArrayList<String>,
    val mon: ArrayList<String>,
    val tue: ArrayList<String>,
    val wed: ArrayList<String>,
    val thu: ArrayList<String>,
    val fri: ArrayList<String>,
    val sat: ArrayList<String>

): Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OpenTime> = Creator()
    }

    class Creator : Parcelable.Creator<OpenTime> {
        override fun createFromParcel(parcel: Parcel): OpenTime {
            // createStringArrayList yields null for a list written as null, and the !! turns that
            // into an exception. The non-null fields here always write a real list.
            return OpenTime(
                parcel.createStringArrayList()!!,
                parcel.createStringArrayList()!!,
                parcel.createStringArrayList()!!,
                parcel.createStringArrayList()!!,
                parcel.createStringArrayList()!!,
                parcel.createStringArrayList()!!,
                parcel.createStringArrayList()!!
            )
        }

        override fun newArray(size: Int): Array<OpenTime?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(sun)
        parcel.writeStringList(mon)
        parcel.writeStringList(tue)
        parcel.writeStringList(wed)
        parcel.writeStringList(thu)
        parcel.writeStringList(fri)
        parcel.writeStringList(sat)

    }
    override fun describeContents(): Int {
        return 0
    }
}
