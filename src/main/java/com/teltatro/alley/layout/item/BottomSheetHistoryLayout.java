/*
 * Builds a bottom sheet that lists contact orders in a vertical RecyclerView. Builder collects the
 * context, an order list and two listeners, and build() hands itself to the constructor. The
 * constructor inflates the layout, wires the views, then either shows the supplied orders or
 * requests them from AlleyApi, whose JSON reply is parsed with Gson. Tapping a row records the
 * order and passes it to the selection listener, and the clear button calls the clear listener.
 * setupViews must run before showOrders, because showOrders uses the adapter that setupViews
 * creates.
 */
package com.teltatro.alley.layout.item;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.R;
import com.teltatro.alley.data.ContactOrderResponse;

import adapter.ContactOrderAdapter;

import api.AlleyApi;

import app.callback.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetHistoryLayout extends FrameLayout {
    public String TAG = BottomSheetHistoryLayout.class.getSimpleName();

    private ContactOrderAdapter adapter;
    private ContactOrderResponse.ContactOrder selectedOrder;

    private RecyclerView recyclerView;
    private TextView clearButton;
    private Toolbar toolbar;
    private View rootView;

    protected BottomSheetHistoryLayout(Builder builder) {
        super(builder.context);
        rootView = View.inflate(getContext(), R.layout.bottom_sheet_history_order, this);
        // The 16dp elevation goes through dpToPx, so its pixel size follows the screen density.
        ViewCompat.setElevation(this, dpToPx(getContext(), 16));

        // Bind ContactOrder to views
        setupViews(builder);

        // Show the given orders, or fetch them when there are none
        showOrders(builder.orders);
    }

    /**
     * Convert dp to px for layout param use
     *
     * @param context Target context
     * @param dp      number of dp
     * @return px Number of px
     */
    private int dpToPx(Context context, float dp) {
        // applyDimension multiplies dp by the display density, then the result is rounded to the
        // nearest pixel; at density 2.0, 16dp gives 32.0 and so 32 px, and at density 1.5, 3dp
        // gives 4.5, which rounds to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Shows the given orders, or fetches them when the list is empty
     */
    private void showOrders(List<ContactOrderResponse.ContactOrder> orders) {
        // Builder starts with an empty ArrayList, so a sheet built without setOrders, or with an
        // empty list, always starts a network fetch. A non-empty list is the same one the adapter
        // was built with, and it is passed to it again here.
        if (orders.isEmpty()) {
            // No orders given: fetch them
            AlleyApi.getInstance().getContactOrders(new OrderFetchCallback());
        } else {
            // Otherwise show the given orders
            adapter.setOrders(orders);
        }

    }

    /**
     * Reads the views from the layout inflated in the constructor, so it relies on that layout
     * having toolbar, btn_clean and recycler_view.
     */
    public void setupViews(Builder builder) {
        toolbar = findViewById(R.id.toolbar);
        clearButton = findViewById(R.id.btn_clean);
        recyclerView = findViewById(R.id.recycler_view);

        // Attach the layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(builder.context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Create an adapter for all the orders
        adapter = new ContactOrderAdapter(builder.orders);
        recyclerView.setAdapter(adapter);

        adapter.setOrderSelectListener(new ContactOrderAdapter.OnOrderSelectListener() {
            @Override
            public void onOrderSelected(ContactOrderResponse.ContactOrder order) {
                selectedOrder = order;
                // The listener is read from the builder at tap time, not when the view is built,
                // so it may be null, and then the tap only updates selectedOrder.
                OrderSelectedListener listener = builder.orderSelectedListener;
                if (listener != null) {
                    listener.onOrderSelected(selectedOrder);
                }
            }
        });

        // Forward clicks on the clear button to the listener
        clearButton.setOnClickListener(view -> {
            // As with selection, the clear listener is looked up when clicked, and a null listener
            // makes the click do nothing.
            ClearListener listener = builder.clearListener;
            if (listener != null) {
                listener.onClear();
            }
        });
    }

    public interface OrderSelectedListener {
        void onOrderSelected(ContactOrderResponse.ContactOrder order);
    }

    public interface ClearListener {
        void onClear();
    }

    /**
     * Collects the settings for one sheet; calling build() more than once creates separate views
     * that share the same order list and listeners.
     */
    public static class Builder {
        private Context context;
        private int maxOrders = 25;
        private String title = null;

        /**
         * Left empty unless setOrders is called, and an empty list makes the built sheet fetch
         * orders itself.
         */
        List<ContactOrderResponse.ContactOrder> orders = new ArrayList<>();

        int selectedIndex = 0;

        OrderSelectedListener orderSelectedListener;
        ClearListener clearListener;

        public Builder(Context context) {
            this.context = context;
        }

        public BottomSheetHistoryLayout build() {
            return new BottomSheetHistoryLayout(this);
        }

        public Builder setClearListener(ClearListener clearListener) {
            this.clearListener = clearListener;
            return this;
        }

        public Builder setOrderSelectedListener(OrderSelectedListener orderSelectedListener) {
            this.orderSelectedListener = orderSelectedListener;
            return this;
        }

        public Builder setOrders(List<ContactOrderResponse.ContactOrder> orders) {
            this.orders = orders;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
    }

    /**
     * Shows the fetched orders
     */
    private class OrderFetchCallback extends ResponseHandler {
        OrderFetchCallback() {
            super();
        }

        /**
         * Gets the raw response body as a string and turns it into a ContactOrderResponse with a
         * fresh Gson instance.
         */
        @Override
        public void onSuccess2(String s) {
            ContactOrderResponse response = new com.google.gson.Gson()
                    .fromJson(s, ContactOrderResponse.class);

            // Status is compared as the text "200", so any other status leaves the list as it was,
            // with no error shown.
            if (response.getStatus().equals("200")) {
                adapter.setOrders(response.getItems());

            }
        }
    }
}
