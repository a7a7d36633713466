/*
 * Opens a preorder screen for the store in the store_id extra: onCreate sets the layout and a
 * titled toolbar, then sends the preorder request with a progress indicator that the callback
 * hides on success or error.
 */
package com.teltatro.alley;

import android.os.Bundle;
import android.view.View;

import api.AlleyApi;
import api.BaseCallback;

import java.util.LinkedHashMap;
import java.util.Map;

public class StorePreorderActivity extends BaseActivity {

    public Map<Integer, View> viewCache = new LinkedHashMap();
    private String storeId = "";

    private final void initViews() {
    }

    /**
     * A missing store_id extra becomes "" and the request is still sent with it.
     */
    private final void loadStores() {
        String storeId = getIntent().getStringExtra("store_id");
        String id = "";
        if(storeId != null) {
            id = storeId;
        }

        this.storeId = id;
        currentActivity.showProgress();
        AlleyApi.getInstance().getStorePreorder(this.storeId, new PreorderCallback());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_preorder_activity);
        initToolbar();
        initViews();
        this.loadStores();
    }

    /**
     * Only hides the progress indicator; the success body is not read, and errors go to the base
     * handling first.
     */
    protected final class PreorderCallback extends BaseCallback {
        public PreorderCallback() {
        }

        @Override
        public void onSuccess(String result) {
            currentActivity.hideProgress();
        }

        @Override
        public void onError(String message, String code) {
            super.onError(message, code);
            currentActivity.hideProgress();
        }
    }

    private final void initToolbar() {
        super.setupToolbar("點餐");
    }
}
