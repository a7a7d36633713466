/*
 * Shows a paged product list fetched by one of several AlleyApi requests, chosen from the intent
 * extras, with a sliding panel to re-sort or to limit the list to available items. onCreate reads
 * the extras and starts the first download, then initView creates the views, adapter and scroll
 * listener that the response handler writes to. Every request goes through downloadProductList.
 * Each request's ProductListCallback either replaces the shared products list or appends a page to
 * the adapter, depending on loadingMore when the callback was built. The two sort adapters write
 * sortBy, sortOrder and showAvailable and then call refreshProductList, which starts again from
 * offset 0.
 */
package com.teltatro.alley;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ProductListAdapter;
import analytics.Analytics;
import analytics.EventTracker;
import api.AlleyApi;
import app.callback.ResponseHandler;
import app.dialog.LoginErrorDialogBuilder;
import com.teltatro.alley.data.ListProduct;
import com.teltatro.alley.data.ListProductResponse;
import com.teltatro.alley.layout.item.LineDividerDecoration;
import util.AppUtils;
import util.CallerTag;
import util.JsonProductParser;
import util.Logger;
import ui.EndlessScrollListener;
import json.StringJsonReader;

import java.util.ArrayList;

/**
 * Lists products for a search key (searchKey), a filter (filterId) or, when neither is given, for
 * a store (storeId), with a sort panel and paging in steps of 30. Search results have no sort
 * panel, since the search request takes no availability flag.
 */
public class ProductFilterListActivity extends BaseActivity {

    private final String TAG = ProductFilterListActivity.class.getSimpleName();

    /**
     * Set to this in onCreate; the callbacks and adapters use it as the Context and to check
     * isFinishing before showing dialogs.
     */
    private BaseActivity activity;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ProductListAdapter productAdapter;

    private EndlessScrollListener scrollListener;
    private final int visibleThreshold = 5;

    private View emptyView;

    private LinearLayout sortListViewLayout;
    private ListView sortListView;

    private ProductSortAdapter productSortAdapter;
    private StoreSortAdapter storeSortAdapter;

    private Animation showAnimation, hideAnimation;

    /**
     * Holds only the replacing page; pages loaded by loadMore go straight to the adapter through
     * appendProducts, so after scrolling this list can hold fewer items than the adapter shows.
     */
    private ArrayList<ListProduct> products = new ArrayList<>();
    /**
     * True while a next-page request is pending; each new ProductListCallback copies it to choose
     * append or replace, and it is reset to false by a successful response or by
     * refreshProductList.
     */
    private boolean loadingMore = false;

    /**
     * Sent with every sorted request; the sort adapters overwrite these from resource arrays, and
     * showAvailable is always the string "0" or "1", flipped by the switch row.
     */
    private String sortOrder = "asc";
    private String sortBy = "distance";
    private String showAvailable = "0";
    private String category;

    private String filterId, storeId, title, searchKey;
    /**
     * Never null after readIntentExtras; the value "hottag" turns off both load-more and the sort
     * menu.
     */
    private String clickFrom = "";

    private String bannerId, impressionList;

    /**
     * Passed only to getProductList, the plain filter branch of downloadProductList.
     */
    private boolean isGlobal, isBusinessUnrestrict;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        activity = this;

        setContentView(R.layout.product_filter_list_activity);

        // initToolbar has to run first because shouldShowSortMenu reads title; readIntentExtras
        // then starts the download, and initView fills the view fields the callback uses
        // afterwards.
        initToolbar();
        readIntentExtras();
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reads searchKey, title and clickFrom, which onCreate has already set by this point.
        if (shouldShowSortMenu())
            getMenuInflater().inflate(R.menu.menu_sequence, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_sequence:
                toggleSortList();
                EventTracker.logSelectContentType("懶人包_排序點擊");
                break;
        }

