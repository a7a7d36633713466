/*
 * Static wrapper around FirebaseAnalytics: each log method packs one user action into a Bundle and
 * logs it under an event name such as select_content, view_item, add_to_cart, redeem or
 * ecommerce_purchase. Most go through sendEvent. It folds item_category, item_variant, search_type
 * and any caller map stored under "extra" into one JSON string under "extra", adds the member id
 * and stamps the stored media source. login, sign_up, verify_failed, click_link, purchase_failed
 * and scan_qrcode call logEvent directly and get none of that. init must run before the other
 * calls, since both static fields stay null until then.
 */
package analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.teltatro.alley.AlleyApplication;
import com.teltatro.alley.R;
import com.teltatro.alley.data.AllItemData;
import com.teltatro.alley.data.Coupon;
import com.teltatro.alley.data.FavoriteProduct;
import com.teltatro.alley.data.ListProduct;
import com.teltatro.alley.data.MemberInfo;
import com.teltatro.alley.data.Order;
import com.teltatro.alley.data.Product;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import util.AppUtils;

public class EventTracker {
    /**
     * Set only by init; the log methods dereference it, so calling them before init throws
     * NullPointerException.
     */
    private static FirebaseAnalytics analytics;
    /**
     * Source of resources, preferences and the current member. sendEvent casts it to
     * AlleyApplication, so init must be given one.
     */
    private static Application application;

    /*
    login
     */
    public static void logLogin(String loginType) {
        Bundle bundle = new Bundle();
        // The login type is sent as the int code from loginTypeCode, not as the raw string.
        bundle.putInt("login_type", loginTypeCode(loginType));
        analytics.logEvent("login", bundle);
    }

    /*
    sign_up
     */
    public static void logSignUp(String loginType) {
        Bundle bundle = new Bundle();
        bundle.putInt("login_type", loginTypeCode(loginType));
        analytics.logEvent("sign_up", bundle);
    }

    /*
    verify_failed
     */
    public static void logVerifyFailed() {
        analytics.logEvent("verify_failed", new Bundle());
    }

    /**
     * Ids get the "A" prefix from toItemId, the numeric filter becomes a localized category name,
     * and the sale price stays a string. item_category and item_variant end up inside "extra" once
     * sendEvent runs.
     */
    private static void addProductParams(Product product, Bundle bundle) {
        bundle.putString("item_id", toItemId(product.getProductId()));
        bundle.putString("item_name", product.getProductName());
        bundle.putString("item_category", categoryName(product.getFilter()));
        bundle.putString("item_variant", product.getType());
        bundle.putString("store_id", toItemId(product.getStoreId()));
        bundle.putString("store_name", product.getStoreName());
        bundle.putString("price", product.getSalePrice());
        bundle.putString("currency", "TWD");
    }

