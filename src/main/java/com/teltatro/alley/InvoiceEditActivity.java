package com.teltatro.alley;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.teltatro.alley.layout.item.checkout.InvoiceLayout;

/**
 * Invoice details of a checkout whose invoice type needs them (AlleyPayCheckMoneyActivity,
 * CheckVipActivity request 4). InvoiceLayout opens at the caller's "invoice_type"; the fields are
 * checked as CheckOrderBaseActivity checks them. The caller's extras go on with "invoice_type",
 * "invoiceType" and the filled invoice fields: an AlleyPay checkout ("extra_pay_type" 2) to
 * AlleyPayConfirmPriceActivity, any other to card payment (request 3), whose RESULT_OK this screen
 * returns to its caller.
 */
public class InvoiceEditActivity extends BaseActivity {
    private InvoiceLayout invoiceLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invoice_edit_activity);
        setToolbarTitle(R.string.title_invoice_edit);
        invoiceLayout = findViewById(R.id.invoice_layout);
        invoiceLayout.setSelection(getIntent().getIntExtra("invoice_type", 0));
        findViewById(R.id.btn_order_check_out).setOnClickListener(this::onNextClick);
    }

    private void onNextClick(View view) {
        int selection = invoiceLayout.getSelection();
        Bundle extras = new Bundle(getIntent().getExtras());
        if (!CheckOrderBaseActivity.readInvoice(this, invoiceLayout, selection, extras)) {
            return;
        }
        // The user may have picked another type here.
        extras.putInt("invoice_type", selection);
        extras.putString("invoiceType", getResources().getStringArray(R.array.array_invoice_type_value)[selection]);

        if (extras.getInt("extra_pay_type") == 2) {
            startActivity(new Intent(this, AlleyPayConfirmPriceActivity.class).putExtras(extras));
        } else {
            startActivityForResult(new Intent(this, PayCreditCardActivity.class).putExtras(extras), 3);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
