/*
 * Shows the store's orders in a vertical RecyclerView under a custom toolbar whose menu opens a
 * record screen and a contact screen. onCreateView inflates the layout and builds the list and its
 * adapter. onActivityCreated then runs initCallbacks, setupToolbar, initViews and readArguments in
 * that order, and readArguments starts the first load. loadOrderList shows the host activity's
 * progress indicator, fetches and parses the orders, and either fills the adapter or shows an
 * empty-state layout. Results that come back through either onActivityResult method reload the
 * list.
 */
package app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.OrderAdapter;
import analytics.EventTracker;
import api.AlleyApi;
import api.BaseCallback;
import com.teltatro.alley.ContactActivity;
import com.teltatro.alley.NewMainActivity;
import com.teltatro.alley.OrderRecordActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.OrderListV2Response;
import json.JsonParser;
import util.Logger;

public class OrderListV2Fragment extends BaseFragment {
    private final String tag = OrderListV2Fragment.class.getSimpleName();

    /**
     * Set in setupRecyclerView during onCreateView, so both fields exist before any load callback
     * runs.
     */
    private RecyclerView recyclerView;
    private OrderAdapter adapter;

    // Fragment callbacks
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // onActivityCreated runs after onCreateView, so rootView is already inflated when
        // setupToolbar looks up the toolbar; readArguments comes last so the load starts only once
        // the toolbar and menu are set up.
        super.onActivityCreated(savedInstanceState);
        initCallbacks();
        setupToolbar();
        initViews();
        readArguments();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.order_list_v2_fragment, container, false);
        setupRecyclerView();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result for request code 5 that ends with RESULT_OK reloads the list; a cancelled
        // result or any other request code leaves the current list as it is.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            loadOrderList();
        }
    }

    @Override
    public void onActivityResult2(final int requestCode, final int resultCode, final Uri uri, final String token) {
        // Reloads whatever the request code, result code, uri or token.
        loadOrderList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_order, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        // Each of the two items logs a tracking event and then opens its screen; returning false
        // lets the host carry on with its normal menu handling.
        switch (item.getItemId()) {
            case R.id.action_record:
                EventTracker.track("寄券儲值_點擊記錄");
                i = new Intent(activity, OrderRecordActivity.class);
                startActivity(i);
                return false;
            case R.id.action_customer:
                EventTracker.track("寄券儲值_點擊客服");
                i = new Intent(activity, ContactActivity.class);
                startActivity(i);
                return false;
        }
        return false;
    }

    @Override
    public void initViews() {
        super.initViews();
        // Without this flag onCreateOptionsMenu is never called and the record and contact actions
        // do not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void readArguments() {
        super.readArguments();
        // The first fetch of the list starts here, at the end of onActivityCreated.
        Logger.log(tag, "loadOrderList()");
        loadOrderList();
    }

    @Override
    public void initCallbacks() {
    }

    public void setupRecyclerView() {
        recyclerView = rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts empty and shows nothing until setOrders is called from the load
        // callback.
        adapter = new OrderAdapter(activity);
        recyclerView.setAdapter(adapter);
    }

    private void loadOrderList() {
        // Every request is paired with one hideLoading call, made either at the end of onSuccess
        // or in onError.
        showLoading();
        AlleyApi.getInstance().getOrderListByStore(new BaseCallback() {
            @Override
            public void onSuccess(String result) {
                JsonParser jsonParser = new JsonParser();
                OrderListV2Response orderListV2Response = jsonParser.fromJson(result, OrderListV2Response.class);
                // Only status "200" changes the views; any other status leaves the screen as it
                // was and only hides the progress indicator.
                if (orderListV2Response.getStatus().equals("200")) {
                    // A null item list changes nothing. Three items, for example, go to the
                    // adapter and the empty-state layout is hidden; zero items instead show the
                    // empty-state layout and wire up its button.
                    if (orderListV2Response.getItems() != null) {
                        if (orderListV2Response.getItems().size() > 0) {
                            adapter.setOrders(orderListV2Response.getItems());
                            rootView.findViewById(R.id.no_order_layout).setVisibility(View.GONE);
                        } else {
                            rootView.findViewById(R.id.waiting_view).setVisibility(View.GONE);
                            rootView.findViewById(R.id.no_order_layout).setVisibility(View.VISIBLE);
                            ((Button) rootView.findViewById(R.id.go_shopping_button)).setOnClickListener(this::onShoppingButtonClick);
                        }
                    }
                }
                // Runs after every parsed success response, whether or not the list or the
                // empty-state layout changed.
                hideLoading();
            }

            private void onShoppingButtonClick(View v) {
                // Opens NewMainActivity with extra_function_id set to 40.
                Intent intent = new Intent(OrderListV2Fragment.this.activity, NewMainActivity.class);
                intent.putExtra("extra_function_id", 40);
                OrderListV2Fragment.this.activity.startActivity(intent);
            }

            @Override
            public void onError(String code, String msg) {
                // The base callback's error handling runs first, and then the progress indicator
                // is closed.
                super.onError(code, msg);
                hideLoading();
            }
        });
    }

    // 顯示等待圓圈
    public void showLoading() {
        // Both loading helpers delegate to the host activity, which owns the progress indicator.
        activity.showProgress();
    }

    // 關閉等待圓圈
    public void hideLoading() {
        activity.hideProgress();
    }


    private void setupToolbar() {
        // The layout's toolbar becomes the activity's action bar; its built-in title is hidden and
        // the custom title TextView is filled instead, but only when an action bar is present.
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            ((TextView) rootView.findViewById(R.id.toolbar_title)).setText("寄券儲值");
        }
        setHasOptionsMenu(true);
    }
}