    /*
    view_item
     */
    public static void logViewProduct(Product product) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "商品內頁");
        addProductParams(product, bundle);
        sendEvent("view_item", bundle);
    }

    /**
     * Rewrites the bundle in place before logging. For item_category "X" and search_type "Y" with
     * member id "42", extra becomes {"member_id":"A42","item_category":"X","search_type":"Y"}, and
     * both keys leave the top level.
     */
    private static void sendEvent(String eventName, Bundle bundle) {
        String memberId = "";
        MemberInfo memberInfo = ((AlleyApplication) application).getMember();
        if (memberInfo != null) {
            memberId = memberInfo.getMemberId();
        }
        JSONObject extra = new JSONObject();
        try {
            // A caller map stored under "extra" by logSelectContentExtra or logViewItemWithExtra
            // seeds the JSON, so its keys sit beside the ones added below. The cast needs that
            // value to be a HashMap.
            if (bundle.getSerializable("extra") != null) {
                extra = new JSONObject((HashMap<String, Object>) bundle.getSerializable("extra"));
            }
            // member_id is added only when getMember returned a member, with the same "A" prefix
            // as item ids.
            if (memberInfo != null) {
                extra.put("member_id", JSONObject.wrap(toItemId(memberId)));
            }
            if (bundle.get("item_category") != null) {
                extra.put("item_category", JSONObject.wrap(bundle.get("item_category")));
            }
            if (bundle.get("item_variant") != null) {
                extra.put("item_variant", JSONObject.wrap(bundle.get("item_variant")));
            }
            if (bundle.get("search_type") != null) {
                extra.put("search_type", JSONObject.wrap(bundle.get("search_type")));
            }
        } catch (JSONException ignore) {
        }
        // A JSONException from put stops the copying, but extra is still sent with whatever was
        // added before it.
        bundle.putString("extra", extra.toString());
        // These keys now live only inside extra, so they are dropped from the top level. The media
        // source is added afterwards and stays top-level.
        bundle.remove("item_category");
        bundle.remove("item_variant");
        bundle.remove("search_type");
        addMediaSource(bundle);
        analytics.logEvent(eventName, bundle);
    }

    /**
     * Maps phone to 1, line to 2 and fb to 3. Any other value, including null, gives 0; for
     * example, "email" gives 0. The map is rebuilt on every call.
     */
    public static Integer loginTypeCode(String loginType) {
        HashMap<String, Integer> codes = new HashMap<>();
        codes.put("phone", 1);
        codes.put("line", 2);
        codes.put("fb", 3);
        return codes.get(loginType) != null ? codes.get(loginType) : 0;
    }

    /**
     * Call once before any log method; it also turns on verbose Tag Manager logging.
     */
    public static void init(Application app) {
        application = app;
        analytics = FirebaseAnalytics.getInstance(app);
        TagManager tagManager = TagManager.getInstance(application);
        tagManager.setVerboseLoggingEnabled(true);
    }

    /**
     * Copies three stored values into source, agent and medium, reading them through AppUtils with
     * application as context, so init must have run.
     */
    public static void addMediaSource(Bundle bundle) {
        bundle.putString("source", AppUtils.getString("pref_media_source", "", application));
        bundle.putString("agent", AppUtils.getString("pref_media_source_agent", "", application));
        bundle.putString("medium", AppUtils.getString("pref_media_source_medium", "", application));
    }

    /*
    select_content
     */
    private static void selectContentWithType(Bundle bundle, String type) {
        bundle.putString("content_type", type);
        sendEvent("select_content", bundle);
    }

    /**
     * The logSelectContent variants differ only in which of item_id, item_name, price or extra
     * they fill before sending select_content.
     */
    public static void logSelectContentType(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", type);
        sendSelectContent(bundle);
    }

    public static void logSelectContentNamed(String type, String name) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", type);
        bundle.putString("item_name", name);
        sendSelectContent(bundle);
    }

    public static void logSelectContentWithId(String type, String product_id, String name) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", type);
        bundle.putString("item_id", toItemId(product_id));
        bundle.putString("item_name", name);
        sendSelectContent(bundle);
    }

    public static void logSelectContentPrice(String type, String product_id, String name, String price) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", type);
        bundle.putString("item_id", toItemId(product_id));
        bundle.putString("item_name", name);
        bundle.putString("price", price);
        sendSelectContent(bundle);
    }

    public static void logSelectContentExtra(String type, String product_id, String name, HashMap extra) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", type);
        bundle.putString("item_id", toItemId(product_id));
        bundle.putString("item_name", name);
        // The map is put into the bundle as a Serializable and later expanded by sendEvent into
        // the JSON under "extra".
        bundle.putSerializable("extra", extra);
        sendSelectContent(bundle);
    }

    private static void sendSelectContent(Bundle bundle) {
        sendEvent("select_content", bundle);
    }

    /**
     * The category is resolved through translateCategory and then moved into extra by sendEvent.
     * Calling sendEvent directly gives the same result as sendSelectContent.
     */
    public static void logSelectContentWithCategory(String type, String product_id, String name, String categoryFilter) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", type);
        bundle.putString("item_id", toItemId(product_id));
        bundle.putString("item_name", name);
        bundle.putString("item_category", translateCategory(categoryFilter));
        sendEvent("select_content", bundle);
    }

    public static void logProductContent(String contentType, Product product) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", contentType);
        addProductParams(product, bundle);
        sendSelectContent(bundle);
    }

    /**
     * Maps a list item onto the product fields. item_brand stays top-level, while item_category
     * and item_variant move into extra.
     */
    public static void logItemDataClick(String contentType, AllItemData data) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", contentType);
        bundle.putString("item_id", toItemId(data.getContentId()));
        bundle.putString("item_name", data.getProductName());
        bundle.putString("item_category", translateCategory(data.getFilter()));
        bundle.putString("item_variant", data.getType());
        bundle.putString("item_brand", data.getStoreName());
        bundle.putString("price", data.getPrice());
        bundle.putString("currency", "TWD");
        sendSelectContent(bundle);
    }

    public static void logListProductClick(String contentType, ListProduct product) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", contentType);
        bundle.putString("item_id", toItemId(product.getProductId()));
        bundle.putString("item_name", product.getProductName());
        // The filter is turned into a string first, so translateCategory looks up the same
        // resource name that categoryName would.
        bundle.putString("item_category", translateCategory(String.valueOf(product.getFilter())));
        bundle.putString("item_variant", product.getProfitId());
        bundle.putString("item_brand", product.getStoreName());
        bundle.putString("price", product.getSalePrice());
        bundle.putString("currency", "TWD");
        sendSelectContent(bundle);
    }

    public static void logFavoriteProductClick(FavoriteProduct.ProductInfo product) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "收藏頁_點擊商品");
        bundle.putString("item_id", toItemId(product.getProductId()));
        bundle.putString("item_name", product.getName());
        // Empty strings are not null, so sendEvent still copies both keys into extra with empty
        // values.
        bundle.putString("item_category", "");
        bundle.putString("item_variant", "");
        bundle.putString("item_brand", product.getStorename());
        bundle.putString("price", product.getSalePrice());
        bundle.putString("currency", "TWD");
        sendSelectContent(bundle);
    }

    public static void logCouponSelect(Order order) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "寄券頁_點選寄券內容");
        bundle.putString("item_id", toItemId(order.getProductId()));
        bundle.putString("item_name", order.getProductName());
        bundle.putString("item_variant", order.getSupplier());
        bundle.putString("item_category", translateCategory(order.getFilter()));
        sendSelectContent(bundle);
    }

    // 点击热门标签:内容类型（首页_点击热门标签）、热门标签ID、热门标签名稱、熱門標籤類型ID
    public static void logHotTagClick(AllItemData data) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "首頁_點擊熱門標籤");
        bundle.putString("item_id", toItemId(data.getHotTagId()));
        bundle.putString("item_name", data.getName());
        // The raw type is sent as item_category, without translateCategory.
        bundle.putString("item_category", data.getType());
        sendSelectContent(bundle);
    }

    // 點擊五虎將:內容類型（首頁_點擊五虎將）、五虎將ID、五虎將名稱
    public static void logMenuClick(AllItemData data) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "首頁_點擊五虎將");
        bundle.putString("item_id", toItemId(data.getMenuId()));
        bundle.putString("item_name", data.getTitle());
        // The action is sent as item_category, untranslated.
        bundle.putString("item_category", data.getAction());
        sendSelectContent(bundle);
    }

    // 點擊Banner:內容類型（首頁_點擊Banner）、Banner ID、Banner 標題
    public static void logBannerClick(AllItemData data) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "首頁_點擊Banner");
        bundle.putString("item_id", toItemId(data.getBannerId()));
        bundle.putString("item_name", data.getTitle());
        bundle.putString("item_category", data.getAction());
        sendSelectContent(bundle);
    }

    /**
     * Logged straight to Firebase, so no extra JSON, member id or media source is attached.
     */
    public static void logClickLink(String link, String itemId) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", toItemId(itemId));
        bundle.putString("item_name", link);
        analytics.logEvent("click_link", bundle);
    }

    // 店家內頁:内容类型（店家內頁）、商店ID、商店名称
    public static void logStoreHomeView(String itemId, String itemName) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "店家內頁");
        bundle.putString("item_id", toItemId(itemId));
        bundle.putString("item_name", itemName);
        sendEvent("view_item", bundle);
    }

    // 加到最愛商店:內容類型（加到最愛店家）、商店ID、店家名稱
    public static void logAddFavoriteStore(String itemId, String itemName) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", toItemId(itemId));
        bundle.putString("item_name", itemName);
        // selectContentWithType fills content_type and sends select_content, the same path that
        // sendSelectContent takes.
        selectContentWithType(bundle, "加到最愛店家");
    }

    // 加到最愛商品:内容类型（加到最愛商品） 商品ID、商品名稱、商品類型ID、商品售價、幣別(TWD)、數量(1)
    public static void logAddFavoriteProduct(String itemId, String itemName, String itemCategory, String price) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", toItemId(itemId));
        bundle.putString("item_name", itemName);
        bundle.putString("item_category", itemCategory);
        bundle.putString("price", price);
        bundle.putString("currency", "TWD");
        // quantity is a string here, unlike value in logPurchase, which is a double.
        bundle.putString("quantity", "1");
        selectContentWithType(bundle, "加到最愛商品");
    }

    /**
     * "123" becomes "A123"; a null id gives "Anull" through string concatenation.
     */
    public static String toItemId(String id) {
        return "A" + id;
    }

    public static void logRemoveFromCart(Product product) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "移出購物車");
        addProductParams(product, bundle);
        sendEvent("select_content", bundle);
    }

    // 商品分類
    public static String categoryName(int filter) {
        // Turns the numeric filter into its decimal string, so 5 becomes "5", and resolves that
        // through translateCategory.
        return translateCategory(String.valueOf(filter));
    }

    public static String translateCategory(String filter) {
        String fcp = application.getString(R.string.food_category_res_prefix);
        // Looks up at run time a string resource whose name is the prefix followed by filter.
        // getIdentifier returns 0 when no such resource exists, and then the fallback string is
        // returned.
        int category = application.getResources()
                .getIdentifier(fcp + filter, "string", application.getPackageName());
        return category != 0 ? application.getString(category)
                : application.getString(R.string.food_category_filter_exception);
    }

    // add_to_cart
    public static void logAddToCart(Product product) {
        Bundle bundle = new Bundle();
        addProductParams(product, bundle);
        // add_to_cart always reports a quantity of one.
        bundle.putString("quantity", "1");
        sendEvent("add_to_cart", bundle);
    }

    // begin_checkout
    public static void logBeginCheckout(Product product, String quantity, String checkoutOption) {
        Bundle bundle = new Bundle();
        bundle.putString("checkout_option", checkoutOption);
        addProductParams(product, bundle);
        bundle.putString("quantity", quantity);
        sendEvent("begin_checkout", bundle);
    }

    public static void logPurchase(Product product, String quantity, String transactionId, String total,
                                   String rebate, String coupon, String checkoutOption) {
        Bundle bundle = new Bundle();
        bundle.putString("transaction_id", transactionId);
        bundle.putString("checkout_option", checkoutOption);
        // value is the only numeric field: parseDouble turns "150" into 150.0. It throws
        // NumberFormatException for a non-numeric total, or NullPointerException for null, before
        // anything is logged.
        bundle.putDouble("value", Double.parseDouble(total));
        bundle.putString("coupon", coupon);
        bundle.putString("rebate", rebate);
        bundle.putString("quantity", quantity);
        addProductParams(product, bundle);
        // addProductParams writes none of the keys set above, so transaction_id, value, coupon,
        // rebate, quantity and checkout_option all survive into ecommerce_purchase.
        sendEvent("ecommerce_purchase", bundle);
    }

    public static void logPurchaseFailed() {
        analytics.logEvent("purchase_failed", new Bundle());
    }

    public static void logScanQrCode(String contentType) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", contentType);
        // Logged directly, so only content_type is sent, with no member id or media source.
        analytics.logEvent("scan_qrcode", bundle);
    }

    public static void logRedeemProduct(Order order) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "兌換寄券");
        bundle.putString("item_id", toItemId(order.getProductId()));
        bundle.putString("item_name", order.getProductName());
        bundle.putString("price", order.getSalePrice());
        bundle.putString("item_variant", order.getSupplier());
        bundle.putString("item_category", translateCategory(order.getFilter()));
        // Both redeem methods share one event name and differ in content_type.
        sendEvent("redeem", bundle);
    }

    public static void logRedeemCoupon(Coupon coupon) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "兌換優惠券");
        bundle.putString("item_id", toItemId(coupon.getCouponId()));
        bundle.putString("item_name", coupon.getName());
        bundle.putString("price", coupon.getSalePrice());
        sendEvent("redeem", bundle);
    }

    public static void logSearch(String action, String type) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "搜尋");
        bundle.putString("item_name", action);
        // sendEvent moves search_type into extra, while item_name carries the action.
        bundle.putString("search_type", type);
        sendSelectContent(bundle);
    }

    public static void logViewContent(String name) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", name);
        // view_item with only a content_type, plus what sendEvent adds; trackScreen reuses it.
        sendEvent("view_item", bundle);
    }

    public static void logViewItemWithPrice(String name, String itemId, String itemName, String itemPrice) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", name);
        bundle.putString("item_id", toItemId(itemId));
        bundle.putString("item_name", itemName);
        bundle.putString("price", itemPrice);
        sendEvent("view_item", bundle);
    }

    public static void logViewItemWithExtra(String name, String itemId, String itemName, HashMap extra) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", name);
        bundle.putString("item_id", toItemId(itemId));
        bundle.putString("item_name", itemName);
        bundle.putSerializable("extra", extra);
        sendEvent("view_item", bundle);
    }

    public static void logActivityEvent(Activity activity, String id) {
    }

    public static void logActionEvent(String action, String eventId) {
    }

    // The same events under the other names callers use.
    public static void logEvent(String type) { logSelectContentType(type); }
    public static void trackEvent(String type) { logSelectContentType(type); }
    public static void track(String type) { logSelectContentType(type); }
    public static void logEvent(String type, String name) { logSelectContentNamed(type, name); }
    public static void trackScreen(String name) { logViewContent(name); }
    public static void logScreen(Activity activity, String id) { logActivityEvent(activity, id); }
    public static void logScreenView(Activity activity, String id) { logActivityEvent(activity, id); }
    public static void logLegacyEventB(Activity activity, String id) { logActivityEvent(activity, id); }
    public static void logLegacyEvent(String action, String eventId) { logActionEvent(action, eventId); }
    public static void logProductClick(String contentType, AllItemData data) { logItemDataClick(contentType, data); }
    public static void trackPurchaseFailed() { logPurchaseFailed(); }

    public static void trackPurchase(Product product, String quantity, String transactionId, String total,
                                     String rebate, String coupon, String checkoutOption) {
        logPurchase(product, quantity, transactionId, total, rebate, coupon, checkoutOption);
    }
}
