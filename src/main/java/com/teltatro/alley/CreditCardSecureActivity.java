/*
 * Hosts a payment page in a WebView and turns the page's JavaScript callbacks into activity
 * results or, for deep-link launches, into an order lookup, analytics and a success screen.
 * onCreate reads the URL, title and deep-link flag from the intent, then sets the toolbar and the
 * WebView, which gets a link-routing client, a progress client and a JavaScript bridge named
 * alleyPaymentCallback. Three flags shared by the bridge, the back handler and the WebView client
 * steer navigation: leaveConfirmed lets back leave, coolPriceSuccess switches back to in-page
 * history, and clearHistoryPending wipes history once a follow-up page is recorded. onDestroy
 * detaches and destroys the WebView.
 */
package com.teltatro.alley;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.teltatro.alley.data.Order;
import com.teltatro.alley.data.OrderListResponse;
import com.teltatro.alley.data.PrepayOrder;
import com.teltatro.alley.data.PrepayOrderResponse;
import com.teltatro.alley.data.Product;

import java.util.HashMap;
import java.util.Map;

import api.AlleyApi;
import app.callback.ResponseHandler;
import json.JsonParser;
import util.Logger;
import app.checkout.NumberUtils;
import app.checkout.PurchaseRecorder;
import app.checkout.ValueFormat;
import analytics.EventTracker;
import analytics.FacebookEvents;

public class CreditCardSecureActivity extends BaseActivity {

    private final String tag = CreditCardSecureActivity.class.getSimpleName();
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Set by the error dialog or the leave dialog; once true, onBackPressed uses the default back
     * behaviour unless coolPriceSuccess is also set.
     */
    private Boolean leaveConfirmed = false;
    /**
     * Read from the is_deep_link extra; decides whether the bridge's success callbacks return ids
     * to the caller or fetch the order themselves.
     */
    private Boolean isDeepLink = false;
    /**
     * Set when the page reports a success with a follow-up URL; from then on back navigates inside
     * the WebView instead of asking to leave.
     */
    private Boolean coolPriceSuccess = false;
    /**
     * Set right after the follow-up URL is loaded and consumed by the next history update, so the
     * earlier payment pages drop out of the back stack.
     */
    private Boolean clearHistoryPending = false;

    private String url;
    private String title;

