/*
 * Lists event coupons, each row showing store name, coupon name, an image loaded through Glide,
 * the time left until the coupon's end-use time, and a button styled as used, expired or
 * redeemable. A tap on either the row or the button opens OrderEventDetailActivity for a result
 * with request code 25, passing the activity title, the product id given at construction and the
 * coupon. The remaining time is computed from the device clock at bind time and also recolors its
 * text, so it refreshes only when a row is rebound.
 */
package adapter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.OrderEventDetailActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.Coupon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class EventCouponAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private BaseActivity activity;
    private ArrayList<Coupon> coupons;
    /**
     * Fixed at construction and passed unchanged to every detail screen this adapter opens.
     */
    private String productId;

    public EventCouponAdapter(BaseActivity activity, String productId) {
        this.activity = activity;
        this.productId = productId;
    }

    public void setCoupons(ArrayList<Coupon> coupons) {
        this.coupons = coupons;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        // A null or empty list yields zero rows, so bindData never runs against a null list.
        if (coupons == null || coupons.size() == 0) {

            return 0;
        }
        return coupons.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        EventCouponViewHolder viewHolder = (EventCouponViewHolder) holder;
        viewHolder.bindData();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.event_coupon_item, viewGroup, false);
        EventCouponViewHolder viewHolder = new EventCouponViewHolder(view);

        return viewHolder;
    }

    private class EventCouponViewHolder extends RecyclerView.ViewHolder {

        View itemView, maskView;
        TextView storeNameText, couponNameText;

        ImageView couponImage;
        Button detailButton;
        TextView remainTimeText;
        private EventCouponViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            storeNameText = itemView.findViewById(R.id.store_name);
            couponNameText = itemView.findViewById(R.id.coupon_name);
            remainTimeText = itemView.findViewById(R.id.coupon_remain_time);
            maskView = itemView.findViewById(R.id.mask_view);
            couponImage = itemView.findViewById(R.id.coupon_list_image);
            detailButton = itemView.findViewById(R.id.coupon_detail_button);
        }

        private void bindData() {

            // Captured as final so the detail listener, rebuilt on each bind, sends the coupon
            // this recycled row currently shows.
            final Coupon coupon = coupons.get(getAdapterPosition());
            detailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(activity, OrderEventDetailActivity.class);
                    intent.putExtra("extra_title", activity.getTitle());
                    intent.putExtra("product_id", productId);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("extra_current_coupon", coupon);
                    intent.putExtras(bundle);

                    activity.startActivityForResult(intent, 25);
                }
            });

            // A row tap replays the button's listener through callOnClick, so both routes build
            // the same intent; both listeners are set in this one bind, so the button's listener
            // always matches the current coupon.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    detailButton.callOnClick();
                }
            });

            // formatRemainTime also recolors remainTimeText as a side effect, so the color is
            // recalculated on every bind.
            remainTimeText.setText(formatRemainTime(remainTimeText, coupon.getEndUseTime()));

            couponNameText.setText(coupon.getName());
            storeNameText.setText(coupon.getStoreName());
            // Glide ties the request to the activity's lifecycle and shows the gift background
            // while loading and again if the load fails.
            Glide.with(activity)
                    .load(coupon.getListImage())
                    .placeholder(R.drawable.order_gift_background)
                    .error(R.drawable.order_gift_background)
                    .into(couponImage);

            // A redeemed coupon wins over an expired one, and only the redeemed case shows the
            // mask; every branch sets the mask visibility because holders are recycled.
            if (coupon.getRedeemTime() != null) {

                maskView.setVisibility(View.VISIBLE);
                detailButton.setBackgroundResource(R.drawable.bg_gray155_radius_5);
                detailButton.setText(activity.getString(R.string.btn_order_used));

            } else if (coupon.isExpired()) {
                maskView.setVisibility(View.GONE);
                detailButton.setBackgroundResource(R.drawable.bg_light_yellow_radius_5);
                detailButton.setText(activity.getString(R.string.btn_order_expired));
            }
            else {

                maskView.setVisibility(View.GONE);
                detailButton.setBackgroundResource(R.drawable.bg_squash_radius_5);
                detailButton.setText(activity.getString(R.string.text_order_redeem_now));
            }
        }

        /**
         * Parses endTime as "yyyy-MM-dd HH:mm:ss" in the device's default time zone; on a parse
         * failure it returns an empty string and leaves the text color unchanged.
         */
        private String formatRemainTime(TextView view, String endTime) {

            long remainTime = 0;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                Date endDate = simpleDateFormat.parse(endTime);
                Date currentDate = new Date();

                // If the end time is now or already past, remainTime stays 0, so the text shows
                // zero days and zero hours.
                if (endDate.getTime() - currentDate.getTime() > 0) {
                    remainTime = endDate.getTime() - currentDate.getTime();
                }

            } catch (ParseException e) {
                e.printStackTrace();
                return "";
            }



            // Minutes are dropped: 106,200,000 ms (1 day 5 h 30 min) gives toDays 1 and toHours
            // 29, and 29 % 24 is 5, so the text shows 1 day 5 hours.
            long day = TimeUnit.MILLISECONDS.toDays(remainTime);
            long hour = TimeUnit.MILLISECONDS.toHours(remainTime) % 24;

            // Less than one full day left, including already ended, turns the text red; otherwise
            // it is orange.
            if (day == 0) {

                view.setTextColor(Color.rgb(254, 3, 3));
            } else {

                view.setTextColor(Color.rgb(247, 115, 14));
            }

            // The string resource must take two integer arguments in the order days, then hours.
            return String.format(activity.getString(R.string.text_coupon_remain_time), day, hour);
        }
    }
}
