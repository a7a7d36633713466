/*
 * Shows one store gift order and lets the user redeem it by scanning a QR code. onCreate binds the
 * views, then updateUi takes the order from the launch extras or, failing that, fetches it by id;
 * either way setProductData fills the text and checkOrderValidation picks the status panel from
 * the order status. A redeem starts QRCodeRedeemActivity with request code 6. Its result updates
 * the shared order, redraws the status and sets the redeemed flag, which makes finish hand the new
 * state back to the caller. A store product list is fetched alongside to fill a recommendation
 * list.
 */
package com.teltatro.alley;

import androidx.work.WorkManager;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.teltatro.alley.data.ListProduct;
import com.teltatro.alley.data.ListProductResponse;
import com.teltatro.alley.data.Order;
import com.teltatro.alley.data.OrderListResponse;

import analytics.Analytics;
import analytics.EventTracker;
import api.AlleyApi;
import app.callback.ResponseHandler;
import adapter.RecommendAdapter;
import util.JsonProductParser;
import util.Logger;
import json.JsonParser;
import json.StringJsonReader;

import java.util.ArrayList;
import java.util.Objects;

public class OrderStoreGiftActivity extends BaseActivity implements View.OnClickListener {
    private final String tag = OrderStoreGiftActivity.class.getSimpleName();
    private StoreGiftViews views;
    private BaseActivity context;

    /**
     * Shared by every method; it comes from the extras or the detail fetch, and redeem results
     * write into it. It stays null while a fetch is pending.
     */
    private Order order;
    /**
     * Read from the launch intent and used only when no parcelled order was passed.
     */
    private String orderId;
    /**
     * Set only by a redeem result for request code 6. When true, finish returns the order state to
     * the caller.
     */
    private boolean redeemed;

    private class StoreGiftViews {
        View a;
        TextView b, c;
        LottieAnimationView d;
        LinearLayout e;
        ImageView f;
        TextView g, h, i, j;
        View k;
        TextView l, m, n;
        View o, p, q;
        TextView r, s, t;
        View u;
        NestedScrollView w;
        View x;
        TextView y;
        View z, A;
        TextView v, B;
        RecyclerView C;

        /**
         * Must run after setContentView, because each lookup searches the activity's inflated
         * layout. Fields left unbound here, such as g's siblings outside the layout, would be
         * null.
         */
        private void bindViews() {
            a = findViewById(R.id.redeemInfo_panel);
            b = findViewById(R.id.redeem_date);
            c = findViewById(R.id.redeem_time);
            d = findViewById(R.id.status_animate_lottieAnimationView);
            e = findViewById(R.id.status_linearLayout);
            f = findViewById(R.id.status_cover);
            g = findViewById(R.id.status_desciption);
            h = findViewById(R.id.store_name);
            i = findViewById(R.id.product_name);
            j = findViewById(R.id.item_name);
            k = findViewById(R.id.second_info_layout);
            l = findViewById(R.id.store_name2);
            m = findViewById(R.id.product_name2);
            n = findViewById(R.id.item_name2);
            o = findViewById(R.id.redeem_button);
            p = findViewById(R.id.expired_date_layout);
            q = findViewById(R.id.product_time_layout);
            r = findViewById(R.id.expired_date);
            s = findViewById(R.id.product_time);
            t = findViewById(R.id.store_button);
            y = findViewById(R.id.order_code_text);
            w = findViewById(R.id.scroll_view);
            x = findViewById(R.id.progress_view);
            z = findViewById(R.id.redeem_layout);
            u = findViewById(R.id.use_rule_layout);
            v = findViewById(R.id.use_rule_title);
            // recommend
            A = findViewById(R.id.recommend_layout);
            B = findViewById(R.id.recommend_title);
            C = findViewById(R.id.recommend_recycler_view);
        }
    }

    private void recordRedeem(){
        // The counter and flag are only touched while app notifications are disabled. The count
        // defaults to 1, so from an empty store calls write 2, then 3. The third call sees 3, sets
        // pref_show_notification and resets the count to 1, so the flag is raised on every third
        // such redeem.
        if(!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            int count = preferences.getInt("pref_notification_count", 1);
            if (count < 3) {
                editor.putInt("pref_notification_count", count + 1);
            } else {
                editor.putBoolean("pref_show_notification", true);
                editor.putInt("pref_notification_count", 1);
            }
            editor.apply();
        }

        // This runs after the preference update whether notifications are enabled or not, so every
        // redeem drops the expiry reminder scheduled for its product order id.
        WorkManager.getInstance(context).cancelAllWorkByTag(order.getProductOrderId());
        onRedeemDone();
    }

