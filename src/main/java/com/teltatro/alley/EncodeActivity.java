/*
 * Shows one order passed in through the launching intent: store and product names, order and
 * invoice numbers, price, validity dates, usage rule, an optional escrow block, and a QR code plus
 * a CODE_128 barcode, both built from the order's supplier code. The two images are encoded on a
 * background thread while a loading layout with an animated drawable is on screen. The worker then
 * posts the bitmaps to the UI thread, which swaps to the content layout and raises the window
 * brightness. Pressing back returns RESULT_OK with an empty intent.
 */
package com.teltatro.alley;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltatro.alley.data.Order;
import com.teltatro.alley.data.Release;

import app.checkout.QrCodeGenerator;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

public class EncodeActivity extends BaseActivity {
    private final String tag = EncodeActivity.class.getSimpleName();

    private Context context;
    private Order order;

    // UI Refs
    private View loadingLayout;
    private View contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.encode_activity);
        context = this;

        setToolbarTitle(R.string.function_encode);
        // loadOrder must run before initViews, because initViews dereferences order throughout.
        loadOrder();
        initViews();
    }

    private void showContent(){
        loadingLayout.setVisibility(View.INVISIBLE);
        contentLayout.setVisibility(View.VISIBLE);
    }

    private void loadOrder(){
        // Reads the Parcelable stored under "current_order"; the caller has to put it there, since
        // every later step uses order.
        order = getIntent().getExtras().getParcelable("current_order");
    }

    /**
     * Binds the views, starts the loading animation and starts code generation off the UI thread.
     * It then fills the text fields synchronously, while those fields are still hidden behind the
     * loading layout.
     */
    private void initViews(){
        loadingLayout = findViewById(R.id.loading_layout);
        contentLayout = findViewById(R.id.content_layout);

        TextView orderNumber = findViewById(R.id.order_number_text);
        TextView invoiceNumber = findViewById(R.id.invoice_text);
        TextView payPriceText = findViewById(R.id.pay_price_text);
        TextView timeStart = findViewById(R.id.buy_time_text);
        TextView timeEnd = findViewById(R.id.expire_time_text);

        TextView useRuleContent = findViewById(R.id.use_rule_content);

        // The loading view's background has to be an AnimationDrawable, or this cast throws
        // ClassCastException.
        AnimationDrawable lionAnimationDrawable = (AnimationDrawable) findViewById(R.id.loading_lion).getBackground();
        lionAnimationDrawable.start();

        // Content stays hidden until both bitmaps exist, because showContent is called only from
        // the UI-thread runnable below.
        showLoading();

        TextView storeName = findViewById(R.id.store_name);
        storeName.setText(order.getStoreName());

        TextView productName = findViewById(R.id.product_name);
        productName.setText(order.getProductName());

        //BarCode and QRCode
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both codes encode the same supplier code: the QR code is a 300x300 square,
                    // and the linear barcode is 800x150.
                    final Bitmap qrCode = new QrCodeGenerator().encode(order.getSupplierCode(), BarcodeFormat.QR_CODE,300,300);
                    final Bitmap barCode = new QrCodeGenerator().encode(order.getSupplierCode(), BarcodeFormat.CODE_128,800,150);
                    // Views can only be changed on the UI thread, so the bitmaps are handed back
                    // through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showContent();

                            ImageView qrCodeView = findViewById(R.id.qr_code);
                            ImageView barCodeView = findViewById(R.id.bar_code);
                            qrCodeView.setImageBitmap(qrCode);
                            barCodeView.setImageBitmap(barCode);

                            //amplify brightness
                            Window window = getWindow();
                            WindowManager.LayoutParams layout = window.getAttributes();
                            // screenBrightness ranges from 0 to 1 and affects only this window, so
                            // 0.8 overrides the system level while this activity is shown.
                            layout.screenBrightness = 0.8f;
                            window.setAttributes(layout);
                        }
                    });
                } catch (WriterException e) {
                    // If encoding throws, the exception is only printed, showContent is not
                    // reached and the loading layout stays visible.
                    e.printStackTrace();
                }
            }
        });
        thread.start();

        TextView encodeText = findViewById(R.id.encode_text);
        encodeText.setGravity(Gravity.CENTER_HORIZONTAL);
        encodeText.setText(order.getSupplierCode());
        orderNumber.setText(order.getSupplierCode());
        // The checks run in order, so a price of "0" wins over the invoice check. Otherwise an
        // invoice number of "0" shows the not-ready text in orange (247,115,14), and anything else
        // shows the number itself. For example, payPrice "0" with invoiceNo "0" shows the
        // no-pay-price text.
        if (order.getPayPrice().equals("0")) {
            invoiceNumber.setText(getString(R.string.order_invoice_no_pay_price));
        } else if (order.getInvoiceNo().equals("0")) {
            invoiceNumber.setText(getString(R.string.order_invoice_not_ready));
            invoiceNumber.setTextColor(Color.rgb(247, 115, 14));
        } else {
            invoiceNumber.setText(order.getInvoiceNo());
        }
        // The raw pay price string is followed by the money suffix, e.g. "150" plus the suffix
        // text.
        payPriceText.setText(order.getPayPrice() + getString(R.string.text_money_suf));
        timeStart.setText(order.getOrderStartDate());
        timeEnd.setText(order.getOrderEndDate());
        useRuleContent.setText(order.getUseRule());

        // Check Escrow
        if ("mohist".equals(order.getSupplier()) || !"0".equals(order.getIsEscrow())) {
            // The block is shown only when an escrow object is attached; otherwise release_layout
            // keeps the visibility set in the layout.
            if (order.getEscrow() != null) {
                // Escrow Layout
                View escrowLayout = findViewById(R.id.release_layout);
                escrowLayout.setVisibility(View.VISIBLE);

                Release escrow = order.getEscrow();
                // Lookups are scoped to escrowLayout, so these ids resolve inside the release
                // block.
                TextView escrowUnit = escrowLayout.findViewById(R.id.escrow_unit);
                escrowUnit.setText(escrow.getUnit());
                TextView escrowIssuer = escrowLayout.findViewById(R.id.escrow_issuer);
                escrowIssuer.setText(escrow.getIssuer());
                TextView escrowPhone = escrowLayout.findViewById(R.id.escrow_phone);
                escrowPhone.setText(escrow.getPhone());
                TextView escrowAddress = escrowLayout.findViewById(R.id.escrow_address);
                escrowAddress.setText(escrow.getAddress());
                TextView escrowBank = escrowLayout.findViewById(R.id.escrow_bank);
                escrowBank.setText(escrow.getBank());
                TextView escrowTransactionCode = escrowLayout.findViewById(R.id.escrow_transaction_code);
                escrowTransactionCode.setText(escrow.getTransactionCode());
                TextView escrowTaxId = escrowLayout.findViewById(R.id.escrow_tax_id);
                escrowTaxId.setText(escrow.getTaxId());
                TextView escrowDescription = escrowLayout.findViewById(R.id.escrow_description);
                escrowDescription.setText(escrow.getDescription());
            }
        }
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        // The result intent carries no extras; the caller only learns RESULT_OK.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }
}
