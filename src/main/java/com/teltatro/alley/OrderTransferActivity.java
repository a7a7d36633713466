/*
 * Lets the user transfer some or all of an order's available quantity to another phone number.
 * onCreate binds the views, then reads the order and a starting quantity from the launch extras;
 * setupViews, and so every listener, is attached only when an order is present. A text watcher
 * clamps the quantity field to 0 through the available quantity, and the plus and minus buttons
 * write into that same field, so their changes are clamped too and refresh the button states. Send
 * checks the phone length, asks for confirmation, then calls transferOrder; TransferCallback
 * either finishes with RESULT_OK after a success dialog or shows the server's error message.
 */
package com.teltatro.alley;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.Order;

import java.util.Objects;

import api.AlleyApi;
import api.BaseCallback;

import app.checkout.Broadcasts;
import app.checkout.NumberUtils;

import json.JsonParser;

import util.AppUtils;

public class OrderTransferActivity extends BaseActivity {

    private final String logTag = OrderTransferActivity.class.getSimpleName();

    /**
     * Holds this activity as a Context for toasts and dialogs built inside the anonymous listener
     * classes.
     */
    private Context activity;

    private Order order;
    /**
     * Starting quantity from the "redeem_number" extra; Bundle.getInt yields 0 when that key is
     * absent, which leaves the send button disabled.
     */
    private int redeemNumber;

    private TextView productNameView, storeNameView;
    private EditText quantityEdit, phoneEdit;
    private Button plusButton, minusButton, sendButton;
    private View noticeLayout;

    /**
     * Without extras or without a "current_order" parcel, order stays null and setupViews is
     * skipped, so the screen shows its layout with no listeners attached.
     */
    private void loadOrderFromIntent() {
        final Bundle bundle = getIntent().getExtras();

        if (bundle != null && bundle.getParcelable("current_order") != null) {
            order = bundle.getParcelable("current_order");
            redeemNumber = bundle.getInt("redeem_number");

            setupViews();
        }
    }

    private void bindViews() {
        productNameView = findViewById(R.id.transfer_product_name);
        storeNameView = findViewById(R.id.transfer_store_name);

        quantityEdit = findViewById(R.id.transfer_quantity);
        phoneEdit = findViewById(R.id.transfer_phone_edit_text);
        plusButton = findViewById(R.id.btn_plus);
        minusButton = findViewById(R.id.btn_minus);
        sendButton = findViewById(R.id.send_btn);
        noticeLayout = findViewById(R.id.notice_layout);
    }

    /**
     * Both numbers go through NumberUtils.parseInt. For example, with available quantity "3" and
     * the field at "3", plus is dimmed, minus is fully opaque and send is enabled. Only the send
     * button is actually disabled; the dimmed plus and minus stay clickable and rely on
     * quantityClickListener's own bounds checks.
     */
    private void updateButtons() {
        final int number = NumberUtils.parseInt(quantityEdit.getText().toString());
        final int max = NumberUtils.parseInt(order.getAvailableQuantity());

        minusButton.setAlpha(number == 0 ? 0.3f : 1f);
        plusButton.setAlpha(number == max ? 0.3f : 1f);

        sendButton.setEnabled(number > 0);
        sendButton.setAlpha(number == 0 ? 0.3f : 1f);
    }

    /**
     * Requires bindViews to have run and order to be non-null, since every line here dereferences
     * them.
     */
    private void setupViews() {
        // setup text views
        productNameView.setText(order.getProductName());
        storeNameView.setText(order.getStoreName());

        // setup quantity
        quantityEdit.addTextChangedListener(quantityWatcher);
        // The watcher is attached before this setText, so the initial value is clamped: a
        // redeemNumber of 5 with an available quantity of "3" ends up showing "3".
        quantityEdit.setText(String.valueOf(redeemNumber));

        plusButton.setOnClickListener(quantityClickListener);
        minusButton.setOnClickListener(quantityClickListener);

        // setup send button
        sendButton.setOnClickListener(sendClickListener);

        // setup notice
        noticeLayout.setOnClickListener(noticeClickListener);

        // show
        updateButtons();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews can find any view, and bindViews must run before
        // loadOrderFromIntent because setupViews writes into those views.
        setContentView(R.layout.order_transfer_activity);
        activity = this;

        setToolbarTitle(R.string.title_order_present);
        bindViews();
        loadOrderFromIntent();
    }

