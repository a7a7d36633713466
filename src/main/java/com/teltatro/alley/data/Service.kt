/*
 * Describes which amenities a store offers, one string per amenity, and moves that set through a
 * Parcel. isOfferAnyService reports whether at least one amenity string is non-empty. The parcel
 * methods write and read all fifteen strings in declaration order.
 */
package com.teltatro.alley.data

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

data class Service(
        val creditcard: String,
		val alleypay:String,
		val wifi:String,
		var socket:String,
		val child:String,
		val gamezone:String,
		val pet:String,
		val smoking:String,
		val projector:String,
		val takeout:String,
		val show:String,
		val arts:String,
		val tv:String,
		val air:String,
		val activity:String): Parcelable {

	/**
	 * TextUtils.isEmpty counts both null and zero-length text as empty. A Service whose fields are
	 * all null or zero-length returns false, while one with only wifi holding any text returns
	 * true.
	 */
	fun isOfferAnyService():Boolean {
		return !TextUtils.isEmpty(creditcard) || !TextUtils.isEmpty(alleypay) || !TextUtils.isEmpty(wifi) || !TextUtils.isEmpty(socket) ||
				!TextUtils.isEmpty(child) || !TextUtils.isEmpty(gamezone) || !TextUtils.isEmpty(pet) || !TextUtils.isEmpty(smoking) || !TextUtils.isEmpty(projector) ||
				!TextUtils.isEmpty(takeout) || !TextUtils.isEmpty(show) || !TextUtils.isEmpty(arts) || !TextUtils.isEmpty(tv) ||
				!TextUtils.isEmpty(air) || !TextUtils.isEmpty(activity)
	}

	override fun writeToParcel(out: Parcel, flags: Int) {
		out.apply {
								writeString(creditcard)
								writeString(alleypay)
								writeString(wifi)
								// socket is the only var among the fields, but it is written in
								// its fourth declared position like the rest.
								writeString(socket)
                                writeString(child)
								writeString(gamezone)
								writeString(pet)
								writeString(smoking)
								writeString(projector)
								writeString(takeout)
								writeString(show)
								writeString(arts)
								writeString(tv)
								writeString(air)
								writeString(activity)
		}
	}
	
	override fun describeContents(): Int {

		return 0
	}
	
	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<Service> = object : Parcelable.Creator<Service> {
			
			// The fifteen reads are positional and fill the constructor parameters in order: the
			// first fills creditcard and the fifteenth fills activity. This must mirror
			// writeToParcel exactly.
			override fun createFromParcel(source: Parcel): Service = Service(
									
									source.readString(),source.readString(),source.readString(),
									source.readString(),source.readString(),source.readString(),
									source.readString(),source.readString(),source.readString(),
									source.readString(),source.readString(),source.readString(),
									source.readString(),source.readString(),source.readString()

									)
		
		override fun newArray(size: Int): Array<Service?> {
			
			return arrayOfNulls(size)
		}
				
	}
}
}
