/*
 * Shows a checkout screen for one product, fetched by the id passed in the intent, and keeps the
 * pay amount and savings text in step with the use-money choice. onCreate picks a theme, inflates
 * the layout, binds views in initViews and calls loadProductFromIntent, which stores the id and
 * starts the request in onNewProductIntent. A successful response replaces the shared product
 * field, logs add-to-cart events, binds the views and runs onUseMoneyUnchecked to fill in prices.
 * Both use-money handlers read product, quantityView and couponLayout, so they depend on product
 * having been set first.
 */
package com.teltatro.alley;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.Product;

import java.text.DecimalFormat;
import java.util.ArrayList;

import api.AlleyApi;
import api.BaseCallback;
import app.checkout.NumberUtils;
import app.checkout.ValueFormat;
import analytics.Analytics;
import analytics.EventTracker;
import analytics.FacebookEvents;
import util.JsonProductParser;
import util.Logger;
import json.JsonParser;
import reader.JsonStringReader;

public class CheckEventOrderActivity extends CheckOrderBaseActivity {
    /**
     * Read from the "extra_product_id" extra; it is the only input onNewProductIntent sends to
     * getProductDetail.
     */
    private String productId;

    private final String logTag = CheckEventOrderActivity.class.getSimpleName();

    @Override
    public void onUseMoneyChecked() {
        int couponDiscount = couponLayout.getCouponDiscount();
        final int quantity = NumberUtils.parseInt(quantityView.getText().toString());
        // The total is sale price times quantity minus the coupon discount, e.g. price 120,
        // quantity 1, discount 20 gives 100.
        final int totalPrice = NumberUtils.parseInt(product.getSalePrice()) * quantity - couponDiscount;
        int userMoney = NumberUtils.parseInt(getMemberInfo().getMoney());
        // Used money is capped at the total; otherwise, if under 10 would be left to pay, it is
        // lowered so 10 stays unpaid, never below 0. Total 100: balance 150 uses 100 and pays 0,
        // balance 95 uses 90 and pays 10; total 5 with balance 3 uses 0 and pays 5.
        if(userMoney > totalPrice) {
            userMoney = totalPrice;
        } else if(totalPrice - userMoney < 10) {
            userMoney = Math.max(totalPrice - 10, 0);
        }
        useMoneyView.setText(String.valueOf(userMoney));
        final int payMoney = totalPrice - userMoney;
        // The remaining flags turn on only when nothing is left to pay.
        invoiceLayout.setRemainingView(payMoney == 0);
        paymentLayout.setRemaining(payMoney == 0);
        payPriceView.setText(String.valueOf(payMoney));
        // The rebate text appears only when the rebate point is set and not written as zero, but
        // the amount itself comes from the rebate percent.
        if(product.getRebatePoint() != null && !product.getRebatePoint().equals("0") && !product.getRebatePoint().equals("0.0")) {
            DecimalFormat format;
            format = new DecimalFormat("###################.###########");
            float rate = Float.parseFloat(product.getRebatePercent());
            float temp = payMoney * rate;
            // The product is floored and shown with no fraction digits when whole, e.g. pay 90 at
            // rate 0.1 gives "9".
            String rebatePoint = format.format(Math.floor(temp));
            saveDescriptionView.setText(Html.fromHtml(String.format(getString(R.string.text_purchase_save_description_rebate), ValueFormat.calculateTotalFromStrings(product.getOriginPrice(), product.getSalePrice(), quantity, userMoney, couponDiscount), rebatePoint)));
        } else {
            saveDescriptionView.setText(Html.fromHtml(String.format(getString(R.string.text_purchase_save_description_no_rebate), ValueFormat.calculateTotalFromStrings(product.getOriginPrice(), product.getSalePrice(), quantity, userMoney, couponDiscount))));
        }
    }