    private TextWatcher quantityWatcher = new TextWatcher() {
        String previousText;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            previousText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each branch detaches the watcher before calling setText, because setText would
            // otherwise fire afterTextChanged again and recurse. Any value that parses as zero or
            // below becomes "0", and anything above the available quantity becomes that quantity.
            // For example, typing "05" with an available quantity of 9 is rewritten as "5".
            final int newValue = NumberUtils.parseInt(s.toString());
            if (newValue <= 0) {
                quantityEdit.removeTextChangedListener(this);
                quantityEdit.setText("0");
            } else if (newValue <= NumberUtils.parseInt(order.getAvailableQuantity())) {
                quantityEdit.removeTextChangedListener(this);
                quantityEdit.setText(String.valueOf(newValue));
            } else {
                quantityEdit.removeTextChangedListener(this);
                quantityEdit.setText(order.getAvailableQuantity());
            }
            // Reattached here so that the next user edit or button click is clamped again.
            quantityEdit.addTextChangedListener(this);

            updateButtons();

            // keep cursor at the end
            quantityEdit.setSelection(quantityEdit.getText().toString().length());
        }
    };

    private View.OnClickListener quantityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the field with Integer.valueOf, relying on the watcher having already
            // rewritten it into a clamped number.
            int quantity = Integer.valueOf(quantityEdit.getText().toString());
            final int max = NumberUtils.parseInt(order.getAvailableQuantity());

            if (v == plusButton) {
                // Equality is enough as a bound here because the watcher keeps the field between 0
                // and max. At max, plus does nothing; at 0, minus does nothing.
                if (quantity == max) {
                    return;
                }
                quantity++;
            } else if (v == minusButton) {
                if (quantity == 0) {
                    return;
                }
                quantity--;
            } else {
                return;
            }

            // This setText passes through quantityWatcher, which clamps the value and calls
            // updateButtons.
            quantityEdit.setText(String.valueOf(quantity));
        }
    };

    private View.OnClickListener noticeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == noticeLayout) {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.text_order_transfer_notice)
                        .setPositiveButton("確定", null)
                        .setCancelable(true)
                        .show();
            }
        }
    };

    /**
     * The phone check counts characters in the field, not digits; nine or fewer characters shows a
     * toast and stops before any dialog appears.
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == sendButton) {

                if (phoneEdit.length() < 10) {
                    AppUtils.showToast(activity, getString(R.string.error_input_phone_number));
                    return;
                }

                // show dialog
                View customView;
                LayoutInflater layoutInflater;
                Button confirmButton, cancelButton;
                TextView phoneNumber;

                layoutInflater = LayoutInflater.from(OrderTransferActivity.this);

                // Inflated with no parent, because the dialog builder takes ownership of the view
                // through setView.
                customView = layoutInflater.inflate(R.layout.order_transfer_check_layout, null);

                confirmButton = customView.findViewById(R.id.confirm_btn);
                cancelButton = customView.findViewById(R.id.cancel_btn);
                phoneNumber = customView.findViewById(R.id.phone_number);

                phoneNumber.setText(phoneEdit.getText().toString());

                final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(OrderTransferActivity.this, R.style.TransDialogStyle);
                builder.setView(customView);
                final androidx.appcompat.app.AlertDialog dialog = builder.create();
                // The window animation is set after create() but before show(), since the window
                // exists only once the dialog is created. requireNonNull throws if the dialog has
                // no window.
                Objects.requireNonNull(dialog.getWindow()).getAttributes().windowAnimations = R.style.DialogAnimation;
                dialog.show();

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // Confirming closes the dialog and shows progress before the request. The phone
                // and quantity are sent as the raw text of their fields, not as parsed numbers.
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        // do api call
                        showProgress();
                        AlleyApi.getInstance().transferOrder(phoneEdit.getText().toString(), order.getOrderCode(), quantityEdit.getText().toString(), new TransferCallback());
                    }
                });
            }
        }
    };

    private class TransferCallback extends BaseCallback {
        // BaseCallback's own activity field is what "activity" names in here.
        TransferCallback() {
            super(OrderTransferActivity.this);
        }

        @Override
        public void onSuccess(String responseData) {
            // Progress is hidden before parsing, so it goes away on both the success path and the
            // error path.
            hideProgress();
            BaseResponse response = new JsonParser().fromJson(responseData, BaseResponse.class);

            // Status is compared as the string "200"; any other value shows response.getMessage()
            // in an error dialog and leaves the activity open.
            if (response.getStatus().equals("200")) {
                // Broadcasts that data changed, so other screens can refresh the order list before
                // the user dismisses the dialog.
                Broadcasts.sendNeedUpdate(activity);

                // show dialog
                View customView;
                LayoutInflater layoutInflater;
                Button confirmButton;

                layoutInflater = LayoutInflater.from(OrderTransferActivity.this);
                customView = layoutInflater.inflate(R.layout.order_transfer_send_layout, null);
                confirmButton = customView.findViewById(R.id.confirm_btn);

                final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(OrderTransferActivity.this, R.style.TransDialogStyle);
                builder.setView(customView);
                final androidx.appcompat.app.AlertDialog dialog = builder.create();
                Objects.requireNonNull(dialog.getWindow()).getAttributes().windowAnimations = R.style.DialogAnimation;
                dialog.show();

                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        // The activity finishes only when the user taps confirm in the success
                        // dialog, returning RESULT_OK with an empty Intent.
                        Intent data = new Intent();
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            } else {
                // show error
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.error_error_title));
                builder.setMessage(response.getMessage());
                builder.setPositiveButton(getString(android.R.string.ok), null);
                builder.show();
            }
        }

        @Override
        public void onError(String code, String message) {
            // Lets BaseCallback handle the error first, then removes the progress shown before the
            // request.
            super.onError(code, message);
            hideProgress();
        }
    }

}
