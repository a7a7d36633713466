package com.teltatro.alley;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import api.AlleyApi;

/**
 * Log-in and registration: AccountActivity opened on function 42 (LoginFragment), whose fragments
 * move on to 15, 34, 17 and 30. It closes with RESULT_OK once a log-in has stored a token. Its menu,
 * beside the fragment's help and customer service, opens 17, the old member's log-in.
 */
public class LoginActivity extends AccountActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Callers pass no function id; any one left on a reused intent is replaced.
        getIntent().putExtra("extra_function_id", 42);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_old_member:
                navigateTo(17, null, true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setResult2(int result, Intent intent) {
        setResult(result, intent);
        finish();
    }

    @Override
    public void finish() {
        if (AlleyApi.getInstance().hasToken()) setResult(RESULT_OK);
        super.finish();
    }
}
