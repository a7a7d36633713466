/*
 * Shows a paged list of stores for the filter id passed in the launching intent, with a sort menu
 * that slides in and out. onCreate reads the extras and requests the first page, and
 * StoreListCallback parses each response into the adapter, either replacing or appending depending
 * on loadingMore. Scrolling near the end calls loadMore, which asks for the next 30 stores
 * starting at the adapter's current count. Picking a sort entry, or returning with request code
 * 28, resets paging and reloads from offset 0. When click_from is "hottag" the stores are fetched
 * by tag and city instead, with no paging and no sort menu.
 */
package com.teltatro.alley;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.data.Store;
import com.teltatro.alley.data.StoreDetailResponse;

import adapter.BaseStoreAdapter;
import adapter.StoreListAdapter;
import adapter.StoreMemberAdapter;

import analytics.Analytics;
import analytics.EventTracker;

import api.AlleyApi;
import api.BaseCallback;

import util.AppUtils;
import util.Logger;

import ui.EndlessScrollListener;

import json.JsonParser;

import java.util.ArrayList;

public class StoreListActivity extends BaseActivity {
    /**
     * Taken from the "filter_id" extra; while it is null, loadProducts returns before any request.
     */
    private String filterId;
    private boolean isStoreMember;
    /**
     * Defaults to an empty string when the extra is absent, so the equals checks elsewhere never
     * see null.
     */
    private String clickFrom;
    private String impressionList;
    /**
     * Sent to getStores and replaced by the sort_item_list entry at the chosen position; sortOrder
     * is never changed in this class.
     */
    private String sortType = "distance";
    private String sortOrder = "asc";

    /**
     * loadingMore tells the callback to append (true) or replace (false); hasMore gates loadMore
     * and is recomputed from each page's size.
     */
    private boolean loadingMore = false;
    private boolean hasMore = false;

    private ListView sortListView;
    private View emptyView;
    private LinearLayout sortListViewLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private EndlessScrollListener scrollListener;
    private BaseStoreAdapter adapter;

    private SortAdapter sortAdapter;



    /**
     * The offset reaches only getStores; the hottag branch ignores it and always fetches the tag's
     * full result for the saved city.
     */
    private void loadProducts(int offset) {
        Logger.debug(tag, "downloadProductList() start with " + offset + " for 30");
        if (filterId == null) {
            return;
        }
        if (clickFrom.equals("hottag")) {
            final String[] locations = currentActivity.getResources().getStringArray(R.array.location_list);
            // The stored city position indexes location_list and defaults to 0, the first city.
            int selectedPosition = AppUtils.getInt("pref_selected_city_position", 0, this.currentActivity);
            String selectedCity = locations[selectedPosition];
            AlleyApi.getInstance().getStoresByTag(filterId, selectedCity, new StoreListCallback());
        } else {
            AlleyApi.getInstance().getStores(filterId, sortType, sortOrder, offset, 30, isStoreMember, new StoreListCallback());
        }
    }

    private class StoreListCallback extends BaseCallback {
        StoreListCallback() {
            super(currentActivity);
        }

        @Override
        public void onSuccess(String json) {
            Logger.debug(tag, "result = " + json);
            JsonParser jsonParser = new JsonParser();
            StoreDetailResponse response = jsonParser.fromJson(json, StoreDetailResponse.class);
            // Only a "200" status changes the list; any other status still falls through to reset
            // loadingMore and hide the progress view.
            if (response.getStatus().equals("200")) {
                ArrayList<Store> stores = response.getItems();
                // A full page means more stores may follow.
                hasMore = (stores.size() >= 30);
                // For a fresh load the page replaces the list; emptyView is only ever hidden here,
                // never shown again, even if a later reload comes back empty.
                if (!loadingMore) {
                    adapter.setStores(stores);
                    if (stores.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    }
                } else {
                    adapter.addStores(stores);
                }
            }
            // Cleared whatever the status, so a failed page does not leave later refreshes
            // appending instead of replacing.
            loadingMore = false;
            hideProgressView();
        }
    }

    /**
     * Visibility switches to GONE only when the out animation ends, so during the animation the
     * layout still counts as VISIBLE for onBackPressed and toggleSortList.
     */
    private void hideSortList() {
        Animation animationOut = AnimationUtils.loadAnimation(StoreListActivity.this, R.anim.listview_out);
        animationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                sortListViewLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        sortListViewLayout.startAnimation(animationOut);
    }


    private void readIntentExtras() {
        filterId = getIntent().getStringExtra("filter_id");
        isStoreMember = getIntent().getBooleanExtra("is_store_member", false);
        clickFrom = getIntent().getStringExtra("click_from") == null
                ? "" : getIntent().getStringExtra("click_from");
        impressionList = getIntent().getStringExtra("impression_list");

        showProgressView();
        if (filterId != null) {
            loadProducts(0);
        }
    }

