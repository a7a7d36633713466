/*
 * Routes a notification's action extra to a screen. handle reads the action (defaulting to
 * "stop"), a content id and a title from the extras, records the current time in preferences, and
 * starts the matching activity through one shared intent. It returns true once an activity is
 * started or a dialog is shown, and false for "stop" or when nothing applies. Most actions need a
 * non-empty content id. Without one, and for unknown actions, control falls through to a YouTube
 * id check and finally clears the action extra from the hosting activity.
 */
package ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltatro.alley.CheckEventOrderActivity;
import com.teltatro.alley.CouponListActivity;
import com.teltatro.alley.CreditCardSecureActivity;
import com.teltatro.alley.EventProductActivity;
import com.teltatro.alley.LoginActivity;
import com.teltatro.alley.NewMainActivity;
import com.teltatro.alley.ProductDetailActivity;
import com.teltatro.alley.ProductFilterListActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.SearchResultActivity;
import com.teltatro.alley.StoreDetailActivity;
import com.teltatro.alley.StoreListActivity;
import com.teltatro.alley.UrlActivity;
import com.teltatro.alley.VerifyPhoneActivity;
import com.teltatro.alley.YoutubePlayerActivity;

import analytics.EventTracker;
import api.AlleyApi;
import util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationIntentHandler {

    public NotificationIntentHandler() {
    }

    /**
     * Runs when the verify button of the phone dialog is pressed. It reuses the intent built by
     * handle, so that intent's task flags stay set.
     */
    private static void startVerifyPhone(Intent intent, Context context, DialogInterface dialogInterface, int i) {
        intent.setClass(context, VerifyPhoneActivity.class);
        context.startActivity(intent);
    }

    public boolean handle(Context context, Bundle extras, int launchType) {
        String strNotificationAction = extras.getString("extra_notification_action", "stop");
        final String strContentID = extras.getString("extra_content_id", "");
        String strTitle = extras.getString("extra_title", "");

        // The time is stored on every call, "stop" included, in local time as year-month-day
        // hours:minutes:seconds.
        AppUtils.putString("pref_notification_record_time", new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss").format(new Date()), context);

        Intent intent = new Intent();
        // NEW_TASK lets startActivity work when context is not an Activity; REORDER_TO_FRONT
        // brings an existing instance of the target forward instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        switch (strNotificationAction) {
            case "event":
                if (!TextUtils.isEmpty(strContentID)) { // EventProductActivity
                    intent.setClass(context, EventProductActivity.class);
                    intent.putExtra("event_token", strContentID);
                    context.startActivity(intent);
                    return true;
                }
                break;

            case "eventCheckout": // 透過活動結帳
                if (!TextUtils.isEmpty(strContentID)) {
                    // Logged-out users are sent to login, and the checkout target is dropped.
                    if (!AlleyApi.getInstance().hasToken()) {
                        intent.setClass(context, LoginActivity.class);
                        context.startActivity(intent);
                        return true;
                    }
                    String strEventGroupId = extras.getString("eventGroupId", "");

                    intent.setClass(context, CheckEventOrderActivity.class);

                    intent.putExtra("extra_product_id", strContentID);
                    intent.putExtra("extra_theme_id", strEventGroupId);

                    context.startActivity(intent);
                    return true;
                }
                break;

            case "coupon": // CouponListActivity
                // Coupons need no content id. A logged-out user goes to login, and a user without
                // a phone gets a dialog asking to verify it; only a user with both sees the coupon
                // list.
                if (!AlleyApi.getInstance().hasToken()) {
                    intent.setClass(context, LoginActivity.class);
                    context.startActivity(intent);
                    return true;
                } else if (!AlleyApi.getInstance().hasPhone()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("請先驗證手機號碼");
                    builder.setPositiveButton("驗證", (dialogInterface, i) -> startVerifyPhone(intent, context, dialogInterface, i));
                    builder.setNegativeButton("取消", null);
                    builder.show();
                    // Returns true at once; the verify screen opens later, and only if the user
                    // presses the positive button.
                    return true;
                } else {
                    intent.setClass(context, CouponListActivity.class);
                    intent.putExtra("extra_title", context.getResources().getString(R.string.title_coupon_list));
                    context.startActivity(intent);
                    return true;
                }

            case "search": // SearchResultActivity
                if (!TextUtils.isEmpty(strContentID)) {
                    intent.setClass(context, SearchResultActivity.class);

                    intent.putExtra("search_key", strContentID);
                    intent.putExtra("title", strContentID);
                    context.startActivity(intent);
                    EventTracker.logSearch(strContentID, "連結搜尋");
                    return true;
                }
                break;

            // Three actions share one screen and pass the content id as the store id.
            case "redeem": // 換購 > StoreDetailActivity
            case "promise": // StoreDetailActivity
            case "store": // 商家首頁 > StoreDetailActivity
                if (!TextUtils.isEmpty(strContentID)) {
                    intent.setClass(context, StoreDetailActivity.class);
                    intent.putExtra("extra_is_store_id", strContentID);
                    context.startActivity(intent);
                    return true;
                }
                break;

            case "list": // ProductFilterListActivity
                if (!TextUtils.isEmpty(strContentID)) {
                    String strBannerId = extras.getString("bannerId", "");

                    intent.setClass(context, ProductFilterListActivity.class);

                    intent.putExtra("extra_filter_id", strContentID);
                    intent.putExtra("extra_title", strTitle);
                    intent.putExtra("extra_banner_id", strBannerId);
                    intent.putExtra("impression_list", context.getString(R.string.ga_impression_push_list));

                    context.startActivity(intent);
                    return true;
                }
                break;

            case "detail": // ProductDetailActivity
            case "p":
                if (!TextUtils.isEmpty(strContentID)) {
                    intent.setClass(context, ProductDetailActivity.class);

                    intent.putExtra("extra_product_id", strContentID);
                    // "detail" and "p" are handled alike; this is the only place launchType is
                    // read.
                    intent.putExtra("extra_is_scan", (launchType == 2));
                    intent.putExtra("impression_list", context.getString(R.string.ga_impression_push_list));

                    context.startActivity(intent);
                    return true;
                }
                break;

            case "checkout": // 立即購買
                if (!TextUtils.isEmpty(strContentID)) {
                    intent.setClass(context, ProductDetailActivity.class);
                    intent.putExtra("extra_product_id", strContentID);
                    // Opens the same product screen as "detail", with extra_checkout set and no
                    // scan flag.
                    intent.putExtra("extra_checkout", true);
                    intent.putExtra("impression_list", context.getString(R.string.ga_impression_push_list));

                    context.startActivity(intent);
                    return true;
                }
                break;

            case "url": // UrlActivity
                if (!TextUtils.isEmpty(strContentID)) {
                    intent.setClass(context, UrlActivity.class);

                    intent.putExtra("url", strContentID);
                    intent.putExtra("title", strTitle);
                    context.startActivity(intent);
                    return true;
                }
                break;

            case "securityUrl": // 開啟信用卡檢核.
                if (!TextUtils.isEmpty(strContentID)) {

                    intent.setClass(context, CreditCardSecureActivity.class);
                    intent.putExtra("url", strContentID);
                    intent.putExtra("title", context.getString(R.string.title_secure_check));
                    intent.putExtra("is_deep_link", true);

                    context.startActivity(intent);
                    return true;
                }
                break;

            case "o": // 個人訂單 > NewMainActivity
                if (!TextUtils.isEmpty(strContentID)) {
                    intent.setClass(context, NewMainActivity.class);
                    // Passes the same function id as "orderList", plus the order id to show.
                    intent.putExtra("extra_function_id", 3);
                    intent.putExtra("extra_order_id", strContentID);
                    context.startActivity(intent);
                    return true;
                }
                break;

            // Needs no content id; logged-out users go to login, and no extras are added for them.
            case "orderList": // 個人訂單列表
                if (!AlleyApi.getInstance().hasToken()) {
                    intent.setClass(context, LoginActivity.class);
                } else {
                    intent.setClass(context, NewMainActivity.class);
                    intent.putExtra("extra_function_id", 3);
                }
                context.startActivity(intent);
                return true;

            case "storeList": // StoreListActivity
                if (!TextUtils.isEmpty(strContentID)) {
                    intent.setClass(context, StoreListActivity.class);

                    intent.putExtra("title", strTitle);
                    intent.putExtra("filter_id", strContentID);
                    intent.putExtra("is_store_member", extras.getBoolean("is_store_member", false));
                    context.startActivity(intent);
                    return true;
                }
                break;

            case "store_to":
            case "product_to":
                if (!TextUtils.isEmpty(strContentID)) {
                    intent.setClass(context, StoreDetailActivity.class);

                    intent.putExtra("extra_is_store_id", strContentID);
                    intent.putExtra("extra_need_redirect", true);
                    // Both actions open the store screen with a redirect flag; only "product_to"
                    // sets extra_is_product_to.
                    intent.putExtra("extra_is_product_to", strNotificationAction.equals("product_to"));
                    context.startActivity(intent);
                    return true;
                }
                break;

            case "stop":
                // Returns before the YouTube check and before the extra is cleared, so nothing is
                // removed from the hosting activity's intent.
                return false;

            default:
                break;
        }

        // Reached for unknown actions and for actions whose content id is empty; a non-empty
        // "youtube" extra still opens the player.
        String youtubeId = extras.getString("youtube", "");
        if (!TextUtils.isEmpty(youtubeId)) {
            intent.setClass(context, YoutubePlayerActivity.class);
            intent.putExtra("extra_youtube_id", youtubeId);
            context.startActivity(intent);
            return true;
        }

        // Afterwards a later read of the hosting activity's intent finds no action extra, which
        // this method maps to "stop". When context is not an Activity, the cast fails and the
        // exception is ignored.
        try {
            ((Activity) context).getIntent().removeExtra("extra_notification_action");
        } catch (Exception ex) {
        }

        return false;
    }

}
