/*
 * A checkout view that shows which coupon applies to a product and lets the user pick or redeem
 * one from a bottom sheet. bind must run first: it stores the product, price and activity, sorts
 * the product's coupons, preselects the first one when its price threshold is met, and builds the
 * dialog whose buttons route to the click handlers. showDialog re-sorts for a new price and fills
 * the adapter, and Apply copies the adapter's selection into couponId and couponDiscount, then
 * notifies the listener. Redeeming posts a code to the API and, on a "200" status, refetches the
 * product, clears the selection, refreshes the list and saves the product on a background thread.
 */
package com.teltatro.alley.layout.item.checkout

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callback.ResponseHandler
import app.checkout.NumberUtils
import adapter.CouponAdapter2
import api.AlleyApi
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.teltatro.alley.BaseActivity
import com.teltatro.alley.R
import com.teltatro.alley.data.BaseResponse
import com.teltatro.alley.data.Coupon
import com.teltatro.alley.data.DBManger
import com.teltatro.alley.data.Product
import com.teltatro.alley.layout.item.LineDividerDecoration
import util.JsonProductParser
import json.JsonParser
import reader.JsonStringReader
import java.util.Collections

/**
 * The non-view lateinit fields are set only in bind, so resetCoupon, clearCouponSelection and
 * showDialog throw UninitializedPropertyAccessException if called before it.
 */
