/*
 * Lets the user pay at a store out of a prepaid balance. On creation it reads a store id from the
 * launching intent, fetches that store's prepay data and, once the first returned item arrives,
 * shows its image, name and remaining balance. The amount field enables the pay button only while
 * it holds text; pressing the button checks the amount against the cached balance and opens a QR
 * redeem screen with request code 30. When that screen returns OK with a prepay id, the payment
 * record is fetched and handed to a success screen, or the server's message is shown in a dialog.
 */
package com.teltatro.alley;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.teltatro.alley.data.PrepayPaymentRecord;
import com.teltatro.alley.data.PrepayPaymentRecordResponse;
import com.teltatro.alley.data.StorePrepay;
import com.teltatro.alley.data.StorePrepayResponse;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import analytics.EventTracker;
import api.AlleyApi;
import api.BaseCallback;
import json.JsonParser;

public final class UsePrepayActivity extends BaseActivity {

    /**
     * Handles the store prepay fetch and hides the progress indicator on both the error and
     * success paths. Only status "200" with at least one item sets storePrepay, so any other reply
     * leaves it null and startRedeem keeps doing nothing.
     */
    private final class StorePrepayCallback extends BaseCallback {
        @Override
        public void onError(String code, String error) {
            super.onError(code, error);
            UsePrepayActivity.this.hideProgress();
        }

        @Override
        public void onSuccess(String result) {
            UsePrepayActivity.this.hideProgress();
            StorePrepayResponse response = new JsonParser().fromJson(result, StorePrepayResponse.class);
            if ("200".equals(response.getStatus()) && !response.getItems().isEmpty()) {
                UsePrepayActivity usePrepayActivity = UsePrepayActivity.this;
                // Only the first item is used; any further items are ignored.
                StorePrepay obj = response.getItems().get(0);
                usePrepayActivity.storePrepay = obj;
                UsePrepayActivity.this.bindPrepayDetails();
                String storeId = UsePrepayActivity.this.storePrepay.getStoreId();
                EventTracker.logViewItemWithExtra("使用儲值頁", storeId, UsePrepayActivity.this.storePrepay.getStoreName(), null);
            }
        }
    }

    public Map<Integer, View> _$_findViewCache = new LinkedHashMap<>();
    /**
     * Starts as an empty string and is never set to null, so the API call and the top-up intent
     * always get a non-null id.
     */
    private String storeId = "";
    /**
     * Null until the first successful fetch; bindPrepayDetails runs only after it is assigned.
     */
    private StorePrepay storePrepay;
    private ImageView mDetailImageView;
    private TextView mStoreName;
    private TextView mLeftPrepayAmount;
    private TextView mAddButton;
    private TextView mUseButton;
    private EditText mEditPrepayMoney;

    /**
     * Fetches the record for the prepay id the redeem screen returned. On status "200" with an
     * item, the first record goes to the success screen as a parcelable under
     * "current_prepay_record". Otherwise the progress indicator is hidden and the server message
     * is shown, but only if the activity is not finishing, because a dialog cannot be attached to
     * a closing window.
     */
    private final void usePrepayRecord(String prepayId) {
        showProgress();
        AlleyApi.getInstance().fetchPrepayPaymentRecord(prepayId, new BaseCallback() {
            @Override
            public void onSuccess(String result) {
                PrepayPaymentRecordResponse response = new JsonParser().fromJson(result, PrepayPaymentRecordResponse.class);
                if ("200".equals(response.getStatus()) && !response.getItems().isEmpty()) {
                    PrepayPaymentRecord record = response.getItems().get(0);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("current_prepay_record", record);
                    Intent intent = new Intent(UsePrepayActivity.this.currentActivity, SuccessUsePrepayActivity.class);
                    intent.putExtras(bundle);
                    UsePrepayActivity.this.startActivity(intent);
                    return;
                }
                UsePrepayActivity.this.hideProgress();
                if (!UsePrepayActivity.this.currentActivity.isFinishing()) {
                    new AlertDialog.Builder(UsePrepayActivity.this.currentActivity)
                            .setTitle(UsePrepayActivity.this.getString(R.string.error_error_title))
                            .setMessage(response.getMessage())
                            .setPositiveButton(UsePrepayActivity.this.getString(android.R.string.ok), null).show();
                }
            }
        });
    }

    private final void loadStorePrepay() {
        String storeId = getIntent().getStringExtra("store_id");
        // A missing extra becomes an empty id, and the request is still sent with it.
        this.storeId = storeId == null ? "" : storeId;
        showProgress();
        AlleyApi.getInstance().getStorePrepay(this.storeId, new StorePrepayCallback());
    }

