/*
 * Shows one product's detail page. The product either arrives serialized in the launching intent
 * or is fetched by id from the API. In both cases showProduct stores it in the product field, and
 * bindProduct then fills the views. Until that field is set, the purchase, store-map and share
 * actions return without doing anything. Scrolling fades the toolbar background in over the header
 * image. Purchase branches on login, phone binding, remaining quantity and existing order id, then
 * either shows a prompt, adds to cart and opens checkout, or opens the existing order.
 */
package com.teltatro.alley;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.Glide;
import com.teltatro.alley.data.ImageBinder;
import com.teltatro.alley.data.Order;
import com.teltatro.alley.data.OrderListResponse;
import com.teltatro.alley.data.Product;
import com.teltatro.alley.data.ProductResponse;

import java.util.ArrayList;

import analytics.EventTracker;
import analytics.FacebookEvents;
import api.AlleyApi;
import api.BaseCallback;
import app.callback.ResponseHandler;
import json.JsonParser;
import reader.JsonStringReader;
import util.AppUtils;
import util.ClickGuard;
import util.JsonProductParser;

/**
 * Uses toolbar, currentActivity, showProgress, hideProgress and setToolbarTinted without declaring
 * them, so they come from BaseActivity.
 */
public class ProductDetailCardActivity extends BaseActivity {
    private final String TAG = ProductDetailCardActivity.class.getSimpleName();

    private NestedScrollView scrollView;
    private ImageView productImageView;
    private View shuttleView;
    private TextView storeNameView;
    private TextView productNameView;
    private TextView salePriceView;
    private TextView useRuleView;
    private WebView productWebView;
    private Button purchaseButton;

    private View progressView;

    /**
     * Set only in showProduct; while it is null, purchase, openStoreMap and shareProduct return
     * early.
     */
    private Product product;

    protected void setupToolbar() {
        super.setupToolbar("");

        // Starts with a fully transparent toolbar over the header image, and the scroll listener
        // raises the alpha later; mutate keeps this alpha change from reaching other users of the
        // same drawable state.
        toolbar.getBackground().mutate().setAlpha(0);
        setToolbarTinted(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_detail_card_activity);

        setupToolbar();
        // Must run before loadProductFromIntent, because both the binder bitmap and showProduct
        // write into the bound views.
        bindViews();
        loadProductFromIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_product_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                break;
            case R.id.action_share:
                shareProduct();
                break;
        }
        // Both handled items still fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void loadProductFromIntent() {
        Bundle bundle = getIntent().getExtras();

        // With no extras nothing is loaded, and the progress view stays visible.
        if (bundle == null)
            return;

