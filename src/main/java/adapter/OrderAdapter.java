/*
 * Shows one card per store from a list of store order groups, each card holding its own nested
 * lists of order cards and giveaway items. setOrders swaps the whole list and redraws; each holder
 * reads its group through the adapter position when bound. The card shows prepay balance controls
 * only when the group enables prepay, and hides sections that have nothing to show. Taps on the
 * prepay and store buttons log an analytics event and then open the matching activity, passing the
 * store id as an extra.
 */
package adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.EventTracker;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.StoreDetailActivity;
import com.teltatro.alley.StorePrepayActivity;
import com.teltatro.alley.UsePrepayActivity;
import com.teltatro.alley.data.ListGift;
import com.teltatro.alley.data.OrderList;

import java.util.ArrayList;

public class OrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final String TAG = OrderAdapter.class.getSimpleName();

    /**
     * Cast from the FragmentActivity passed to the constructor, so any other activity type fails
     * there with a ClassCastException. The activity is used for inflating, for strings, for
     * starting activities and for finding the loading view.
     */
    private BaseActivity activity;
    private ViewGroup parent;
    private ArrayList<OrderList> orders;

    public OrderAdapter(FragmentActivity fragmentActivity) {
        orders = new ArrayList<>();
        this.activity = (BaseActivity) fragmentActivity;
    }

    /**
     * Keeps the given list itself rather than a copy, so later outside changes show up only after
     * another notify call.
     */
    public void setOrders(ArrayList<OrderList> orders) {
        this.orders = orders;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        ((OrderViewHolder)viewHolder).bind();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        this.parent = parent;
        View itemView = LayoutInflater.from(activity).inflate(R.layout.order_list_store_item, parent, false);
        return new OrderViewHolder(itemView);
    }

    /**
     * Each time a row leaves the screen and is recycled, the activity's waiting view is hidden if
     * it is still showing.
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        View loadingView = activity.findViewById(R.id.waiting_view);
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
        }

    }

    /**
     * Each holder creates and keeps its own OrderCardAdapter and StoreGiftAdapter. Rebinding only
     * swaps their data, so the nested RecyclerViews are never rebuilt.
     */
    private class OrderViewHolder extends RecyclerView.ViewHolder {

        private View prepayLayout, giftLayout, separator, prepayBorder;
        private TextView storeName, prepayMoney, expireMoney, prepayAddButton, prepayUseButton;
        private View storeButton;

        private OrderCardAdapter orderAdapter;
        private StoreGiftAdapter giftAdapter;
        private RecyclerView orderRecycler, giftRecycler;

        /**
         * Set on every bind. The click handlers read it when the click happens, so they always act
         * on the group bound most recently.
         */
        private OrderList order;

        OrderViewHolder(View view) {
            super(view);

            prepayLayout = view.findViewById(R.id.prepay_layout);
            giftLayout = view.findViewById(R.id.gift_layout);
            separator = view.findViewById(R.id.seperator);
            prepayBorder = view.findViewById(R.id.prepay_border);

            storeName = view.findViewById(R.id.store_name);
            prepayMoney = view.findViewById(R.id.prepay_money);
            expireMoney = view.findViewById(R.id.expire_money);
            prepayAddButton = view.findViewById(R.id.prepay_add_button);
            prepayUseButton = view.findViewById(R.id.prepay_use_button);
            storeButton = view.findViewById(R.id.store_button);

            orderAdapter = new OrderCardAdapter(activity);
            giftAdapter = new StoreGiftAdapter(activity);

            orderRecycler = view.findViewById(R.id.order_recycler_view);
            orderRecycler.setLayoutManager(new LinearLayoutManager(activity));
            orderRecycler.setAdapter(orderAdapter);

            giftRecycler = view.findViewById(R.id.gift_recycler_view);
            giftRecycler.setLayoutManager(new LinearLayoutManager(activity));
            giftRecycler.setAdapter(giftAdapter);
        }

        private void bind() {
            // Reads the group from the adapter's current list by adapter position, so it follows
            // whatever list setOrders last installed.
            order = orders.get(getAdapterPosition());
            storeName.setText(order.getStoreName());

            // Only a value of exactly 1 shows the prepay block; any other value hides it.
            if(order.getEnablePrepay() == 1) {
                prepayLayout.setVisibility(View.VISIBLE);

                prepayMoney.setText(String.valueOf(order.getPrepay()));
                // The expiring amount shows only when it is positive, yet its text is set either
                // way.
                expireMoney.setVisibility(order.getExpireMoney() > 0 ? View.VISIBLE : View.GONE);
                expireMoney.setText(String.format(activity.getString(R.string.text_order_expire_money), order.getExpireMoney()));

                // Listeners are attached only in the prepay branch. A reused holder keeps older
                // listeners, but they sit inside the hidden layout.
                prepayAddButton.setOnClickListener(v -> OrderViewHolder.this.onPrepayAddClick(v));
                prepayUseButton.setOnClickListener(v -> OrderViewHolder.this.onPrepayUseClick(v));
            }else{
                prepayLayout.setVisibility(View.GONE);
            }

            orderAdapter.setOrders(order.getOrders());
            // The separator shows whenever the group has at least one order, even if no gifts
            // follow.
            separator.setVisibility(order.getOrders().size() > 0 ? View.VISIBLE : View.GONE);

            ArrayList<ListGift> gifts = order.getGiveaways();
            if(gifts.size() > 0) {
                giftLayout.setVisibility(View.VISIBLE);
                giftAdapter.setGifts(order.getGiveaways());
            } else {
                giftLayout.setVisibility(View.GONE);
            }

            // The order list and the prepay border are hidden only when both orders and gifts are
            // empty, for example zero orders and zero gifts. With zero orders but one gift, both
            // stay visible.
            if(order.getOrders().size() == 0 && gifts.size() == 0) {
                orderRecycler.setVisibility(View.GONE);
                prepayBorder.setVisibility(View.GONE);
            } else {
                orderRecycler.setVisibility(View.VISIBLE);
                prepayBorder.setVisibility(View.VISIBLE);
            }

            storeButton.setOnClickListener(v -> OrderViewHolder.this.onStoreClick(v));
        }

        /**
         * Logs the tap with the store id and name, then opens the prepay top-up screen under the
         * "store_id" extra.
         */
        private void onPrepayAddClick(View view) {
            EventTracker.logSelectContentExtra("\u5bc4\u5238\u5132\u503c_\u9ede\u64ca\u5132\u503c", order.getStoreId(), order.getStoreName(), null);
            Intent intent = new Intent(activity, StorePrepayActivity.class);
            intent.putExtra("store_id", order.getStoreId());
            activity.startActivity(intent);
        }

        private void onPrepayUseClick(View view) {
            EventTracker.logSelectContentExtra("\u5bc4\u5238\u5132\u503c_\u9ede\u64ca\u4f7f\u7528", order.getStoreId(), order.getStoreName(), null);
            Intent intent = new Intent(activity, UsePrepayActivity.class);
            intent.putExtra("store_id", order.getStoreId());
            activity.startActivity(intent);
        }

        /**
         * The store detail screen reads a different extra key, "extra_is_store_id", from the two
         * prepay screens.
         */
        private void onStoreClick(View view) {
            EventTracker.logSelectContentWithId("\u5bc4\u5238\u5132\u503c_\u9ede\u64ca\u5e97\u5bb6", order.getStoreId(), order.getStoreName());
            Intent intent = new Intent(activity, StoreDetailActivity.class);
            intent.putExtra("extra_is_store_id", order.getStoreId());
            activity.startActivity(intent);
        }
    }
}
