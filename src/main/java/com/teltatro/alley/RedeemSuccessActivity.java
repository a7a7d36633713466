/*
 * Shows a redeem-success summary built from intent extras. onCreate reads the extras into fields,
 * then bindViews fills the product, date, time, store and quantity views, wires the two buttons
 * and starts a looping success animation. The back button's label and action depend on whether the
 * order has quantity left.
 */
package com.teltatro.alley;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.teltatro.alley.data.Order;

import app.checkout.NumberUtils;

public class RedeemSuccessActivity extends BaseActivity {
    private final String TAG = RedeemSuccessActivity.class.getSimpleName();
    private Order order;
    private Context context;
    private String redeemDate;
    private String redeemTime;
    private String storeName;
    private String redeemNumber;

    /**
     * Without extras every field stays null, but bindViews reads the order, so the "current_order"
     * extra is required.
     */
    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            order = (Order) bundle.getParcelable("current_order");
            redeemDate = bundle.getString("order_redeem_date");
            redeemTime = bundle.getString("order_redeem_time");
            storeName = bundle.getString("order_redeem_store");
            redeemNumber = bundle.getString("redeem_number");
        }
    }

    private void bindViews() {
        ImageView productImageView = findViewById(R.id.product_image_view);
        TextView redeemDateTextView = findViewById(R.id.redeem_date);
        TextView redeemTimeTextView = findViewById(R.id.redeem_time);
        TextView storeNameTextView = findViewById(R.id.store_name);
        TextView productNameTextView = findViewById(R.id.product_name);
        TextView dateTextView = findViewById(R.id.date_small);
        TextView timeTextView = findViewById(R.id.time_small);
        TextView redeemStoreTextView = findViewById(R.id.redeem_store);
        TextView usedNumberTextView = findViewById(R.id.used_number);
        TextView remainNumberTextView = findViewById(R.id.remain_number);
        Button homeButton = findViewById(R.id.home_button);
        Button backButton = findViewById(R.id.back_button);
        LottieAnimationView animate = findViewById(R.id.status_animate_lottieAnimationView);
        ((RequestBuilder) Glide.with(context)
                .load(order.getOriginImage())
                .placeholder(R.drawable.products_noitems))
                .into(productImageView);
        redeemDateTextView.setText(redeemDate);
        redeemTimeTextView.setText(redeemTime);
        storeNameTextView.setText(order.getStoreName());
        productNameTextView.setText(order.getProductName());
        dateTextView.setText(redeemDate);
        timeTextView.setText(redeemTime);
        redeemStoreTextView.setText(storeName);
        usedNumberTextView.setText(redeemNumber);
        remainNumberTextView.setText(order.getAvailableQuantity());
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, NewMainActivity.class);
                // Brings an existing NewMainActivity to the front with function id 40, clearing
                // any activities above it.
                intent.putExtra("extra_function_id", 40);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        // The remaining quantity sets the back button: "2" parses above zero, so the button reads
        // continue and returns to the previous screen, while "0" reads buy more and opens
        // StoreDetailActivity for the order's store.
        boolean canContinue = NumberUtils.parseInt(order.getAvailableQuantity()) > 0;
        backButton.setText(canContinue ? R.string.btn_continue_redeem : R.string.btn_buy_more);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canContinue) {
                    onBackPressed();
                } else {
                    Intent intent = new Intent(context, com.teltatro.alley.StoreDetailActivity.class);
                    intent.putExtra("extra_is_store_id", order.getStoreId());
                    context.startActivity(intent);
                }
            }
        });

        playAnimation(animate);
    }

    /**
     * Size comes from dimension resources, except that at densityDpi 640 or higher a fixed 456 by
     * 489 pixel size is used. The view is then moved up 40 pixels and plays the
     * animate_exchanged.json animation in a loop.
     */
    private void playAnimation(LottieAnimationView animate) {
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int h = (int) getResources().getDimension(R.dimen.exchanged_animate_height);
        int w = (int) getResources().getDimension(R.dimen.exchanged_animate_width);

        if (displaymetrics.densityDpi >= 640) {
            h = 456;
            w = 489;
        }

        ViewGroup.LayoutParams adParams = animate.getLayoutParams();
        adParams.height = h;
        adParams.width = w;

        animate.setY(animate.getY() - 40);
        animate.setLayoutParams(adParams);
        animate.setAnimation("animate_exchanged.json");
        animate.loop(true);
        animate.playAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_redeem_success_activity);
        context = this;
        setToolbarTitle(R.string.text_order_finish_title);
        // The extras must be read before bindViews, which reads the resulting fields.
        readIntentExtras();
        bindViews();
    }
}