    /**
     * Methods here are called from page JavaScript on a WebView background thread, not the UI
     * thread, which is why dialog and page work is posted through runOnUiThread.
     */
    private class PaymentJsBridge {
        @JavascriptInterface
        public void onError(String message) {

            // The failure is logged before the dialog; confirming it marks leaving as allowed and
            // runs the back handler, which then closes through the default path unless
            // coolPriceSuccess is set.
            EventTracker.logPurchaseFailed();

            runOnUiThread(() -> new AlertDialog.Builder(currentActivity)
                    .setTitle(getString(R.string.error_error_title))
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    leaveConfirmed = true;
                                    CreditCardSecureActivity.this.onBackPressed();
                                }
                            });
                        }
                    }).show());
        }

        /**
         * The one-argument form returns the whole response body to the caller under current_order;
         * JavaScript picks between the overloads by the number of arguments passed.
         */
        @JavascriptInterface
        public void onSuccess(String responseBody) {
            Intent data = new Intent();
            data.putExtra("current_order", responseBody);
            setResult(RESULT_OK, data);
            finish();
        }

        @JavascriptInterface
        public void onSuccess(String orderId, String orderCode) {

            // For deep-link launches no caller waits on a result, so the order is looked up here;
            // otherwise the ids go back under order_id and order_code.
            if (isDeepLink) {
                handleOrderPurchase(orderId, orderCode);

            } else {
                Intent data = new Intent();
                data.putExtra("order_id", orderId);
                data.putExtra("order_code", orderCode);
                setResult(RESULT_OK, data);
                finish();
            }
        }

        @JavascriptInterface
        public void onSuccessWithPrepay(String orderId, String orderCode) {
            // Same split as the two-argument onSuccess, but the deep-link path goes through the
            // prepay order lookup.
            if (isDeepLink) {
                handlePrepayOrder(orderId, orderCode);

            } else {
                Intent data = new Intent();
                data.putExtra("order_id", orderId);
                data.putExtra("order_code", orderCode);
                setResult(RESULT_OK, data);
                finish();
            }
        }

        @JavascriptInterface
        public void onSuccessWithCoolPrice(String orderId, String orderCode, String url) {

            // The flag is set on the bridge thread before the page switch is posted, so a back
            // press in between already uses in-page history.
            coolPriceSuccess = true;

            runOnUiThread(() -> openActivityPage(url));
        }

        private void openActivityPage(String url) {

            // The toolbar gets a fixed title for the follow-up page.
            setupToolbar("活動網頁");

            Uri localUri = Uri.parse(url);
            String host = localUri.getHost();

            // The member id header is attached only when the host is shop.example or one of its
            // subdomains and member info exists; a host such as notshop.example fails both tests
            // because the suffix check includes the leading dot.
            if (host != null &&
                    (host.equals("shop.example") || host.endsWith(".shop.example")) &&
                    getMemberInfo() != null) {
                Map<String, String> header = new HashMap<>();
                header.put("X-ALLEY-MEMBER-ID", getMemberInfo().getMemberId());
                webView.loadUrl(url, header);
            } else {
                webView.loadUrl(url);
            }

            // the history is cleared once the new page has been recorded
            clearHistoryPending = true;
        }

    }

    /**
     * Fetches the prepay order, logs it to both analytics services, notifies the server, records
     * the purchase and opens SuccessAddPrepayActivity with the order as current_order; a non-200
     * status stops with nothing shown.
     */
    private void handlePrepayOrder(String orderId, final String orderCode) {

        AlleyApi.getInstance().getPrepayOrder(orderId, new ResponseHandler() {

            @SuppressLint("DefaultLocale")
            @Override
            public void onSuccess(String responseBody) {

                JsonParser p = new JsonParser();
                PrepayOrderResponse response =
                        p.fromJson(responseBody, PrepayOrderResponse.class);

                if (!response.getStatus().equals("200")) {
                    return;
                }

                // Only the first returned item is used.
                PrepayOrder prepayOrder = response.getItems().get(0);
                Product product = new Product();
                product.setProductId(prepayOrder.getPrepayId());
                // Per-unit amounts use integer division: a prepay of 1000 over quantity 3 gives
                // 333, and a giveaway of 200 over quantity 2 gives 100.
                int price = prepayOrder.getPrepay() / prepayOrder.getQuantity();
                // The two-amount name format is used only when the giveaway value is positive;
                // otherwise the single-amount format with the unit price.
                product.setProductName(prepayOrder.getGiveaway().getValue() > 0 ?
                        String.format("儲值$%d再送$%d",
                                price,
                                prepayOrder.getGiveaway().getValue() / prepayOrder.getQuantity()) :
                        String.format("儲值$%d", price));
                product.setStoreName(prepayOrder.getStore().getStoreName());
                product.setStoreId(prepayOrder.getStore().getStoreId());
                product.setSalePrice(String.valueOf(prepayOrder.getPayPrice()));
                FacebookEvents.logPurchase(currentActivity, product,
                                             String.valueOf(price));
                // The two middle arguments are fixed at 0 and the payment method label is fixed
                // for this page, while quantity and pay price come from the prepay order.
                EventTracker.trackPurchase(product,
                                            String.valueOf(prepayOrder.getQuantity()),
                                            prepayOrder.getOrderCode(),
                                            String.valueOf(prepayOrder.getPayPrice()),
                                            "0", "0", "信用卡");
                AlleyApi.getInstance().notifyOrderPaid(prepayOrder.getPrepayOrderId());
                PurchaseRecorder.recordPurchase(String.valueOf(prepayOrder.getPayPrice()),
                                        prepayOrder.getPrepayOrderId());
                Bundle b = new Bundle();
                b.putParcelable("current_order", prepayOrder);
                Intent mIntent = new Intent(currentActivity,
                                            SuccessAddPrepayActivity.class);
                mIntent.putExtras(b);
                startActivity(mIntent);
            }
        });
    }

    /**
     * Deep-link counterpart for ordinary orders: looks up the order, rebuilds a Product from it
     * for analytics, notifies the server and opens SuccessPurchaseActivity; a non-200 status does
     * nothing.
     */
    private void handleOrderPurchase(String orderId, final String orderCode) {

        AlleyApi.getInstance().getOrderDetail(orderId, new ResponseHandler() {
            @Override
            public void onSuccess(String responseBody) {

                JsonParser p = new JsonParser();
                OrderListResponse orderListResponse = p.fromJson(responseBody,
                        OrderListResponse.class);

                if (orderListResponse.getStatus().equals("200")) {
                    Order order = orderListResponse.getItems().get(0);
                    Product product = new Product();
                    product.setProductId(order.getProductId());
                    product.setProductName(order.getProductName());
                    product.setFilter(NumberUtils.parseInt(order.getFilter()));
                    product.setStoreName(order.getStoreName());
                    product.setStoreId(order.getStoreId());
                    product.setSalePrice(order.getSalePrice());

                    // Tracking uses the orderCode passed in from the page, while the total for
                    // Facebook and for the purchase record comes from ValueFormat.multiply of sale
                    // price and quantity.
                    EventTracker.trackPurchase(product,
                            order.getQuantity(),
                            orderCode,
                            order.getPayPrice(),
                            null, null,
                            ValueFormat.paymentMethodName(order.getPaymentMethodId()));
                    FacebookEvents.logPurchaseByIds(currentActivity,
                                                  order.getProductId(),
                                                  order.getStoreId(),
                                                  ValueFormat.multiply(order.getSalePrice(), order.getQuantity())
                    );
                    AlleyApi.getInstance().notifyOrderPaid(orderId);
                    PurchaseRecorder.recordPurchase(ValueFormat.multiply(order.getSalePrice(), order.getQuantity()), order.getProductId());

                    Bundle b = new Bundle();
                    b.putParcelable("current_order", order);
                    Intent mIntent = new Intent(currentActivity,
                                                SuccessPurchaseActivity.class);
                    mIntent.putExtras(b);
                    startActivity(mIntent);
                }

            }
        });
    }

    /**
     * A missing or empty title falls back to the secure payment string; a missing deep-link flag
     * means false.
     */
    private void readIntentExtras() {
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        isDeepLink = getIntent().getBooleanExtra("is_deep_link", false);

        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.title_pay_secure);
        }
    }

    private void setupWebView() {

        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.web_view);
        // ExternalLinkClient hands non-http links to other apps and brings in the history and
        // certificate handling of SecureWebViewClient.
        webView.setWebViewClient(new ExternalLinkClient(this));

        webView.setWebChromeClient(new ProgressChromeClient());
        // JavaScript must be on and the bridge registered before loadUrl so the first page can
        // already call alleyPaymentCallback.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new PaymentJsBridge(), "alleyPaymentCallback");
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {

        // After a follow-up page, back walks the WebView history; with none left it brings
        // NewMainActivity to the front with function id 3, clearing activities above it, instead
        // of finishing this one directly.
        if (coolPriceSuccess) {
            if (webView.canGoBack())
                webView.goBack();
            else {
                Intent intent = new Intent(currentActivity, NewMainActivity.class);
                intent.putExtra("extra_function_id", 3);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }

        } else if (leaveConfirmed) {
            super.onBackPressed();

        } else {
            // Without confirmation a dialog asks whether to leave; the positive button sets
            // leaveConfirmed and re-enters this method, which then takes the default path, while
            // the negative button only dismisses.
            new androidx.appcompat.app.AlertDialog.Builder(currentActivity)
                    .setTitle("交易進行中，確定要離開嗎?")
                    .setMessage("您的付款交易正在授權中，如果您離開本頁訂單將不會成立。")
                    .setPositiveButton("離開", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            leaveConfirmed = true;
                            onBackPressed();
                        }})
                    .setNegativeButton("停留", null).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.credit_card_secure_activity);

        // The extras are read first because the toolbar and the WebView use title and url.
        readIntentExtras();
        setupToolbar(title);
        setupWebView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((RelativeLayout) findViewById(R.id.web_view_parent_layout)).removeAllViews();
        // The WebView has just been removed from its parent layout; loading is stopped before
        // destroy and the field is cleared afterwards.
        webView.stopLoading();
        webView.destroy();
        webView = null;
    }

    private class ProgressChromeClient extends WebChromeClient {

        /**
         * Progress runs from 0 to 100; the bar is shown below 100 and hidden once the page reports
         * complete.
         */
        public void onProgressChanged(WebView view, int progress) {
            Logger.debug(tag, "progress = " + progress);
            progressBar.setProgress(progress);

            if (progress < 100) progressBar.setVisibility(View.VISIBLE);
            else progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Declared as an inner class so it can read clearHistoryPending and call finish on this
     * activity; subclasses outside must supply an enclosing instance.
     */
    class SecureWebViewClient extends WebViewClient {

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);

            // Clearing here rather than right after loadUrl waits until the new page is in
            // history, so that page stays and everything before it is dropped.
            if (clearHistoryPending) {
                clearHistoryPending = false;
                webView.clearHistory();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The dialog cannot be cancelled, both buttons cancel the page load, and only the
            // negative one also closes the activity.
            new androidx.appcompat.app.AlertDialog.Builder(currentActivity).setTitle(R.string.error_error_title)
                    .setMessage(R.string.error_ssl_cert_invalid)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    handler.cancel();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    handler.cancel();
                                    finish();
                                }
                            }).show();
        }

    }
}
