/*
 * Hosts two tabbed order lists: the first shows orders still counted as valid, the second shows
 * all orders. Both are filled from two requests issued together, one for orders and one for
 * lotteries. Each request callback posts its parsed response to a registered message handler, and
 * each handler sets its own loaded flag. The handler that finds both flags set merges lottery
 * fields into matching orders, pushes both lists to the tab fragments, closes the progress dialog
 * and opens the detail page of the order named by the "extra_order_id" argument. Results from
 * detail screens patch orders in place, and a broadcast received while the fragment is paused
 * triggers a full reload on resume.
 */
package app.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import app.dialog.LoginErrorDialogBuilder;
import api.AlleyApi;
import api.BaseCallback;
import base.MessageHandler;
import util.CallerTag;
import util.Logger;
import json.JsonParser;
import analytics.Analytics;
import analytics.EventTracker;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.OrderListDetailActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.GiftOrder;
import com.teltatro.alley.data.Lottery;
import com.teltatro.alley.data.LotteryResponse;
import com.teltatro.alley.data.Order;
import com.teltatro.alley.data.OrderListResponse;

import java.util.ArrayList;
import java.util.List;

public class OrderListFragment extends BaseFragment {

    private final String logTag = OrderListFragment.class.getSimpleName();

    /**
     * Indexed by pager position for both the tab labels and the analytics screen names. It needs
     * at least as many entries as itemFragments.
     */
    private String tabTitles[];

    private OrderPagerAdapter pagerAdapter;

    /**
     * Created once in onCreate. Index 0 shows validOrders and index 1 shows allOrders.
     */
    private List<OrderListItemFragment> itemFragments;

    /**
     * Set from the order response. validOrders is filled from the same response items, so both
     * lists hold the same Order objects and an in-place change shows in both tabs.
     */
    private ArrayList<Order> allOrders;

    private ArrayList<Order> validOrders;

    private ArrayList<Lottery> lotteries;

    /**
     * Cleared by loadData and set by the matching message handler; see isDataLoaded.
     */
    private boolean ordersLoaded = false;

    private boolean lotteriesLoaded = false;

    private UpdateReceiver updateReceiver;

    /**
     * Set by UpdateReceiver while the fragment is paused and consumed in onResume.
     */
    private boolean needUpdate = false;

    /** The order the "extra_order_id" argument names. */
    private Order selectedOrder = new Order();

    /**
     * Opens the detail screen through the host activity with request code 5, the code that
     * onActivityResult handles. An order whose product order id is null opens nothing.
     */
    private void openOrderDetail(Order order) {
        if (order.getProductOrderId() != null) {
            Intent intent = new Intent(activity, OrderListDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("current_order", order);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, 5);
        }
    }

    /**
     * Installs the layout's toolbar as the action bar and replaces the default title with the
     * "extra_given_title" argument, so getArguments must not be null here.
     */
    private void setupToolbar() {
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);

