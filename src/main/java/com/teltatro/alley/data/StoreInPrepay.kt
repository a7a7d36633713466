/*
 * Carries a store's id, name and image as a Parcelable. It writes the three strings in declaration
 * order and reads them back in the same order to rebuild the object.
 */
package com.teltatro.alley.data

import android.os.Parcel
import android.os.Parcelable

data class StoreInPrepay (val storeId: String,
                          val storeName: String,
                          val storeImage: String) : Parcelable {
	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(out: Parcel, flags: Int) {
		out.writeString(storeId)
		out.writeString(storeName)
		out.writeString(storeImage)
	}

	companion object {
		@JvmField
		val CREATOR = object : Parcelable.Creator<StoreInPrepay> {
			override fun createFromParcel(parcel: Parcel): StoreInPrepay {
				// Arguments are evaluated left to right, so the three reads line up with storeId,
				// storeName and storeImage; a null string throws NullPointerException through !!.
				return StoreInPrepay(
					parcel.readString()!!,
							parcel.readString()!!,
							parcel.readString()!!
				)
			}

			override fun newArray(size: Int): Array<StoreInPrepay?> {
				return arrayOfNulls(size)
			}
		}
	}
}