    /**
     * Must run before loadStorePrepay, because the fetch callback writes into the views looked up
     * here.
     */
    private final void initViews() {
        View findViewById = findViewById(R.id.product_detail_image);
        this.mDetailImageView = (ImageView) findViewById;
        findViewById = findViewById(R.id.store_name);
        this.mStoreName = (TextView) findViewById;
        findViewById = findViewById(R.id.remain_amount);
        this.mLeftPrepayAmount = (TextView) findViewById;
        findViewById = findViewById(R.id.add_button);
        this.mAddButton = (TextView) findViewById;
        findViewById = findViewById(R.id.use_button);
        this.mUseButton = (TextView) findViewById;
        findViewById = findViewById(R.id.edit_prepay_money);
        this.mEditPrepayMoney = (EditText) findViewById;
        this.mAddButton.setOnClickListener(view -> {
            EventTracker.logSelectContentType("使用儲值頁_點擊立即儲值");
            Intent intent = new Intent(this.currentActivity, StorePrepayActivity.class);
            intent.putExtra("store_id", this.storeId);
            // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.currentActivity.startActivity(intent);
        });
        this.mUseButton.setOnClickListener(view -> startRedeem());
        // Starts disabled and dimmed to match the empty field; the watcher below keeps the two in
        // step afterwards.
        this.mUseButton.setEnabled(false);
        this.mUseButton.setAlpha(0.3f);
        this.mEditPrepayMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                float alpha;
                // Any non-empty text enables the button, even text that is not a number; the
                // number is checked only in startRedeem.
                if (UsePrepayActivity.this.mEditPrepayMoney.length() >= 1) {
                    UsePrepayActivity.this.mUseButton.setEnabled(true);
                    alpha = 1.0f;
                } else {
                    UsePrepayActivity.this.mUseButton.setEnabled(false);
                    alpha = 0.3f;
                }
                UsePrepayActivity.this.mUseButton.setAlpha(alpha);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Does nothing while storePrepay is null, and nothing beyond the event log when the field is
     * empty. The log records the raw text before any check. Text that does not parse as an int,
     * such as a value past the int range like "9999999999", shows the same toast as an amount over
     * the balance. Example: with a balance of 500, entering 600 is refused, while 500 passes
     * because the check is strictly greater-than.
     */
    private final void startRedeem() {
        if (this.storePrepay == null) {
            return;
        }
        String storeId = this.storePrepay.getStoreId();
        EventTracker.logSelectContentPrice("儲使用儲值頁_點擊確認付款", storeId, this.storePrepay.getStoreName(), this.mEditPrepayMoney.getText().toString());
        if (this.mEditPrepayMoney.getText().toString().length() != 0) {
            int prepayMoney;
            try {
                prepayMoney = Integer.parseInt(this.mEditPrepayMoney.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(this.currentActivity, "餘額不足", Toast.LENGTH_SHORT).show();
                return;
            }
            if (prepayMoney > this.storePrepay.getMemberPrepayMoney()) {
                Toast.makeText(this.currentActivity, "餘額不足", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this.currentActivity, QRCodeRedeemActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("store_prepay", this.storePrepay);
            // Forwards the text exactly as typed, not the parsed number, so input like "0050"
            // reaches the redeem screen unchanged.
            bundle.putString("prepay_money", this.mEditPrepayMoney.getText().toString());
            intent.putExtras(bundle);
            intent.putExtra("redeem_type", 6);
            intent.putExtra("is_prepay", true);
            // Request code 30 is the value onActivityResult matches to start the record fetch.
            startActivityForResult(intent, 30);
        }
    }

    private final void bindPrepayDetails() {
        // Shows the placeholder drawable until the store image has loaded.
        RequestBuilder<Drawable> requestBuilder = Glide.with(this.currentActivity).load(this.storePrepay.getStoreImage());
        requestBuilder.placeholder(R.drawable.img_scard_default).into(this.mDetailImageView);
        this.mStoreName.setText(this.storePrepay.getStoreName());
        String string = getString(R.string.text_prepay_detail_total_left_money);
        Object[] objArr = new Object[1];
        // Fills the single placeholder of the balance format string; the copyOf call below yields
        // an identical one-element array.
        objArr[0] = Integer.valueOf(this.storePrepay.getMemberPrepayMoney());
        String format = String.format(string, Arrays.copyOf(objArr, objArr.length));
        this.mLeftPrepayAmount.setText(format);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usel_prepay_activity);
        setupToolbar("儲值金付款");
        // Views are looked up and listeners attached before the fetch starts, so its callback can
        // bind into them.
        initViews();
        loadStorePrepay();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the redeem request finishing with RESULT_OK continues; a cancelled redeem is
        // ignored. A missing prepay_id is sent as an empty string.
        if (requestCode == 30 && resultCode == RESULT_OK) {
            String stringExtra = data.getStringExtra("prepay_id");
            if (stringExtra == null) {
                stringExtra = "";
            }
            usePrepayRecord(stringExtra);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_service, menu);
        // The service menu is inflated first, then the superclass result decides whether the menu
        // is shown.
        return super.onCreateOptionsMenu(menu);
    }

}
