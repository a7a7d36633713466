/*
 * Shows a checkout screen for one VIP purchase and hands the payment to another activity. onCreate
 * binds the views, then updateUi reads the VipInfo parcelable from the launching intent and writes
 * its price into the unit price, subtotal and amount-to-pay texts. The plus and minus buttons
 * rewrite the quantity and subtotal texts. Checkout stores the spinner position in preferences,
 * maps it to an invoice type value and starts either the card payment or the invoice edit activity
 * for a result. When that child returns RESULT_OK, this screen passes RESULT_OK on to its own
 * caller and closes.
 */
package com.teltatro.alley;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltatro.alley.data.VipInfo;

import util.AppUtils;
import util.Logger;

public class CheckVipActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = CheckVipActivity.class.getSimpleName();
    private final int pageType = 1;
    /**
     * Set by updateUi from the intent; checkout reads its VIP id, so updateUi must have run before
     * any checkout click.
     */
    private VipInfo vipInfo;
    private Context context;
    private TextView productNameText, storeNameText, quantityText, unitPriceText, subtotalText, payRemainingText;
    private Spinner invoiceSpinner;
    private Button checkOutButton, plusButton, minusButton;

    /**
     * Returns the spinner position saved by saveInvoiceType at the last checkout, or 0 when none
     * was saved yet.
     */
    private int loadInvoiceType() {
        return AppUtils.getInt("pref_invoice_type_id", 0, context);
    }

    private void saveInvoiceType(int invoice_type_id) {
        AppUtils.putInt("pref_invoice_type_id", invoice_type_id, context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be set before initView, because bindViews reads the saved invoice position
        // through this context.
        context = this;
        setContentView(R.layout.check_vip_activity);
        setToolbarTitle(R.string.function_check_order);
        // Views have to be bound first, since updateUi writes into them.
        initView();
        updateUi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void bindViews() {
        Logger.info(TAG, "setLayout()");
        storeNameText = findViewById(R.id.text_store_name);
        productNameText = findViewById(R.id.text_product_name);
        unitPriceText = findViewById(R.id.text_order_product_price);
        quantityText = findViewById(R.id.text_order_quantity);
        subtotalText = findViewById(R.id.text_order_subtotal);
        plusButton = findViewById(R.id.btn_plus);
        minusButton = findViewById(R.id.btn_minus);
        checkOutButton = findViewById(R.id.btn_order_check_out);
        invoiceSpinner = findViewById(R.id.spinner_invoice_selection);
        payRemainingText = findViewById(R.id.text_order_pay_remaining);
        // Both quantity buttons start with their disabled backgrounds, and nothing in this class
        // swaps them later.
        plusButton.setBackgroundResource(R.drawable.btn_add_disable);
        minusButton.setBackgroundResource(R.drawable.button_minus_disable);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        checkOutButton.setOnClickListener(this);
        // set default from last selection
        int savedPosition = loadInvoiceType();
        // The stored value is a spinner position, not the mapped invoice type value.
        invoiceSpinner.setSelection(savedPosition);
        invoiceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) parent.getAdapter().getItem(position);
                Logger.debug(TAG, "invoice selected " + item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void updateUi() {
        Logger.info(TAG, "updateUi()");

        // updateUi needs the extra_vip_info extra, since the price lines below dereference
        // vipInfo; the price string is shown as is, and the click handlers later parse these texts
        // with Integer.valueOf, which throws NumberFormatException unless they hold plain
        // integers.
        vipInfo = getIntent().getParcelableExtra("extra_vip_info");

        storeNameText.setText(getText(R.string.vip_product_store));
        productNameText.setText(getText(R.string.vip_product_name));
        unitPriceText.setText(vipInfo.getPrice());
        subtotalText.setText(vipInfo.getPrice());
        payRemainingText.setText(vipInfo.getPrice());
    }

    public void initView() {
        Logger.info(TAG, "initView()");
        bindViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 3 and 4 are the ones checkout uses for the card payment and invoice edit screens;
        // any other code, or a result other than RESULT_OK, leaves this screen open.
        switch (requestCode) {
            case 3:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case 4:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == plusButton) {
            // Quantity is read back from its TextView rather than kept in a field, so the text is
            // the only quantity state.
            int qty = Integer.valueOf(quantityText.getText().toString());
            // Caps the quantity at 1: a value of 1 or more is reset to 1 without touching the
            // subtotal, and only 0 or less is raised by one, e.g. 0 becomes 1 and the subtotal
            // becomes 1 × unit price.
            if (qty >= 1) {
                quantityText.setText(String.valueOf(1));
            } else {
                qty = qty + 1;
                int vipPrice = Integer.valueOf(unitPriceText.getText().toString());
                quantityText.setText(String.valueOf(qty));
                subtotalText.setText(String.valueOf(qty * vipPrice));
            }
        } else if (view == minusButton) {
            int qty = Integer.valueOf(quantityText.getText().toString());
            // Never goes below 1: quantity 3 at unit price 50 becomes 2 with subtotal 100, while a
            // quantity of 1 is left alone.
            if (qty >= 2) {
                qty = qty - 1;
                int vipPrice = Integer.valueOf(unitPriceText.getText().toString());
                quantityText.setText(String.valueOf(qty));
                subtotalText.setText(String.valueOf(qty * vipPrice));
            }
        } else if (view == checkOutButton) {
            Logger.debug(TAG, "invoice Spinner selected " + invoiceSpinner.getSelectedItemPosition());

            int invoicePosition = invoiceSpinner.getSelectedItemPosition();

            String invoiceTypeValue;
            String[] invoiceTypeArray = getResources().getStringArray(R.array.array_invoice_type_value);
            // Falls back to the first invoice type value when the position lies outside the array,
            // such as -1 when nothing is selected; the raw position is still what gets saved and
            // sent.
            if (invoicePosition >= 0 && invoiceTypeArray.length > invoicePosition) {
                invoiceTypeValue = invoiceTypeArray[invoicePosition];
            } else {
                invoiceTypeValue = invoiceTypeArray[0];
            }
            Logger.debug(TAG, "invoice selected id:" + invoicePosition + " invoiceType:" + invoiceTypeValue);
            // save invoice selection to pref
            saveInvoiceType(invoicePosition);
            // The amount comes from the pay-remaining text, which updateUi set to the unit price
            // and the quantity buttons never change; when it is zero or negative, nothing is
            // started.
            int payPriceInt = Integer.valueOf(payRemainingText.getText().toString());
            if (payPriceInt > 0) {
                Bundle bundle = new Bundle();
                // The invoice choice goes in both as its mapped value and as the raw position, and
                // the amount twice under two keys.
                bundle.putString("vipId", vipInfo.getVipId());
                bundle.putString("invoiceType", invoiceTypeValue);
                bundle.putInt("invoice_type", invoicePosition);
                bundle.putString("payPrice", payRemainingText.getText().toString());
                bundle.putString("extra_pay_amount", payRemainingText.getText().toString());
                bundle.putInt("extra_pay_type", 1);
                bundle.putInt("extra_purchase_item_type", 1);
                Intent intent = null;
                int requestCode = 0;
                // invoice types 0 and 3 go straight to card payment, the others need invoice details first
                if (invoicePosition == 0
                        || invoicePosition == 3) {
                    intent = new Intent(context, PayCreditCardActivity.class);
                    intent.putExtras(bundle);
                    requestCode = 3;
                } else {
                    intent = new Intent(context, InvoiceEditActivity.class);
                    intent.putExtras(bundle);
                    requestCode = 4;
                }

                startActivityForResult(intent, requestCode);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow acts like back; super is still called afterwards and its result
        // returned.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
