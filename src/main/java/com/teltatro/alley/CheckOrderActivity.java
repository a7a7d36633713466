/*
 * Runs the order-check screen: it shows one product, lets the buyer change the quantity within a
 * cap, and recomputes the subtotal, rebate use, amount to pay and expected rebate text. onCreate
 * finds the views, loads the product from the intent, binds it and then runs onUseMoneyUnchecked.
 * Every quantity click goes through the same recalculation path. The product, salePrice and most
 * views are fields shared with the base class. onNewProductIntent fetches the product again,
 * rebinds it and marks it changed, so that going back returns the refreshed product.
 */
package com.teltatro.alley;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltatro.alley.data.DBManger;
import com.teltatro.alley.data.ProductResponse;
import com.teltatro.alley.layout.item.checkout.CouponLayout;
import com.teltatro.alley.layout.item.checkout.InvoiceLayout;
import com.teltatro.alley.layout.item.checkout.PaymentLayout;

import java.text.DecimalFormat;

import api.AlleyApi;

import analytics.EventTracker;
import api.BaseCallback;
import app.checkout.NumberUtils;
import app.checkout.ValueFormat;
import util.JsonProductParser;
import util.Logger;
import reader.JsonStringReader;

public class CheckOrderActivity extends CheckOrderBaseActivity implements View.OnClickListener {

    private final String TAG = CheckOrderActivity.class.getSimpleName();

    private TextView subtotalView;
    private Button plusButton;
    private Button minusButton;

    /**
     * Set only in onNewProductIntent, before the request is sent; onBackPressed reads it to decide
     * whether to return a result.
     */
    private boolean productChanged; // 상품 정보를 다시 불러왔는지


    // 1인 구매 제한 수량과 남은 수량 중 작은 값

    private int getMaxBuyQuantity() {
        // Returns the smaller of the per-user limit and the remaining stock; a tie gives the
        // stock. Example: limit "5" with 3 left gives 3, and limit "2" with 3 left gives 2.
        return NumberUtils.parseInt(product.getPerUserBuyLimit())
                >= product.getRemainingQuantity() ? product.getRemainingQuantity()
                : NumberUtils.parseInt(product.getPerUserBuyLimit());
    }

    @Override
    public void onUseMoneyChecked() {
        int cpDs = couponLayout.getCouponDiscount(); // 선택된 쿠폰의 할인액 구하기
        int quantity = NumberUtils.parseInt(quantityView.getText().toString());
        // Example: sale price 1000, quantity 2 and a 500 coupon give an order total of 1500.
        int orderTotalPrice = NumberUtils.parseInt(product.getSalePrice()) * quantity - cpDs; // 총 주문액(구입수량*개꾸매가 - 쿠폰할인가)

        // 리베잇 사용액 (보유액보다 주문액 크면 주문액, 아니면 보유액. 단, 실결제액이 10원 아래일 경우에는 주문액 -10원)
        int rebateMoney = NumberUtils.parseInt(this.getMemberInfo().getMoney());
        // With 1500 due: holding 2000 uses 1500 and leaves 0 to pay; holding 1495 leaves only 5,
        // so the else branch uses 1490 and leaves 10; holding 1000 is used in full and leaves 500.
        if (rebateMoney > orderTotalPrice) {
            rebateMoney = orderTotalPrice;
        } else if (orderTotalPrice - rebateMoney < 10) {
            // Math.max keeps the rebate amount from going negative when the order total is below
            // 10.
            rebateMoney = Math.max(orderTotalPrice - 10, 0);
        }
        useMoneyView.setText(String.valueOf(rebateMoney));

        // 결제액 (총 주문액 - 적용한 적립금)
        int payRemaining = orderTotalPrice - rebateMoney;
        // Both layouts get the same flag, which is true only when nothing is left to pay.
        invoiceLayout.setRemainingView(payRemaining == 0 ? true : false);
        paymentLayout.setRemaining(payRemaining == 0 ? true : false);
        payPriceView.setText(String.valueOf(payRemaining)); // 결제액 세팅

        // 적립금 설명 구성
        if (product.getRebatePoint() == null || product.getRebatePoint().equals("0") ||  product.getRebatePoint().equals("0.0")) {
            // 적립 포인트가 없는 상품

            saveDescriptionView.setText(Html.fromHtml(String.format(getString(R.string.text_purchase_save_description_no_rebate),
                    ValueFormat.calculateTotalFromStrings(product.getOriginPrice(), product.getSalePrice(), quantity, rebateMoney, cpDs))));
        } else {

            String totalPrice = ValueFormat.calculateTotalFromStrings(
                    product.getOriginPrice(),
                    product.getSalePrice(),
                    quantity,
                    rebateMoney,
                    cpDs);

            // 예상 적립금액
            DecimalFormat df = new DecimalFormat("###################.###########");
            // The rebate percent is parsed as a multiplier of the amount to pay and rounded down.
            // Example: 1000 to pay at "0.05" gives 50. A null or non-numeric percent makes
            // parseFloat throw.
            Double expectedMoney = Math.floor(payRemaining * Float.parseFloat(product.getRebatePercent()));
            // The pattern has no grouping and no fixed decimals, so 50.0 prints as "50".
            String pointAfter = df.format(expectedMoney);

            saveDescriptionView.setText(Html.fromHtml(String.format(getString(R.string.text_purchase_save_description_rebate),
                    totalPrice, pointAfter)));
        }
    }


