/*
 * Hosts one fragment at a time in a container, chosen from the launching intent's function id, and
 * lets fragments switch to other functions through navigateTo. Activity results and permission
 * results are relayed to whichever fragment currently sits in the container. Title and result
 * callbacks from fragments do nothing here, while menu requests are inflated onto the shared
 * toolbar.
 */
package com.teltatro.alley;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import app.fragments.BaseFragment;
import util.CallerTag;
import util.Logger;

public class AccountActivity extends BaseActivity implements BaseFragment.HostCallback {

    private FrameLayout container;

    /**
     * Uses 40 when the intent carries no function id and passes all intent extras as the
     * fragment's arguments. It skips the back stack, so Back from this first fragment leaves the
     * activity.
     */
    private void loadFragment() {
        int functionId = getIntent().getIntExtra("extra_function_id", 40);
        switchMenuFunction(functionId, getIntent().getExtras(), false, container.getId());
    }

    private void setupContainer() {
        container = findViewById(R.id.container);
    }

    @Override
    public void navigateTo(int functionId, Bundle arguments, boolean addToBackStack) {
        switchMenuFunction(functionId, arguments, addToBackStack, container.getId());
    }

    @Override
    public void setTitle2(String title) {

    }

    @Override
    public void setResult2(int result, Intent intent) {

    }

    /**
     * A menuId of 0 means no menu; otherwise the menu is inflated on top of whatever the toolbar
     * already holds.
     */
    @Override
    public void setNavBar2(int menuId) {
        Logger.debug(tag, "setMenu() " + menuId);
        if (menuId != 0) toolbar.inflateMenu(menuId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of requests a fragment started reach it through super. Others go to the
        // fragment in the container; with none attached, they are dropped.
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(container.getId());
        if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity);
        setupToolbar("");
        // The container must be looked up before loadFragment, which needs its id.
        setupContainer();
        loadFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the fragment in the container receives permission results; with none attached the
     * result goes nowhere.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(container.getId());
        if (fragment != null) fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info(tag, CallerTag.get());
    }
}
