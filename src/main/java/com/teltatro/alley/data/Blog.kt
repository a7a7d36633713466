/*
 * Immutable record of a store blog entry that can pass between Android components either as a
 * Parcelable or through Java serialization.
 */
package com.teltatro.alley.data

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

data class Blog(
    val storeBlogId: String,
    val storeId: String,
    val title: String,
    val author: String,
    val url: String,
    val createTime: String
) :  Parcelable, Serializable {
    /**
     * Reads the six strings in exactly the order writeToParcel writes them; a null string in the
     * parcel makes the !! throw.
     */
    constructor(parcel: Parcel) : this(
        storeBlogId = parcel.readString()!!,
        storeId = parcel.readString()!!,
        title = parcel.readString()!!,
        author = parcel.readString()!!,
        url = parcel.readString()!!,
        createTime = parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(storeBlogId)
        parcel.writeString(storeId)
        parcel.writeString(title)
        parcel.writeString(author)
        parcel.writeString(url)
        parcel.writeString(createTime)
    }

    override fun describeContents(): Int = 0

    /**
     * Named CREATOR so the Android framework can find it when unparceling.
     */
    companion object CREATOR : Parcelable.Creator<Blog> {
        override fun createFromParcel(parcel: Parcel): Blog = Blog(parcel)
        override fun newArray(size: Int): Array<Blog?> = arrayOfNulls(size)
    }
}