        // Both handled cases still fall through to the base class, so its result is what gets
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While the sort panel is open or still running its hide animation, back closes it instead
        // of leaving the screen.
        if (sortListViewLayout.getVisibility() == View.VISIBLE)
            hideSortList();
        else
            super.onBackPressed();
    }

    private void initToolbar() {
        setToolbarTitle(R.string.function_product_filter_list);

        // Kept in a field because shouldShowSortMenu compares it against the exception titles as
        // well as showing it here.
        title = getIntent().getStringExtra("extra_title");

        Logger.i(TAG, CallerTag.get() + "mTitle : " + title);

        if (!TextUtils.isEmpty(title)) {
            TextView titleTextView = findViewById(R.id.toolbar_title);
            titleTextView.setText(title);
        }

    }

    /**
     * Decides in order: a search never sorts, an empty title always sorts, a title equal to any
     * entry of product_filter_list_exception_title does not, and otherwise only hottag clicks hide
     * the menu. Example: title "Snacks" not in the array with clickFrom "" gives true.
     */
    private boolean shouldShowSortMenu() {
        if (searchKey != null)
            return false;
        if (TextUtils.isEmpty(title))
            return true;

        String[] exceptions = getResources().getStringArray(R.array.product_filter_list_exception_title);

        for (String e : exceptions) {
            if (e.equals(title))
                return false;
        }

        return !clickFrom.equals("hottag");
    }

    public void readIntentExtras() {
        searchKey = getIntent().getStringExtra("search_key");
        filterId = getIntent().getStringExtra("extra_filter_id");
        storeId = getIntent().getStringExtra("extra_store_id");

        // A missing click_from becomes "", so later equals calls on clickFrom need no null check.
        clickFrom = getIntent().getStringExtra("click_from") == null ? "" : getIntent().getStringExtra("click_from");

        bannerId = getIntent().getStringExtra("extra_banner_id");
        impressionList = getIntent().getStringExtra("impression_list");

        category = getIntent().getStringExtra("extra_category");

        isGlobal = getIntent().getBooleanExtra("extra_is_global", false);
        isBusinessUnrestrict = getIntent().getBooleanExtra("extra_is_business_unrestrict", false);

        // First page: offset 0 and not silent, so a failure shows a dialog; loadingMore is still
        // false, so the callback replaces the list.
        showProgressView();
        downloadProductList(0, 30, false);
    }

    public void initView() {
        Logger.i(TAG, "initView()");

        recyclerView = findViewById(R.id.recycle_view);
        // Search lists build the adapter from searchKey; all other lists pass bannerId and
        // impressionList, with impressionList given twice.
        productAdapter = searchKey != null ? new ProductListAdapter(activity, searchKey, impressionList)
                : new ProductListAdapter(activity, bannerId, impressionList, impressionList);
        emptyView = findViewById(R.id.empty_view);

        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new LineDividerDecoration(activity));
        recyclerView.setAdapter(productAdapter);
        // Leaves no scroll listener on the list, so paging cannot start before a first page has
        // arrived.
        recyclerView.clearOnScrollListeners();

        // attached to the list once the first page has loaded
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentPage) {
                loadMore();
            }
        };

        sortListViewLayout = findViewById(R.id.sort_list_view_layout);
        sortListView = findViewById(R.id.sort_list_view);

        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.listview_out);
        // hideSortList only starts this animation, so the panel stays VISIBLE until it ends; until
        // then onBackPressed and toggleSortList still treat the panel as open.
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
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

        // Has no listener; toggleSortList sets the panel VISIBLE itself right after starting it.
        showAnimation = AnimationUtils.loadAnimation(this, R.anim.listview_in);
    }

    /**
     * Builds a new EndlessScrollListener for the refreshed list instead of keeping the one that
     * served the earlier pages, and attaches it at once rather than waiting for the first page.
     */
    private void resetScrollListener() {
        recyclerView.clearOnScrollListeners();
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentPage) {
                loadMore();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Hottag requests take no offset, so their lists never page. The download is posted through a
     * Handler bound to the current thread's Looper, so it starts after the scroll callback returns
     * instead of inside it.
     */
    private void loadMore() {
        if (!clickFrom.equals("hottag")) {
            Logger.d(TAG, "loadMore()");
            loadingMore = true;
            Handler handler = new Handler();
            handler.post(loadMoreRunnable);
        }
    }

    /**
     * Clears loadingMore before the download so the new callback replaces the list, and passes
     * isSilence true so a failure only hides the progress view and shows no dialog.
     */
    public void refreshProductList() {
        showProgressView();
        resetScrollListener();
        loadingMore = false;
        downloadProductList(0, 30, true);
    }

    /**
     * Pages on from the adapter's count, not from products; for example, after a first page of 30
     * and one appended page of 30 the next offset is 60.
     */
    private Runnable loadMoreRunnable = new Runnable() {
        @Override
        public void run() {
            int offset = productAdapter.getProductCount();
            loadingMore = true;
            downloadProductList(offset, 30, true);
        }
    };

    /**
     * Branch order matters: searchKey wins over filterId, and filterId over storeId. The recommend
     * request takes no offset or limit and is sent only for offset 0. Every branch builds its
     * callback with the same error code and the caller's silence flag.
     */
    private synchronized void downloadProductList(int offset, int limit, boolean isSilence) {
        Logger.d(TAG, "downloadProductList() start with " + offset + " for " + limit);

        if (searchKey != null) {
            AlleyApi.getInstance().searchProducts(searchKey, sortBy, sortOrder, "0", offset, limit,
                    new ProductListCallback(1302, isSilence));
        } else if (filterId != null) {
            if (!TextUtils.isEmpty(category) && category.equalsIgnoreCase("recommend")) {
                if (offset == 0)
                    AlleyApi.getInstance().getRecommendProducts(new ProductListCallback(1302, isSilence));
            } else if (clickFrom.equals("hottag")) {
                // The city is the location_list entry at the saved pref_selected_city_position, or
                // at position 0 when nothing was saved.
                String city = activity.getResources().getStringArray(R.array.location_list)[
                        AppUtils.getInt("pref_selected_city_position", 0, activity)];
                AlleyApi.getInstance().getHotTagProducts(filterId, city, new ProductListCallback(1302, isSilence));
            } else {
                AlleyApi.getInstance().getProductList(filterId, sortBy, sortOrder, showAvailable, offset, limit, isGlobal, isBusinessUnrestrict,
                        new ProductListCallback(1302, isSilence));
            }
        } else {
            AlleyApi.getInstance().getStoreProductList(storeId, sortBy, sortOrder, showAvailable, offset, limit,
                    new ProductListCallback(1302, isSilence));
        }
    }

    /**
     * One instance per request; it keeps that request's silence and append flags, so responses
     * that arrive late are applied in the mode chosen when they were sent.
     */
    private class ProductListCallback extends ResponseHandler {
        /**
         * True for refresh and load-more requests and false for the first load; it decides between
         * a dialog and only hiding the progress view.
         */
        private Boolean silent = false;
        // Taken when the request is made, so a later refresh or load-more does not change how
        // this page is applied.
        private final boolean append = loadingMore;

        public ProductListCallback(int errorCode, Boolean isSilence) {
            super(errorCode);
            silent = isSilence;
        }

        @Override
        public void onSuccess2(String response) {
            Logger.d(TAG, getErrorCode() + " onSuccess()" + response);

            ListProductResponse listProductResponse
                    = (ListProductResponse) JsonProductParser.parse(new StringJsonReader(response), response);
            // The parsed status is compared as the string "200"; a null parse goes to onError, and
            // any other status goes to the dialog path below.
            if (listProductResponse != null && listProductResponse.getStatus().equals("200")) {
                // If append is false, this is a first page or a refresh and it replaces the
                // list. If it is true, the page is appended to the adapter.
                if (!append) {
                    if (null != listProductResponse.getItems() && listProductResponse.getItems().size() > 0) {
                        // The products list is cleared only when the RecyclerView already has
                        // child views; on the first page it is filled as it is.
                        if (recyclerView.getChildCount() != 0)
                            products.clear();
                        products.addAll(listProductResponse.getItems());
                        if (activity != null) {
                            // Jumps to the top before the adapter swaps in the new items, so a
                            // re-sorted list starts at its first item.
                            recyclerView.scrollToPosition(0);
                            productAdapter.setProducts(products);
                        }
                        emptyView.setVisibility(View.GONE);
                        // Paging is enabled only after a non-empty replacing page; an empty page
                        // leaves no listener from this path.
                        recyclerView.addOnScrollListener(scrollListener);
                    } else {
                        products.clear();
                        if (activity != null) {
                            productAdapter.setProducts(products);
                        }
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (activity != null) {
                        // Appended items are not added to products, which keeps only the replacing
                        // page.
                        productAdapter.appendProducts(listProductResponse.getItems());
                    }
                }

                // Because appended pages skip products, this checks only the last replacing page,
                // so an empty first page keeps the empty view shown.
                if (products.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }

                // Callbacks built after this point replace the list unless loadMore sets the flag
                // again.
                loadingMore = false;
                hideProgressView();
            } else if (listProductResponse == null) {
                // Empty status and message go through the same silent or dialog rules as a network
                // error.
                onError("", "");
            } else {
                // A silent request keeps the current list and only hides the progress view. A
                // non-silent one shows a dialog whose OK button and cancel both close the
                // activity.
                if (silent)
                    hideProgressView();
                if (!silent && !activity.isFinishing()) {
                    // Gets the whole response as well; the message fills
                    // error_format_response_message with the status and the server message.
                    LoginErrorDialogBuilder builder = new LoginErrorDialogBuilder(activity, listProductResponse);
                    builder.setTitle(getString(R.string.error_error_title));
                    builder.setMessage(String.format(getString(R.string.error_format_response_message),
                            listProductResponse.getStatus(), listProductResponse.getMessage()));

                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hideProgressView();
                            finish();
                        }
                    });

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            hideProgressView();
                            finish();
                        }
                    });

                    builder.show();
                }
            }
        }

        @Override
        public void onError(String status, String message) {
            // Same rules as a bad status: silent requests only hide the progress view, and
            // otherwise an OK or a cancel on the dialog finishes the activity.
            if (silent)
                hideProgressView();
            if (!activity.isFinishing() && !silent) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.error_error_title));
                builder.setMessage(String.format(getString(R.string.error_format_response_message), status, message));

                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideProgressView();
                        finish();
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        hideProgressView();
                        finish();
                    }
                });

                builder.show();
            }
        }
    }

    /**
     * Creates the adapter the first time the panel opens; filterId is checked first, so a filter
     * list always gets the product sort and never the store sort. Before showing the panel it
     * refreshes the rows, so the switch and the highlighted row match the current fields.
     */
    private void toggleSortList() {

        if (filterId != null && productSortAdapter == null) {
            productSortAdapter = new ProductSortAdapter(this);
            sortListView.setAdapter(productSortAdapter);
        } else if (storeId != null && storeSortAdapter == null) {
            storeSortAdapter = new StoreSortAdapter(this);
            sortListView.setAdapter(storeSortAdapter);
        }

        if (sortListViewLayout.getVisibility() != View.VISIBLE) {

            if (productSortAdapter != null)
                productSortAdapter.notifyDataSetChanged();
            else
                storeSortAdapter.notifyDataSetChanged();

            sortListViewLayout.startAnimation(showAnimation);
            sortListViewLayout.setVisibility(View.VISIBLE);
        } else
            hideSortList();
    }

    /**
     * The panel becomes GONE only in hideAnimation's end handler.
     */
    private void hideSortList() {
        sortListViewLayout.startAnimation(hideAnimation);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Row labels come from store_more_sort_item and request keys from store_sort_item_list at the
     * same index, so the two arrays must line up. Row 5 carries the availability switch, and row 4
     * is the only one that sorts descending. selectedPosition starts at 0, so row 0 is highlighted
     * until another row is picked.
     */
    private class StoreSortAdapter extends BaseAdapter {

        private Context context;
        private String[] sortItems;
        private int selectedPosition;


        StoreSortAdapter(Context context) {
            this.context = context;
            this.sortItems = context.getResources().getStringArray(R.array.store_more_sort_item);
        }

        @Override
        public int getCount() {
            return this.sortItems.length;
        }

        @Override
        public Object getItem(int position) {
            return this.sortItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call without reusing convertView, so no highlight or
            // listener from another position carries over.
            convertView = LayoutInflater.from(context).inflate(R.layout.select_listview_sort_style, null);

            TextView sortTextView = convertView.findViewById(R.id.sort_text);
            final Switch showAvailableProductSwitch = convertView.findViewById(R.id.show_available_product_switch);
            if (position == 5) {
                showAvailableProductSwitch.setVisibility(View.VISIBLE);
            }
            // Set before the change listener is attached, so syncing the switch to showAvailable
            // does not trigger a refresh.
            if (showAvailable.equals("1"))
                showAvailableProductSwitch.setChecked(true);
            else
                showAvailableProductSwitch.setChecked(false);

            sortTextView.setText(sortItems[position]);

            // Every toggle, including one started by tapping row 5's text, stores the new flag and
            // reloads from offset 0 while the panel stays open.
            showAvailableProductSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showAvailable = isChecked ? "1" : "0";
                    refreshProductList();
                }
            });

            if (position == selectedPosition) {
                sortTextView.setTextColor(context.getResources().getColor(R.color.squash));
                sortTextView.setTypeface(sortTextView.getTypeface(), Typeface.BOLD);
            }

            sortTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // On row 5 a tap only flips the switch, whose listener does the refresh; the
                    // sort and selectedPosition stay as they were.
                    if (position == 5) {
                        showAvailableProductSwitch.setChecked(!showAvailableProductSwitch.isChecked());
                    } else {
                        selectedPosition = position;
                        String label = getResources().getStringArray(R.array.store_more_sort_item)[position];
                        Analytics.trackEvent(context.getString(R.string.ga_category_display),
                                context.getString(R.string.ga_action_sequence_type),
                                label);

                        EventTracker.logSelectContentNamed("懶人包_排序", label);

                        // For example, tapping row 4 sends store_sort_item_list[4] with "desc",
                        // and tapping row 2 sends store_sort_item_list[2] with "asc".
                        sortBy = getResources().getStringArray(R.array.store_sort_item_list)[position];

                        if (position == 4) {
                            sortOrder = "desc";
                        } else
                            sortOrder = "asc";

                        // The panel is visible here, so toggleSortList hides it after the reload
                        // has started.
                        refreshProductList();
                        toggleSortList();
                    }
                }
            });

            return convertView;
        }

    }

    /**
     * Works like StoreSortAdapter, but labels come from product_sort_item and keys from
     * sort_item_list. The switch sits on row 6 and row 5 sorts descending. A pick is tracked only
     * through Analytics, with no EventTracker call.
     */
    @SuppressLint("InflateParams")
    private class ProductSortAdapter extends BaseAdapter {

        private Context context;
        private String[] sortItems;
        private int selectedPosition;


        ProductSortAdapter(Context context) {
            this.context = context;
            this.sortItems = context.getResources().getStringArray(R.array.product_sort_item);
        }

        @Override
        public int getCount() {
            return this.sortItems.length;
        }

        @Override
        public Object getItem(int position) {
            return this.sortItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row each call, as in StoreSortAdapter, so the highlight only ever marks
            // selectedPosition.
            convertView = LayoutInflater.from(context).inflate(R.layout.select_listview_sort_style, null);

            TextView sortTextView = convertView.findViewById(R.id.sort_text);
            final Switch showAvailableProductSwitch = convertView.findViewById(R.id.show_available_product_switch);
            if (position == 6) {
                showAvailableProductSwitch.setVisibility(View.VISIBLE);
            }
            // Set before the listener below is attached, so this sync does not reload the list.
            if (showAvailable.equals("1"))
                showAvailableProductSwitch.setChecked(true);
            else
                showAvailableProductSwitch.setChecked(false);


            sortTextView.setText(sortItems[position]);

            showAvailableProductSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showAvailable = isChecked ? "1" : "0";
                    refreshProductList();
                }
            });

            if (position == selectedPosition) {
                sortTextView.setTextColor(context.getResources().getColor(R.color.squash));
                sortTextView.setTypeface(sortTextView.getTypeface(), Typeface.BOLD);
            }

            sortTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // On row 6 a tap toggles the switch, and its change listener then refreshes
                    // the list; on any other row the tap sets the sort and closes the panel.
                    if (position == 6) {
                        showAvailableProductSwitch.setChecked(!showAvailableProductSwitch.isChecked());
                    } else {
                        selectedPosition = position;
                        Analytics.trackEvent(context.getString(R.string.ga_category_display),
                                context.getString(R.string.ga_action_sequence_type),
                                getResources().getStringArray(R.array.product_sort_item)[position]);
                        // Must share indices with product_sort_item; for example, row 5 sends
                        // sort_item_list[5] with "desc".
                        sortBy = getResources().getStringArray(R.array.sort_item_list)[position];

                        if (position == 5) {
                            sortOrder = "desc";
                        } else {
                            sortOrder = "asc";
                        }

                        refreshProductList();
                        toggleSortList();
                    }
                }
            });

            return convertView;
        }

    }
}