    private void onRedeemDone(){
    }

    private void checkOrderValidation() {
        // Resets the status area to its default state before branching: the redeem layout z and
        // the cover f are hidden, e is shown and the scroll goes to the top. This way a redraw
        // after a redeem does not keep the previous branch's views.
        Logger.info(tag, "checkOrderValidation()");
        Logger.debug(tag, "expired Date:"+order.getOrderLimitDate()+" status:"+order.getOrderStatus());
        views.z.setVisibility(View.GONE);
        views.f.setVisibility(View.GONE);
        views.e.setVisibility(View.VISIBLE);
        views.w.scrollTo(0,0);
        views.y.setText(order.getOrderCode());

        // Comparing constant-first keeps a null status from throwing; a null status falls through
        // to the final else. Only this branch plays the animation and hides e.
        if ("2".equals(order.getOrderStatus())||"15".equals(order.getOrderStatus())) {
            playExchangedAnimation(views.d);
            views.e.setVisibility(View.GONE);
            views.f.setBackgroundResource(R.drawable.info_success);
            views.f.setVisibility(View.VISIBLE);
            views.g.setText(getString(R.string.order_returned));
            views.g.setTextColor(getResources().getColor(R.color.squash));
            views.b.setText(order.getRedeemDate());
            views.c.setText(order.getRedeemTime());
            views.a.setVisibility(View.VISIBLE);
            Logger.debug(tag, "Order's product has been used");
        }else if("3".equals(order.getOrderStatus())) {
            views.f.setBackgroundResource(R.drawable.info_overdue);
            views.f.setVisibility(View.VISIBLE);
            views.g.setText(getString(R.string.order_point_changed));
            views.g.setTextColor(getResources().getColor(R.color.lemonYellow));
            views.b.setText(order.getRedeemDate());
            views.c.setText(order.getRedeemTime());
            views.a.setVisibility(View.VISIBLE);
            findViewById(R.id.redeem_date_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.redeem_time_layout).setVisibility(View.INVISIBLE);
            Logger.debug(tag, "Order's product has been returned");
        }else if("18".equals(order.getOrderStatus())) {
            views.f.setBackgroundResource(R.drawable.info_times);
            views.f.setVisibility(View.VISIBLE);
            views.g.setText(getString(R.string.order_refund));
            views.g.setTextColor(getResources().getColor(android.R.color.white));
            views.b.setText(order.getRedeemDate());
            views.c.setText(order.getRedeemTime());
            views.a.setVisibility(View.VISIBLE);
            findViewById(R.id.redeem_date_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.redeem_time_layout).setVisibility(View.INVISIBLE);
            Logger.debug(tag, "Order's product has been returned");
        }else if("19".equals(order.getOrderStatus())) {
            views.f.setBackgroundResource(R.drawable.ic_canceling_white);
            views.f.setVisibility(View.VISIBLE);
            views.g.setText(getString(R.string.order_process));
            views.g.setTextColor(getResources().getColor(android.R.color.white));
            views.b.setText(order.getRedeemDate());
            views.c.setText(order.getRedeemTime());
            views.a.setVisibility(View.VISIBLE);
            findViewById(R.id.redeem_date_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.redeem_time_layout).setVisibility(View.INVISIBLE);
            Logger.debug(tag, "Order's product is returning");
        }else if("21".equals(order.getOrderStatus())||"22".equals(order.getOrderStatus())) {
            views.f.setBackgroundResource(R.drawable.ic_gift_only);
            views.f.setVisibility(View.VISIBLE);
            views.g.setText(getString(R.string.order_transfer));
            views.g.setTextColor(getResources().getColor(android.R.color.white));
            views.a.setVisibility(View.VISIBLE);
            findViewById(R.id.redeem_date_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.redeem_time_layout).setVisibility(View.INVISIBLE);
            Logger.debug(tag, "Order's product has been transferred");
        }else {
            views.z.setVisibility(View.VISIBLE);
            views.a.setVisibility(View.INVISIBLE);
        }

        // f is visible exactly when one of the listed status branches ran. In that case the expiry
        // and product time rows are dropped and the second info block k is shown instead.
        if(views.f.getVisibility() == View.VISIBLE){
            views.p.setVisibility(View.GONE);
            views.q.setVisibility(View.GONE);
            views.k.setVisibility(View.VISIBLE);
        }


    }

