/*
 * Collects the recipient's shipping details and optional invoice details before checkout. Fields
 * are prefilled from the member record and from invoice values stored encrypted in preferences.
 * onCreate binds the views before filling them, because the lateinit fields must be assigned
 * first. On the checkout click the inputs are validated and written as extras onto the same intent
 * that started this screen. That intent is then either forwarded to PayCreditCardActivity or
 * returned to the caller as the result, and entered invoice values are encrypted with a key built
 * from the member info and saved for the next visit.
 */
package com.teltatro.alley

import analytics.EventTracker
import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Switch
import app.checkout.MemberKeys
import com.teltatro.alley.data.Product
import util.AppUtils
import util.IdValidator

class SendInfoActivity : BaseActivity() {
    private lateinit var nameInput: EditText
    private lateinit var phoneInput: EditText
    private lateinit var addressInput: EditText
    private lateinit var companyNameInput: EditText
    private lateinit var taxIdInput: EditText
    private lateinit var emailInput: EditText

    private lateinit var checkoutButton: Button
    /**
     * Set once in populateFields from the pay_type extra; decides whether invoice extras can be
     * attached at checkout.
     */
    private var invoiceRequired = false
    private lateinit var invoiceSwitch: Switch
    /**
     * Panels holding the three invoice inputs; onInvoiceSwitchChanged shows or hides all three
     * together.
     */
    private lateinit var companyNameLayout: View
    private lateinit var taxIdLayout: View
    private lateinit var emailLayout: View

    private val checkoutClickListener = View.OnClickListener { view ->
        onCheckoutClick(view)
    }

    private val invoiceSwitchListener: CompoundButton.OnCheckedChangeListener = CompoundButton.OnCheckedChangeListener {
        button: CompoundButton, isChecked: Boolean ->
        onInvoiceSwitchChanged(button, isChecked)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.send_info_activity)