    @Override
    public void onUseMoneyUnchecked() {
        // Recomputes every amount with no rebate applied. onClick and onNewProductIntent call it
        // after each quantity or product change, and onCreate calls it once after binding.
        int cpDs = couponLayout.getCouponDiscount();

        // 적립금 사용 중이면 체크를 해제하고 사용액을 0으로 되돌린다.
        if (!useMoneyView.getText().toString().equals("0")) {
            useMoneyCheckBox.setChecked(false);
            useMoneyView.setText("0");
        }

        // 총 결제해야 할 금액
        int quantity = NumberUtils.parseInt(quantityView.getText().toString());
        // This can be negative when the coupon discount is larger than the subtotal.
        int paymentRemaining = NumberUtils.parseInt(product.getSalePrice()) * quantity - cpDs;

        // 적립금 설명 (미사용시) - 리베잇이 없는 경우 에러 방지
        if (product.getRebatePoint() == null || product.getRebatePoint().equals("0") ||  product.getRebatePoint().equals("0.0")) {

            saveDescriptionView.setText(Html.fromHtml(String.format(getString(R.string.text_purchase_save_description_no_rebate),
                    ValueFormat.calculateTotalFromStrings(product.getOriginPrice(), product.getSalePrice(), quantity, 0, cpDs))));
        } else {

            String totalPrice = ValueFormat.calculateTotalFromStrings(
                    product.getOriginPrice(),
                    product.getSalePrice(),
                    quantity,
                    0,
                    cpDs);

            // 예상 적립금액
            DecimalFormat df = new DecimalFormat("###################.###########");
            Double expectedMoney = Math.floor(paymentRemaining * Float.parseFloat(product.getRebatePercent()));
            String pointAfter = df.format(expectedMoney);

            saveDescriptionView.setText(Html.fromHtml(String.format(getString(R.string.text_purchase_save_description_rebate),
                    totalPrice, pointAfter)));
        }

        // A negative amount is shown as 0, and the flags below treat it like a fully covered
        // order.
        payPriceView.setText((paymentRemaining >= 0)? String.valueOf(paymentRemaining):"0");

        // 결제액이 0원 이하이면 인보이스와 결제 영역에 반영
        invoiceLayout.setRemainingView(paymentRemaining <= 0 ? true : false);
        paymentLayout.setRemaining(paymentRemaining <= 0 ? true : false);

        // 수량 버튼 투명도 설정
        minusButton.setAlpha((float) 1.0);
        // Both buttons are first reset to full opacity, so a bound reached earlier does not stay
        // dimmed.
        plusButton.setAlpha((float) 1.0);

        if (quantity == 1) {
            minusButton.setAlpha((float) 0.3);
        }
        // Only an exact match with the cap dims plus. onClick already keeps the quantity from
        // passing the cap.
        if (quantity == getMaxBuyQuantity()){
            plusButton.setAlpha((float) 0.3);
        }

        // The base implementation runs last, after every view here has been updated.
        super.onUseMoneyUnchecked();
    }


    @Override
    public void onNewProductIntent() {
        // Set before the request, so back returns the product even when the fetch fails.
        productChanged = true;

        showProgress();
        AlleyApi.getInstance().getProductDetail(product.getProductId(), new BaseCallback(CheckOrderActivity.this) {
            @Override
            public void onSuccess(String responseBody) {
                hideProgress();

                // The raw body is passed along with a reader built from that same body.
                JsonProductParser parser = JsonProductParser.parse(new JsonStringReader(responseBody), responseBody);
                ProductResponse response = parser.getProductList();
                // A failed status or no product shows the error, and its OK button closes the screen.
                if (!"200".equals(response.getStatus()) || response.getItems() == null || response.getItems().isEmpty()) {
                    showProductError(response);
                    return;
                }
                // Only the first parsed item is used.
                product = parser.getProductList().getItems().get(0);

                // Rebinding comes before the recalculation, because onUseMoneyUnchecked reads the
                // product and the quantity view.
                bindProductViews(); // 결과값으로 상품바인딩

                onUseMoneyUnchecked();

                // The database write runs on a new thread, off the main thread that called the
                // callback.
                new Thread(this::saveProduct).start();
            }

            private void saveProduct() {
                // Reads the product field when the thread runs, not a copy taken at the time of
                // the callback.
                ContentValues contensValues = product.getContentValues(context);
                DBManger.instance().insertProductOrUpdate(contensValues);
            }
        });
    }

