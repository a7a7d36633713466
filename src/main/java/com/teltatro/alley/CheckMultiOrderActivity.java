/*
 * Shows a checkout screen for a product the activity already holds, switching between two panel
 * styles by the product's display type and showing an optional gift list. onCreate inflates the
 * layout, binds views, calls loadProductFromIntent and then binds the product and computes prices
 * at once, so product must be set by then. onNewProductIntent reloads that same product from the
 * server, rebinds, recomputes prices and stores the product in the database on a new thread. It
 * also sets resultNeeded, which makes a back press hand the current product back to the caller
 * with result code 1. The use-money handlers apply the same clamp and rebate math, and this screen
 * also switches the invoice title and content.
 */
package com.teltatro.alley;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.data.DBManger;
import com.teltatro.alley.data.Product;
import com.teltatro.alley.data.ProductResponse;

import adapter.GiftProductAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;

import api.AlleyApi;
import api.BaseCallback;
import app.checkout.NumberUtils;
import app.checkout.ValueFormat;
import analytics.EventTracker;
import util.JsonProductParser;
import util.Logger;
import reader.JsonStringReader;

public class CheckMultiOrderActivity extends CheckOrderBaseActivity implements View.OnClickListener {
    private TextView vipNameView;
    private TextView remainTimeView;
    private TextView subtitleView;
    private TextView vipFeatureTagView;
    private TextView vipSalePriceView;
    private TextView packageQuantityView;
    private View giftLayout;
    private RecyclerView giftRecyclerView;
    private View originLayout;
    private TextView giftPriceView;
    private View productPanel;
    private View vipPanel;
    /**
     * Set only by onNewProductIntent; when true, a back press returns product to the caller.
     */
    private boolean resultNeeded;

    private final String logTag = CheckMultiOrderActivity.class.getSimpleName();

    @Override
    public void onUseMoneyChecked() {
        int couponDiscount = couponLayout.getCouponDiscount();
        final int quantity = NumberUtils.parseInt(quantityView.getText().toString());
        // The total is sale price times quantity minus the coupon discount.
        final int totalPrice = NumberUtils.parseInt(product.getSalePrice()) * quantity - couponDiscount;
        int userMoney = NumberUtils.parseInt(getMemberInfo().getMoney());
        // Used money is capped at the total, or lowered so at least 10 stays to pay, never below
        // 0. Total 200: balance 300 uses 200 and pays 0, balance 195 uses 190 and pays 10; total 8
        // with balance 5 uses 0 and pays 8.
        if(userMoney > totalPrice) {
            userMoney = totalPrice;
        } else if(totalPrice - userMoney < 10) {
            userMoney = Math.max(0, totalPrice - 10);
        }
        useMoneyView.setText(String.valueOf(userMoney));
        final int payMoney = totalPrice - userMoney;
        // The remaining flags turn on only when the pay amount is exactly 0.
        invoiceLayout.setRemainingView(payMoney == 0);
        paymentLayout.setRemaining(payMoney == 0);
        payPriceView.setText(String.valueOf(payMoney));
        // The rebate text needs a rebate point that is set and not written as zero; the amount
        // uses the rebate percent.
        if (product.getRebatePoint() != null && !product.getRebatePoint().equals("0") && !product.getRebatePoint().equals("0.0")) {
            DecimalFormat format;
            format = new DecimalFormat("###################.###########");
            float rate = Float.parseFloat(product.getRebatePercent());
            float temp = payMoney * rate;
            // Floored and printed without trailing fraction digits, e.g. pay 190 at rate 0.05
            // gives 9.5, shown as "9".
            String rebatePoint = format.format(Math.floor(temp));
            saveDescriptionView.setText(Html.fromHtml(String.format(getString(R.string.text_purchase_save_description_rebate), ValueFormat.calculateTotalFromStrings(product.getOriginPrice(), product.getSalePrice(), quantity, userMoney, couponDiscount), rebatePoint)));
        } else {
            saveDescriptionView.setText(Html.fromHtml(String.format(getString(R.string.text_purchase_save_description_no_rebate), ValueFormat.calculateTotalFromStrings(product.getOriginPrice(), product.getSalePrice(), quantity, userMoney, couponDiscount))));
        }
    }

