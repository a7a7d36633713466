/*
 * Delays product impression events by three seconds per list position. schedule starts a countdown
 * keyed by position, and if neither cancelTimer nor cancelAll stops it first, onFinish calls
 * logItemEvent, which traces the position and assembles an item bundle from the event. One shared
 * instance holds the timer map, so all callers share and replace each other's entries. getInstance
 * returns that instance and updates the stored context on every call.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;

import util.CallerTag;
import util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductImpressionTracker {


  /**
   * Static, so it holds the application context from the most recent getInstance call.
   */
  private static Context context;

  private static final String TAG = "ProductImpressionTracker";


  private static final ProductImpressionTracker INSTANCE = new ProductImpressionTracker();

  /**
   * Maps a list position to its pending timer, with at most one entry per position.
   */
  private Map<Integer, ItemTimer> timers = new HashMap<>();

  private ProductImpressionTracker() {
  }

  public static ProductImpressionTracker getInstance(Context con) {
    // Each call replaces the shared context with the last caller's application context.
    context = con.getApplicationContext();
    return INSTANCE;

  }

  private void logItemEvent(final ProductEvent event) {

    Logger.trace(TAG, CallerTag.get() + "position : " + event.getPosition());

    List<Bundle> bundles = new ArrayList<>();
    Bundle item = new Bundle();
    // Event type 2 fills every item field, including price and currency. Type 3 fills only id,
    // brand, list and index. Any other type leaves the bundle empty.
    if (event.getEventType() == 2) {
      item.putString("item_id", event.getItemId());
      item.putString("item_name", event.getItemName());
      item.putString("item_category", event.getCategory());
      item.putString("item_variant", event.getVariant());
      item.putString("item_brand", event.getBrand());
      item.putDouble("price", event.getPrice());
      item.putString("currency", event.getCurrency());
      item.putString("item_list", event.getItemList());
      item.putString("index", event.getPosition());


    } else if (event.getEventType() == 3) {
      item.putString("item_id", event.getItemId());
      item.putString("item_brand", event.getBrand());
      item.putString("item_list", event.getItemList());
      item.putString("index", event.getPosition());


    }

    // the collected bundle is not sent anywhere
    bundles.add(item);
  }


  /**
   * The countdown starts inside ItemTimer's constructor, before it is stored. Example: scheduling
   * position 4 twice within three seconds cancels the first timer, so only one impression fires
   * for position 4.
   */
  public void schedule(ProductEvent event, int position) {
    ItemTimer timer = new ItemTimer(event);
    // An existing entry for this position is replaced and its timer is cancelled.
    ItemTimer previous = timers.put(position, timer);
    if (previous != null) {
      previous.timer.cancel();
    }
  }

  /**
   * Cancelling before three seconds pass means logItemEvent never runs for that position. Unknown
   * positions are ignored.
   */
  public void cancelTimer(int itemPosition) {
    Logger.trace(TAG, CallerTag.get() + "itemPosition : " + itemPosition);
    if (timers.containsKey(itemPosition)) {
      timers.get(itemPosition).timer.cancel();
      timers.remove(itemPosition);
    }
  }

  /**
   * Cancels every timer but leaves the entries in the map until schedule replaces them or
   * cancelTimer removes them.
   */
  public void cancelAll() {
    for (Map.Entry<Integer, ItemTimer> entry : timers.entrySet()) {
      entry.getValue().timer.cancel();
    }
  }

  private class ItemTimer {

    private CountDownTimer timer;

    private ItemTimer(final ProductEvent event) {
      // The total and the tick interval are both 3000 ms, so onFinish runs about three seconds
      // after start, and onTick does nothing.
      timer = new CountDownTimer(3000, 3000) {
        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
          logItemEvent(event);
        }
      };
      timer.start();
    }
  }

}