    @Override
    public void bindProductViews() {
        Logger.verbose(TAG, "setLayout()");

        super.bindProductViews();

        //--subtotal
        subtotalView.setText(String.valueOf(salePrice)); // 소계

        //--버튼
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);

        // 수량 버튼 투명도 설정
        int quantity = Integer.valueOf(quantityView.getText().toString());
        // Minus is always dimmed here, whatever the quantity. Plus is dimmed only when the
        // quantity is at or above the cap.
        minusButton.setAlpha((float) 0.3);
        if (quantity >= getMaxBuyQuantity()){
            plusButton.setAlpha((float) 0.3);
        }
    }


    @Override
    public void onBackPressed() {

        if (productChanged) {
            // 상품이 변경되었으면 결과값 전달
            Bundle bundle = new Bundle();
            bundle.putParcelable("current_product", product);

            Intent result = new Intent();
            result.putExtras(bundle);
            // The caller gets result code 1 and the refreshed product under "current_product".
            setResult(1, result);
        }

        // 계산 화면을 종료
        EventTracker.logRemoveFromCart(product);
        super.onBackPressed();
    }


    /**
     * 구매수량 +, - 클릭 핸들러
     */
    @Override
    public void onClick(View view){
        int quantity;
        int total;

        if (view == plusButton){
            // +
            quantity = Integer.valueOf(quantityView.getText().toString());

            // Example with a cap of 3: a shown quantity of 5 is set to 3 and the amounts are
            // recalculated, while a quantity of exactly 3 returns with nothing changed.
            if (quantity >= getMaxBuyQuantity()) {
                Logger.debug(TAG, "Not Allow exceeding PerUserBuyLimit or RemainQuantity:" + getMaxBuyQuantity());
                quantityView.setText(String.valueOf(getMaxBuyQuantity()));
                if (quantity == getMaxBuyQuantity()) {
                    return;
                }
                quantity = getMaxBuyQuantity();
            } else {
                quantity += 1;
            }
            int price = Integer.valueOf(product.getSalePrice());
            quantityView.setText(String.valueOf(quantity)); // 수량
            total = quantity * price;
            salePrice = total;
            subtotalView.setText(String.valueOf(total)); // 총액
            // Plus resets the coupon and minus clears the coupon selection, so no coupon chosen
            // for the old subtotal stays applied.
            couponLayout.resetCoupon();
        } else if (view == minusButton) {
            // -
            if (Integer.valueOf(quantityView.getText().toString()) < 2) {
                // 수량이 1이하이면 리턴
                return;
            }
            quantity = Integer.valueOf(quantityView.getText().toString());
            quantity -= 1;
            quantityView.setText(String.valueOf(quantity));
            int price = Integer.valueOf(product.getSalePrice());
            total = quantity * price;
            salePrice = total;
            subtotalView.setText(String.valueOf(total)); // 총액
            couponLayout.clearCouponSelection();
        } else {
            // Clicks from any other view are ignored and skip the recalculation.
            return;
        }

        // 쿠폰, 적립금 계산
        onUseMoneyUnchecked();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // context must be set here, because the background save in onNewProductIntent reads it.
        context = this;

        setContentView(R.layout.check_order_activity);
        setToolbarTitle(R.string.function_check_order);
        // The views must be found before the product is loaded and bound, since binding writes
        // into them.
        initViews();

        loadProductFromIntent();
        bindProductViews(); // 상품정보 바인딩

        // Runs after binding so the quantity text is already set before it is parsed.
        onUseMoneyUnchecked();
    }

    /**
     * initializing views with findViewById
     */
    public void initViews() {
        Logger.verbose(TAG, "initView()");

        // Most of these fields belong to the base class, and they stay null until this method
        // runs.
        storeNameView = findViewById(R.id.text_store_name);
        productNameView = findViewById(R.id.text_product_name);

        salePriceView = findViewById(R.id.text_order_product_price);
        quantityView = findViewById(R.id.text_order_quantity);
        subtotalView = findViewById(R.id.text_order_subtotal);

        rebateView = findViewById(R.id.total_rebate_money);
        useMoneyView = findViewById(R.id.use_rebate_money);
        useMoneyCheckBox = findViewById(R.id.use_money_checkbox);
        useMoneyLayout = findViewById(R.id.use_money_layout);

        plusButton = findViewById(R.id.btn_plus);
        minusButton = findViewById(R.id.btn_minus);
        buyButton = findViewById(R.id.btn_order_check_out);

        invoiceLayout = findViewById(R.id.invoice_layout);
        payPriceView = findViewById(R.id.text_order_pay_remaining);
        paymentLayout = findViewById(R.id.pay_layout);

        saveDescriptionView = findViewById(R.id.rebate_description_text);
        // supplierBadge is bound to the rebate description layout that surrounds the description
        // text.
        supplierBadge = findViewById(R.id.rebate_description_layout);

        couponLayout = findViewById(R.id.coupon_layout);

        noticeLink = findViewById(R.id.checkout_notice_layout);
    }
}
