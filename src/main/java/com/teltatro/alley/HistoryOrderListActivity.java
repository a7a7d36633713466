/*
 * Shows a dimmed, bottom-anchored picker of contact orders and returns the one the user selects.
 * Orders come from the contact_order extra, or from the API in onStart when that list is empty. In
 * both paths, an order passed from the order detail screen is put first and marked selected if it
 * was created within a day. The adapter reports taps through a listener into selectedOrder, and
 * confirm returns that order as a RESULT_OK result. The close button and touches outside the
 * window finish without setting a result, and opening and closing both use the bottom slide
 * transition.
 */
package com.teltatro.alley;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ContactOrderAdapter;

import api.AlleyApi;

import app.callback.ResponseHandler;

import com.teltatro.alley.data.ContactOrderResponse;
import com.teltatro.alley.data.Order;

import util.AppUtils;
import util.CallerTag;
import util.Logger;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class HistoryOrderListActivity extends AppCompatActivity {

    /**
     * Never null after loadIntentOrders, and an empty list is what makes onStart fetch from the
     * API.
     */
    private List<ContactOrderResponse.ContactOrder> orders;
    private ContactOrderAdapter adapter;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private Button confirmButton;
    /**
     * Holds the last order reported by the adapter's select listener, or null until the listener
     * fires. Confirm returns it as it stands.
     */
    private ContactOrderResponse.ContactOrder selectedOrder;
    private ProgressBar progressBar;
    private ImageView closeButton;
    private String tag = HistoryOrderListActivity.class.getSimpleName();


    private void loadIntentOrders() {
        orders = new ArrayList<>();
        // The cast is unchecked, so the extra must hold a list of ContactOrder items; an absent
        // extra keeps the empty list.
        final List<ContactOrderResponse.ContactOrder> serializableExtra = (List<ContactOrderResponse.ContactOrder>) getIntent().getSerializableExtra("contact_order");
        if (serializableExtra != null) {
            orders = serializableExtra;
        }
    }

    private void addOrderFromDetail() {
        // Load Order from OrderDetail Activity
        Order order = getIntent().getParcelableExtra("contact_from_order_detail");

        if (order != null) {
            // An order passed from the detail screen is offered only when AppUtils.isWithinDay
            // accepts its creation time, and older orders are ignored.
            boolean isWithinADay = AppUtils.isWithinDay(order.getCreateTime());

            Logger.info(tag, CallerTag.get() + "CreatTime Ago : " + order.getCreateTime());
            Logger.info(tag, CallerTag.get() + "isDayAgo : " + isWithinADay);

            if (isWithinADay) {
                ContactOrderResponse.ContactOrder orderObject =  new ContactOrderResponse.ContactOrder(order);
                orderObject.setSelected();
                // Inserted at index 0 and marked selected, so it heads the list ahead of the
                // orders from the intent.
                orders.add(0, orderObject);
            }
        }
    }

    private void applySlideAnimation() {
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is applied after super.finish, so closing slides the same way as opening.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadIntentOrders();


        initViews();
        setupActionBar("");
        setupWindowLayout();
        applySlideAnimation();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs every time the activity becomes visible, not just once. With an empty list
        // it shows the spinner and requests orders. Otherwise it adds the detail order and makes
        // the first entry the adapter's selection.
        if (orders.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
            AlleyApi.getInstance().getContactOrders(new OrderLoadCallback());
        } else {
            if (!orders.isEmpty()) {
                addOrderFromDetail();
                adapter.setSelectedOrder(orders.get(0));
            }
            adapter.setOrders(orders);
        }
    }

    protected void setupActionBar(final String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            // The action bar is hidden entirely, and the layout's own close button takes its
            // place.
            actionBar.hide();
        }
    }

    public void initViews() {
        setContentView(R.layout.activity_history_order);
        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.recycler_view);
        confirmButton = findViewById(R.id.confirm);
        progressBar = findViewById(R.id.progress_bar);
        closeButton = findViewById(R.id.btn_close);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is built from orders as loaded so far, before onStart adds or fetches
        // anything.
        adapter = new ContactOrderAdapter(orders);
        recyclerView.setAdapter(adapter);

        adapter.setOrderSelectListener(new ContactOrderAdapter.OnOrderSelectListener() {
            @Override
            public void onOrderSelected(ContactOrderResponse.ContactOrder order) {
                selectedOrder = order;
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();

                // Returned under the same contact_order key that carries the input list, and it
                // may be null if no selection was reported.
                bundle.putSerializable("contact_order", selectedOrder);
                intent.putExtras(bundle);

                setResult(RESULT_OK, intent);
                finish();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void setupWindowLayout() {
        DisplayMetrics display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display);
        WindowManager.LayoutParams WMLayoutParams = getWindow().getAttributes();
        // Height is 407/667 of the screen height, with integer division truncating. For example, a
        // 1334 px screen gives 1334*407/667 = 814 px.
        WMLayoutParams.height = (display.heightPixels * 407) / 667;  //about 61% of the screen height
        WMLayoutParams.dimAmount = 0.3984375f; //Dim level
        // The window is anchored at the bottom, and a touch outside it finishes the activity.
        WMLayoutParams.gravity = Gravity.BOTTOM;
        setFinishOnTouchOutside(true);
    }

    private class OrderLoadCallback extends ResponseHandler {
        @Override
        public void onSuccess2(String result) {
            Log.i(getClass().getSimpleName(), "Kai : result " + result);
            Gson parser = new Gson();
            ContactOrderResponse contactOrderResponse = parser.fromJson(result, ContactOrderResponse.class);
            // The spinner is hidden before the status check, so it also goes away on a non-200
            // status, but only while the activity is not finishing.
            if (!isFinishing()) {
                progressBar.setVisibility(View.GONE);
            }
            // Only status "200" updates the list, and any other status leaves the adapter
            // unchanged.
            if (contactOrderResponse.getStatus().equals("200")) {
                List<ContactOrderResponse.ContactOrder> contactOrders = contactOrderResponse.getItems();

                // Load Order from OrderDetail Activity
                Order order = getIntent().getParcelableExtra("contact_from_order_detail");

                if (order!=null) {
                    boolean isWithinADay = AppUtils.isWithinDay(order.getCreateTime());

                    Logger.info(tag, CallerTag.get() + "CreatTime Ago : " + order.getCreateTime());
                    Logger.info(tag, CallerTag.get() + "isDayAgo : " + isWithinADay);

                    if (isWithinADay) {
                        ContactOrderResponse.ContactOrder orderObject =  new ContactOrderResponse.ContactOrder(order);
                        orderObject.setSelected();
                        // Applies the same within-a-day rule as addOrderFromDetail to the fetched
                        // list. The result goes only to the adapter, so the orders field stays
                        // empty and the next onStart requests the orders again.
                        contactOrders.add(0, orderObject);
                    }
                }

                adapter.setOrders(contactOrders);
            }
        }
    }
}