        // A serialized product is shown at once with no network call; otherwise the product is
        // fetched by id.
        if (bundle.getSerializable("current_product") != null) {
            Product currnetProduct = (Product) bundle.getSerializable("current_product");
            showProduct(currnetProduct);
        } else {
            // A missing id becomes an empty string, which is still sent to the API.
            String productId = bundle.getString("product_id", "");
            // Showing a passed bitmap early matters because bindProduct later uses the image
            // view's current drawable as the Glide placeholder.
            if (bundle.getBinder("image_bitmap") instanceof Binder) {
                ImageBinder binder = (ImageBinder) bundle.getBinder("image_bitmap");

                if (binder != null) {
                    Bitmap bitmap = binder.getBitmap();
                    productImageView.setImageBitmap(bitmap);
                }
            }

            AlleyApi.getInstance().getProductDetail(productId, new ResponseHandler(1202) {
                @Override
                public void onError(String reqId, String errMsg) {
                    // Both error dialogs in this handler finish the activity on OK or on cancel,
                    // so the user never stays on an empty page.
                    if (!currentActivity.isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                        builder.setTitle(getString(R.string.error_error_title));
                        builder.setMessage(getString(R.string.error_timeout));
                        builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> finish());
                        builder.setOnCancelListener((dialog) -> finish());
                        builder.show();
                    }
                }

                @Override
                public void onSuccess(String resp) {
                    ProductResponse productResponse = JsonProductParser.parse(new JsonStringReader(resp), resp).getResult();
                    ArrayList<Product> productList = productResponse.getItems();

                    // Only status "200" with at least one item counts as success, and the first
                    // item is shown; anything else reports the status and message in a dialog.
                    if (productResponse.getStatus().equals("200") && productList != null && productList.size() > 0) {
                        showProduct(productList.get(0));
                    } else {
                        if (isFinishing()) {
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                        builder.setTitle(getString(R.string.error_error_title));
                        builder.setMessage(String.format(ProductDetailCardActivity.this.getString(R.string.error_format_response_message), productResponse.getStatus(), productResponse.getMessage()));
                        builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> finish());
                        builder.setOnCancelListener((dialog) -> finish());
                        builder.show();
                    }
                }
            });
        }
    }

    private void bindViews() {
        productImageView = findViewById(R.id.product_detail_image);
        storeNameView = findViewById(R.id.store_name);
        productNameView = findViewById(R.id.product_name);
        salePriceView = findViewById(R.id.sale_price);
        useRuleView = findViewById(R.id.use_rule);
        purchaseButton = findViewById(R.id.button_purchase);
        productWebView = findViewById(R.id.product_webView);
        shuttleView = findViewById(R.id.shuttle_view);
        progressView = findViewById(R.id.detail_progress);
        scrollView = findViewById(R.id.scroll_view);

        shuttleView.setOnClickListener(this::onShuttleClicked);
        purchaseButton.setOnClickListener(this::onPurchaseClicked);
        // The listener is a field initializer, so it already exists when onCreate calls bindViews.
        scrollView.setOnScrollChangeListener(scrollChangeListener);
    }

    // Fades the toolbar background in once the header image is mostly scrolled away
    private NestedScrollView.OnScrollChangeListener scrollChangeListener =
            new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Example: with an image 600 high and a toolbar 100 high, end is 500 and start
                    // is 350; scrollY 425 gives 75/150*255 = 127.5, which rounds to 128, and alpha
                    // is 0 up to 350 and 255 from 500 on.
                    double start = 0.7 * (productImageView.getMeasuredHeight() - toolbar.getHeight());
                    double end = productImageView.getMeasuredHeight() - toolbar.getHeight();
                    int alpha;
                    if (scrollY <= start) {
                        toolbar.getBackground().mutate().setAlpha(0);
                    } else if (scrollY > start && scrollY < end) {
                        alpha = (int) Math.round((scrollY - start) / (end - start) * 255);
                        toolbar.getBackground().mutate().setAlpha(alpha);
                    } else if (scrollY >= end) {
                        alpha = 255;
                        toolbar.getBackground().mutate().setAlpha(alpha);
                    }

                    // The toolbar tint stays on only while the background is still fully
                    // transparent.
                    boolean tinted = scrollY <= start;
                    setToolbarTinted(tinted);
                }
            };

    private void onShuttleClicked(View view) {
        openStoreMap();
    }

    private void onPurchaseClicked(View view) {
        purchase();
    }

    private void onLoginClicked(DialogInterface dialog, int which) {
        Intent intent = new Intent(currentActivity, LoginActivity.class);
        startActivityForResult(intent, 1);
    }

    private void hideDetailProgress() {
        progressView.setVisibility(View.GONE);
    }

    private void purchase() {
        // The guard is ticked before it is checked; a blocked click or a product not yet loaded
        // ends here.
        ClickGuard.tick();
        if (ClickGuard.isBlocked() || product == null) {
            return;
        }

        // Logs an analytics event for the checkout click with the product attached.
        EventTracker.logProductContent("\u5546\u54c1\u9801_\u9ede\u64ca\u7d50\u5e33", product);

        AlertDialog.Builder builder;
        // Label for the dialog's closing button: OK by default, switched to cancel when OK leads
        // to login instead.
        int textResourceId = android.R.string.ok;

        //if haven't login yet, show warmning message
        if (!AlleyApi.getInstance().hasToken()) {
            builder = new AlertDialog.Builder(currentActivity);
            builder.setMessage(getString(R.string.warning_not_login_yet));
            // OK opens the login screen for a result; the closing button added at the end is
            // labelled cancel.
            builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> onLoginClicked(dialog, which));
            textResourceId = android.R.string.cancel;
        } else if ("1".equals(product.getEnablePhoneBinding()) && !AlleyApi.getInstance().hasPhone()) {
            currentActivity.showProductVerifyDialog();
            return;
        } else if (product.getRemainingQuantity() != 0) {
            showProgress();
            AlleyApi.getInstance().addToCart(product.getProductId(), "0", product.getProfitId(), new BaseCallback() {
                @Override
                public void onSuccess(String result) {
                    hideProgress();
                    FacebookEvents.logAddToCart(currentActivity, product);
                    EventTracker.logAddToCart(product);

                    Intent intent = new Intent(currentActivity, CheckMultiOrderActivity.class);
                    Bundle extras = new Bundle();
                    extras.putSerializable("current_product", product);
                    intent.putExtras(extras);
                    startActivityForResult(intent, 20);
                }
            });
            return;
        } else {
            // With nothing left, an order id other than "0" means an order already exists. Its
            // detail is fetched, and on status "200" with items the first order is handed to the
            // main activity, clearing the activities above it.
            if (!"0".equals(product.getProductOrderId())) {
                showProgress();
                AlleyApi.getInstance().getOrderDetail(product.getProductOrderId(), new ResponseHandler() {
                    @Override
                    public void onSuccess(String resp2) {
                        hideProgress();

                        JsonParser parser = new JsonParser();
                        OrderListResponse response = parser.fromJson(resp2, OrderListResponse.class);

                        if (response.getStatus().equals("200") && response.getItems().size() > 0) {
                            Order order = response.getItems().get(0);

                            Intent intent = new Intent(currentActivity, NewMainActivity.class);
                            intent.putExtra("extra_function_id", 31);

                            Bundle extras = new Bundle();
                            extras.putParcelable("current_order", order);
                            intent.putExtras(extras);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            startActivity(intent);
                        }
                    }
                });
                return;
            }

            // Reached only with no quantity left and order id "0", so the product is reported as
            // already bought.
            builder = new AlertDialog.Builder(currentActivity);
            builder.setMessage(String.format(getString(R.string.warning_product_already_bought), product.getProductName()));
        }
        // Only the login and already-bought branches reach this point with a built dialog; the
        // other branches returned earlier.
        builder.setNegativeButton(getString(textResourceId), null);
        builder.show();
    }

    private void openStoreMap() {
        ClickGuard.tick();
        if (ClickGuard.isBlocked() || product == null) {
            return;
        }

        EventTracker.logSelectContentType("\u5546\u54c1\u5167\u9801_\u9ede\u64ca\u67e5\u770b\u5206\u5e97");
        Intent mapIntent = new Intent(this, StoreMapActivity.class);
        // The store id is held as a string and parsed into an int extra.
        mapIntent.putExtra("store_cross_id", Integer.parseInt(product.getStoreCrossId()));
        startActivity(mapIntent);
    }

    private void showProduct(Product product) {
        this.product = product;

        boolean doCheckout = getIntent().getBooleanExtra("extra_checkout", false);

        if (doCheckout) {
            // The checkout extra runs purchase as soon as the product is set, before bindProduct
            // has filled the views.
            purchaseButton.callOnClick();
        }

        // The extra's defaults differ between the two tests (true, then false), so a missing extra
        // never sets the flag. A flag is set only when the extra says available but quantity is 0,
        // or says sold out but quantity is nonzero.
        if (this.product.getRemainingQuantity() == 0 && !getIntent().getBooleanExtra("is_product_sold_out", true)
                || this.product.getRemainingQuantity() != 0 && getIntent().getBooleanExtra("is_product_sold_out", false)) {
            // sold-out state differs from the one passed in, so set the product list flag
            ((AlleyApplication) getApplication()).setFlag("product_list", Boolean.TRUE);
        }

        bindProduct();
        FacebookEvents.logContentView(currentActivity, this.product);
        EventTracker.logViewProduct(this.product);
    }

    private void loadContent() {
        // The product's content string is loaded in the web view as a URL.
        productWebView.loadUrl(product.getContent());
    }

    private void shareProduct() {
        if (product != null) {
            EventTracker.logSelectContentWithCategory("\u5546\u54c1\u9801_\u5206\u4eab", product.getProductId(), product.getProductName(), String.valueOf(product.getFilter()));

            // The link is formatted from the product id, and the message combines store name,
            // product name and link.
            String url = String.format(this.getString(R.string.url_prompt_share_link), product.getProductId());
            String text = String.format(this.getString(R.string.text_share_context_product), product.getStoreName(), product.getProductName(), url);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            shareIntent.setType("text/plain");

            // The shared preference is set to true as soon as the chooser starts, whether or not
            // the user finishes sharing.
            startActivityForResult(Intent.createChooser(shareIntent, getResources().getText(R.string.text_share_with_friends)), 0);
            AppUtils.putBoolean("pref_is_shared", true, currentActivity);
        }
    }

    private void bindProduct() {
        // Hides the progress 500 ms after binding starts, without waiting for the web page or
        // image to finish loading.
        new Handler().postDelayed(() -> hideDetailProgress(), 500);

        loadContent();

        // The current drawable, possibly the binder bitmap, stays visible until the original image
        // loads; a failed load shows the default banner.
        Glide.with(currentActivity)
                .load(product.getOriginImage())
                .placeholder(productImageView.getDrawable())
                .error(R.drawable.img_banner_default)
                .into(productImageView);

        storeNameView.setText(product.getStoreName());
        productNameView.setText(product.getProductName());
        // Replaces the empty toolbar title set in setupToolbar with the product name.
        setupToolbar(product.getProductName());
        salePriceView.setText(product.getSalePrice());
        useRuleView.setText(product.getUseRule());

        // The button states match purchase's branches: checkout when quantity is nonzero, gray
        // already-bought for zero with order id "0", and use-now for zero with an existing order.
        if (product.getRemainingQuantity() == 0) {
            if ("0".equals(product.getProductOrderId())) {
                purchaseButton.setBackgroundResource(R.drawable.btn_buy_gray);
                purchaseButton.setTextColor(getResources().getColor(R.color.light_gray));
                purchaseButton.setText(R.string.text_already_buy);
            } else {
                purchaseButton.setBackgroundResource(R.drawable.btn_buy);
                purchaseButton.setTextColor(Color.WHITE);
                purchaseButton.setText(R.string.btn_use_now);
            }
        } else {
            purchaseButton.setBackgroundResource(R.drawable.btn_buy);
            purchaseButton.setTextColor(Color.WHITE);
            purchaseButton.setText(R.string.btn_checkout);
        }
    }
}
