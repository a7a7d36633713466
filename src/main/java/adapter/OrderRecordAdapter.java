/*
 * Flattens grouped order records into one list of Order rows and shows each as a card in a
 * RecyclerView, opening a detail screen when a card is tapped. setRecords copies each group's
 * store name and id onto its orders and flags the first and last order of each group, so bind can
 * show a header and footer that make per-store sections inside one flat list. bind picks the
 * status text, date text and tag from the order's status, type and supplier, and the status text
 * it ends with decides the card background. openDetail repeats bind's type and supplier branches
 * to choose which activity to start, so the two must change together.
 */
package adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.checkout.NumberUtils;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.OrderDetailCardActivity;
import com.teltatro.alley.OrderEventListActivity;
import com.teltatro.alley.OrderGiftDetailActivity;
import com.teltatro.alley.OrderListAlleyDetailActivity;
import com.teltatro.alley.OrderListDetailActivity;
import com.teltatro.alley.OrderPrepayGiftDetailActivity;
import com.teltatro.alley.OrderStoreGiftActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.Order;
import com.teltatro.alley.data.OrderRecordList;

import java.util.ArrayList;

public class OrderRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final String TAG = ExpireMoneyAdapter.class.getSimpleName();
    private BaseActivity activity;
    /**
     * Holds the last list passed to setRecords; rows are read only from orders.
     */
    private ArrayList<OrderRecordList> records;

    /**
     * Flat list whose index is the adapter position of each row.
     */
    private ArrayList<Order> orders;

    public OrderRecordAdapter(FragmentActivity activity) {
        // The cast requires the host to be a BaseActivity; any other FragmentActivity throws
        // ClassCastException here.
        this.activity = (BaseActivity) activity;
        // Both lists start empty so getItemCount returns 0 until setRecords is called.
        records = new ArrayList<>();
        orders = new ArrayList<>();
    }

    /**
     * Changes the given Order objects in place. Example: groups of 2 and 1 orders give 3 rows; the
     * first group's orders get needHeader and needFooter respectively, while the single order of
     * the second group gets both, because its index 0 is also its last index. A group with no
     * orders adds no rows.
     */
    public void setRecords(ArrayList<OrderRecordList> records) {
        this.records = records;
        ArrayList<Order> result = new ArrayList<>();
        for(OrderRecordList e: records) {
            for (int i = 0 ; i < e.getOrders().size() ; i++ ) {
                e.getOrders().get(i).setStoreName(e.getStoreName());
                e.getOrders().get(i).setStoreId(e.getStoreId());
                if(i == 0) e.getOrders().get(i).needHeader = true;
                if(i == (e.getOrders().size()-1)) e.getOrders().get(i).needFooter = true;
            }
            result.addAll(e.getOrders());
        }
        this.orders = result;
        // The whole list is redrawn, since row count and header/footer flags may all have changed.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((OrderViewHolder)holder).bind();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout; viewType is not used.
        View v = LayoutInflater.from(activity).inflate(R.layout.order_record_item , parent, false);
        return new OrderRecordAdapter.OrderViewHolder(v);
    }

    private class OrderViewHolder extends RecyclerView.ViewHolder  {

        private View headerView;
        private View footerView;
        private TextView storeNameView;
        private TextView productNameView;
        private TextView expiredDateView;
        private TextView openHoursView;
        private TextView statusTextView;
        private ImageView giftIconView;
        private ImageView profitTagView;
        private View multiLayout;
        private TextView availableAmountView;
        private TextView totalAmountView;
        private View rippleLayout;
        private Order order;

        OrderViewHolder(@NonNull View itemView) {
            super(itemView);
            headerView = itemView.findViewById(R.id.header_view);
            footerView = itemView.findViewById(R.id.footer_view);
            storeNameView = itemView.findViewById(R.id.store_name);
            productNameView = itemView.findViewById(R.id.product_name);
            expiredDateView = itemView.findViewById(R.id.expired_date);
            openHoursView = itemView.findViewById(R.id.open_hours);
            giftIconView = itemView.findViewById(R.id.gift_icon);
            profitTagView = itemView.findViewById(R.id.profit_tag_image);
            multiLayout = itemView.findViewById(R.id.multi_layout);
            availableAmountView = itemView.findViewById(R.id.available_amount);
            totalAmountView = itemView.findViewById(R.id.total_amount);
            statusTextView = itemView.findViewById(R.id.status_text);
            rippleLayout = itemView.findViewById(R.id.ripple_layout);

        }

        private void bind() {
            // Stores the row's order in the holder so onClick opens the order this card last
            // showed.
            order = orders.get(getAdapterPosition());

            headerView.setVisibility(order.needHeader ? View.VISIBLE : View.GONE);
            footerView.setVisibility(order.needFooter ? View.VISIBLE : View.GONE);

            storeNameView.setText(order.getStoreName());
            productNameView.setText(order.getProductName());

            // Only the exact string "1" counts as a gift; null or any other value hides the icon.
            boolean isGift = (order.getIsGift() != null && order.getIsGift().equals("1"));

            giftIconView.setVisibility(isGift ? View.VISIBLE : View.GONE);

            // The quantity block appears only when the parsed total is above 1, e.g. "3" shows
            // available and total counts, while "1" or null hides the block.
            if(order.getTotalQuantity() != null && NumberUtils.parseInt(order.getTotalQuantity()) > 1) {
                multiLayout.setVisibility(View.VISIBLE);
                availableAmountView.setText(order.getAvailableQuantity());
                totalAmountView.setText(order.getTotalQuantity());
            } else {
                multiLayout.setVisibility(View.GONE);
            }

            // Different start and end dates are shown as "start ~ end"; equal dates show the end
            // date alone.
            if(!order.getOrderStartDate().equals(order.getOrderEndDate())) {
                String dateString = order.getOrderStartDate()+" ~ "+order.getOrderEndDate();
                expiredDateView.setText(dateString);
            } else {
                expiredDateView.setText(order.getOrderEndDate());
            }

            openHoursView.setText(order.getProductTime());

            // Default text, set on every bind because holders are recycled; the switch below
            // replaces it only for the listed statuses, and any other status keeps it.
            statusTextView.setText("可使用");

            switch (order.getOrderStatus()) {
                case "2": {
                    // For status "2", an isObject of "1" picks the first label, anything else the
                    // second.
                    statusTextView.setText("1".equals(order.getIsObject()) ? "已購買" : "已兌換");
                    break;
                }
                case "3": {
                    statusTextView.setText("已轉返利金");
                    break;
                }
                case "5": {
                    statusTextView.setText("取消付款");
                    break;
                }
                case "18": {
                    statusTextView.setText("已取消");
                    break;
                }
                case "19": {
                    statusTextView.setText("取消中");
                    break;
                }
                case "21":
                case "22": {
                    statusTextView.setText("已贈送");
                    break;
                }
            }

            // Hidden by default for the same recycling reason; only the last supplier branch below
            // shows it.
            profitTagView.setVisibility(View.GONE);

            // Orders whose type is not "NN" are refined by supplier, in this order: coupon with
            // displayType "2", any other coupon, storeGift, gift, prepayGift, then everything
            // else.
            if(!"NN".equals(order.getType())) {
                if("coupon".equals(order.getSupplier()) && "2".equals(order.getDisplayType())) {
                    // For coupons, status "2" puts back the default text in place of the switch's
                    // label; otherwise an expired coupon shows the expired label, and a coupon
                    // that is neither keeps the switch's text.
                    if (order.getOrderStatus().equals("2")) {
                        statusTextView.setText("可使用");
                    } else if (order.isExpired()) {
                        statusTextView.setText("已過期");
                    }
                }  else if("coupon".equals(order.getSupplier())) {
                    if (order.getOrderStatus().equals("2")) {
                        statusTextView.setText("可使用");
                    } else if (order.isExpired()) {
                        statusTextView.setText("已過期");
                    }
                }  else if ("storeGift".equals(order.getSupplier())) {
                    // store gifts keep the status text set above
                } else if("gift".equals(order.getSupplier())) {
                    // Gift and prepayGift rows prefix the product name with a fixed tag.
                    productNameView.setText("【加碼送】"+order.getProductName());
                } else if("prepayGift".equals(order.getSupplier())) {
                    productNameView.setText("【加碼送】"+order.getProductName());
                }
                else {
                    // The red icon is used when profitId is "0" or the type is "NP"; all other
                    // rows get the green icon.
                    profitTagView.setVisibility(View.VISIBLE);
                    profitTagView.setImageResource(
                            order.getProfitId().equals("0") || "NP".equals(order.getType())
                                    ? R.drawable.ic_coupon_red
                                    : R.drawable.ic_coupon_green
                    );
                }
            } else {
                // Type "NN" rows show their redeem date and time in place of the order dates and
                // product hours.
                if(order.getOrderStatus().equals("2")) {
                    statusTextView.setText("已付款");
                }

                expiredDateView.setText(order.getRedeemDate());
                // The redeem time is inserted into a format string taken from the app's resources.
                openHoursView.setText(String.format(activity.getString(R.string.text_alley_pay_redeem_time_format), order.getRedeemTime()));
            }

            // The background depends on the text actually displayed: only rows that end with the
            // default status text get the white pressable background, so changing any label above
            // changes which rows look active.
            rippleLayout.setBackground(activity.getResources().getDrawable(statusTextView.getText().equals("可使用") ? R.drawable.bg_press_white_radius_5 : R.drawable.bg_gray243_radius_5));
            // Set again on each bind so the recycled view points at this holder's current order.
            itemView.setOnClickListener(this::onClick);
        }

        private void onClick(View v) {
            openDetail(order);
        }

    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Each time a row is attached, the host's waiting view is hidden if it exists and is not
        // already gone; after the first hide this does nothing.
        super.onViewAttachedToWindow(holder);
        // dismiss loading view
        View loadingView = activity.findViewById(R.id.waiting_view);
        if(loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
        }
    }


    /**
     * Chooses the destination with the same type and supplier checks as bind; type "NN" is checked
     * first and wins over any supplier.
     */
    private void openDetail(Order order) {
        if("NN".equals(order.getType())) {
            Intent orderDetail = new Intent(activity, OrderListAlleyDetailActivity.class);
            orderDetail.putExtra("order_id", order.getProductOrderId());
            // Detail screens for "NN" orders are started for a result with request code 14, while
            // the storeGift, gift, prepayGift and default branches use 5.
            activity.startActivityForResult(orderDetail, 14);
        } else {
            if("coupon".equals(order.getSupplier()) && "2".equals(order.getDisplayType())) {
                // Coupon cards open only when the order status is "2"; for other statuses the tap
                // does nothing.
                if(!order.getOrderStatus().equals("2")) {
                    return;
                }
                Intent orderDetail = new Intent(activity, OrderDetailCardActivity.class);
                orderDetail.putExtra("order_id", order.getProductOrderId());
                // Both coupon branches start their screen without asking for a result.
                activity.startActivity(orderDetail);
            } else if("coupon".equals(order.getSupplier())) {
                if(!order.getOrderStatus().equals("2")) {
                    return;
                }
                Intent orderDetail = new Intent(activity, OrderEventListActivity.class);
                // Coupon lists are opened by event group id, not by order id.
                orderDetail.putExtra("extra_group_id", order.getEventGroupId());
                activity.startActivity(orderDetail);
            }  else if ("storeGift".equals(order.getSupplier())) {
                Intent orderDetail = new Intent(activity, OrderStoreGiftActivity.class);
                orderDetail.putExtra("order_id", order.getProductOrderId());
                activity.startActivityForResult(orderDetail, 5);
            } else if("gift".equals(order.getSupplier())) {
                Intent orderDetail = new Intent(activity, OrderGiftDetailActivity.class);
                orderDetail.putExtra("order_id", order.getProductOrderId());
                activity.startActivityForResult(orderDetail, 5);
            } else if("prepayGift".equals(order.getSupplier())) {
                Intent orderDetail = new Intent(activity, OrderPrepayGiftDetailActivity.class);
                // Prepay gifts pass the prepay order id under the same extra key that the other
                // branches use for the product order id.
                orderDetail.putExtra("order_id", order.getPrepayOrderId());
                activity.startActivityForResult(orderDetail, 5);
            } else {
                Intent orderDetail = new Intent(activity, OrderListDetailActivity.class);
                orderDetail.putExtra("order_id", order.getProductOrderId());
                activity.startActivityForResult(orderDetail, 5);
            }
        }
    }


}