    private void setupToolbar() {
        setToolbarTitle(R.string.function_store_list);
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            TextView toolbarTitleView = findViewById(R.id.toolbar_title);
            toolbarTitleView.setText(title);
        }
    }


    private void initViews() {
        sortListView = findViewById(R.id.sort_list_view);
        sortListViewLayout = findViewById(R.id.sort_list_view_layout);
        emptyView = findViewById(R.id.empty_view);

        recyclerView = findViewById(R.id.recycle_view);
        layoutManager = new LinearLayoutManager(this.currentActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter type is chosen once from the is_store_member extra and not changed by later
        // refreshes.
        adapter = this.isStoreMember ? new StoreMemberAdapter(this.currentActivity) : new StoreListAdapter(currentActivity);

        recyclerView.setAdapter(adapter);

        setupScrollListener();
    }

    private void loadMore() {
        // Example: after a first page of 30 stores, getStoreCount returns 30, so the next request
        // asks for offset 30, limit 30; a page of 12 sets hasMore false and stops further calls.
        if (clickFrom.equals("hottag") || !hasMore) {
            return;
        }
        Logger.debug(tag, "loadMore()");
        // Set before the request so the callback appends this page instead of replacing the list.
        loadingMore = true;
        loadProducts(adapter.getStoreCount());
    }

    private void setupScrollListener() {
        // Clearing first keeps refreshList from stacking listeners, and the new
        // EndlessScrollListener starts with fresh paging state.
        recyclerView.clearOnScrollListeners();
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                loadMore();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }

    private void toggleSortList() {
        // The sort adapter is created lazily on first toggle and reused afterwards, so its
        // selectedPosition survives between openings.
        if (sortAdapter == null) {
            sortAdapter = new SortAdapter(this);
            sortListView.setAdapter(sortAdapter);
        }

        if (sortListViewLayout.getVisibility() != View.VISIBLE) {
            Animation animationIn = AnimationUtils.loadAnimation(StoreListActivity.this, R.anim.listview_in);
            // Refreshing before showing makes the rows redraw with the current highlight.
            sortAdapter.notifyDataSetChanged();
            sortListViewLayout.startAnimation(animationIn);
            sortListViewLayout.setVisibility(View.VISIBLE);
        } else {
            hideSortList();
        }
    }

    /**
     * Clearing loadingMore makes the callback replace the adapter contents with the offset-0 page
     * rather than append to the old sort order.
     */
    public void refreshList() {
        // Resets the scroll listener and the load-more state.
        setupScrollListener();
        loadingMore = false;
        // Loads data.
        loadProducts(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any return with request code 28 reloads the list from the start, whatever the result
        // code.
        if (requestCode == 28) {
            refreshList();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open sort menu; only a second press reaches the default handling.
        if (sortListViewLayout.getVisibility() == View.VISIBLE) {
            hideSortList();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_list_activity);
        setupToolbar();
        readIntentExtras();
        initViews();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Checks click_from.
        if (!clickFrom.equals("hottag")) {
            // The sort action is offered only for non-hottag lists, since the tag request does not
            // use sortType.
            getMenuInflater().inflate(R.menu.menu_sequence, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_sequence) {
            toggleSortList();

            EventTracker.logSelectContentType("店家列表_排序點擊");
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Lists the store_sort_item labels; selectedPosition starts at 0, so the first entry is
     * highlighted until the user picks another.
     */
    private class SortAdapter extends BaseAdapter {
        private Context context;
        private int selectedPosition;
        private String[] sortItems;

        SortAdapter(Context context) {
            this.context = context;
            this.sortItems = this.context.getResources().getStringArray(R.array.store_sort_item);
        }

        @Override
        public int getCount() {
            return sortItems.length;
        }

        @Override
        public Object getItem(int position) {
            return sortItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, so only the selected row gets the bold,
            // coloured style and no recycled view carries it over.
            View view = getLayoutInflater().inflate(R.layout.select_listview_sort_style, null);

            TextView sortTextView = view.findViewById(R.id.sort_text);
            sortTextView.setText(sortItems[position]);

            if (position == selectedPosition) {
                sortTextView.setTextColor(this.context.getResources().getColor(R.color.squash));
                sortTextView.setTypeface(sortTextView.getTypeface(), Typeface.BOLD);
            }

            sortTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    // The same position indexes product_sort_item for the analytics label and
                    // sort_item_list for the API value, so these arrays line up by position with
                    // store_sort_item.
                    String sortValue = getResources().getStringArray(R.array.product_sort_item)[position];
                    Analytics.trackEvent(context.getString(R.string.ga_category_display),
                            context.getString(R.string.ga_action_sequence_type), sortValue);
                    EventTracker.logSelectContentNamed("店家列表_排序", sortValue);
                    sortType = getResources().getStringArray(R.array.sort_item_list)[position];
                    // Reloads with the new sortType; the sort layout is still visible at this
                    // point, so toggleSortList then hides it.
                    refreshList();
                    toggleSortList();
                }
            });

            return view;
        }
    }

}
