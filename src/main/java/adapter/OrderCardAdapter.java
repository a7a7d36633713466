/*
 * Shows a user's orders in a RecyclerView with two row layouts: a coupon card layout and a general
 * order row. The caller replaces the whole list with setOrders, and getItemViewType picks the
 * layout for each position, so onCreateViewHolder returns the matching holder. Each holder reads
 * its Order from the shared orders list at bind time, fills its views, and keeps that Order so a
 * tap can open the right detail screen. Tapping a row starts a detail or event-list activity
 * through the hosting BaseActivity.
 */
package adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.checkout.NumberUtils;

import com.bumptech.glide.Glide;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.OrderDetailCardActivity;
import com.teltatro.alley.OrderEventListActivity;
import com.teltatro.alley.OrderListDetailActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.Order;

import java.util.ArrayList;

public class OrderCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final String tag = OrderCardAdapter.class.getSimpleName();

    private BaseActivity activity;
    /**
     * Starts empty so getItemCount returns 0 before setOrders is called; the list passed to
     * setOrders is held as given, not copied.
     */
    private ArrayList<Order> orders;

    public OrderCardAdapter(androidx.fragment.app.FragmentActivity activity) {
        // The FragmentActivity passed in must really be a BaseActivity, or this cast throws
        // ClassCastException at construction.
        this.activity = (BaseActivity) activity;
        orders = new ArrayList<>();
    }

    public void setOrders(ArrayList<Order> orders) {
        this.orders = orders;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public int getItemViewType(int position) {
        Order order = orders.get(position);
        // Type 1 (card layout) needs both display type "2" and supplier "coupon"; a coupon order
        // with any other display type falls to type 0 and uses the general row, whose openDetail
        // still routes it by supplier.
        if ("2".equals(order.getDisplayType()) && "coupon".equals(order.getSupplier())) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OrderCardViewHolder) {
            ((OrderCardViewHolder) holder).bind();

        } else if (holder instanceof OrderItemViewHolder) {
            ((OrderItemViewHolder) holder).bind();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type numbers must match getItemViewType: 1 inflates the card layout, anything
        // else the order row.
        if (viewType == 1) {
            View view = LayoutInflater.from(activity).inflate(R.layout.order_card_item_new, parent, false);
            return new OrderCardViewHolder(view);

        } else {
            View view = LayoutInflater.from(activity).inflate(R.layout.order_item_new, parent, false);
            return new OrderItemViewHolder(view);
        }
    }

    private class OrderCardViewHolder extends RecyclerView.ViewHolder {
        private Order order;
        private TextView productName;
        private ImageView productImage;
        private TextView expiredDate;
        private TextView firstTag;
        private TextView secondTag;
        private TextView thirdTag;
        private TextView moreTag;

        public OrderCardViewHolder(View itemView) {
            super(itemView);
            productName = itemView.findViewById(R.id.product_name);
            productImage = itemView.findViewById(R.id.order_product_image);
            expiredDate = itemView.findViewById(R.id.expired_date);
            firstTag = itemView.findViewById(R.id.first_tag);
            secondTag = itemView.findViewById(R.id.second_tag);
            thirdTag = itemView.findViewById(R.id.third_tag);
            moreTag = itemView.findViewById(R.id.more_tag);
        }

        private void bind() {
            // The position is read from the holder itself, and the Order is stored in the field so
            // openDetail opens the order that was last bound here.
            order = orders.get(getAdapterPosition());
            productName.setText(order.getProductName());
            Glide.with(activity)
                    .load(order.getMediumImage()).placeholder(R.drawable.product_list_noitems).into(productImage);
            // The same start and end date shows a single date; different dates show a range as
            // "start ~ end".
            if (!order.getOrderStartDate().equals(order.getOrderEndDate())) {
                String dateString = order.getOrderStartDate() + " ~ " + order.getOrderEndDate();
                expiredDate.setText(dateString);
            } else {
                expiredDate.setText(order.getOrderEndDate());
            }

            ArrayList<String> featureTag = order.getFeatureTag();
            // A missing tag list is treated as empty, which hides all four labels in the loop
            // below.
            if (featureTag == null) {
                featureTag = new ArrayList<>();
            }
            if (featureTag != null) {
                ArrayList<TextView> featureLabels = new ArrayList<>();
                featureLabels.add(firstTag);
                featureLabels.add(secondTag);
                featureLabels.add(thirdTag);
                featureLabels.add(moreTag);

                for (int i = 0; i < featureLabels.size(); i++) {
                    // Label i is visible only when a tag exists at index i. With two tags, labels
                    // 0 and 1 show and labels 2 and 3 are GONE; with five tags all four show.
                    featureLabels.get(i).setVisibility((featureTag.size() - 1) < i ? View.GONE : View.VISIBLE);
                    // Only the first three labels get tag text; the fourth label (moreTag) is only
                    // shown or hidden and keeps the text from its layout.
                    if (i < featureTag.size() && i < 3) {
                        featureLabels.get(i).setText(String.format("%s", order.getFeatureTag().get(i)));
                    }
                }
            }

            // Resetting the listener on each bind is harmless because openDetail reads the order
            // field, which was just updated.
            itemView.setOnClickListener(this::openDetail);
        }

        private void openDetail(View view) {
            Intent intent = new Intent(activity, OrderDetailCardActivity.class);
            intent.putExtra("order_id", order.getProductOrderId());
            activity.startActivity(intent);
        }
    }

    private class OrderItemViewHolder extends RecyclerView.ViewHolder {
        private Order order;

        private TextView productName;
        private ImageView productImage;
        private ImageView giftIcon;
        private View multiLayout;
        private TextView availableAmount;
        private TextView totalAmount;
        private TextView expiredDate;
        private TextView openHours;

        OrderItemViewHolder(View itemView) {
            super(itemView);
            productName = itemView.findViewById(R.id.product_name);
            productImage = itemView.findViewById(R.id.order_product_image);
            giftIcon = itemView.findViewById(R.id.gift_icon);
            multiLayout = itemView.findViewById(R.id.multi_layout);
            availableAmount = itemView.findViewById(R.id.available_amount);
            totalAmount = itemView.findViewById(R.id.total_amount);
            expiredDate = itemView.findViewById(R.id.expired_date);
            openHours = itemView.findViewById(R.id.open_hours);
        }

        private void bind() {
            order = orders.get(getAdapterPosition());
            productName.setText(order.getProductName());

            Glide.with(activity)
                    .load(order.getMediumImage()).placeholder(R.drawable.product_list_noitems).into(productImage);

            boolean isGift = "1".equals(order.getIsGift());
            // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or not
            // the order is a gift.
            giftIcon.setVisibility(isGift ? View.VISIBLE : View.INVISIBLE);

            // The available/total counts show only for multi-quantity orders, for example total
            // "3" with available "1"; a null total or a total of 1 hides the block but keeps its
            // space.
            if (order.getTotalQuantity() != null && NumberUtils.parseInt(order.getTotalQuantity()) > 1) {
                multiLayout.setVisibility(View.VISIBLE);
                availableAmount.setText(order.getAvailableQuantity());
                totalAmount.setText(order.getTotalQuantity());
            } else {
                multiLayout.setVisibility(View.INVISIBLE);
            }

            if (!order.getOrderStartDate().equals(order.getOrderEndDate())) {
                String dateString = order.getOrderStartDate() + " ~ " + order.getOrderEndDate();
                expiredDate.setText(dateString);
            } else {
                expiredDate.setText(order.getOrderEndDate());
            }

            openHours.setText(order.getProductTime());

            itemView.setOnClickListener(this::openDetail);

            ImageView image = itemView.findViewById(R.id.profit_tag_image);
            // The green coupon icon needs both a profit id other than "0" and a type other than
            // "NP"; either condition failing gives the red icon.
            boolean shopManuFixed = !order.getProfitId().equals("0") && !"NP".equals(order.getType());
            image.setImageResource(shopManuFixed ? R.drawable.ic_coupon_green : R.drawable.ic_coupon_red);
        }

        private void openDetail(View view) {
            // Coupon-supplier orders open the event list for their group; all others open the
            // order detail.
            if ("coupon".equals(order.getSupplier())) {
                Intent intent = new Intent(activity, OrderEventListActivity.class);
                intent.putExtra("extra_group_id", order.getEventGroupId());
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(activity, OrderListDetailActivity.class);
                intent.putExtra("order_id", order.getProductOrderId());
                // Request code 5 lets the hosting activity recognise the result when the detail
                // screen returns.
                activity.startActivityForResult(intent, 5);
            }
        }
    }
}
