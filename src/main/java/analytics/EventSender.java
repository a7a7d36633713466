/*
 * Both methods write the values of the Product or Promotion they get into a text hit and pass it
 * to Analytics.send, which logs it and keeps it with every other hit.
 */
package analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.Promotion;

/**
 * Sends the impressions DelayedEventScheduler builds, as analytics hits.
 */
public final class EventSender {
    private EventSender() {
    }

    public static void logProductImpression(Product product, String screenName) {
        Analytics.send("impression " + screenName + " " + product.values);
    }

    public static void logImpression(Promotion promotion) {
        Analytics.send("promotion " + promotion.values);
    }
}
