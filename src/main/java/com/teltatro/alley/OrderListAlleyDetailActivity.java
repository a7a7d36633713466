package com.teltatro.alley;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.TextView;

import com.teltatro.alley.data.Order;
import com.teltatro.alley.data.OrderListResponse;

import api.AlleyApi;
import api.BaseCallback;
import json.JsonParser;

/**
 * An AlleyPay order: the store, what was paid and when. The order comes in current_order, or is
 * fetched by order_id. On leaving, the order shown goes back as current_order with RESULT_OK
 * (request code 14), so the list takes its current status.
 */
public class OrderListAlleyDetailActivity extends BaseActivity {

    private Order order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_list_alley_detail_activity);
        setToolbarTitle(R.string.title_order_alley_detail);

        order = getIntent().getParcelableExtra("current_order");
        if (order != null) {
            bindOrder();
        } else {
            fetchOrder(getIntent().getStringExtra("order_id"));
        }
    }

    private void fetchOrder(String orderId) {
        showProgress();
        AlleyApi.getInstance().getOrderDetail(orderId, new BaseCallback(this) {
            @Override
            public void onSuccess2(String response) {
                hideProgress();
                OrderListResponse orders = new JsonParser().fromJson(response, OrderListResponse.class);
                if (orders.getStatus().equals("200") && !orders.getItems().isEmpty()) {
                    order = orders.getItems().get(0);
                    bindOrder();
                }
            }
        });
    }

    private void bindOrder() {
        ((TextView) findViewById(R.id.store_name)).setText(order.getStoreName());
        ((TextView) findViewById(R.id.product_name)).setText(order.getProductName());
        ((TextView) findViewById(R.id.price)).setText(order.getSalePrice());
        ((TextView) findViewById(R.id.redeem_time)).setText(order.getRedeemTime());
        ((TextView) findViewById(R.id.order_code_text)).setText(order.getOrderCode());
    }

    @Override
    public void finish() {
        if (order != null) {
            // The list reads it back with getParcelable.
            setResult(RESULT_OK, new Intent().putExtra("current_order", (Parcelable) order));
        }
        super.finish();
    }
}
