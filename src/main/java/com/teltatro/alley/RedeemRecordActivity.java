/*
 * Shows the redeem records for one order in a vertical list. onCreate builds the RecyclerView and
 * its adapter, then loadRecords fetches records for the "extra_order_id" extra and passes the
 * parsed items to the adapter.
 */
package com.teltatro.alley;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.data.RedeemRecordResponse;

import adapter.RedeemRecordAdapter;

import api.AlleyApi;

import api.BaseCallback;

import analytics.EventTracker;

import json.JsonParser;

public class RedeemRecordActivity extends BaseActivity {

    RecyclerView recyclerView;
    RedeemRecordAdapter adapter;
    public final String TAG = RedeemRecordActivity.class.getSimpleName();

    @Override
    protected void onResume() {
        super.onResume();
        // Logs an analytics content-selection event on every resume, not only the first.
        EventTracker.logSelectContentType("返利金_返利金明細");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_record_detail);
        setToolbarTitle(R.string.title_redeem_record);
        // The adapter must exist before loadRecords, because the success callback writes into it.
        initRecyclerView();
        loadRecords();
    }

    public void loadRecords(){
        showProgress();
        // A failed request hides the progress indicator in BaseCallback.onError.
        AlleyApi.getInstance().getRedeemRecords(getIntent().getStringExtra("extra_order_id"), new BaseCallback(this) {
            @Override
            public void onSuccess2(String response) {
                hideProgress();
                JsonParser parser = new JsonParser();
                RedeemRecordResponse redeemRecordResponse = parser.fromJson(response,RedeemRecordResponse.class);
                // Only a "200" status with a non-null item list updates the adapter; any other
                // response leaves the list as it was.
                if (redeemRecordResponse.getStatus().equals("200") && redeemRecordResponse.getItems() != null) {
                    adapter.setRecords(redeemRecordResponse.getItems());
                }
            }
        });
    }

    public void initRecyclerView() {
        this.recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        this.recyclerView.setLayoutManager(linearLayoutManager);
        this.adapter = new RedeemRecordAdapter(this);
        this.recyclerView.setAdapter(this.adapter);
    }
}