    @Override
    public void onUseMoneyUnchecked() {
        int couponDiscount = couponLayout.getCouponDiscount();
        if(!useMoneyView.getText().toString().equals("0")) {
            useMoneyCheckBox.setChecked(false);
            useMoneyView.setText("0");
        }
        final int quantity = NumberUtils.parseInt(quantityView.getText().toString());
        final int totalPrice = NumberUtils.parseInt(product.getSalePrice()) * quantity - couponDiscount;
        // With no money applied the whole total is paid; a coupon larger than the price makes it
        // negative.
        final int payMoney = totalPrice;
        // calculate rebate point
        if (product.getRebatePoint() != null && !product.getRebatePoint().equals("0") && !product.getRebatePoint().equals("0.0")) {
            DecimalFormat format;
            format = new DecimalFormat("###################.###########");
            float rate = Float.parseFloat(product.getRebatePercent());
            float temp = payMoney * rate; // price * rate = result
            String rebatePoint = format.format(Math.floor(temp));
            saveDescriptionView.setText(Html.fromHtml(String.format(getString(R.string.text_purchase_save_description_rebate), ValueFormat.calculateTotalFromStrings(product.getOriginPrice(), product.getSalePrice(), quantity, 0, couponDiscount), rebatePoint)));
        } else {
            saveDescriptionView.setText(Html.fromHtml(String.format(getString(R.string.text_purchase_save_description_no_rebate), ValueFormat.calculateTotalFromStrings(product.getOriginPrice(), product.getSalePrice(), quantity, 0, couponDiscount))));
        }

        // A negative amount shows as 0.
        payPriceView.setText(payMoney >= 0 ? String.valueOf(payMoney) : "0");
        TextView invoiceTitle = invoiceLayout.getInvoiceTitle();
        // With nothing to pay, the invoice title switches to the no-donate display and its content
        // is hidden; a positive amount restores the standard caption and shows the content again.
        if(payMoney <= 0) {
            invoiceTitle.setText(getString(R.string.invoice_nodonate_type_display));
            invoiceLayout.getContentLayout().setVisibility(View.GONE);
        } else {
            invoiceTitle.setText(getString(R.string.caption_invoice_type));
            invoiceLayout.getContentLayout().setVisibility(View.VISIBLE);
        }
        // Zero and negative amounts both count as nothing left to pay.
        paymentLayout.setRemaining(payMoney <=  0);
        super.onUseMoneyUnchecked();
    }

    @Override
    public void onNewProductIntent() {
        // Set before the request, so a back press returns product even if the reload fails.
        resultNeeded = true;
        showProgress();
        // The reload reuses the id of the product already held, so product must be set before this
        // runs.
        AlleyApi.getInstance().getProductDetail(product.getProductId(), new BaseCallback(CheckMultiOrderActivity.this) {
            @Override
            public void onSuccess2(String result) {
                hideProgress();
                // The status is checked on the parsed data object rather than on a separate base
                // response.
                ProductResponse response = JsonProductParser.parse(new JsonStringReader(result), result).getData();
                // A failed status or no product shows the error, and its OK button closes the screen.
                if (!"200".equals(response.getStatus()) || response.getItems() == null || response.getItems().isEmpty()) {
                    showProductError(response);
                    return;
                }
                ArrayList<Product> products = response.getItems();
                // Only the first item is used; the check above guarantees at least one.
                product = products.get(0);

                bindProductViews();
                onUseMoneyUnchecked();
                // The database write runs off the main thread after the views are updated;
                // saveProduct reads the product field when the thread runs.
                new Thread(() -> saveProduct()).start();
            }

            private void saveProduct() {
                // Values are built from the product with the activity context and then inserted or
                // updated.
                ContentValues values = product.getContentValues(context);
                DBManger.instance().insertProductOrUpdate(values);
            }
        });
    }

