/*
 * Shows a list of coupons, each row with the coupon name, its trimmed info text and a redeem
 * button styled by whether the coupon has expired. Rows appear only after setCoupons supplies a
 * list; before that the item count is zero. Tapping the button logs two analytics events and opens
 * QRCodeRedeemActivity for a result, passing the redeem type, the coupon name and the coupon
 * itself, so the outcome returns to the hosting activity with request code 26.
 */
package adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import analytics.EventTracker;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.QRCodeRedeemActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.Coupon;

import java.util.ArrayList;

public class CouponAdapter4 extends RecyclerView.Adapter {

    private BaseActivity activity;
    /**
     * Null until setCoupons is called; the adapter keeps the caller's list itself, so later
     * changes to that list need another setCoupons or notify call to show.
     */
    private ArrayList<Coupon> coupons;

    public CouponAdapter4(BaseActivity activity) {
        this.activity = activity;
    }

    public void setCoupons(ArrayList<Coupon> coupons) {
        this.coupons = coupons;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        // A null or empty list yields zero rows, so RecyclerView never calls bindData while
        // coupons is null.
        if (coupons == null || coupons.size() == 0) {

            return 0;
        }
        return coupons.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder only ever creates CouponViewHolder; the bind
        // position is ignored since bindData reads its own adapter position.
        CouponViewHolder viewHolder = (CouponViewHolder) holder;
        viewHolder.bindData();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {

        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_detail_card_item, viewGroup, false);
        CouponViewHolder viewHolder = new CouponViewHolder(view);

        return viewHolder;
    }

    private class CouponViewHolder extends RecyclerView.ViewHolder {

        View itemView;
        TextView titleText, subtitleText;
        Button redeemButton;

        CouponViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            titleText = itemView.findViewById(R.id.title);
            subtitleText = itemView.findViewById(R.id.product_subtitle);
            redeemButton = itemView.findViewById(R.id.coupon_detail_button);
        }

        private void bindData() {

            // The coupon is captured in a final local so the click listener, replaced on every
            // bind, redeems the coupon this recycled row currently shows.
            final Coupon coupon = coupons.get(getAdapterPosition());
            redeemButton.setOnClickListener(view -> onRedeemClick(coupon,view));
            titleText.setText(coupon.getName());
            // getInfo must not return null here, because trim is called on it directly.
            subtitleText.setText(coupon.getInfo().trim());

            // Both branches set background and text, since a recycled holder keeps the styling of
            // the coupon it showed before; expired rows still keep their click listener.
            if (coupon.isExpired()) {

                redeemButton.setBackgroundResource(R.drawable.bg_light_yellow_radius_5);
                redeemButton.setText(activity.getString(R.string.btn_order_expired));
            } else {

                redeemButton.setBackgroundResource(R.drawable.bg_squash_radius_5);
                redeemButton.setText(activity.getString(R.string.function_redeem));
            }
        }

        private void onRedeemClick(Coupon coupon, View v) {
            EventTracker.logSelectContentType("寄券內容_立即兌換");
            EventTracker.logScanQrCode("寄券掃描");
            Intent intent = new Intent(activity, QRCodeRedeemActivity.class);
            // QRCodeRedeemActivity reads these extras by key, and the coupon itself goes in a
            // Bundle as a Serializable under "current_coupon".
            intent.putExtra("redeem_type", 4);
            intent.putExtra("title", coupon.getName());

            Bundle bundle = new Bundle();
            bundle.putSerializable("current_coupon", coupon);
            intent.putExtras(bundle);

            activity.startActivityForResult(intent, 26);
        }
    }
}
