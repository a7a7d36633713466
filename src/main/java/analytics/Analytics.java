package analytics;

import android.content.Context;

import com.teltatro.alley.data.Product;

import java.util.ArrayList;
import java.util.List;

import event.EventBuilder;
import util.Logger;

/**
 * Category/action/label events, screen views, the user id and shop steps. No analytics service is
 * reached from here: each hit is logged and kept, oldest first, where getHits reads it.
 */
public final class Analytics {
    private static final String TAG = Analytics.class.getSimpleName();
    private static final List<String> hits = new ArrayList<>();
    private static String screenName;

    private Analytics() {
    }

    public static void init(Context context) {
        hits.clear();
        screenName = null;
    }

    static void send(String hit) {
        Logger.debug(TAG, hit);
        hits.add(hit);
    }

    public static List<String> getHits() {
        return new ArrayList<>(hits);
    }

    public static void trackEvent(String category, String action, String label) {
        send("event " + category + " / " + action + (label == null ? "" : " / " + label));
    }

    public static void trackEvent(String category, String action) {
        trackEvent(category, action, null);
    }

    /** A tap on a home menu item, with the item the builder holds. */
    public static void trackEvent(String title, EventBuilder item) {
        send("menu " + title + " / " + item.getMenuId() + " / " + item.getImage() + " / " + item.getPosition());
    }

    /** Names the current screen without a view hit; track() sends it. */
    public static void setScreenName(String name) {
        screenName = name;
    }

    public static void track() {
        if (screenName != null) send("screen " + screenName);
    }

    public static void trackScreenName(String name) {
        setScreenName(name);
        track();
    }

    public static void trackScreenTitle(CharSequence title) {
        trackScreenName(title == null ? null : title.toString());
    }

    public static void setUserId(String id, Context context) {
        send("user " + id);
    }

    public static void logProductDetail(Product product, Context context) {
        send("detail " + product.getProductId() + " / " + product.getProductName());
    }

    public static void trackAddToCart(Product product, Context context) {
        send("add " + product.getProductId() + " / " + product.getProductName());
    }
}