    @Override
    public void bindProductViews() {
        Logger.debug(logTag, "setLayout()");
        vipNameView.setText(product.getProductName());

        vipSalePriceView.setText(product.getSalePrice());

        remainTimeView.setText(String.format(getString(R.string.text_check_order_remain_time), product.getContractEndDate()));
        subtitleView.setText(product.getShortName());
        // Tags are joined with a star prefix, one per line, e.g. ["Free", "Fast"] becomes "★
        // Free\n★ Fast"; a null list gives empty text.
        ArrayList<String> featureTags = product.getFeatureTag();
        StringBuilder starString = new StringBuilder();
        if(featureTags != null) {
            for(int i=0; i<featureTags.size(); i++) {
                starString.append(i==0 ? "★ " : "\n★ ").append(featureTags.get(i));
            }
        }
        vipFeatureTagView.setText(starString);
        // Display type "2" shows the vip panel and hides the product panel; any other value, null
        // included, does the reverse.
        if("2".equals(product.getDisplayType())) {
            vipPanel.setVisibility(View.VISIBLE);
            productPanel.setVisibility(View.GONE);
        } else {
            vipPanel.setVisibility(View.GONE);
            productPanel.setVisibility(View.VISIBLE);
        }

        packageQuantityView.setText(product.getPackageQuantity());
        // With a gift, the gift list replaces the origin layout and shows the sale price; without
        // one, both layouts keep their current visibility.
        if (product.getGiftProduct() != null) {
            giftLayout.setVisibility(View.VISIBLE);
            originLayout.setVisibility(View.GONE);
            giftRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            GiftProductAdapter adapter = new GiftProductAdapter(context, product.getGiftProduct());
            giftRecyclerView.setAdapter(adapter);
            giftPriceView.setText(product.getSalePrice());
        }

        // The shared fields are bound by the base after the screen's own views.
        super.bindProductViews();
    }

    @Override
    public void onBackPressed() {
        // setResult runs before super.onBackPressed so the result is in place if that call closes
        // the activity.
        if (resultNeeded) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("current_product", product);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            // Result code 1 carries the product under "current_product"; when resultNeeded is
            // false no result is set here.
            setResult(1, intent);
        }

        EventTracker.logRemoveFromCart(product);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        // context is set before initViews, which builds quantityView from it.
        context = this;
        setContentView(R.layout.check_multi_order_activity);
        setToolbarTitle(R.string.function_check_order);
        initViews();
        // bindProductViews and onUseMoneyUnchecked run right after this and both read product, so
        // it must be set by the time this call returns.
        loadProductFromIntent();
        bindProductViews();
        onUseMoneyUnchecked();
    }

    public void initViews() {
        Logger.debug(logTag, "initView()");
        storeNameView = findViewById(R.id.text_store_name);
        productNameView = findViewById(R.id.text_product_name);
        salePriceView = findViewById(R.id.text_order_product_price);
        // Not part of the layout; it holds "1", so the price math here reads a quantity of one.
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

        couponLayout = findViewById(R.id.coupon_layout);
        noticeLink = findViewById(R.id.checkout_notice_layout);

        packageQuantityView = findViewById(R.id.package_quantity);
        giftLayout = findViewById(R.id.gift_layout);
        originLayout = findViewById(R.id.origin_layout);
        giftRecyclerView = findViewById(R.id.gift_recycler_view);
        giftPriceView = findViewById(R.id.text_order_product_price_gift);

        productPanel = findViewById(R.id.product_panel);
        vipPanel = findViewById(R.id.vip_panel);
        vipNameView = findViewById(R.id.vip_name);
        remainTimeView = findViewById(R.id.remain_time);
        subtitleView = findViewById(R.id.subtitle);
        vipFeatureTagView = findViewById(R.id.vip_feature_tag);
        vipSalePriceView = findViewById(R.id.vip_sale_price);

        View purchasePanel = findViewById(R.id.purchase_panel);
        purchasePanel.setBackgroundColor(Color.parseColor("#FBE5C0"));
    }

    @Override
    public void onClick(View v) {

    }
}
