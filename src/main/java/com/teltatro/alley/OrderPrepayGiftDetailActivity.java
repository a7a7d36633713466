package com.teltatro.alley;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltatro.alley.data.GiftPrepay;
import com.teltatro.alley.data.Order;
import com.teltatro.alley.data.PrepayOrder;
import com.teltatro.alley.data.PrepayOrderResponse;

import api.AlleyApi;
import api.BaseCallback;
import json.JsonParser;

/**
 * The gifts that came with a prepay order, fetched by the prepay order id in order_id, with a
 * button that redeems them at the store by QR code (redeem type 5). After a redeem the caller gets
 * RESULT_OK with the order id (request code 5).
 */
public class OrderPrepayGiftDetailActivity extends BaseActivity {

    private String prepayOrderId;
    private View redeemButton;
    private boolean redeemed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_prepay_gift_detail_activity);
        setToolbarTitle(R.string.title_order_prepay_gift);
        prepayOrderId = getIntent().getStringExtra("order_id");
        redeemButton = findViewById(R.id.redeem_button);
        redeemButton.setOnClickListener(v -> redeem());
        fetchOrder();
    }

    private void fetchOrder() {
        showProgress();
        AlleyApi.getInstance().getPrepayOrder(prepayOrderId, new BaseCallback(this) {
            @Override
            public void onSuccess2(String response) {
                hideProgress();
                PrepayOrderResponse orders = new JsonParser().fromJson(response, PrepayOrderResponse.class);
                if (orders.getStatus().equals("200") && !orders.getItems().isEmpty()) {
                    bindOrder(orders.getItems().get(0));
                }
            }
        });
    }

    private void bindOrder(PrepayOrder prepayOrder) {
        // One line per gift, for example "Drink x2".
        StringBuilder gifts = new StringBuilder();
        for (GiftPrepay gift : prepayOrder.getGift()) {
            if (gifts.length() > 0) {
                gifts.append("\n");
            }
            gifts.append(String.format(getString(R.string.text_prepay_gift_name_and_count), gift.getName(), gift.getNumber()));
        }
        ((TextView) findViewById(R.id.store_name)).setText(prepayOrder.getStore().getStoreName());
        ((TextView) findViewById(R.id.gift_text)).setText(gifts);
        ((TextView) findViewById(R.id.expired_date)).setText(prepayOrder.getGiveaway().getExpireTime());
        ((TextView) findViewById(R.id.order_code_text)).setText(prepayOrder.getOrderCode());
    }

    private void redeem() {
        // The redeem screen reads the prepay order id from an order.
        Order order = new Order();
        order.setPrepayOrderId(prepayOrderId);
        Bundle bundle = new Bundle();
        bundle.putParcelable("current_order", order);
        Intent intent = new Intent(this, QRCodeRedeemActivity.class);
        intent.putExtras(bundle);
        intent.putExtra("redeem_type", 5);
        startActivityForResult(intent, 6);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6 && resultCode == RESULT_OK) {
            redeemed = true;
            redeemButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish() {
        if (redeemed) {
            setResult(RESULT_OK, new Intent().putExtra("order_id", prepayOrderId));
        }
        super.finish();
    }
}
