/*
 * Builds a vertical list bound to one adapter, then fetches the order records from AlleyApi behind
 * a progress indicator, and the parsed response replaces the adapter's rows. The same fetch runs
 * at start and after a detail screen reports a change, so the list is reloaded in full rather than
 * patched.
 */
package com.teltatro.alley;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.data.OrderRecordListResponse;

import adapter.OrderRecordAdapter;
import api.AlleyApi;
import api.BaseCallback;
import json.JsonParser;

/**
 * The order history: the member's orders grouped by store. A row opens the order's detail; a
 * detail that reports a change (request code 5 or 14, RESULT_OK) makes the history load again.
 */
public class OrderRecordActivity extends BaseActivity {

    /**
     * Created in onCreate before the first load, so the callback that fills it finds it set.
     */
    private OrderRecordAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_record_detail);
        setToolbarTitle(R.string.title_order_record);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new OrderRecordAdapter(this);
        recyclerView.setAdapter(adapter);
        loadRecords();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, or a detail closed without RESULT_OK, leave the list as it is.
        if ((requestCode == 5 || requestCode == 14) && resultCode == RESULT_OK) {
            loadRecords();
        }
    }

    private void loadRecords() {
        showProgress();
        AlleyApi.getInstance().getOrderRecords(new BaseCallback(this) {
            @Override
            public void onSuccess2(String response) {
                hideProgress();
                OrderRecordListResponse records = new JsonParser().fromJson(response, OrderRecordListResponse.class);
                // A status other than "200" keeps the rows already shown.
                if (records.getStatus().equals("200")) {
                    adapter.setRecords(records.getItems());
                }
            }
        });
    }
}