    @Override
    public void onUseMoneyUnchecked() {
        int couponDiscount = couponLayout.getCouponDiscount();
        // The checkbox and text are reset only when some money was applied, so an already zero
        // state is left untouched.
        if(!useMoneyView.getText().toString().equals("0")) {
            useMoneyCheckBox.setChecked(false);
            useMoneyView.setText("0");
        }
        final int quantity = NumberUtils.parseInt(quantityView.getText().toString());
        final int totalPrice = NumberUtils.parseInt(product.getSalePrice()) * quantity - couponDiscount;
        // With no money applied the whole total is paid; a coupon larger than the price makes it
        // negative, which the lines below clamp.
        final int payMoney = totalPrice;
        // calculate rebate point
        if(product.getRebatePoint() != null && !product.getRebatePoint().equals("0") && !product.getRebatePoint().equals("0.0")) {
            DecimalFormat format;
            format = new DecimalFormat("###################.###########");
            float rate = Float.parseFloat(product.getRebatePercent());
            float temp = payMoney * rate; // price * rate = result
            String rebatePoint = format.format(Math.floor(temp));
            saveDescriptionView.setText(Html.fromHtml(String.format(getString(R.string.text_purchase_save_description_rebate), ValueFormat.calculateTotalFromStrings(product.getOriginPrice(), product.getSalePrice(), quantity, 0, couponDiscount), rebatePoint)));
        } else {
            saveDescriptionView.setText(Html.fromHtml(String.format(getString(R.string.text_purchase_save_description_no_rebate), ValueFormat.calculateTotalFromStrings(product.getOriginPrice(), product.getSalePrice(), quantity, 0, couponDiscount))));
        }
        // A negative amount shows as 0 and, like 0, counts as nothing left to pay.
        payPriceView.setText(payMoney >= 0 ? String.valueOf(payMoney) : "0");
        invoiceLayout.setRemainingView(payMoney <= 0);
        paymentLayout.setRemaining(payMoney <= 0);
        super.onUseMoneyUnchecked();
    }

    @Override
    public void loadProductFromIntent() {
        productId = getIntent().getStringExtra("extra_product_id");
        onNewProductIntent();
    }

    @Override
    public void onNewProductIntent() {
        showProgress();
        AlleyApi.getInstance().getProductDetail(productId, new BaseCallback(CheckEventOrderActivity.this) {
            @Override
            public void onSuccess2(String result) {
                hideProgress();
                BaseResponse response = new JsonParser().parse(result, BaseResponse.class);
                // The status must be the text "200"; the body is parsed twice, once for the status
                // and once through JsonProductParser for the items.
                if(response.getStatus().equals("200")) {
                    ArrayList<Product> products = JsonProductParser.parse(new JsonStringReader(result), result).getData().getItems();
                    // Only the first item is used; an empty list makes get(0) throw.
                    product = products.get(0);

                    FacebookEvents.logAddToCart(context, product);
                    Analytics.trackAddToCart(product, context);
                    EventTracker.logAddToCart(product);

                    // Binding comes before the price update so the screen shows the full total
                    // with no money applied.
                    bindProductViews();
                    onUseMoneyUnchecked();
                } else {
                    showProductError(response);
                }
            }
        });
    }

    @Override
    public void bindProductViews() {
        Logger.debug(logTag, "setLayout()");
        super.bindProductViews();
    }

    @Override
    public void onBackPressed() {
        EventTracker.logRemoveFromCart(product);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        // context is set before initViews, which builds quantityView from it.
        context = this;

        // A theme id of 28 selects event_style_1; any other value uses the default style.
        int theme = NumberUtils.parseInt(getIntent().getStringExtra("extra_theme_id"));
        if(theme == 28)
            setTheme(R.style.event_style_1);
        else
            setTheme(R.style.event_style_default);

        setContentView(R.layout.check_event_order_activity);
        setToolbarTitle(R.string.function_check_order);
        initViews();
        loadProductFromIntent();
    }

    public void initViews() {
        storeNameView = findViewById(R.id.text_store_name);
        productNameView = findViewById(R.id.text_product_name);
        salePriceView = findViewById(R.id.text_order_product_price);
        // This view is not in the layout; it holds "1", so the price math here reads a quantity of
        // one.
        quantityView = new TextView(context);
        quantityView.setText("1");
        rebateView = findViewById(R.id.total_rebate_money);
        useMoneyView = findViewById(R.id.use_rebate_money);
        useMoneyCheckBox = findViewById(R.id.use_money_checkbox);
        buyButton = findViewById(R.id.btn_order_check_out);
        invoiceLayout = findViewById(R.id.invoice_layout);
        paymentLayout = findViewById(R.id.pay_layout);
        payPriceView = findViewById(R.id.text_order_pay_remaining);
        useMoneyLayout = findViewById(R.id.use_money_layout);
        saveDescriptionView = findViewById(R.id.rebate_description_text);
        supplierBadge = findViewById(R.id.rebate_description_layout);
        noticeLink = findViewById(R.id.checkout_notice_layout);
        couponLayout = findViewById(R.id.coupon_layout);

        View purchasePanel = findViewById(R.id.purchase_panel);
        purchasePanel.setBackgroundColor(Color.parseColor("#EFEFEF"));

        // hide the use-money and coupon layouts
        useMoneyLayout.setVisibility(View.GONE);
        couponLayout.setVisibility(View.GONE);
    }
}
