/*
 * Shows a list of coupons, each row giving its discount, price threshold, name, use period and
 * remaining time, and faded and stamped when the coupon is expired or used. setCoupons supplies
 * the list. bind fills a recycled row from the coupon at the holder's position and attaches a
 * click listener. That listener builds a full-width detail dialog from the same coupon, which can
 * offer a jump to the product, store or filtered list the coupon applies to. formatRemainTime
 * serves both the row and the dialog, turning the end-of-use time into days and hours and
 * colouring the text.
 */
package adapter;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.ProductDetailActivity;
import com.teltatro.alley.ProductFilterListActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.StoreDetailActivity;
import com.teltatro.alley.data.Coupon;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class CouponAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private BaseActivity activity;
    /**
     * Stays null until setCoupons is called, and getItemCount reports zero rows while it is null.
     */
    private ArrayList<Coupon> coupons;

    public CouponAdapter(BaseActivity activity) {
        this.activity = activity;
    }

    public void setCoupons(ArrayList<Coupon> coupons) {
        this.coupons = coupons;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return coupons == null || coupons.size() == 0 ? 0 : coupons.size();

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CouponViewHolder) holder).bind();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.coupon_list_item, parent, false);
        return new CouponViewHolder(view);
    }

    private class CouponViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout couponLayout;
        LinearLayout transparentLayout;
        TextView discount;
        TextView remainTime;
        ImageView stamp;
        TextView name;
        TextView priceMatch;
        TextView useTime;
        ImageView redBar;
        ImageView greenBar;
        /**
         * Coupon last bound to this holder. The click listener reads this field at tap time, so a
         * recycled row opens the coupon it now shows, not the one it was first bound to.
         */
        Coupon coupon;

        CouponViewHolder(View itemView) {
            super(itemView);
            couponLayout = itemView.findViewById(R.id.coupon_layout);
            transparentLayout = itemView.findViewById(R.id.coupon_transparent_layout);
            discount = itemView.findViewById(R.id.coupon_discount);
            remainTime = itemView.findViewById(R.id.coupon_remain_time);
            stamp = itemView.findViewById(R.id.coupon_stamp);
            name = itemView.findViewById(R.id.coupon_name);
            priceMatch = itemView.findViewById(R.id.coupon_price_match);
            useTime = itemView.findViewById(R.id.coupon_use_time);
            redBar = itemView.findViewById(R.id.coupon_red);
            greenBar = itemView.findViewById(R.id.coupon_green);

        }

        private void bind() {
            // The position comes from the holder rather than the onBindViewHolder argument, and
            // the coupon is stored on the holder for the listener below.
            coupon = coupons.get(getAdapterPosition());
            couponLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail layout is inflated fresh with no parent on every click, so each
                    // tap builds and fills a new dialog view.
                    View view = LayoutInflater.from(activity).inflate(R.layout.coupon_detail_layout, null, false);
                    // A sale price equal to the discount means the coupon covers the whole price,
                    // so fixed texts replace the formatted amount and threshold. A null sale price
                    // always takes the formatted branch.
                    if (coupon.getSalePrice() != null && coupon.getSalePrice().equals(coupon.getDiscount())) {
                        ((TextView) view.findViewById(R.id.coupon_detail_discount)).setText(activity.getString(R.string.text_coupon_discount_all));
                        ((TextView) view.findViewById(R.id.coupon_detail_price_match)).setText(activity.getString(R.string.text_coupon_price_match_all));
                    } else {
                        ((TextView) view.findViewById(R.id.coupon_detail_discount)).setText(Html.fromHtml(String.format(activity.getString(R.string.text_coupon_discount_remain), coupon.getDiscount())));
                        ((TextView) view.findViewById(R.id.coupon_detail_price_match)).setText(String.format(activity.getString(R.string.text_coupon_price_match_remain), coupon.getPriceMatch(), coupon.getDiscount()));
                    }

                    ((TextView) view.findViewById(R.id.coupon_detail_remain_time)).setText(formatRemainTime((TextView) view.findViewById(R.id.coupon_detail_remain_time), coupon.getEndUseTime()));
                    ((TextView) view.findViewById(R.id.coupon_detail_name)).setText(coupon.getName());
                    ((TextView) view.findViewById(R.id.coupon_detail_use_time)).setText(coupon.getUseTimeDuration());
                    ((TextView) view.findViewById(R.id.coupon_category)).setText(Html.fromHtml(String.format(activity.getString(R.string.text_coupon_category), coupon.getCategoryName())));

                    ((TextView) view.findViewById(R.id.product_detail_coupon_info)).setText(Html.fromHtml(String.format(activity.getString(R.string.text_coupon_info), coupon.getInfo())));

                    // The type sets the coloured bars the same way as the list row. Profit hides
                    // the red bar, product hides the green bar, and all, like any other value,
                    // keeps both shown.
                    switch (coupon.getType()) {
                        case "profit":
                            (view.findViewById(R.id.coupon_detail_red)).setVisibility(View.GONE);
                            break;

                        case "all":
                            break;

                        case "product":
                            (view.findViewById(R.id.coupon_detail_green)).setVisibility(View.GONE);
                            break;
                    }

                    final AlertDialog dialog = new android.app.AlertDialog.Builder(activity)
                            .setView(view)
                            .create();
                    dialog.show();

                    // After show(), the window's current attributes are copied and only the width
                    // is changed, so the dialog fills the screen's width.
                    WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
                    lWindowParams.copyFrom(Objects.requireNonNull(dialog.getWindow()).getAttributes());
                    lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    dialog.getWindow().setAttributes(lWindowParams);

                    view.findViewById(R.id.coupon_close_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });


                    // Remaining time is hidden for an expired or used coupon, matching the list
                    // row.
                    if (coupon.isExpired() || coupon.getOrderCode() != null) {
                        view.findViewById(R.id.coupon_detail_remain_time).setVisibility(View.GONE);
                    }

                    // The shortcut to where the coupon applies is offered only when the category
                    // names a specific target (not all) and the coupon is still usable, meaning
                    // not expired and with no order code.
                    if (!coupon.getCategory().equals("all") && !coupon.isExpired() && coupon.getOrderCode() == null) {
                        view.findViewById(R.id.coupon_transfer_layout).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.coupon_transfer_layout).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = null;
                                String extra = "";
                                // The category picks the screen to open and the extra key under
                                // which getCategoryValue is passed. Category targets also get the
                                // category name as a title. Any other category returns without
                                // starting anything.
                                if (coupon.getCategory().equals("product")) {
                                    intent = new Intent(activity, ProductDetailActivity.class);
                                    extra = "extra_product_id";
                                } else if (coupon.getCategory().equals("store")) {
                                    intent = new Intent(activity, StoreDetailActivity.class);
                                    extra = "extra_is_store_id";
                                } else if (coupon.getCategory().equals("category")) {
                                    intent = new Intent(activity, ProductFilterListActivity.class);
                                    intent.putExtra("extra_title", coupon.getCategoryName());
                                    extra = "extra_filter_id";
                                } else {
                                    return;
                                }

                                intent.putExtra(extra, coupon.getCategoryValue());
                                activity.startActivity(intent);
                            }
                        });
                    }
                }
            });

            // Same rule as in the dialog: a discount equal to the sale price shows the fixed all
            // texts.
            if (coupon.getSalePrice() != null && coupon.getSalePrice().equals(coupon.getDiscount())) {
                discount.setText(activity.getString(R.string.text_coupon_discount_all));
                priceMatch.setText(activity.getString(R.string.text_coupon_price_match_all));
            } else {
                discount.setText(Html.fromHtml(String.format(activity.getString(R.string.text_coupon_discount_remain), coupon.getDiscount())));
                priceMatch.setText(String.format(activity.getString(R.string.text_coupon_price_match_remain), coupon.getPriceMatch(), coupon.getDiscount()));
            }

            // Each branch sets alpha, stamp and remaining-time visibility explicitly, because the
            // holder may last have shown a coupon in another state. Usable coupons set the stamp
            // to INVISIBLE, not GONE, so it keeps its space in the layout.
            if (coupon.isExpired()) {
                transparentLayout.setAlpha(0.2f);
                stamp.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_round_expired));
                stamp.setVisibility(View.VISIBLE);
                remainTime.setVisibility(View.GONE);
            } else {
                if (coupon.getOrderCode() == null) {
                    transparentLayout.setAlpha(1.0f);
                    stamp.setVisibility(View.INVISIBLE);
                    remainTime.setVisibility(View.VISIBLE);
                } else {
                    transparentLayout.setAlpha(0.2f);
                    stamp.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_round_used));
                    stamp.setVisibility(View.VISIBLE);
                    remainTime.setVisibility(View.GONE);
                }
            }

            // The text is filled even when the view is hidden, and the call also sets its colour.
            remainTime.setText(formatRemainTime(remainTime, coupon.getEndUseTime()));
            name.setText(coupon.getName());
            useTime.setText(coupon.getUseTimeDuration());
            // Both bars are set on every bind, not only hidden, since an earlier coupon may have
            // hidden one of them in this recycled row.
            greenBar.setVisibility(("product".equals(coupon.getType())) ? View.GONE : View.VISIBLE);
            redBar.setVisibility(("profit".equals(coupon.getType())) ? View.GONE : View.VISIBLE);
        }


        /**
         * Parses an end time in yyyy-MM-dd HH:mm:ss form, colours the given view and returns the
         * remaining days and leftover hours through a string resource. A ParseException is printed
         * and yields an empty string, with the colour left unchanged.
         */
        private String formatRemainTime(TextView remainTime, String expiredDate) {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date expired = format.parse(expiredDate);
                Date now = new Date();
                long diff = 0;
                // A past end time leaves diff at zero, giving 0 days and 0 hours rather than
                // negative values.
                if (expired.getTime() - now.getTime() > 0) {
                    diff = expired.getTime() - now.getTime();
                }

                // Both conversions truncate. With 50 hours 40 minutes left, days is 2 and hours is
                // 50, shown as 2 days and 50 % 24 = 2 hours.
                long days = TimeUnit.MILLISECONDS.toDays(diff);
                long hours = TimeUnit.MILLISECONDS.toHours(diff);
                // Highlight coupons expiring within a day
                if (days == 0) {
                    remainTime.setTextColor(Color.rgb(254, 3, 3));
                } else {
                    remainTime.setTextColor(Color.rgb(111, 110, 110));
                }
                return String.format(activity.getString(R.string.text_coupon_remain_time), days, hours % 24);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return "";
        }
    }

}
