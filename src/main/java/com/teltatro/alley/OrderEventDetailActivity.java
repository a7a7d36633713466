package com.teltatro.alley;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.teltatro.alley.data.Coupon;

/**
 * One event coupon, extra_current_coupon, under the list's title, extra_title: its name, use
 * period and notes, and a button that redeems it by QR code (redeem type 4). A redeem goes back to
 * the list as RESULT_OK.
 */
public class OrderEventDetailActivity extends BaseActivity {

    private Coupon coupon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_event_detail_activity);
        CharSequence title = getIntent().getCharSequenceExtra("extra_title");
        setupToolbar(title == null ? "" : title.toString());

        coupon = (Coupon) getIntent().getSerializableExtra("extra_current_coupon");
        ((TextView) findViewById(R.id.coupon_detail_name)).setText(coupon.getName());
        ((TextView) findViewById(R.id.coupon_detail_use_time)).setText(coupon.getUseTimeDuration());
        ((TextView) findViewById(R.id.product_detail_coupon_info)).setText(coupon.getInfo());

        // The same states as the list's button: a used or expired coupon cannot be redeemed.
        Button redeemButton = findViewById(R.id.coupon_detail_button);
        if (coupon.getRedeemTime() != null) {
            redeemButton.setText(R.string.btn_order_used);
            redeemButton.setEnabled(false);
        } else if (coupon.isExpired()) {
            redeemButton.setText(R.string.btn_order_expired);
            redeemButton.setEnabled(false);
        } else {
            redeemButton.setText(R.string.text_order_redeem_now);
            redeemButton.setOnClickListener(v -> redeem());
        }
    }

    private void redeem() {
        Intent intent = new Intent(this, QRCodeRedeemActivity.class);
        intent.putExtra("redeem_type", 4);
        intent.putExtra("title", coupon.getName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("current_coupon", coupon);
        intent.putExtras(bundle);
        startActivityForResult(intent, 26);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 26 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
