package com.teltatro.alley;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.data.CouponListResponse;

import adapter.EventCouponAdapter;
import api.AlleyApi;
import api.BaseCallback;
import json.JsonParser;

/**
 * The coupons of one event group, extra_group_id. Each opens its detail under request code 25;
 * a redeem reported from there (RESULT_OK) loads the group again.
 */
public class OrderEventListActivity extends BaseActivity {

    private EventCouponAdapter adapter;
    private String groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_record_detail);
        setToolbarTitle(R.string.title_order_event_list);
        groupId = getIntent().getStringExtra("extra_group_id");

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The callers name only the group, so the coupons carry no product id.
        adapter = new EventCouponAdapter(this, null);
        recyclerView.setAdapter(adapter);
        loadCoupons();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 25 && resultCode == RESULT_OK) {
            loadCoupons();
        }
    }

    private void loadCoupons() {
        showProgress();
        AlleyApi.getInstance().fetchEventGroup(groupId, new BaseCallback(this) {
            @Override
            public void onSuccess2(String response) {
                hideProgress();
                CouponListResponse coupons = new JsonParser().fromJson(response, CouponListResponse.class);
                if (coupons.getStatus().equals("200")) {
                    adapter.setCoupons(coupons.getItems());
                }
            }
        });
    }
}