class CouponLayout(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    interface CouponChangeListener {

        fun onCouponChanged()
    }

    private lateinit var product: Product

    private lateinit var rootView: View

    private lateinit var couponDialog: BottomSheetDialog

    private lateinit var couponRecyclerView: RecyclerView

    private lateinit var couponView: View

    private var coupons: ArrayList<Coupon> = ArrayList()

    private lateinit var activity: BaseActivity

    /**
     * -1 means no coupon is chosen; any other value is a position in the sorted coupons list.
     */
    private var selectedIndex: Int = -1

    private var price: Int = 0

    /**
     * Callers read couponId and couponDiscount to price the order; when no coupon applies they are
     * null and 0.
     */
    var couponId: String? = null
        private set

    var couponDiscount: Int = 0
        private set

    private lateinit var couponDescription: TextView

    private lateinit var couponCheckMark: ImageView

    private lateinit var couponListAdapter: CouponAdapter2

    init {
        initViews(context)
    }

    fun resetCoupon() {
        couponDescription.text = activity.getString(R.string.text_not_use_coupon)
        setCouponLayout(false)
        selectedIndex = -1
        couponDiscount = 0
        couponId = null
    }

    private fun sortCoupons() {
        // Coupons usable at the current price come first, then larger discounts, then earlier end times
        Collections.sort(coupons) { coupon, secondCoupon ->
            val couponCondition = NumberUtils.parseInt(coupon.priceMatch)
            val secondCouponCondition = NumberUtils.parseInt(secondCoupon.priceMatch)
            val couponDiscount = NumberUtils.parseInt(coupon.discount)
            val secondCouponDiscount = NumberUtils.parseInt(secondCoupon.discount)
            val couponTimestamp = coupon.parseEndTime()
            val secondCouponTimestamp = secondCoupon.parseEndTime()

            when {
                // A coupon whose threshold the price meets sorts before one it does not; with
                // price 500, B needing 300 and A needing 1000 gives 1, so A goes after B.
                secondCouponCondition <= price && price < couponCondition -> 1
                couponCondition <= price && price < secondCouponCondition -> -1
                else -> {
                    if (secondCouponDiscount == couponDiscount) {
                        // On equal discounts the earlier end time comes first; equal times return
                        // 0, so the stable sort keeps their order.
                        if (couponTimestamp > secondCouponTimestamp) 1 else if (couponTimestamp < secondCouponTimestamp) -1 else 0
                    } else {
                        // Subtracting this way gives a descending order: a discount of 50 against
                        // 100 returns 50, so the 100 coupon comes first.
                        secondCouponDiscount - couponDiscount
                    }
                }
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the check mark's space, so the text does not shift when the
     * state toggles.
     */
    private fun setCouponLayout(state: Boolean) {
        if (state) {
            couponDescription.setTextColor(Color.parseColor("#F5A21B"))
            couponCheckMark.visibility = View.VISIBLE
        } else {
            couponDescription.setTextColor(Color.parseColor("#212121"))
            couponCheckMark.visibility = View.INVISIBLE
        }
    }

    private fun initViews(context: Context) {
        // Passing this as the root attaches the inflated layout to this LinearLayout.
        rootView = View.inflate(context, R.layout.coupon_layout, this)
        couponDescription = rootView.findViewById(R.id.coupon_description)
        couponCheckMark = rootView.findViewById(R.id.coupon_check)
    }

    fun bind(product: Product, price: Int, activity: BaseActivity, changeListener: CouponChangeListener) {
        this.product = product
        this.activity = activity
        this.price = price

        product.coupon?.let {

            // coupons and product.coupon refer to the same list, so sorting reorders both, and
            // onApplyClicked can index product.coupon with the adapter's position.
            coupons = product.coupon
            sortCoupons()

            // After sorting, the first coupon is usable if any is; with price 800 and a first
            // threshold of 500 it is preselected, while an empty list gives null and falls to the
            // else branch.
            val couponPriceLimit = coupons.firstOrNull()?.let { first -> NumberUtils.parseInt(first.priceMatch) }

            if (couponPriceLimit != null && couponPriceLimit <= price) {
                couponDescription.text = coupons[0].name
                setCouponLayout(true)
                couponId = coupons[0].couponId
                selectedIndex = 0
                couponDiscount = NumberUtils.parseInt(coupons[0].discount)
            } else {
                couponDescription.text = this.activity.getString(R.string.text_not_use_coupon)
                setCouponLayout(false)
                selectedIndex = -1
                couponId = null
                couponDiscount = 0
            }

        } ?: run {
            // This branch runs only when the product has no coupon list, and it shows a different
            // message from the one for coupons that do not qualify.
            couponDescription.text = this.activity.getString(R.string.text_no_coupon)
            setCouponLayout(false)
            selectedIndex = -1
            couponId = null
            couponDiscount = 0
        }

        // Each bind call builds a new dialog view and sheet, and its listeners capture this call's
        // changeListener.
        couponView = activity.layoutInflater.inflate(R.layout.coupon_list_dialog, null)

        couponView.findViewById<TextView>(R.id.choose_coupon_text).visibility = View.VISIBLE

        couponRecyclerView = couponView.findViewById(R.id.coupon_list)
        couponRecyclerView.layoutManager = LinearLayoutManager(activity)
        couponListAdapter = CouponAdapter2()
        couponRecyclerView.adapter = couponListAdapter
        couponRecyclerView.addItemDecoration(LineDividerDecoration(activity))

        couponView.findViewById<Button>(R.id.coupon_redeem_button).setOnClickListener{
            onRedeemClicked(activity, this, it)
        }

        couponView.findViewById<TextView>(R.id.coupon_dialog_return).setOnClickListener {
            onReturnClicked(this, it)
        }

        couponView.findViewById<TextView>(R.id.coupon_dialog_apply).setOnClickListener {
            onApplyClicked(this, changeListener, it)
        }

        couponDialog = BottomSheetDialog(activity)

        couponDialog.setContentView(couponView)
    }

    private fun onReturnClicked(couponLayout: CouponLayout, it: View) {
        couponLayout.couponDialog.cancel()
    }

    private fun onApplyClicked(couponLayout: CouponLayout, changeListener: CouponChangeListener, it: View) {
        // The adapter's selection is copied only on Apply; Return closes the sheet and leaves the
        // applied coupon unchanged.
        couponLayout.selectedIndex = couponLayout.couponListAdapter.getSelectedPosition()

        if (couponLayout.selectedIndex != -1) {

            val coupon = couponLayout.product.coupon[couponLayout.selectedIndex]

            couponLayout.couponDescription.text = coupon.name
            couponLayout.setCouponLayout(true)

            couponLayout.couponDiscount = NumberUtils.parseInt(coupon.discount)
            couponLayout.couponId = coupon.couponId
        } else  {
            couponLayout.couponId = null
            couponLayout.couponDescription.text = couponLayout.activity.getString(R.string.text_not_use_coupon)
            couponLayout.setCouponLayout(false)
            couponLayout.couponDiscount = 0
        }

        // The listener is notified in both branches, even when the selection did not change.
        changeListener.onCouponChanged()
        couponLayout.couponDialog.cancel()
    }

    private fun onRedeemClicked(activity: BaseActivity, couponLayout: CouponLayout, it: View) {

        // The progress indicator is hidden on error, on a non-200 status, or after the refreshed
        // product arrives.
        activity.showProgress()

        val api: AlleyApi = AlleyApi.getInstance()
        val callback = CouponRedeemCallback()
        // The code is read before the field is cleared, and clearing and hiding the keyboard
        // happen at once, without waiting for the response.
        api.redeemCoupon(couponLayout.couponView.findViewById<EditText>(R.id.coupon_code_edit_text).text.toString(), callback)

        couponLayout.couponView.findViewById<EditText>(R.id.coupon_code_edit_text).text.clear()
        couponLayout.couponView.findViewById<EditText>(R.id.coupon_code_edit_text).clearFocus()

        val imm = couponLayout.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(couponLayout.couponView.findViewById<EditText>(R.id.coupon_code_edit_text).windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Has the same effect as resetCoupon: the text and highlight go back to the no-coupon state
     * and the selection is dropped.
     */
    fun clearCouponSelection() {
        couponDescription.text = activity.getString(R.string.text_not_use_coupon)
        setCouponLayout(false)
        selectedIndex = -1
        couponDiscount = 0
        couponId = null

    }

    fun showDialog(price: Int) {

        this.price = price
        // Sorting again is needed because which coupons are usable, and so their order, depends on
        // the new price.
        sortCoupons()

        couponListAdapter.setCoupons(coupons, this.price, selectedIndex)

        couponDialog.show()
    }

    private inner class CouponRedeemCallback: ResponseHandler() {

        private fun dismissDialog(dialog: DialogInterface, id: Int) {
            dialog.dismiss()
        }

        override fun onSuccess(result: String) {

            val baseResponse = JsonParser().fromJson(result, BaseResponse::class.java)
            // The status is compared as the string "200", so any other value, including a missing
            // one, counts as failure.
            val success = baseResponse.status == "200"

            if (success) {
                // A successful redeem refetches the product so the new coupon appears in its
                // coupon list.
                val callback = ProductRefreshCallback(this@CouponLayout)
                val api: AlleyApi = AlleyApi.getInstance()
                api.getAllItems(product.productId, callback)
            } else {
                // On failure the server's message is shown in an alert whose confirm button only
                // dismisses it.
                AlertDialog.Builder(this@CouponLayout.activity)
                        .setMessage(baseResponse.message)
                        .setPositiveButton(R.string.text_confirm, ::dismissDialog)
                        .show()

                activity.hideProgress()
            }
        }

        override fun onError(errorCode: String, expression: String) {
            activity.hideProgress()
        }
        
        inner class ProductRefreshCallback(private val layout: CouponLayout): ResponseHandler() {

            private fun saveProduct(layout: CouponLayout) {
                // Reads the product from the layout when the thread runs, which is the refreshed
                // product assigned in onSuccess.
                val product = layout.product
                val contentValues = product.getContentValues(layout.activity)

                DBManger.instance().insertProductOrUpdate(contentValues)
            }

            override fun onSuccess(result: String) {
                layout.activity.hideProgress()

                val responseStream = JsonStringReader(result)
                val data = JsonProductParser.create(responseStream, result).parse()
                val products = data.items

                // Only the first parsed item is used as the refreshed product.
                layout.product = products[0]
                layout.coupons = layout.product.coupon

                layout.couponDescription.text = layout.activity.getString(R.string.text_not_use_coupon)
                layout.setCouponLayout(false)

                // The selection is cleared because positions into the old list no longer match the
                // refreshed one.
                layout.selectedIndex = -1
                layout.couponDiscount = 0
                layout.couponId = null

                layout.sortCoupons()

                layout.couponListAdapter.setCoupons(layout.coupons, layout.price, layout.selectedIndex)

                // The database write runs off the calling thread; the view updates above run
                // before it starts.
                Thread { saveProduct(layout) }.start()
            }
        }
    }
}
