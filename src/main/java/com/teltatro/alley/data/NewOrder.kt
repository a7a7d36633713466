/*
 * NewOrder carries one order record, with its product, store and gift details held mostly as
 * strings, and implements Parcelable so it can be passed through an Android Parcel. writeToParcel
 * writes every field in constructor order, and CREATOR.createFromParcel reads them back by
 * position in that same sequence, so the two methods must always change together. The lists are
 * written as a count followed by their entries, and Release, GiftOrder and Receive go through Java
 * serialization. getProductTime tidies the stored time text when it is read, and isExpired checks
 * whether a full day has passed since the start of orderEndDate.
 */
package com.teltatro.alley.data

import android.os.Parcel
import android.os.Parcelable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * As a data class, equals, hashCode and copy cover every constructor parameter, including the
 * mutable productTime and escrow. Changing either after the object is used as a map key or set
 * member changes its hash.
 */
data class NewOrder
(
    val productOrderId:String,
    val orderQuantity:String,
    val redeemDate:String,
    val redeemTime:String,
    val orderStatus:String,
    val orderCode:String,
    val orderLimitDate:String,
    val orderStartDate:String,
    val orderEndDate:String,

    val productId: String,
    val filter: String,
    val selected: String,
    val invoiceNo: String,
    val totalQuantity: String,
    val availableQuantity: String,
    val productName: String,
    private var productTime: String,
    val listImage: String,
    val originImage: String,
    val useRule: String,
    val quantity: String,
    val soldQuantity: String,
    val perUserBuyLimit: String,
    val originPrice: String,
    val salePrice: String,
    val payPrice: String,
    val discountPercent: String,
    val score: String,
    val impression: String,
    val storeName: String,
    val address: String,
    val webSite: String,
    val fbFansId: String,
    val fbArticle: String,
    val phone: String,
    val content: String,
    val story: String,
    val latitude: String,
    val longitude: String,
    val distance: String,
    val notice: String,
    val storeId: String,
    val promoteImage: String,
    val mediumImage:String,
    val profitLevel: ArrayList<Int?>,
    val invoiceStyle: String,
    val discountText: String,
    val status: String,
    val money: String,
    val createTime: String,
    val title: String,
    val tips: String,
    val intro: String,
    val rebatePoint: String,
    val rebatePercent: String,
    val profitId: String,
    val supplier: String,
    val supplierCode: String,
    val eventGroupId: String,
    val type: String,
    val isGift: String,
    val isEscrow: String,
    val isObject: String,
    var escrow: Release,
    val giftOrders: ArrayList<GiftOrder>,
    val featureTag: ArrayList<String>,
    val storeCrossId:String,
    val displayType: String,
    val shortName: String,
    val receive: Receive

): Parcelable {

    // Removes all spaces, then puts a single space after each comma
    fun getProductTime(): String {
        // Example: "10:00 - 12:00,14:00" loses its spaces to become "10:00-12:00,14:00", then gets
        // ", " after the comma: "10:00-12:00, 14:00". Only this getter formats the text; equals,
        // copy and the parcel all use the raw value.
        return productTime.replace(" ", "").replace(",", ", ")
    }

    fun setProductTime(productTime: String) {
        // The value is stored exactly as given, and formatting happens only in getProductTime.
        this.productTime = productTime
    }

    // A Parcel holds no field names, only a sequence of values. Each write here has to line up
    // one-to-one with a read in createFromParcel, because inserting, dropping or reordering a
    // write shifts every value read after it.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(productOrderId)
        parcel.writeString(orderQuantity)
        parcel.writeString(redeemDate)
        parcel.writeString(redeemTime)
        parcel.writeString(orderStatus)
        parcel.writeString(orderCode)
        parcel.writeString(orderLimitDate)
        parcel.writeString(orderStartDate)
        parcel.writeString(orderEndDate)

        parcel.writeString(productId)
        parcel.writeString(filter)
        parcel.writeString(selected)
        parcel.writeString(invoiceNo)
        parcel.writeString(totalQuantity)
        parcel.writeString(availableQuantity)
        parcel.writeString(productName)
        // The raw productTime is written here, not the formatted getProductTime result, so a round
        // trip keeps the text unchanged.
        parcel.writeString(productTime)
        parcel.writeString(listImage)
        parcel.writeString(originImage)
        parcel.writeString(useRule)
        parcel.writeString(quantity)
        parcel.writeString(soldQuantity)
        parcel.writeString(perUserBuyLimit)
        parcel.writeString(originPrice)
        parcel.writeString(salePrice)
        parcel.writeString(payPrice)
        parcel.writeString(discountPercent)
        parcel.writeString(score)
        parcel.writeString(impression)
        parcel.writeString(storeName)
        parcel.writeString(address)
        parcel.writeString(webSite)
        parcel.writeString(fbFansId)
        parcel.writeString(fbArticle)
        parcel.writeString(phone)
        parcel.writeString(content)
        parcel.writeString(story)
        parcel.writeString(latitude)
        parcel.writeString(longitude)
        parcel.writeString(distance)
        parcel.writeString(notice)
        parcel.writeString(storeId)
        parcel.writeString(promoteImage)
        parcel.writeString(mediumImage)
        // Each entry writes a presence flag and then, only if non-null, its value. Example: [3,
        // null, 7] becomes 3, then 1, 3, then 0, then 1, 7.
        parcel.writeInt(profitLevel.size)
        for (item in profitLevel) {
            // A null entry is written as a single 0 marker
            if (item == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(item)
            }
        }
        parcel.writeString(invoiceStyle)
        parcel.writeString(discountText)
        parcel.writeString(status)
        parcel.writeString(money)
        parcel.writeString(createTime)
        parcel.writeString(title)
        parcel.writeString(tips)
        parcel.writeString(intro)
        parcel.writeString(rebatePoint)
        parcel.writeString(rebatePercent)
        parcel.writeString(profitId)
        parcel.writeString(supplier)
        parcel.writeString(supplierCode)
        parcel.writeString(eventGroupId)
        parcel.writeString(type)
        parcel.writeString(isGift)
        parcel.writeString(isEscrow)
        parcel.writeString(isObject)
        // writeSerializable needs escrow's type to be Serializable. The read side casts
        // readSerializable back to Release.
        parcel.writeSerializable(escrow)
        parcel.writeInt(giftOrders.size)
        for (item in giftOrders) {
            parcel.writeSerializable(item)
        }
        // Pairs with createStringArrayList on the read side.
        parcel.writeStringList(featureTag)
        parcel.writeString(storeCrossId)
        parcel.writeString(displayType)
        parcel.writeString(shortName)
        parcel.writeSerializable(receive)
    }

    // Returning 0 declares that no special objects such as file descriptors are contained in the
    // parcel.
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NewOrder> {
        override fun createFromParcel(parcel: Parcel): NewOrder {

            // Arguments are read positionally in exactly the order writeToParcel wrote them. The
            // non-null property types mean the writer never puts a null string in the parcel, and
            // each !! throws NullPointerException if a parcel from elsewhere contains one.
            return NewOrder(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                ArrayList<Int?>().apply
                {
                    // This mirrors the writer's loop. A flag of 0 adds null without reading a
                    // value, and any other flag means an int follows. Example: the sequence 2, 0,
                    // 1, 5 yields [null, 5].
                    val count = parcel.readInt()
                    for (i in 0 until count) {
                        val isNotEmpty = parcel.readInt()
                        if (isNotEmpty == 0) {
                            add(null)
                        } else {
                            add(parcel.readInt())
                        }
                    }
                },
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readSerializable() as Release,
                ArrayList<GiftOrder>().apply
                {
                    val count = parcel.readInt()
                    for (i in 0 until count) {
                        add(parcel.readSerializable() as GiftOrder)
                    }
                },
                parcel.createStringArrayList()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readSerializable() as Receive

            )
        }

        /**
         * Required by Parcelable.Creator to build typed arrays, with every slot starting as null.
         */
        override fun newArray(size: Int): Array<NewOrder?> {
            return arrayOfNulls(size)
        }
    }

    // Returns true only after the whole end date has passed, measured against the device clock.
    fun isExpired(): Boolean {
        val myFormat = "yyyy-MM-dd"
        // With no locale or time zone given, SimpleDateFormat uses the defaults, so the parsed
        // date is midnight in the device's time zone.
        val sdf = SimpleDateFormat(myFormat)

        return try {
            val orderEndDate = sdf.parse(orderEndDate)
            val currentDate = Date()

            // The end date parses to midnight at its start, and adding 86,400,000 ms moves that to
            // midnight at its end. The order is expired once that moment is earlier than now, so
            // it still counts as valid all through the end date itself.
            orderEndDate.time + 24 * 60 * 60 * 1000 - currentDate.time < 0
        } catch (e: ParseException) {
            // If orderEndDate doesn't match yyyy-MM-dd, the stack trace is printed and the method
            // returns false, so the order is treated as not expired.
            e.printStackTrace()
            false
        }
    }


}
