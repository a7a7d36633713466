/*
 * Sends app analytics to the Facebook App Events SDK and writes a short matching line to
 * util.Logger under TAG. Each static method creates a new AppEventsLogger from the given context,
 * fills a Bundle of string parameters and logs one named event. The product-level methods share
 * the fb_currency, fb_content_type, fb_content_id, product_id, store_id and member_id fields. No
 * state is kept between calls, so the methods can be called in any order. Methods that read the
 * member cast the context to BaseActivity, so their callers must pass an activity of that type.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.data.MemberInfo;
import com.teltatro.alley.data.Product;
import com.teltatro.alley.data.Reward;

import util.Logger;

import java.math.BigDecimal;
import java.util.Currency;

public class FacebookEvents {

  public static final String TAG = "FacebookEvents";

  /**
   * Records the add-payment-info event with no parameters and no value.
   */
  public static void logAddPaymentInfo(Context context) {
    AppEventsLogger.newLogger(context).logEvent("fb_mobile_add_payment_info");
    Logger.log(TAG, "AddPaymentInfo");
  }

  /**
   * Builds the shared product parameter set: fb_content_id and product_id both carry the product
   * id, and the currency is fixed to TWD.
   */
  public static void logAddToCart(Context context, Product product) {
    AppEventsLogger eventLogger = AppEventsLogger.newLogger(context);
    Bundle parameters = new Bundle();
    parameters.putString("fb_currency", "TWD");
    parameters.putString("fb_content_type", "product");
    parameters.putString("fb_content_id", product.getProductId());
    parameters.putString("product_id", product.getProductId());
    parameters.putString("store_id", product.getStoreId());
    // The cast throws ClassCastException when context is not a BaseActivity, for example an
    // application context. With no member info, member_id is sent as an empty string, so the key
    // is present in either case.
    MemberInfo mi = ((BaseActivity) context).getMemberInfo();
    parameters.putString("member_id", mi == null ? "" : mi.getMemberId());
    // The sale price is the event value that the SDK sums across events. getSalePrice must parse
    // as a double: "399" gives 399.0, while null throws NullPointerException and text such as
    // "N/A" throws NumberFormatException, both before anything is logged.
    eventLogger.logEvent("fb_mobile_add_to_cart", Double.parseDouble(product.getSalePrice()), parameters);
    Logger.log(
        TAG,
        String.format(
            "AddToCart:StoreName is %s and ProductName is %s",
            product.getStoreName(), product.getProductName()));
  }

  /**
   * Uses the same parameters as logAddToCart but is logged without a numeric value, so wishlist
   * adds carry no price.
   */
  public static void logAddToWishlist(Context context, Product product) {
    AppEventsLogger eventLogger = AppEventsLogger.newLogger(context);
    Bundle parameters = new Bundle();
    parameters.putString("fb_currency", "TWD");
    parameters.putString("fb_content_type", "product");
    parameters.putString("fb_content_id", product.getProductId());
    parameters.putString("product_id", product.getProductId());
    parameters.putString("store_id", product.getStoreId());
    MemberInfo mi = ((BaseActivity) context).getMemberInfo();
    parameters.putString("member_id", mi == null ? "" : mi.getMemberId());
    eventLogger.logEvent("fb_mobile_add_to_wishlist", parameters);
    Logger.log(
        TAG,
        String.format(
            "AddToWishList:StoreName is %s and ProductName is %s",
            product.getStoreName(), product.getProductName()));
  }

  /**
   * Logs the activate-app event every time it is called, so callers decide what counts as a
   * launch.
   */
  public static void logAppLaunch(Context context) {
    AppEventsLogger.newLogger(context).logEvent("fb_mobile_activate_app");
    Logger.log(TAG, "AppLaunch");
  }

  public static void logCompleteRegistration(Context context) {
    AppEventsLogger.newLogger(context).logEvent("fb_mobile_complete_registration");
    Logger.log(TAG, "CompletedRegistration");
  }

  /**
   * Uses totalPrice rather than the product's sale price as the event value. It is parsed as a
   * double, so "1299.5" works, while null or non-numeric text throws before the event is logged.
   */
  public static void logInitiateCheckout(Context context, Product product, String totalPrice) {
    AppEventsLogger eventLogger = AppEventsLogger.newLogger(context);
    Bundle parameters = new Bundle();
    parameters.putString("fb_currency", "TWD");
    parameters.putString("fb_content_type", "product");
    parameters.putString("fb_content_id", product.getProductId());
    parameters.putString("product_id", product.getProductId());
    parameters.putString("store_id", product.getStoreId());
    MemberInfo mi = ((BaseActivity) context).getMemberInfo();
    parameters.putString("member_id", mi == null ? "" : mi.getMemberId());
    eventLogger.logEvent(
        "fb_mobile_initiated_checkout", Double.parseDouble(totalPrice), parameters);
    Logger.log(
        TAG,
        String.format(
            "InitiateCheckout:StoreName is %s, ProductName is %s and TotalPrice is %s",
            product.getStoreName(), product.getProductName(), totalPrice));
  }

  public static void logPurchase(Context context, Product product, String totalPrice) {
    AppEventsLogger eventLogger = AppEventsLogger.newLogger(context);
    Bundle parameters = new Bundle();
    parameters.putString("fb_currency", "TWD");
    parameters.putString("fb_content_type", "product");
    parameters.putString("fb_content_id", product.getProductId());
    parameters.putString("product_id", product.getProductId());
    parameters.putString("store_id", product.getStoreId());
    MemberInfo mi = ((BaseActivity) context).getMemberInfo();
    parameters.putString("member_id", mi == null ? "" : mi.getMemberId());
    // Long.parseLong accepts only whole numbers: "1500" becomes BigDecimal 1500, but "1500.0" or
    // "" throws NumberFormatException. Here totalPrice must be an integer string, unlike in
    // logInitiateCheckout.
    eventLogger.logPurchase(
        BigDecimal.valueOf(Long.parseLong(totalPrice)),
        Currency.getInstance("TWD"),
        parameters);
    Logger.log(
        TAG,
        String.format(
            "Purchase:StoreName is %s, ProductName is %s, TotalPrice is %s",
            product.getStoreName(), product.getProductName(), totalPrice));
  }

  /**
   * Sends the same purchase event as logPurchase, for callers that hold only the ids. It writes no
   * local log line, and totalPrice must again be a whole-number string.
   */
  public static void logPurchaseByIds(
      Context context, String productId, String storeId, String totalPrice) {
    AppEventsLogger eventLogger = AppEventsLogger.newLogger(context);
    Bundle parameters = new Bundle();
    parameters.putString("fb_currency", "TWD");
    parameters.putString("fb_content_type", "product");
    parameters.putString("fb_content_id", productId);
    parameters.putString("product_id", productId);
    parameters.putString("store_id", storeId);
    MemberInfo mi = ((BaseActivity) context).getMemberInfo();
    parameters.putString("member_id", mi == null ? "" : mi.getMemberId());
    eventLogger.logPurchase(
        BigDecimal.valueOf(Long.parseLong(totalPrice)),
        Currency.getInstance("TWD"),
        parameters);
  }

  /**
   * Rating events carry only currency, content type and content id, with no value, store or member
   * fields, so no BaseActivity cast happens.
   */
  public static void logRate(Context context, Product product) {
    AppEventsLogger eventLogger = AppEventsLogger.newLogger(context);
    Bundle parameters = new Bundle();
    parameters.putString("fb_currency", "TWD");
    parameters.putString("fb_content_type", "product");
    parameters.putString("fb_content_id", product.getProductId());
    eventLogger.logEvent("fb_mobile_rate", parameters);
    Logger.log(TAG, "Rate");
  }

  public static void logSearch(Context context, String searchKey) {
    // A null key sends nothing, but an empty string passes this check and is logged.
    if (searchKey == null) {
      return;
    }
    AppEventsLogger eventLogger = AppEventsLogger.newLogger(context);
    Bundle parameters = new Bundle();
    parameters.putString("fb_search_string", searchKey);
    eventLogger.logEvent("fb_mobile_search", parameters);
    Logger.log(TAG, String.format("Search:SearchKey is %s", searchKey));
  }

  /**
   * Logs a custom map-search event with no parameters.
   */
  public static void logSearchWithMap(Context context) {
    AppEventsLogger.newLogger(context).logEvent("fb_mobile_map_search");
    Logger.log(TAG, "SearchWithMap");
  }

  /**
   * Takes a reward item instead of a Product and uses its rewardId field as the content id. Like
   * logRate, it adds no member or price data.
   */
  public static void logSpendCredits(Context context, Reward.Product product) {
    AppEventsLogger eventLogger = AppEventsLogger.newLogger(context);
    Bundle parameters = new Bundle();
    parameters.putString("fb_currency", "TWD");
    parameters.putString("fb_content_type", "product");
    parameters.putString("fb_content_id", product.rewardId);
    eventLogger.logEvent("fb_mobile_spent_credits", parameters);
    Logger.log(TAG, "SpendCredit");
  }

  /**
   * Works like logAddToCart under the content-view event name, with the same sale-price value and
   * the same parsing rules.
   */
  public static void logContentView(Context context, Product product) {
    AppEventsLogger eventLogger = AppEventsLogger.newLogger(context);
    Bundle parameters = new Bundle();
    parameters.putString("fb_currency", "TWD");
    parameters.putString("fb_content_type", "product");
    parameters.putString("fb_content_id", product.getProductId());
    parameters.putString("product_id", product.getProductId());
    parameters.putString("store_id", product.getStoreId());
    MemberInfo mi = ((BaseActivity) context).getMemberInfo();
    parameters.putString("member_id", mi == null ? "" : mi.getMemberId());
    eventLogger.logEvent(
        "fb_mobile_content_view", Double.parseDouble(product.getSalePrice()), parameters);
    Logger.log(
        TAG,
        String.format(
            "ContentView:StoreName is %s and ProductName is %s",
            product.getStoreName(), product.getProductName()));
  }
}
