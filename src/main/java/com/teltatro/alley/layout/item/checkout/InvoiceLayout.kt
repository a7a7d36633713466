/*
 * A three-tab invoice picker: tapping one of the general, tax or mobile labels restyles every tab,
 * hides all three inputs, then shows and prefills only the inputs that type uses, and records the
 * choice in selection. Prefill values come from encrypted preferences read by readPreference, with
 * a key built from the current member, and the member's own email is the fallback. setupViews runs
 * from init and must finish before any click, because the listener reads the views, the member and
 * the button list that it binds. Callers read what was typed through email, name and text.
 */
package com.teltatro.alley.layout.item.checkout

import android.content.Context
import android.text.InputFilter
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.checkout.MemberKeys

import com.teltatro.alley.AlleyApplication
import com.teltatro.alley.R
import com.teltatro.alley.data.MemberInfo

import util.AppUtils

import java.util.Locale

/**
 * Invoice selection layout
 * User can choose invoice type - general, tax, mobile
 * Different types of invoice will show different edittext views
 */

class InvoiceLayout(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    /**
     * Index of the active tab: 0 general, 1 tax, 2 mobile; it starts at 0 even though no tab is
     * styled as active until a click or setSelection.
     */
    var selection = 0
        private set
    private lateinit var mContext: Context
    private lateinit var mInfo: MemberInfo
    lateinit var invoiceTitle: TextView
    lateinit var contentLayout: View
    private lateinit var generalButton: TextView
    private lateinit var taxButton: TextView
    private lateinit var mobileButton: TextView
    /**
     * setSelection indexes into this list, so its order must stay general, tax, mobile, as added
     * in setupViews.
     */
    private lateinit var mButtonArray: ArrayList<TextView>
    private lateinit var inputName: EditText
    private lateinit var inputContent: EditText
    private lateinit var inputEmail: EditText

    /**
     * Every tab is reset to gray and every input hidden first, so no field from the previously
     * chosen tab stays visible.
     */
    private val onButtonClickListener = OnClickListener { button ->
        for (item in mButtonArray) {
            item.setTextColor(ContextCompat.getColor(mContext, R.color.text_member_gray))
            item.setBackgroundResource(R.drawable.bg_top_gray_radius_2)
        }
        inputName!!.visibility = View.GONE
        inputContent!!.visibility = View.GONE
        inputEmail!!.visibility = View.GONE
        if (button === generalButton) {
            generalButton!!.setTextColor(ContextCompat.getColor(mContext, R.color.color_white))
            generalButton!!.setBackgroundResource(R.drawable.bg_top_squash_radius_2)
            inputEmail!!.visibility = View.VISIBLE
            inputEmail!!.setHint(R.string.text_hint_invoice_type_member_email)
            // The stored invoice email wins, and the member email is used only when the stored one
            // is empty; if both are empty the field keeps whatever text it already had.
            var emailForInvoice = readPreference("pref_invoice_email")
            if (!TextUtils.isEmpty(emailForInvoice)) {
                inputEmail!!.setText(emailForInvoice)
            } else {
                emailForInvoice = mInfo.email
                if (!TextUtils.isEmpty(emailForInvoice)) {
                    inputEmail!!.setText(emailForInvoice)
                }
            }
            selection = 0
        } else if (button === taxButton) {
            taxButton!!.setTextColor(ContextCompat.getColor(mContext, R.color.color_white))
            taxButton!!.setBackgroundResource(R.drawable.bg_top_squash_radius_2)
            inputName!!.visibility = View.VISIBLE
            inputName!!.setHint(R.string.text_hint_invoice_type_paper_name)
            var companyName = readPreference("pref_invoice_company_name")
            if (!TextUtils.isEmpty(companyName)) {
                inputName!!.setText(companyName)
            }
            inputContent!!.visibility = View.VISIBLE
            inputContent!!.setHint(R.string.text_hint_invoice_type_paper)
            // inputContent is shared with the mobile tab, so it is cleared first; otherwise an
            // empty stored tax ID would leave the previous carrier text in place.
            inputContent!!.setText("")
            companyName = readPreference("pref_invoice_tax_id")
            if (!TextUtils.isEmpty(companyName)) {
                inputContent!!.setText(companyName)
            }
            inputEmail!!.visibility = View.VISIBLE
            inputEmail!!.setHint(R.string.text_hint_invoice_type_paper_email)
            companyName = readPreference("pref_invoice_email")
            if (!TextUtils.isEmpty(companyName)) {
                inputEmail!!.setText(companyName)
            } else {
                companyName = mInfo.email
                if (!TextUtils.isEmpty(companyName)) {
                    inputEmail!!.setText(companyName)
                }
            }
            selection = 1
        } else if (button === mobileButton) {
            mobileButton!!.setTextColor(ContextCompat.getColor(mContext, R.color.color_white))
            mobileButton!!.setBackgroundResource(R.drawable.bg_top_squash_radius_2)
            inputContent!!.visibility = View.VISIBLE
            inputContent!!.setHint(R.string.text_hint_invoice_type_mobile)
            inputContent!!.setText("")

            //--get stored carrier
            var carrier = readPreference("pref_invoice_phone_code")

            //--override carrier from memberInfo
            val mobileLen = mInfo.invoiceCarrier.length
            // A non-empty member carrier overrides the stored one and is persisted when the two
            // differ. For example, stored empty and member set: the member value is written and
            // then shown.
            if (mobileLen > 0) {
                if (mInfo.invoiceCarrier != carrier) {
                    writePreference("pref_invoice_phone_code", mInfo.invoiceCarrier)
                    carrier = mInfo.invoiceCarrier
                }
            }
            if (carrier != null) {
                inputContent!!.setText(carrier.uppercase(Locale.getDefault()))
                // The input is capped at 8 characters and forced to uppercase; no other branch
                // replaces these filters, so they remain on inputContent after switching tabs.
                val fArray = arrayOfNulls<InputFilter>(2)
                fArray[0] = InputFilter.LengthFilter(8)
                fArray[1] = InputFilter.AllCaps()
                inputContent!!.filters = fArray
            }
            selection = 2
        }
    }

    init {
        setupViews(context)
    }

    private fun setupViews(context: Context) {
        // inflate attaches the layout to this view, so the lookups below find its children; the
        // application context must be an AlleyApplication or the cast throws.
        val parent: View = inflate(context, R.layout.invoice_layout, this)
        mContext = context
        val appContext = context.applicationContext as AlleyApplication
        mInfo = appContext.member
        invoiceTitle = parent.findViewById(R.id.text_invoice_type)
        contentLayout = parent.findViewById(R.id.choose_invoice_layout)
        generalButton = parent.findViewById(R.id.invoice_general_title)
        taxButton = parent.findViewById(R.id.invoice_tax_title)
        mobileButton = parent.findViewById(R.id.invoice_mobile_title)
        inputName = parent.findViewById(R.id.invoice_input_name)
        inputContent = parent.findViewById(R.id.invoice_input_content)
        inputEmail = parent.findViewById(R.id.invoice_input_email)
        generalButton.setOnClickListener(onButtonClickListener)
        taxButton.setOnClickListener(onButtonClickListener)
        mobileButton.setOnClickListener(onButtonClickListener)
        mButtonArray = ArrayList()
        mButtonArray.add(generalButton)
        mButtonArray.add(taxButton)
        mButtonArray.add(mobileButton)

        //--show email for default style
        inputEmail.visibility = View.VISIBLE
    }

    /**
     * Returns the decrypted value, or an empty string when the key is absent or decryption throws;
     * the key comes from MemberKeys.createKey(mInfo), so reading depends on the same member data
     * used when writing.
     */
    fun readPreference(key: String): String {
        val encrypted = AppUtils.getString(key, mContext)
        val `val` = ""
        if (encrypted != null) {
            var key: String
            try {
                key = AppUtils.decrypt(encrypted, MemberKeys.createKey(mInfo))
            } catch (e: Exception) {
                key = `val`
                e.printStackTrace()
            }
            return key
        }
        return `val`
    }

    /**
     * Null or empty values are skipped, so this never clears a stored entry; encryption or storage
     * failures are only logged.
     */
    fun writePreference(key: String, `val`: String?) {
        if (`val` != null && `val`.length > 0) {
            try {
                val encrypted = AppUtils.encrypt(`val`, MemberKeys.createKey(mInfo))
                AppUtils.putString(key, encrypted, mContext)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The getters return the field text even when the field is hidden, so callers need selection
     * to know which values apply.
     */
    val email: String
        get() = inputEmail!!.text.toString()

    val name: String
        get() = inputName!!.text.toString()

    val text: String
        get() = inputContent!!.text.toString()

    /**
     * true swaps the title text and hides the chooser area; false restores the default caption and
     * shows the chooser again.
     */
    fun setRemainingView(remaining: Boolean) {
        if (remaining) {
            invoiceTitle!!.text = mContext.getString(R.string.invoice_nodonate_type_display)
            contentLayout!!.visibility = View.GONE
        } else {
            invoiceTitle!!.text = mContext.getString(R.string.caption_invoice_type)
            contentLayout!!.visibility = View.VISIBLE
        }
    }

    /**
     * Simulates a tap, so styling, prefill and selection update exactly as on a user click; an
     * index outside 0..2 throws IndexOutOfBoundsException.
     */
    fun setSelection(index: Int) {
        mButtonArray!![index].callOnClick()
    }
}