        setupToolbar("收件資訊")
        // Must run before populateFields, which writes into the views these lateinit fields
        // reference; the reverse order throws UninitializedPropertyAccessException.
        bindViews()
        populateFields()
    }

    /**
     * Returns the decrypted preference, or an empty string when nothing is stored under the key or
     * decryption throws, so the result can go straight into an EditText.
     */
    private fun readEncryptedPref(key: String?): String {
        var memberInfo = "";
        AppUtils.getString(key, currentActivity)?.let {
            try {
                memberInfo = AppUtils.decrypt(it, MemberKeys.createKey(getMemberInfo()))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return memberInfo
    }

    private fun populateFields() {
        val member = getMemberInfo()
        // With no member record nothing is prefilled and invoiceRequired keeps its false default.
        if (member != null) {
            nameInput.setText(member.name)
            phoneInput.setText(member.phone)
            companyNameInput.setText(readEncryptedPref("pref_invoice_company_name"))
            taxIdInput.setText(readEncryptedPref("pref_invoice_tax_id"))
            emailInput.setText(readEncryptedPref("pref_invoice_email"))

            // The invoice switch is only offered for pay type 49
            invoiceRequired = intent.getIntExtra("pay_type", 0) == 49
            // For example, pay_type 49 makes invoiceRequired true and shows the switch, while a
            // missing extra defaults to 0 and hides it.
            if (!invoiceRequired) {
                invoiceSwitch.visibility = View.GONE
            } else {
                invoiceSwitch.visibility = View.VISIBLE
            }
        }
    }

    private fun bindViews() {
        nameInput = findViewById<EditText>(R.id.edit_send_to)
        phoneInput = findViewById<EditText>(R.id.edit_phone)
        addressInput = findViewById<EditText>(R.id.edit_address)
        companyNameInput = findViewById<EditText>(R.id.edit_company_name)
        taxIdInput = findViewById<EditText>(R.id.edit_tax_id)
        emailInput = findViewById<EditText>(R.id.edit_email)

        companyNameLayout = findViewById<View>(R.id.edit_company_name_panel)
        taxIdLayout = findViewById<View>(R.id.edit_tax_id_panel)
        emailLayout = findViewById<View>(R.id.edit_email_panel)

        checkoutButton = findViewById<Button>(R.id.btn_order_check_out)
        checkoutButton.setOnClickListener(checkoutClickListener)

        invoiceSwitch = findViewById<Switch>(R.id.invoice_switch)
        invoiceSwitch.setOnCheckedChangeListener(invoiceSwitchListener)
    }

    private fun onCheckoutClick(view: View) {
        val name = nameInput.text.toString()
        val phone = phoneInput.text.toString()
        val address = addressInput.text.toString()
        val companyName = companyNameInput.text.toString()
        val taxId = taxIdInput.text.toString()
        val email = emailInput.text.toString()

        // Name, phone and address are required in every case; if any is empty, a dialog is shown
        // and checkout stops before anything is written to the intent.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(address)) {
            val builder = AlertDialog.Builder(currentActivity)
            builder.setTitle(getString(R.string.error_error_title))
            builder.setMessage("請確實填寫收件資訊，以利寄送商品").setPositiveButton(getString(R.string.confirm), null)
            builder.show()
            return;
        }

        if (invoiceSwitch.isChecked) {
            // Invoice fields are checked only while the switch is on: company name and email must
            // be non-empty and the tax ID must pass IdValidator.
            if (TextUtils.isEmpty(companyName) || !IdValidator.isValidTaxId(taxId) || TextUtils.isEmpty(email)) {
                val builder = AlertDialog.Builder(currentActivity)
                builder.setTitle(getString(R.string.error_error_title))
                builder.setMessage("請確認收據資訊是否填寫正確").setPositiveButton(getString(R.string.confirm), null)
                builder.show()
                return;
            }
        }

        // The extras go onto the intent that launched this screen, so its original extras, such as
        // pay_type and current_product, travel along with them.
        intent.putExtra("receive_name", nameInput.text.toString())
        intent.putExtra("receive_phone", phoneInput.text.toString())
        intent.putExtra("receive_address", addressInput.text.toString())
        // Invoice extras and saved preferences are written only when invoice entry was offered and
        // switched on.
        if (invoiceRequired) {
            if (invoiceSwitch.isChecked) {
                intent.putExtra("receive_company_name", companyName)
                intent.putExtra("receive_tax_id", taxId)
                intent.putExtra("receive_email", email)
                saveEncryptedPref("pref_invoice_company_name", companyName)
                saveEncryptedPref("pref_invoice_tax_id", taxId)
                saveEncryptedPref("pref_invoice_email", email)
            }
        }

        val orderType = getIntent().getIntExtra("pay_type", 0)
        // Pay types 1 and 3 continue to card payment, which needs a Product under current_product
        // for the cast below, and this screen stays on the back stack; any other pay type returns
        // the filled intent with RESULT_OK and closes.
        if (orderType == 1 || orderType == 3) {
            var pro = getIntent().getSerializableExtra("current_product") as Product
            EventTracker.logProductContent("寄送資訊頁_點擊送出", pro)
            intent.setClass(currentActivity,  PayCreditCardActivity::class.java)
            startActivity(intent)
        } else {
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun onInvoiceSwitchChanged(view: CompoundButton, isChecked: Boolean) {
        val visibility = if (isChecked) View.VISIBLE else View.GONE
        companyNameLayout.visibility = visibility
        taxIdLayout.visibility = visibility
        emailLayout.visibility = visibility
    }

    /**
     * Null or empty text is skipped, so a stored value is never overwritten by a blank; encryption
     * failures are printed and otherwise ignored.
     */
    private fun saveEncryptedPref(key: String, text: String?) {
        text?.takeIf { it.isNotEmpty() }?.let {
            try {
                AppUtils.putString(key, AppUtils.encrypt(text, MemberKeys.createKey(getMemberInfo())), currentActivity)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
