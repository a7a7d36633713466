/*
 * Shows coupons in a RecyclerView and lets the user pick at most one of them, dimming any coupon
 * whose parsed getPriceMatch value is above the order total. setCoupons replaces the list, total
 * and selection together and redraws every row. Each row's bind reads those shared adapter fields
 * by adapter position. A tap on an eligible row toggles the shared selectedPosition, which
 * getSelectedPosition reports, and redraws all rows so only one checkmark shows. The
 * remaining-time label is computed from the coupon's end-use timestamp at bind time.
 */
package adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.R;
import com.teltatro.alley.data.Coupon;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.checkout.NumberUtils;

public class CouponAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set in onCreateViewHolder and used by the holders for string lookups, so it is always filled
     * before any bind runs.
     */
    private Context context;
    private ArrayList<Coupon> coupons;
    /**
     * Adapter index of the chosen coupon. It becomes -1 when the user taps the selected row again.
     * An index with no matching row simply leaves every row unselected.
     */
    private int selectedPosition;
    /**
     * Order total that each coupon's parsed getPriceMatch value is compared against, to decide
     * whether the coupon can be chosen.
     */
    private int totalAmount;

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show up after the
     * next notify. All three values are swapped before the single full redraw, so rows never bind
     * against a mix of old and new state.
     */
    public void setCoupons(ArrayList<Coupon> coupons, int totalAmount, int selectedPosition) {
        this.coupons = coupons;
        this.totalAmount = totalAmount;
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so nothing binds before setCoupons is first called.
        return (coupons == null) ? 0 : coupons.size();
    }

    /**
     * The position argument is ignored; the holder reads its own adapter position when binding.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CouponViewHolder) holder).bindCoupon();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.coupon_dialog_item, parent, false);
        RecyclerView.ViewHolder viewHolder = new CouponViewHolder(itemView);
        return viewHolder;
    }

    private class CouponViewHolder extends RecyclerView.ViewHolder {

        ConstraintLayout couponLayout;
        LinearLayout transparentLayout;
        Coupon coupon;
        TextView discountText;
        TextView remainTimeText;
        ImageView stampImage;
        TextView couponNameText;
        TextView priceMatchText;
        TextView useTimeText;
        ImageView redImage;
        ImageView greenImage;
        ImageView selectIcon;
        /**
         * Captured once from the inflated layout, so a recycled row that was turned red can be
         * restored to its original colours.
         */
        ColorStateList defaultRemainTimeColors;

        public CouponViewHolder(View itemView) {
            super(itemView);


            couponLayout = itemView.findViewById(R.id.coupon_layout);
            transparentLayout = itemView.findViewById(R.id.coupon_transparent_layout);
            discountText = itemView.findViewById(R.id.coupon_discount);
            remainTimeText = itemView.findViewById(R.id.coupon_remain_time);
            stampImage = itemView.findViewById(R.id.coupon_stamp);
            couponNameText = itemView.findViewById(R.id.coupon_name);
            priceMatchText = itemView.findViewById(R.id.coupon_price_match);
            useTimeText = itemView.findViewById(R.id.coupon_use_time);
            redImage = itemView.findViewById(R.id.coupon_red);
            greenImage = itemView.findViewById(R.id.coupon_green);
            selectIcon = itemView.findViewById(R.id.coupon_select_icon);
            defaultRemainTimeColors = remainTimeText.getTextColors();
        }

        /**
         * Parses the end time as "yyyy-MM-dd HH:mm:ss", clamps past times to zero, and fills the
         * remain-time string with whole days and the leftover hours. Example: 50 hours left gives
         * day 2 and 50 % 24 = 2 hours. On a parse failure it returns an empty string and leaves
         * the text colour as the last binding set it.
         */
        private String formatRemainTime(String endUseTime) {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long day = 0;
            long hour = 0;
            //format Date
            Date endDate;
            Date nowDate = new Date();
            try {
                endDate = dateFormat.parse(endUseTime);
                long diffTime = endDate.getTime() - nowDate.getTime();
                // A negative difference (already expired) is clamped to zero, so an expired coupon
                // shows 0 days 0 hours and turns red.
                if (diffTime > 0) {
                    diffTime = endDate.getTime() - nowDate.getTime();
                } else {
                    diffTime = 0;
                }
                day = TimeUnit.MILLISECONDS.toDays(diffTime);
                // toHours returns total hours, not hours within the day, which is why the format
                // call reduces it modulo 24.
                hour = TimeUnit.MILLISECONDS.toHours(diffTime);
                // Anything under one full day, including expired coupons, is shown in red. Longer
                // durations restore the saved default colours.
                if (day == 0) {
                    remainTimeText.setTextColor(Color.rgb(254, 3, 3));
                } else {
                    remainTimeText.setTextColor(defaultRemainTimeColors);
                }
                return String.format(context.getString(R.string.text_coupon_remain_time), day, hour % 24);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return "";
        }

        public void bindCoupon() {
            coupon = coupons.get(getAdapterPosition());
            selectIcon.setImageResource((selectedPosition == getAdapterPosition()) ? R.drawable.btn_coupon_selected : R.drawable.btn_coupon_unselect);

            int discountInt = NumberUtils.parseInt(coupon.getPriceMatch());
            // A coupon is ineligible when its parsed price-match value exceeds totalAmount. For
            // example, 500 against a total of 300 gives alpha 0.2, a visible stamp and a hidden
            // select icon. Every branch sets all three views, so recycled rows never keep stale
            // states.
            if (discountInt > totalAmount) {
                transparentLayout.setAlpha(0.2f);
                stampImage.setVisibility(View.VISIBLE);
                selectIcon.setVisibility(View.INVISIBLE);
            } else {
                transparentLayout.setAlpha(1.0f);
                stampImage.setVisibility(View.INVISIBLE);
                selectIcon.setVisibility(View.VISIBLE);
            }

            couponLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ineligible rows are recognised by the select icon hidden during bind, so
                    // their taps are ignored here.
                    if (selectIcon.getVisibility() == View.INVISIBLE) {
                        return;
                    }
                    // Tapping the selected row clears the selection to -1. Tapping another row
                    // moves the selection to it.
                    if (getAdapterPosition() == selectedPosition) {
                        selectedPosition = -1;
                    } else {
                        selectedPosition = getAdapterPosition();
                    }
                    // A full redraw is needed because the previously selected row must lose its
                    // checkmark as well.
                    notifyDataSetChanged();
                }
            });
            // Holds the parsed getDiscount value, despite the variable's name.
            int priceMatch = NumberUtils.parseInt(coupon.getDiscount());

            // When a "product" coupon's discount equals the whole total, the two "all" strings are
            // shown. Otherwise the raw discount and price-match strings are formatted into the
            // remain templates, with the discount text rendered as HTML.
            if (totalAmount == priceMatch && coupon.getType().equals("product")) {
                discountText.setText(context.getString(R.string.text_coupon_discount_all));
                priceMatchText.setText(context.getString(R.string.text_coupon_price_match_all));
            } else {
                discountText.setText(Html.fromHtml(String.format(context.getString(R.string.text_coupon_discount_remain), coupon.getDiscount())));
                priceMatchText.setText(String.format(context.getString(R.string.text_coupon_price_match_remain), coupon.getPriceMatch(), coupon.getDiscount()));
            }
            String remainTime = formatRemainTime(coupon.getEndUseTime());
            remainTimeText.setText(remainTime);
            couponNameText.setText(coupon.getName());
            useTimeText.setText(coupon.getUseTimeDuration());
            String type = coupon.getType();
            // Only "product" and "profit" change the coloured images. Any other type leaves both
            // images as a recycled row last had them.
            switch (type) {
                case "product":
                    greenImage.setVisibility(View.GONE);
                    redImage.setVisibility(View.VISIBLE);
                    break;
                case "profit":
                    redImage.setVisibility(View.GONE);
                    greenImage.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
