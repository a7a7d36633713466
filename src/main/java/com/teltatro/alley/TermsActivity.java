package com.teltatro.alley;

import android.os.Bundle;

/**
 * The terms page: AccountActivity opened on function 7 (TermsFragment).
 */
public class TermsActivity extends AccountActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("extra_function_id", 7);
        super.onCreate(savedInstanceState);
    }
}
