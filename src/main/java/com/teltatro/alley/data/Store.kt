/*
 * Holds one store's details and lets Android pass them between components by flattening every
 * field into a Parcel. writeToParcel and CREATOR.createFromParcel must visit the fields in the
 * same order and with matching kinds of calls. Each list is written as its size followed by its
 * elements. Flag-like strings stay private and are exposed only through Boolean checks.
 */
package com.teltatro.alley.data

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import app.checkout.NumberUtils

data class Store (
	val storeId: String,
	val storeName: String,
	val feature: String,
	private val alleyPay: String,
	val address: String,
	val tel: String,
	val latitude: String,
	val longitude: String,
	val distance: String,
	val openTime: String,
	var product: ArrayList<AllItemData>,
	val images: ArrayList<Image>,
	val scores: StoreDetailScore,
	val tag: String,
	val type: String,
	val district: String,
	val image: String,
	val storeImage: String,
	val sidedish: String,
	val productCount: Int,
	val other: Other,
	private val love: String,
	private val blog: ArrayList<Blog>,
	private val enableMembership: String,
	val storeMemberGift: ArrayList<StoreMemberGift>,
	val saleTime: OpenTime,
	val storeMember: StoreMember,
	private val score: String,
	val service: Service,
	val prepay: PrepayInStore
) : Parcelable {

	fun getBlogList(): ArrayList<Blog> {
		return blog
	}

	/**
	 * The raw score stays private; callers only get the value passed through NumberUtils.roundToString
	 * with 1.
	 */
	fun getScore(): String {
		return NumberUtils.roundToString(score, 1)
	}

	/**
	 * True only when the stored string is exactly "1"; null, empty, "0" or any other text gives
	 * false.
	 */
	val isAlleyPayAvailable: Boolean
		get() = !TextUtils.isEmpty(alleyPay) && alleyPay == "1"

	/**
	 * Uses the same rule as isAlleyPayAvailable: only the exact string "1" enables membership.
	 */
	fun enableMembership(): Boolean {
		return !TextUtils.isEmpty(enableMembership) && enableMembership == "1"
	}

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(out: Parcel, flags: Int) {
		out.writeString(storeId)
		out.writeString(storeName)
		out.writeString(feature)
		out.writeString(alleyPay)
		out.writeString(address)
		out.writeString(tel)
		out.writeString(latitude)
		out.writeString(longitude)
		out.writeString(distance)
		out.writeString(openTime)
		// The size goes first so createFromParcel knows how many items to read back; product and
		// image items go through Java serialization rather than Parcelable.
		out.writeInt(this.product.size)
		for (allItemData in product) {
			out.writeSerializable(allItemData)
		}
		out.writeInt(this.images.size)
		for (image in images) {
			out.writeSerializable(image)
		}
		// writeParcelable also records the class name, so the reader must call readParcelable with
		// a class loader. The nested objects written below use their own writeToParcel with no
		// type marker, so their readers call the matching CREATOR directly.
		out.writeParcelable(scores, flags)
		out.writeString(tag)
		out.writeString(type)
		out.writeString(district)
		out.writeString(image)
		out.writeString(storeImage)
		out.writeString(sidedish)
		out.writeInt(productCount)
		other.writeToParcel(out, flags)
		out.writeString(love)
		out.writeInt(this.blog.size)
		for (b in blog) {
			b.writeToParcel(out, flags)
		}
		out.writeString(enableMembership)
		out.writeInt(this.storeMemberGift.size)
		for (gift in storeMemberGift) {
			gift.writeToParcel(out, flags)
		}
		saleTime.writeToParcel(out, flags)
		storeMember.writeToParcel(out, flags)
		// Moving any write here without moving the matching read in createFromParcel shifts every
		// later field and corrupts the rebuilt store.
		out.writeString(score)

		service.writeToParcel(out, flags)

		prepay.writeToParcel(out, flags)
	}

	companion object {
		@JvmField
		val CREATOR = object : Parcelable.Creator<Store> {
			// Reads the values back in exactly the write order; readString returns null when null
			// was written, which the !! calls at construction turn into a NullPointerException.
			override fun createFromParcel(parcel: Parcel): Store {

				val storeId = parcel.readString()
				val storeName = parcel.readString()
				val feature = parcel.readString()
				val alleyPay = parcel.readString()
				val address = parcel.readString()
				val tel = parcel.readString()
				val latitude = parcel.readString()
				val longitude = parcel.readString()
				val distance = parcel.readString()
				val openTime = parcel.readString()
				val productSize = parcel.readInt()
				// Capacity is preset to the recorded count; for a count of 0 the loop reads
				// nothing and the list stays empty.
				val product = ArrayList<AllItemData>(productSize)
				for (i in 0 until productSize) {
					product.add(parcel.readSerializable() as AllItemData)
				}
				val imageSize = parcel.readInt()
				val images = ArrayList<Image>(imageSize)
				for (i in 0 until imageSize) {
					images.add(parcel.readSerializable() as Image)
				}

				// The class loader lets readParcelable resolve the class name that writeParcelable
				// stored.
				val scores = parcel.readParcelable<StoreDetailScore>(Store::class.java.classLoader)
				val tag = parcel.readString()
				val type = parcel.readString()
				val district = parcel.readString()
				val image = parcel.readString()
				val storeImage = parcel.readString()
				val sidedish = parcel.readString()
				val productCount = parcel.readInt()
				val other = Other.CREATOR.createFromParcel(parcel)
				val love = parcel.readString()
				val blogSize = parcel.readInt()
				val blog = ArrayList<Blog>(blogSize)
				for (i in 0 until blogSize) {
					blog.add(Blog.CREATOR.createFromParcel(parcel))
				}
				val enableMembership = parcel.readString()
				val memberGifts = parcel.readInt()
				val storeMemberGift = ArrayList<StoreMemberGift>(memberGifts)
				for (i in 0 until memberGifts) {
					storeMemberGift.add(StoreMemberGift.CREATOR.createFromParcel(parcel))
				}
				val saleTime = OpenTime.CREATOR.createFromParcel(parcel)
				val storeMember = StoreMember.CREATOR.createFromParcel(parcel)
				val score = parcel.readString()

				val service = Service.CREATOR.createFromParcel(parcel)

				val prepay = PrepayInStore.CREATOR.createFromParcel(parcel)

				// Positional arguments must follow the constructor's parameter order, which
				// differs from the read order only in naming, not in sequence.
				return Store(
					storeId!!, storeName!!, feature!!, alleyPay!!, address!!,
					tel!!, latitude!!, longitude!!, distance!!, openTime!!, product, images, scores!!, tag!!,
					type!!, district!!, image!!, storeImage!!, sidedish!!, productCount, other, love!!, blog,
					enableMembership!!, storeMemberGift, saleTime, storeMember, score!!, service, prepay
				)
			}

			// For a size of 3 this returns an array of three nulls for the framework to fill.
			override fun newArray(size: Int): Array<Store?> {
				return arrayOfNulls(size)
			}
		}
	}

}