    // Launch for return result
    @Override
    public void finish() {
        // Without a redeem no result is set, so the caller receives the default cancelled result.
        if(redeemed) {
            Intent intent = new Intent();
            intent.putExtra("order_id", order.getProductOrderId());
            intent.putExtra("order_status", order.getOrderStatus());
            intent.putExtra("order_redeem_date", order.getRedeemDate());
            intent.putExtra("order_redeem_time", order.getRedeemTime());
            intent.putExtra("order_lottery_money", order.getMoney());
            intent.putExtra("order_lottery_status", order.getStatus());
            setResult(RESULT_OK, intent);
        }
        super.finish();
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The redeem event is logged for any OK result. The order is updated only for request code
        // 6, the code passed when the QR screen is started.
        if(resultCode == RESULT_OK){
            EventTracker.logRedeemProduct(order);
            if(requestCode == 6){
                redeemed = true;
                Bundle bundle = data.getExtras();
                if(bundle!=null){
                    order.setOrderStatus(bundle.getString("order_status"));
                    order.setRedeemDate(bundle.getString("order_redeem_date"));
                    order.setRedeemTime(bundle.getString("order_redeem_time"));
                    order.setMoney(bundle.getString("order_lottery_money"));
                    order.setStatus(bundle.getString("order_lottery_status"));
                    order.setAvailableQuantity(bundle.getString("order_available_quantity"));
                    // The order must be updated before the redraw, and the redraw runs before
                    // recordRedeem so the status panel reflects the new state.
                    checkOrderValidation();
                    recordRedeem();
                }
            }
        }
    }

    @Override
    public void onClick(View v){
        if(v == views.o){
            //Click "立即兌換"
            Analytics.trackEvent(context.getString(R.string.ga_category_redeem)
                    , context.getString(R.string.ga_action_redeem_item));
            EventTracker.logSelectContentType("寄券內容_立即兌換");
            EventTracker.logScanQrCode("寄券掃描");
            Bundle bundle = new Bundle();
            bundle.putParcelable("current_order", order);
            // These two ints, along with the parcelled order, make up the whole input the QR
            // screen receives here.
            bundle.putInt("redeem_type", 3);
            bundle.putInt("redeem_number", 1);
            Intent intent = new Intent(context, QRCodeRedeemActivity.class);
            intent.putExtras(bundle);
            this.startActivityForResult(intent, 6);
        }else if(v == views.u){
            // Show the use rules
            if(order == null) return;
            new AlertDialog.Builder(context)
                    .setMessage(order.getUseRule())
                    .setPositiveButton("確定", null)
                    .setCancelable(true)
                    .show();
        }
    }

    /**
     * Depends on initViews having run, since both paths write into views. Missing extras throw a
     * NullPointerException at requireNonNull.
     */
    public void updateUi() {
        Logger.debug(tag, "updateUi()");
        Bundle bundle = getIntent().getExtras();
        Objects.requireNonNull(bundle);
        order = bundle.getParcelable("current_order");
        orderId = getIntent().getStringExtra("order_id");

        // A parcelled order is rendered at once. Otherwise the order is fetched by orderId, and
        // fetchOrder's success callback runs the same two calls.
        if(order != null) {
            fetchRecommendProducts();
            setProductData();
        }else {
            Logger.error(tag, "Order or Product data is NULL");
            fetchOrder();
        }

        // order is read after the branch above. It is non-null here when it came from the extras.
        if(getIntent().getBooleanExtra("is_from_home_redeem", false) && order != null){
            recordRedeem();
        }
    }

    /**
     * Shows the shared progress view and hides it in both callbacks. A response whose status is
     * not "200" leaves order untouched and the screen unfilled.
     */
    private void fetchOrder() {
        views.x.setVisibility(View.VISIBLE);
        AlleyApi.getInstance().getOrderDetail(orderId, new ResponseHandler() {
            @Override
            public void onSuccess(String str) {
                views.x.setVisibility(View.GONE);
                OrderListResponse response = new JsonParser().fromJson(str, OrderListResponse.class);
                if(response.getStatus().equals("200")){
                    // Only the first item of the response is used.
                    Order orderData = response.getItems().get(0);
                    order = orderData;
                    fetchRecommendProducts();
                    setProductData();
                }
            }

            @Override
            public void onError(String requestTag, String message) {
                views.x.setVisibility(View.GONE);
                super.onError(requestTag, message);
            }
        });
    }

