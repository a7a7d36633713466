package com.teltatro.alley;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.data.MoneyRecord;

import adapter.MoneyRecordAdapter;

/**
 * One rebate money record, passed as "current_money_record": where it was spent, then where it
 * came from.
 */
public class MoneyRecordDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_record_detail);
        setToolbarTitle(R.string.title_money_record_detail);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        MoneyRecordAdapter adapter = new MoneyRecordAdapter(this);
        adapter.setMoneyRecord((MoneyRecord) getIntent().getSerializableExtra("current_money_record"));
        recyclerView.setAdapter(adapter);
    }
}