            // set custom title
            TextView toolbarTitle = rootView.findViewById(R.id.toolbar_title);
            toolbarTitle.setText(getArguments().getString("extra_given_title"));
        }

        setHasOptionsMenu(true);
    }

    /**
     * Both flags are set by the message handlers, and whichever handler runs second does the
     * merge, refresh, dialog dismissal and the opening of the order the extras name.
     */
    private boolean isDataLoaded() {
        return ordersLoaded && lotteriesLoaded;
    }

    /**
     * Both flags are cleared before the requests go out, so a flag left over from an earlier load
     * cannot start the merge with half-fresh data. The two requests run in parallel and may finish
     * in either order. The progress dialog opened here is closed by the merging handler or by an
     * error path.
     */
    private void loadData() {
        Logger.debug(logTag, CallerTag.get());
        ordersLoaded = false;
        lotteriesLoaded = false;
        showProgressDialog(getString(R.string.message_loading_data));
        AlleyApi.getInstance().getOrderList(new OrderListCallback((BaseActivity) getActivity()));
        AlleyApi.getInstance().getLotteries(new LotteryCallback((BaseActivity) getActivity()));
    }

    /**
     * For every order, and every lottery whose product order id is a substring of the order's id,
     * copies status, money, tips, title and intro onto the order. For example, order id "A12-1"
     * matches lottery id "A12". When several lotteries match one order, the last one in the list
     * wins. It is only called once both lists are loaded.
     */
    private void mergeLotteries() {
        int orderSize = allOrders.size();
        int lotterySize = lotteries.size();
        for (int i = 0; i < orderSize; i++) {
            for (int j = 0; j < lotterySize; j++) {
                if (allOrders.get(i).getProductOrderId().contains(lotteries.get(j).getProductOrderId())) {
                    allOrders.get(i).setStatus(lotteries.get(j).getStatus());
                    allOrders.get(i).setMoney(lotteries.get(j).getMoney());
                    allOrders.get(i).setTips(lotteries.get(j).getTips());
                    allOrders.get(i).setTitle(lotteries.get(j).getTitle());
                    allOrders.get(i).setIntro(lotteries.get(j).getIntro());
                }
            }
        }
    }

    /**
     * Does nothing when there are no orders at all, so neither tab is updated in that case. Both
     * tab fragments must already have created their views, because showOrders uses them.
     */
    private void refreshLists() {
        if (!allOrders.isEmpty()) {
            itemFragments.get(0).showOrders(validOrders);
            itemFragments.get(1).showOrders(allOrders);
        }
    }

    /**
     * Registered in onPause and unregistered in onResume, so the broadcast is only heard while the
     * fragment is in the background. The null check keeps a second pause from registering twice,
     * and any exception is only printed.
     */
    private void registerUpdateReceiver() {
        Logger.debug(logTag, CallerTag.get());
        try {
            if (updateReceiver == null) {
                updateReceiver = new UpdateReceiver();
                getActivity().registerReceiver(updateReceiver, new IntentFilter("action.view.updated"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs a screen view for tab 0, or for the second tab at any other position.
     */
    private void trackCouponTab(int position) {
        if (position == 0) {
            EventTracker.logScreen(getActivity(), "寄券_未使用寄券");
        } else {
            EventTracker.logScreen(getActivity(), "寄券_全部寄券");
        }
    }

    /**
     * Logs a content-selection event. It is called only from onPageSelected, so unlike
     * trackCouponTab it does not fire for the initial tab.
     */
    private void trackCouponPage(int position) {
        if (position == 0) {
            EventTracker.logSelectContentType("寄券頁_點選未使用寄券");
        } else {
            EventTracker.logSelectContentType("寄券頁_點選全部寄券");
        }
    }

    /**
     * Clearing the field after unregistering lets the next pause register again.
     */
    private void unregisterUpdateReceiver() {
        Logger.debug(logTag, CallerTag.get());
        try {
            if (updateReceiver != null) {
                getActivity().unregisterReceiver(updateReceiver);
                updateReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initCallbacks must run before readArguments, which calls loadData, so the handlers for
        // 1500 and 1501 exist before either response can be posted.
        initCallbacks();
        setupToolbar();
        initViews();
        readArguments();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 5 is the one openOrderDetail uses. Its extras carry the edited order's id,
        // new status, redeem date and time, lottery money and lottery status.
        if (requestCode == 5) {
            if (data != null && resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    String id = bundle.getString("order_id");
                    String status = bundle.getString("order_status");
                    String redeemDate = bundle.getString("order_redeem_date");
                    String redeemTime = bundle.getString("order_redeem_time");
                    String lotteryMoney = bundle.getString("order_lottery_money");
                    String lotteryStatus = bundle.getString("order_lottery_status");

                    // Patches the first order with that id; orders with a null id are skipped.
                    for (Order order : allOrders) {
                        if (order.getProductOrderId() != null) {
                            if (order.getProductOrderId().equals(id)) {
                                order.setOrderStatus(status);
                                order.setRedeemDate(redeemDate);
                                order.setRedeemTime(redeemTime);
                                order.setMoney(lotteryMoney);
                                order.setStatus(lotteryStatus);
                                break;
                            }
                        }
                    }

                    // Because both lists share the same Order objects, the fields are already
                    // updated and this loop only decides removal. Only statuses 1, 14 and 20 keep
                    // the order here; the supplier and gift checks of OrderListHandler are not
                    // repeated. The break right after remove ends the for-each before its iterator
                    // is advanced again.
                    for (Order order : validOrders) {
                        if (order.getProductOrderId() != null) {
                            if (order.getProductOrderId().equals(id)) {
                                if (!"1".equals(status) && !"14".equals(status) && !"20".equals(status)) {
                                    validOrders.remove(order);
                                }
                                break;
                            }
                        }
                    }

                    refreshLists();
                }
            }
        } else if (requestCode == 14) {
            // Request code 14 returns the whole order as a parcelable under "current_order". Only
            // its order status is copied onto the matching entry in allOrders, and validOrders is
            // not filtered again.
            if (data != null && resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                Order order = bundle.getParcelable("current_order");
                for (Order o : allOrders) {
                    if (o.getProductOrderId().equals(order.getProductOrderId())) {
                        o.setOrderStatus(order.getOrderStatus());
                        break;
                    }
                }
                refreshLists();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabTitles = getResources().getStringArray(R.array.order_list_titles);

        // create order lists in tabs
        itemFragments = new ArrayList();
        // Both tab fragments are built once per instance, so the pager adapter hands out the same
        // objects whenever the view is recreated.
        itemFragments.add(OrderListItemFragment.newInstance());
        itemFragments.add(OrderListItemFragment.newInstance());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_service, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.order_list_fragment, container, false);

        // retrieve the initial tab position
        int position = getArguments().getInt("position", 0);
        // An offscreen limit of 2 keeps both pages of this two-page pager, so refreshLists can
        // reach either fragment whichever tab is showing.
        ViewPager viewPager = rootView.findViewById(R.id.view_pager);
        viewPager.setOffscreenPageLimit(2);
        // The adapter outlives the view and is reused when the view is recreated. It is built on
        // the child fragment manager, so this fragment owns the tab fragments.
        if (pagerAdapter == null) {
            pagerAdapter = new OrderPagerAdapter(getChildFragmentManager());
        }
        if (viewPager.getAdapter() == null) {
            viewPager.setAdapter(pagerAdapter);
        }

        TabLayout tabLayout = rootView.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Logger.trace(logTag, CallerTag.get());
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Logger.trace(logTag, CallerTag.get());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Logger.trace(logTag, CallerTag.get());
            }
        });

        // add divider
        LinearLayout linearlayout = (LinearLayout) tabLayout.getChildAt(0);
        linearlayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE); // show divider only in the middle of children
        GradientDrawable divider = new GradientDrawable();
        divider.setColor(getResources().getColor(R.color.search_line)); // set divider color
        divider.setSize(4, 1); // set dimensions: width 4, height 1
        linearlayout.setDividerDrawable(divider);
        linearlayout.setDividerPadding(30); // set padding

        // switching the tab
        viewPager.setCurrentItem(position);
        // The page listener is added after setCurrentItem, so the initial selection never reaches
        // onPageSelected. That selection is logged by hand right after this block instead.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Logger.trace(logTag, CallerTag.get());

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Logger.trace(logTag, CallerTag.get());
            }

            @Override
            public void onPageSelected(int position) {
                // Tab titles double as analytics screen names, so position must stay within
                // tabTitles.
                Analytics.setScreenName(tabTitles[position]);
                trackCouponTab(position);
                trackCouponPage(position);
                Logger.trace(logTag, CallerTag.get());
            }
        });
        trackCouponTab(position);
        Analytics.setScreenName(tabTitles[position]);

        return rootView;
    }

    @Override
    public void onUriResult(int requestCode, int resultCode, Uri imageUri, String flag) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Listening starts when the fragment leaves the foreground, so an update broadcast while
        // another screen is shown is remembered.
        registerUpdateReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only if a broadcast asked for it during the pause. The flag is cleared first, so
        // one request gives one reload.
        if (needUpdate) {
            needUpdate = false;
            loadData();
        }
        unregisterUpdateReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also unregisters here, because a fragment destroyed while paused still has its receiver
        // registered.
        unregisterUpdateReceiver();
    }

    @Override
    public void initViews() {
        super.initViews();

        setHasOptionsMenu(true);
    }

    @Override
    public void readArguments() {
        super.readArguments();
        loadData();
    }

    @Override
    public void initCallbacks() {
        // These codes must match the ones the callbacks pass to obtainMessage: 1500 for orders and
        // 1501 for lotteries.
        registerHandler(1500, new OrderListHandler());
        registerHandler(1501, new LotteryHandler());
    }

    class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as false, and a later broadcast carrying false clears an
            // earlier request.
            needUpdate = intent.getBooleanExtra("NeedUpdate", false);
            Logger.debug(logTag, CallerTag.get() + needUpdate);
        }
    }

    private class LotteryHandler implements MessageHandler.MessageCallback {

        @Override
        public void onMessage(Message msg) {
            // Runs on the handler after LotteryCallback posted the response, whose item list was
            // already checked to be non-null there.
            LotteryResponse response = (LotteryResponse) msg.obj;
            lotteries = new ArrayList();
            for (Lottery lottery : response.getItems()) {
                lotteries.add(lottery);
            }

            // Whichever of the two handlers runs second finds both flags set and finishes the
            // load. The argument is then removed so later reloads do not reopen the same detail
            // page.
            lotteriesLoaded = true;
            if (isDataLoaded()) {
                mergeLotteries();
                refreshLists();
                dismissProgressDialog();
                openOrderDetail(selectedOrder);
                getArguments().remove("extra_order_id");
            }
        }
    }

    private class LotteryCallback extends BaseCallback {
        public LotteryCallback(BaseActivity activity) {
            super(activity);
        }

        @Override
        public void onError(String code, String message) {
            super.onError(code, message);
            dismissProgressDialog();
        }

        @Override
        public void onSuccess(String response) {
            Logger.debug(logTag, getRequestName() + " onSuccess() " + response);
            JsonParser parser = new JsonParser();
            LotteryResponse lotteryResponse = parser.parse(response, LotteryResponse.class);

            // Only status "200" with a non-null item list is passed on, as message 1501. Any other
            // response shows an error dialog when the fragment is attached and active, and is
            // otherwise only logged.
            if (lotteryResponse.getStatus().equals("200") && lotteryResponse.getItems() != null) {
                Message message = getHandler().obtainMessage(1501, lotteryResponse);
                sendMessage(message);
            } else {
                // only show errors if there is an Activity attached
                if (getActivity() != null && isActive()) {
                    final LoginErrorDialogBuilder builder = new LoginErrorDialogBuilder(getActivity(), lotteryResponse);
                    builder.setTitle(getString(R.string.error_error_title));
                    builder.setMessage(String.format(getString(R.string.error_format_response_message), lotteryResponse.getStatus(), lotteryResponse.getMessage()));
                    builder.setPositiveButton(getString(android.R.string.ok), null);
                    builder.show();
                    dismissProgressDialog();
                } else {
                    Logger.e(logTag, "no Activity attached, skip");
                }
            }
        }
    }

    private class OrderListCallback extends BaseCallback {
        public OrderListCallback(BaseActivity activity) {
            super(activity);
        }

        @Override
        public void onError(String code, String message) {
            super.onError(code, message);
            dismissProgressDialog();
        }

        @Override
        public void onSuccess(String response) {
            Logger.debug(logTag, getRequestName() + " onSuccess() " + response);
            JsonParser parser = new JsonParser();
            OrderListResponse orderListResponse = parser.parse(response, OrderListResponse.class);

            // Uses the same rule as LotteryCallback, but posts message 1500 for OrderListHandler.
            if (orderListResponse.getStatus().equals("200") && orderListResponse.getItems() != null) {
                Message message = getHandler().obtainMessage(1500, orderListResponse);
                sendMessage(message);
            } else {
                // only show errors if there is an Activity attached
                if (getActivity() != null && isActive()) {
                    final LoginErrorDialogBuilder builder = new LoginErrorDialogBuilder(getActivity(), orderListResponse);
                    builder.setTitle(getString(R.string.error_error_title));
                    builder.setMessage(String.format(getString(R.string.error_format_response_message), orderListResponse.getStatus(), orderListResponse.getMessage()));
                    builder.setPositiveButton(getString(android.R.string.ok), null);
                    builder.show();
                    dismissProgressDialog();
                } else {
                    Logger.e(logTag, "no Activity attached, skip");
                }
            }
        }
    }

    private class OrderListHandler implements MessageHandler.MessageCallback {

        @Override
        public void onMessage(Message msg) {
            OrderListResponse response = (OrderListResponse) msg.obj;
            int size = response.getItems().size();
            Logger.debug(logTag, "OrderList.len " + size);

            allOrders = response.getItems();
            // validOrders and selectedOrder are rebuilt on every load, so nothing from an earlier
            // response carries over.
            validOrders = new ArrayList();
            selectedOrder = new Order();
            Bundle bundle = getArguments();

            // Status 1, 14 or 20 counts as valid. Status 2 counts when the supplier is "coupon"
            // and the order is not expired, or when any gift order has status 1, 14 or 20. For
            // example, a status 2 order with gifts of status 3 and 14 is added once, on the second
            // gift, and the break stops further adds.
            for (Order order : response.getItems()) {
                if ("1".equals(order.getOrderStatus()) || "14".equals(order.getOrderStatus()) || "20".equals(order.getOrderStatus())) {
                    validOrders.add(order);
                } else if ("2".equals(order.getOrderStatus())) {
                    if ("coupon".equals(order.getSupplier()) && !order.isExpired()) {
                        validOrders.add(order);
                    } else {
                        if (order.getGiftOrders() != null && order.getGiftOrders().size() > 0) {
                            List<GiftOrder> gifts = order.getGiftOrders();
                            for (GiftOrder gift : gifts) {
                                if ("1".equals(gift.getOrderStatus()) || "14".equals(gift.getOrderStatus()) || "20".equals(gift.getOrderStatus())) {
                                    validOrders.add(order);
                                    break;
                                }
                            }
                        }
                    }
                }

                // Also picks the order named by "extra_order_id"; with duplicate ids the last
                // match wins.
                if (bundle != null && bundle.containsKey("extra_order_id")) {
                    if (order.getProductOrderId().equals(bundle.getString("extra_order_id"))) {
                        selectedOrder = order;
                    }
                }
            }

            // This is the same completion step as in LotteryHandler, and only the handler that
            // runs second performs it.
            ordersLoaded = true;
            if (isDataLoaded()) {
                mergeLotteries();
                refreshLists();
                dismissProgressDialog();

                // open the detail page if the extras name an order
                openOrderDetail(selectedOrder);
                if (bundle != null) {
                    bundle.remove("extra_order_id");
                }
            }

        }
    }

    /**
     * Serves the prebuilt tab fragments instead of creating new ones, with titles taken from
     * tabTitles. The page count is the size of itemFragments.
     */
    private class OrderPagerAdapter extends FragmentPagerAdapter {

        public OrderPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return itemFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            return itemFragments.get(position);
        }
    }

}