    /**
     * Needs a non-null order for its store id. It shares the progress view x with fetchOrder.
     */
    private void fetchRecommendProducts(){
        views.x.setVisibility(View.VISIBLE);
        AlleyApi.getInstance().getStoreProducts(order.getStoreId(), new ResponseHandler() {
            @Override
            public void onSuccess(String str) {
                views.x.setVisibility(View.GONE);
                // The parse may return null, and that case is checked below together with the
                // status. An empty product list leaves the recommendation layout as inflated.
                ListProductResponse response = (ListProductResponse) JsonProductParser.parse(new StringJsonReader(str), str);
                if (response != null && response.getStatus().equals("200")) {
                    ArrayList<ListProduct> products = response.getItems();
                    if(products.size()!=0){
                        showRecommendProducts(products);
                    }
                }
            }

            @Override
            public void onError(String requestTag, String message) {
                views.x.setVisibility(View.GONE);
                super.onError(requestTag, message);
            }
        });
    }

    private void openStoreDetail(View v) {
        Intent intent = new Intent(context, StoreDetailActivity.class);
        intent.putExtra("extra_is_store_id", order.getStoreId());
        startActivity(intent);
    }

    /**
     * The loop variable shadows the tag field. Each feature tag is prefixed with a star and joined
     * with newlines, so tags ["A","B"] give "★A\n★B". An empty list gives empty text.
     */
    private void setProductData() {
        Logger.info(tag, "setProductData()");
        StringBuilder sb = new StringBuilder();
        for (String tag : order.getFeatureTag()) {
            if (sb.length() != 0) {
                sb.append("\n");
            }
            sb.append("\u2605");
            sb.append(tag);
        }
        views.h.setText(order.getStoreName());
        views.i.setText(order.getProductName());
        views.j.setText(sb);

        // The same texts go to the second info block, which checkOrderValidation shows in place of
        // the first layout's rows for the listed statuses.
        views.l.setText(order.getStoreName());
        views.m.setText(order.getProductName());
        views.n.setText(sb);

        // Defaults to the order limit date. It is replaced only when both the start and end dates
        // are non-empty and differ, so start "S" and end "E" give "S ~ E", while equal dates keep
        // the limit date.
        String limitDate = order.getOrderLimitDate();
        if (!TextUtils.isEmpty(order.getOrderStartDate()) && !TextUtils.isEmpty(order.getOrderEndDate())) {
            if (!order.getOrderStartDate().equals(order.getOrderEndDate()))
                limitDate = order.getOrderStartDate() + " ~ " + order.getOrderEndDate();
        }
        views.r.setText(limitDate);
        views.s.setText(order.getProductTime());
        views.t.setOnClickListener(v -> openStoreDetail(v));

        // Runs last so the status branch can override visibility after the texts are set.
        checkOrderValidation();
    }

    private void playExchangedAnimation(LottieAnimationView animationView) {
        animationView.setAnimation("animate_exchanged.json");
        // Loops until stopped; this class never stops it.
        animationView.setRepeatCount(LottieDrawable.INFINITE);
        animationView.playAnimation();
    }

    /**
     * Must run before updateUi, because every later view access goes through the views object
     * created here. The underline is added to the existing paint flags with a bitwise OR, so other
     * flags are kept.
     */
    public void initViews() {
        views = new StoreGiftViews();
        views.bindViews();
        views.o.setOnClickListener(this);
        views.u.setOnClickListener(this);
        views.v.setPaintFlags(views.v.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    private void showRecommendProducts(ArrayList<ListProduct> products){
        views.A.setVisibility(View.VISIBLE);
        // Uses the first product's total discount, so it relies on the caller having checked that
        // the list is not empty.
        views.B.setText(String.format(context.getString(R.string.text_recommend_title_format), String.valueOf(products.get(0).getTotalDiscount())));
        views.C.setLayoutManager(new LinearLayoutManager(context));
        RecommendAdapter recommendAdapter = new RecommendAdapter(context);
        recommendAdapter.setProducts(products);
        views.C.setAdapter(recommendAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_store_gift_activity);
        // context is assigned before initViews and updateUi, because the recordRedeem and fetch
        // paths read it.
        context = this;
        setToolbarTitle(R.string.title_order_store_gift);
        initViews();
        updateUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_service, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_customer:
                // Passes the current order, which is still null if the detail fetch has not
                // completed.
                ContactActivity.start(context, order);
                break;

        }
        return false;
    }
}
