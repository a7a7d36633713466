package com.teltatro.alley;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import com.teltatro.alley.data.DBHelper;
import com.teltatro.alley.data.DBManger;

/**
 * Search results: ProductFilterListActivity lists the products that AlleyApi.searchProducts finds
 * for "search_key", under the toolbar title "title". The key goes to the top of the search history,
 * and RESULT_OK tells SearchActivity to show the history again.
 */
public class SearchResultActivity extends ProductFilterListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        intent.putExtra("extra_title", intent.getStringExtra("title"));
        super.onCreate(savedInstanceState);

        String key = intent.getStringExtra("search_key");
        // The old row is removed first, so a repeated key moves to the top instead of doubling.
        DBManger.instance().deleteSearchKey(key);
        ContentValues values = new ContentValues();
        values.put(DBHelper.SearchColumns.KEY, key);
        DBManger.instance().insertSearchKey(values);

        setResult(RESULT_OK);
    }
}
