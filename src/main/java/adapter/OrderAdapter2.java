/*
 * Feeds a RecyclerView with order rows, choosing one of four row layouts for each order and
 * filling it with status overlays, dates, prices, tags and tap actions. getItemViewType classifies
 * an order, onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder calls
 * that holder's bind(). Each bind() first runs the shared base bind (names, hidden cover) and then
 * its own steps. All holders read the adapter's shared orders list and context, and the context
 * must be an Activity for the rows that start activities for a result. setOrders replaces the
 * whole list and redraws every row.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.EventTracker;
import app.checkout.NumberUtils;
import com.bumptech.glide.Glide;
import com.teltatro.alley.OrderDetailCardActivity;
import com.teltatro.alley.OrderEventListActivity;
import com.teltatro.alley.OrderListAlleyDetailActivity;
import com.teltatro.alley.OrderListDetailActivity;
import com.teltatro.alley.OrderStoreGiftActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.Order;
import util.Logger;

import java.util.ArrayList;
import java.util.List;

public class OrderAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Log tag written by the Pay and default row click handlers together with the clicked adapter
     * position.
     */
    public final String tag = OrderAdapter2.class.getSimpleName();
    /**
     * Used for Glide loads, strings, colors and launching screens; three click handlers cast it to
     * Activity to call startActivityForResult, so it must be an Activity wherever those rows can
     * be tapped.
     */
    private Context context;
    /**
     * Adapter-owned list, created empty in the constructor and only refilled by setOrders; holders
     * index into it with their adapter position.
     */
    private ArrayList<Order> orders;

    public OrderAdapter2(Context context) {
        this.context = context;
        orders = new ArrayList<>();
    }

    /**
     * Copies the given orders into the adapter's own list, so later edits to the caller's list are
     * not seen until this is called again. notifyDataSetChanged then makes every visible row
     * re-run getItemViewType and bind().
     */
    public void setOrders(List<Order> orderList) {
        this.orders.clear();
        this.orders.addAll(orderList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Reports the list size, which is zero while setOrders has not yet been called.
        return (orders == null || orders.size() == 0) ? 0 : orders.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in order, so the first match wins. For example, an order whose profit
        // level contains 2 is type 1 even if its supplier is "coupon" or "storeGift". A display
        // type of "2" with supplier "coupon" gives 2, supplier "storeGift" gives 3, and anything
        // else falls to the default type 0.
        Order order = orders.get(position);

        if (orders.get(position).getProfitLevel().contains(2)) {
            return 1;
        } else if ("2".equals(order.getDisplayType()) && "coupon".equals(order.getSupplier())) {
            return 2;
        } else if ("storeGift".equals(order.getSupplier())){
            return 3;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((OrderViewHolder) holder).bind();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Each number from getItemViewType has its own layout and holder class: 1 gives Pay, 2
        // gives Card, 3 gives StoreGift, and any other value gives the general OrderItem row. All
        // four extend OrderViewHolder, which is why onBindViewHolder can cast to it.
        if (viewType == 1){ // alley pay
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_alley_pay_item, parent, false);
            return new PayViewHolder(view);
        } else if (viewType == 2){ // card
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_card_item, parent, false);
            return new CardViewHolder(view);
        } else if (viewType == 3){ // storeGift
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_store_gift_item, parent, false);
            return new StoreGiftViewHolder(view);
        } else { // other
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_item, parent, false);
            return new OrderItemViewHolder(view);
        }
    }

    /**
     * Base row holder that looks up the views every layout shares and keeps the order it last
     * bound. Subclasses call super.bind() first so that `order` is set before they read it.
     */
    private class OrderViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        Order order;
        ImageView statusCover;
        ImageView productImage;
        TextView productName;
        TextView storeName;

        OrderViewHolder(View v) {
            super(v);
            itemView = v;
            productImage = v.findViewById(R.id.order_product_image);
            statusCover = v.findViewById(R.id.order_status_cover);
            productName = v.findViewById(R.id.product_name);
            storeName = v.findViewById(R.id.store_name);
        }

        void bind() {
            // Reads the order through the holder's adapter position rather than a passed-in index,
            // and stores it in the field that the click listeners read later.
            order = orders.get(getAdapterPosition());

            // Rows are recycled, so the cover is hidden on every bind. Subclass switches then only
            // need to show it for the statuses they handle, and any other status leaves it hidden.
            statusCover.setVisibility(View.GONE);
            productName.setText(order.getProductName());
            storeName.setText(order.getStoreName());
        }
    }

    /**
     * Holder for view type 1, showing the image, an expiry date, redeem time, sale price, an
     * optional rebate block and a status cover.
     */
    private class PayViewHolder extends OrderViewHolder {
        PayViewHolder(View v) {
            super(v);
        }

        @Override
        void bind() {
            super.bind();

            // The placeholder drawable shows while the image loads.
            Glide.with(context).load(order.getMediumImage()).placeholder(R.drawable.product_list_noitems).into(productImage);

            // Statuses "2" and "15" share one cover. Any status not listed here keeps the cover
            // hidden by the base bind.
            switch (order.getOrderStatus()) {
                case "2":
                case "15":
                    statusCover.setVisibility(View.VISIBLE);
                    statusCover.setImageResource(R.drawable.list_info_qrsuccess);
                    break;
                case "5":
                    statusCover.setVisibility(View.VISIBLE);
                    statusCover.setImageResource(R.drawable.list_info_qrcancel);
                    break;
                case "18":
                    // 廢止碼
                    statusCover.setImageResource(R.drawable.img_order_canceled);
                    statusCover.setVisibility(View.VISIBLE);
                    break;
                case "19":
                    // 取消碼
                    statusCover.setImageResource(R.drawable.img_order_cancel);
                    statusCover.setVisibility(View.VISIBLE);
                    break;
            }

            ((TextView) itemView.findViewById(R.id.expired_date)).setText(order.getOrderLimitDate());

            // The rebate block shows only when both values are present, the rebate is neither "0"
            // nor "0.0", and the pay price is not "0". For example, rebate "1.5" with pay price
            // "100" shows it, while rebate "0" hides it. These are plain string comparisons, not
            // numeric ones.
            if (order.getRebatePoint() != null && !order.getRebatePoint().equals("0.0") && !order.getRebatePoint().equals("0")
                    && order.getPayPrice() != null && !order.getPayPrice().equals("0")) {
                ((RelativeLayout) itemView.findViewById(R.id.rebate_layout)).setVisibility(View.VISIBLE);
            } else {
                ((RelativeLayout) itemView.findViewById(R.id.rebate_layout)).setVisibility(View.GONE);
            }

            ((TextView) itemView.findViewById(R.id.redeem_time)).setText(order.getRedeemTime());
            ((TextView) itemView.findViewById(R.id.price)).setText(order.getSalePrice());

            // Status "5" strikes through the price. setFlags replaces the paint's flags with only
            // strike-through and anti-alias, rather than adding to the existing ones.
            if (order.getOrderStatus().equals("5")) {
                // 價格畫刪除線
                Paint priceText = ((TextView) itemView.findViewById(R.id.price)).getPaint();
                priceText.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                priceText.setAntiAlias(true);
            } else {
                Paint priceText = ((TextView) itemView.findViewById(R.id.price)).getPaint();
                // Clears only the strike-through bit. Without this, a recycled price view that
                // once showed a status "5" order would stay struck through for the next order.
                priceText.setFlags(priceText.getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            // The listener is reassigned on each bind because another holder type may have set a
            // different listener on this view before.
            itemView.setOnClickListener(PayViewHolder.this.clickListener);
        }

        /**
         * Created once per holder, but it reads the `order` field at tap time, so it always acts
         * on the order most recently bound to this holder.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int currPosition = getAdapterPosition();
                Logger.log(tag, currPosition + " onClick() ");

                // Opens the detail screen for the order's product order id with request code 14,
                // which the hosting Activity receives in its result callback.
                Intent intent = new Intent(context, OrderListAlleyDetailActivity.class);
                intent.putExtra("order_id", order.getProductOrderId());
                ((Activity) context).startActivityForResult(intent, 14);
            }
        };
    }

    /**
     * Holder for view type 3, with a gift button whose look depends on the order status.
     */
    private class StoreGiftViewHolder extends OrderViewHolder {
        private TextView giftButton;

        StoreGiftViewHolder(View v) {
            super(v);
            giftButton = v.findViewById(R.id.gift_button);
        }

        @Override
        void bind() {
            super.bind();

            // Covers for statuses "2", "3", "18", "19", "21" and "22" are always set. For "5" the
            // cover is shown only when this holder's view type is 1.
            switch (order.getOrderStatus()) {
                case "2":
                    statusCover.setVisibility(View.VISIBLE);
                    statusCover.setImageResource(R.drawable.list_info_success);
                    break;
                case "3":
                    statusCover.setImageResource(R.drawable.img_order_exchanged_reward);
                    statusCover.setVisibility(View.VISIBLE);
                    break;
                case "5":
                    if (getItemViewType() == 1) {
                        statusCover.setVisibility(View.VISIBLE);
                        statusCover.setImageResource(R.drawable.list_info_qrcancel);
                    }
                    break;
                case "21":
                case "22":
                    statusCover.setImageResource(R.drawable.gifticon_only);
                    statusCover.setVisibility(View.VISIBLE);
                    break;
                case "18":
                    // 廢止碼
                    statusCover.setImageResource(R.drawable.img_order_canceled);
                    statusCover.setVisibility(View.VISIBLE);
                    break;
                case "19":
                    // 取消碼
                    statusCover.setImageResource(R.drawable.img_order_cancel);
                    statusCover.setVisibility(View.VISIBLE);
                    break;
            }

            // Statuses "1" and "20" get the highlighted redeem style. Every other status gets the
            // gray style with the to-detail text. Both branches set all three properties so a
            // recycled button never mixes styles.
            if ("1".equals(order.getOrderStatus()) || "20".equals(order.getOrderStatus())) {
                giftButton.setBackgroundResource(R.drawable.bg_press_squash_radius_5);
                giftButton.setText(context.getString(R.string.text_order_redeem_now_short));
                // -1 as an ARGB int is opaque white.
                giftButton.setTextColor(-1);
            } else {
                giftButton.setBackgroundResource(R.drawable.bg_gray243_radius_5);
                giftButton.setText(context.getString(R.string.text_order_to_detail_short));
                giftButton.setTextColor(context.getResources().getColor(R.color.light_gray));
            }

            itemView.setOnClickListener(StoreGiftViewHolder.this.clickListener);
        }

        /**
         * Logs the selection, then opens the store gift screen with request code 5 whatever the
         * status.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.logCouponSelect(order);
                Intent intent = new Intent(context, OrderStoreGiftActivity.class);
                intent.putExtra("order_id", order.getProductOrderId());
                ((Activity) context).startActivityForResult(intent, 5);
            }
        };
    }

    /**
     * Holder for view type 2, with a date line and up to four feature tag views.
     */
    private class CardViewHolder extends OrderViewHolder {
        TextView firstTag;
        TextView secondTag;
        TextView thirdTag;
        TextView moreTag;

        CardViewHolder(View v) {
            super(v);

            firstTag = v.findViewById(R.id.first_tag);
            secondTag = v.findViewById(R.id.second_tag);
            thirdTag = v.findViewById(R.id.third_tag);
            moreTag = v.findViewById(R.id.more_tag);
        }

        @Override
        void bind() {
            super.bind();

            Glide.with(context).load(order.getMediumImage()).placeholder(R.drawable.product_list_noitems).into(productImage);

            switch (order.getOrderStatus()) {
                case "3":
                    statusCover.setImageResource(R.drawable.img_order_exchanged_reward);
                    statusCover.setVisibility(View.VISIBLE);
                    break;
                case "5":
                    if (getItemViewType() == 1) {
                        statusCover.setVisibility(View.VISIBLE);
                        statusCover.setImageResource(R.drawable.list_info_qrcancel);
                    }
                    break;
                case "18":
                    // 廢止碼
                    statusCover.setImageResource(R.drawable.img_order_canceled);
                    statusCover.setVisibility(View.VISIBLE);
                    break;
                case "19":
                    // 取消碼
                    statusCover.setImageResource(R.drawable.img_order_cancel);
                    statusCover.setVisibility(View.VISIBLE);
                    break;
                case "21":
                case "22":
                    statusCover.setImageResource(R.drawable.gifticon_only);
                    statusCover.setVisibility(View.VISIBLE);
                    break;
            }

            // A range is shown only when both dates are non-empty and differ. For example, start A
            // and end B become "A ~ B". If the two dates are equal or either is empty, the single
            // limit date is used instead.
            if (!TextUtils.isEmpty(order.getOrderStartDate()) && !TextUtils.isEmpty(order.getOrderEndDate()) && !order.getOrderStartDate().equals(order.getOrderEndDate())) {
                String deadline = order.getOrderStartDate() + " ~ " + order.getOrderEndDate();
                ((TextView) itemView.findViewById(R.id.expired_date)).setText(deadline);
            } else {
                ((TextView) itemView.findViewById(R.id.expired_date)).setText(order.getOrderLimitDate());
            }

            // The four tag views are handled as an indexed list so that visibility and text can be
            // set in one loop.
            ArrayList<String> tmp = order.getFeatureTag();
            if (tmp != null) {
                ArrayList<TextView> tagList = new ArrayList<>();
                tagList.add(firstTag);
                tagList.add(secondTag);
                tagList.add(thirdTag);
                tagList.add(moreTag);

                for (int i = 0; i < tagList.size(); i++) {
                    // View i is visible when the order has more than i tags. With 2 tags, views 0
                    // and 1 show and views 2 and 3 are gone. With 5 tags, all four show.
                    tagList.get(i).setVisibility(tmp.size() - 1 < i ? View.GONE : View.VISIBLE);
                    // Only the first three views get text. The fourth view is shown whenever there
                    // are four or more tags, but its text is not set here.
                    if (i < tmp.size() && i < 3) {
                        tagList.get(i).setText(String.format("%s", order.getFeatureTag().get(i)));
                    }
                }
            } else {
                firstTag.setVisibility(View.GONE);
                secondTag.setVisibility(View.GONE);
                thirdTag.setVisibility(View.GONE);
                moreTag.setVisibility(View.GONE);
            }

            // Only status "2" rows are enabled. The click listener checks the same status again
            // before navigating.
            if (!order.getOrderStatus().equals("2")) {
                itemView.setEnabled(false);
            } else {
                itemView.setEnabled(true);
            }

            itemView.setOnClickListener(CardViewHolder.this.clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is logged even when the status check below then stops the tap
                // without navigating.
                EventTracker.logCouponSelect(order);
                if (!order.getOrderStatus().equals("2")) {
                    return;
                }
                // Uses plain startActivity, so unlike the other rows no result comes back to the
                // hosting Activity.
                Intent intent = new Intent(context, OrderDetailCardActivity.class);
                intent.putExtra("order_id", order.getProductOrderId());
                context.startActivity(intent);
            }
        };
    }

    /**
     * Default holder for view type 0, covering regular orders, coupon orders not classed as cards,
     * and nested gift orders.
     */
    private class OrderItemViewHolder extends OrderViewHolder {
        private ImageView couponDetailIcon;
        private ImageView giftIcon;
        private TextView redeemButton;
        private RecyclerView giftRecyclerView;
        /**
         * Set on every bind.
         */
        private boolean expanded;

        OrderItemViewHolder(View v) {
            super(v);
            redeemButton = v.findViewById(R.id.redeem_button);
            giftRecyclerView = v.findViewById(R.id.gift_recycler_view);
            couponDetailIcon = v.findViewById(R.id.coupon_detail_icon);
            giftIcon = v.findViewById(R.id.gift_icon);
        }

        @Override
        void bind() {
            super.bind();

            // Cleared on each bind so the value does not carry over from another order this
            // recycled holder showed before.
            expanded = false;

            // When the order has gift orders, a fresh layout manager and GiftOrderAdapter are
            // attached on every bind. Otherwise the nested list is hidden.
            if (order.getGiftOrders() != null) {
                giftRecyclerView.setVisibility(View.VISIBLE);
                giftRecyclerView.setLayoutManager(new LinearLayoutManager(context));
                giftRecyclerView.setAdapter(new GiftOrderAdapter(context, order.getGiftOrders()));
            } else {
                giftRecyclerView.setVisibility(View.GONE);
            }

            Glide.with(context).load(order.getMediumImage()).placeholder(R.drawable.product_list_noitems).into(productImage);

            // For statuses "2" and "15", coupon orders get no cover. Other orders get the
            // purchase-success image when the is-object flag is "1", and the general success image
            // otherwise.
            switch (order.getOrderStatus()) {
                case "15":
                case "2":
                    if ("coupon".equals(order.getSupplier())) {

                    } else {
                        if ("1".equals(order.getIsObject())) {
                            statusCover.setVisibility(View.VISIBLE);
                            statusCover.setImageResource(R.drawable.buy_success_s);
                        } else {
                            statusCover.setVisibility(View.VISIBLE);
                            statusCover.setImageResource(R.drawable.list_info_success);
                        }
                    }
                    break;
                case "16":
                    statusCover.setImageResource(R.drawable.list_info_times);
                    statusCover.setVisibility(View.VISIBLE);
                    break;
                case "3":
                    statusCover.setImageResource(R.drawable.img_order_exchanged_reward);
                    statusCover.setVisibility(View.VISIBLE);
                    break;
                // The cover is shown only when the holder reports view type 1.
                case "5":
                    if (getItemViewType() == 1) {
                        statusCover.setVisibility(View.VISIBLE);
                        statusCover.setImageResource(R.drawable.list_info_qrcancel);
                    }
                    break;
                case "18":
                    // 廢止碼
                    statusCover.setImageResource(R.drawable.img_order_canceled);
                    statusCover.setVisibility(View.VISIBLE);
                    break;
                case "19":
                    // 取消碼
                    statusCover.setImageResource(R.drawable.img_order_cancel);
                    statusCover.setVisibility(View.VISIBLE);
                    break;
                case "21":
                case "22":
                    statusCover.setImageResource(R.drawable.gifticon_only);
                    statusCover.setVisibility(View.VISIBLE);
                    break;
            }

            // INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift
            // between gift and non-gift rows.
            Boolean giftQuantity = order.getIsGift() != null && order.getIsGift().equals("1");
            giftIcon.setVisibility(giftQuantity ? View.VISIBLE : View.INVISIBLE);

            if (!TextUtils.isEmpty(order.getOrderStartDate()) && !TextUtils.isEmpty(order.getOrderEndDate()) && !order.getOrderStartDate().equals(order.getOrderEndDate())) {
                String deadline = order.getOrderStartDate() + " ~ " + order.getOrderEndDate();
                ((TextView) itemView.findViewById(R.id.expired_date)).setText(deadline);
            } else {
                ((TextView) itemView.findViewById(R.id.expired_date)).setText(order.getOrderLimitDate());
            }

            if (order.getRebatePoint() != null && !order.getRebatePoint().equals("0.0") && !order.getRebatePoint().equals("0")
                    && order.getPayPrice() != null && !order.getPayPrice().equals("0")) {
                ((RelativeLayout) itemView.findViewById(R.id.rebate_layout)).setVisibility(View.VISIBLE);
            } else {
                ((RelativeLayout) itemView.findViewById(R.id.rebate_layout)).setVisibility(View.GONE);
            }

            // Defaults are reset first: counts shown and the alternate block hidden. Status "0"
            // swaps in the order title, status "1" swaps in a formatted money string, and any
            // other or null status keeps the defaults.
            LinearLayout counts = itemView.findViewById(R.id.counts_layout);
            LinearLayout newyear = itemView.findViewById(R.id.newyear_layout);
            counts.setVisibility(View.VISIBLE);
            newyear.setVisibility(View.GONE);
            if (order.getStatus() != null) {

                if (order.getStatus().equals("0")) {
                    counts.setVisibility(View.GONE);
                    newyear.setVisibility(View.VISIBLE);
                    ((TextView) itemView.findViewById(R.id.newyear)).setText(order.getTitle());
                } else if (order.getStatus().equals("1")) {
                    counts.setVisibility(View.GONE);
                    newyear.setVisibility(View.VISIBLE);
                    ((TextView) itemView.findViewById(R.id.newyear)).setText(String.format(context.getString(R.string.money_newyear_string_small), order.getMoney()));
                }
            }

            // A coupon row is dimmed, loses its detail icon and is disabled when its status is not
            // "2" or it has expired. Non-coupon rows are always fully shown and enabled.
            if ("coupon".equals(order.getSupplier()) && (!order.getOrderStatus().equals("2") || order.isExpired())) {
                redeemButton.setAlpha(0.3f);
                couponDetailIcon.setVisibility(View.INVISIBLE);
                itemView.setEnabled(false);
            } else {
                redeemButton.setAlpha(1.0f);
                couponDetailIcon.setVisibility(View.VISIBLE);
                itemView.setEnabled(true);
            }

            // Statuses "1" and "20" get the redeem style whatever the supplier. Otherwise
            // non-coupon rows get the gray to-detail style, and coupon rows get a red button
            // reading either expired or event, based on isExpired().
            if ("1".equals(order.getOrderStatus()) || "20".equals(order.getOrderStatus())) {
                redeemButton.setBackgroundResource(R.drawable.bg_press_squash_radius_5);
                redeemButton.setText(context.getString(R.string.text_order_redeem_now));
                redeemButton.setTextColor(-1);
            } else {
                if (!"coupon".equals(order.getSupplier())) {
                    redeemButton.setBackgroundResource(R.drawable.bg_gray243_radius_5);
                    redeemButton.setText(context.getString(R.string.text_order_to_detail));
                    redeemButton.setTextColor(context.getResources().getColor(R.color.light_gray));
                } else {
                    redeemButton.setBackgroundResource(R.drawable.bg_red_radius_5);
                    redeemButton.setText(context.getString(order.isExpired() ? R.string.btn_order_expired : R.string.text_order_event));
                    redeemButton.setTextColor(-1);
                }
            }

            ((TextView) itemView.findViewById(R.id.open_hours)).setText(order.getProductTime());

            // Coupon rows hide both the multi-quantity and single-quantity blocks. Other rows show
            // exactly one of the two.
            if ("coupon".equals(order.getSupplier())) {
                itemView.findViewById(R.id.multi_layout).setVisibility(View.INVISIBLE);
                itemView.findViewById(R.id.single_layout).setVisibility(View.INVISIBLE);
            } else {
                // A total quantity that parses to more than 1 shows the available and total counts
                // as given. A null total or a value of 1 or less shows the single layout.
                if (order.getTotalQuantity() != null && NumberUtils.parseInt(order.getTotalQuantity()) > 1) {
                    itemView.findViewById(R.id.multi_layout).setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.single_layout).setVisibility(View.INVISIBLE);

                    ((TextView) itemView.findViewById(R.id.available_number)).setText(order.getAvailableQuantity());
                    ((TextView) itemView.findViewById(R.id.total_number)).setText(order.getTotalQuantity());
                } else {
                    itemView.findViewById(R.id.multi_layout).setVisibility(View.INVISIBLE);
                    // The single layout's tag image is red when the profit id is "0" or the type
                    // is "NP", and green otherwise.
                    itemView.findViewById(R.id.single_layout).setVisibility(View.VISIBLE);

                    ((ImageView) itemView.findViewById(R.id.profit_tag_image)).setImageResource(order.getProfitId().equals("0") || "NP".equals(order.getType()) ?
                            R.drawable.ic_coupon_red : R.drawable.ic_coupon_green);
                }
            }

            itemView.setOnClickListener(OrderItemViewHolder.this.clickListener);
        }

        /**
         * Like the other listeners, this one reads the holder's most recently bound order when
         * tapped.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = getAdapterPosition();
                Logger.log(tag, position + " onClick() ");

                EventTracker.logCouponSelect(order);
                // Coupon orders open the event list by event group id, and only at status "2".
                // Other orders open the detail screen by product order id with request code 5, the
                // same code the store gift row uses.
                if ("coupon".equals(order.getSupplier())) {
                    if (!order.getOrderStatus().equals("2")) {
                        return;
                    }
                    Intent intent = new Intent(context, OrderEventListActivity.class);
                    intent.putExtra("extra_group_id", order.getEventGroupId());
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, OrderListDetailActivity.class);
                    intent.putExtra("order_id", order.getProductOrderId());
                    ((Activity) context).startActivityForResult(intent, 5);
                }
            }
        };
    }
}
