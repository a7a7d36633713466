/*
 * Delays Product and Promotion hits for list items. schedule starts a 3000 ms CountDownTimer for
 * each item, keyed by the item's toString(), and cancel stops that timer and drops the entry, so
 * only items left scheduled for the full delay reach dispatchEvent. When a timer finishes,
 * dispatchEvent takes its entry out of the map and reads the member tier from the host activity.
 * It then builds hits from the item's type code and hands them to EventSender. The scheduler is
 * one shared instance that holds its host only weakly, and the map is touched only by schedule,
 * cancel and the timer callbacks.
 */
package analytics;

import android.os.CountDownTimer;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.data.AllItemData;
import com.teltatro.alley.data.MemberInfo;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.Promotion;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Sends the tracking events of an item once it has stayed scheduled for 3s
 * without being cancelled.
 */
public class DelayedEventScheduler {
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static DelayedEventScheduler instance;
    /**
     * Weak, so the scheduler does not keep an activity from being collected; dispatchEvent sends
     * nothing once it has been cleared.
     */
    private WeakReference<BaseActivity> hostRef;
    /**
     * Keyed by AllItemData.toString(), so two items whose toString() values match share one slot.
     * An entry lives from schedule until cancel or until its own dispatch.
     */
    private HashMap<String, PendingEvent> pendingEvents = new HashMap<>();

    private DelayedEventScheduler(BaseActivity host) {
        this.hostRef = new WeakReference<>(host);
    }

    /**
     * There is a single shared instance. The host from the first call is kept while it is alive;
     * once it has been collected, the host of the next call replaces it.
     */
    public static DelayedEventScheduler getInstance(BaseActivity host) {
        if (instance == null) {
            instance = new DelayedEventScheduler(host);
        } else if (instance.hostRef.get() == null) {
            instance.hostRef = new WeakReference<>(host);
        }
        return instance;
    }

    private void dispatchEvent(AllItemData item) {
        // Nothing is sent if the host activity has been collected or the key no longer has an
        // entry, for example after cancel.
        if (hostRef.get() == null ||
                !pendingEvents.containsKey(item.toString())) {
            return;
        }
        BaseActivity host = hostRef.get();
        PendingEvent pendingEvent = pendingEvents.get(item.toString());
        // The entry is removed before anything is sent, so each scheduled entry produces at most
        // one dispatch.
        pendingEvents.remove(item.toString());

        String memberPropertyValue;
        // The tier goes into custom dimension 1 of every Product built below: no member info gives
        // NonMember, a VIP member gives VIP, and any other member gives Member.
        MemberInfo memberInfo = host.getMemberInfo();
        if (memberInfo == null) {
            memberPropertyValue = "NonMember";
        } else if (memberInfo.isVip()) {
            memberPropertyValue = "VIP";
        } else {
            memberPropertyValue = "Member";
        }

        // Type 2 carries price and store. Double.parseDouble throws on a price string that is not
        // a number, or on null, before any hit is sent.
        if (item.getItemType() == 2) {
            Product eventBuilder = new Product();
            eventBuilder.setId(item.getContentId())
                    .setName(item.getProductName())
                    .setBrand(item.getStoreName())
                    .setPosition(pendingEvent.index)
                    .setPrice(Double.parseDouble(item.getPrice()))
                    .setCategory(item.getType())
                    .setCustomDimension(1, memberPropertyValue);
            EventSender.logProductImpression(eventBuilder, pendingEvent.screenName);
            // The Promotion is added only when schedule was given a suffix; a null suffix stays
            // null in PendingEvent.
            if (pendingEvent.suffix == null) {
                return;
            }
            Promotion b2 = new Promotion();
            b2.setId(item.getContentId())
                    .setName(pendingEvent.screenName)
                    .setCreative(item.getStoreName())
                    .setPosition(pendingEvent.suffix);
            EventSender.logImpression(b2);
        } else if (item.getItemType() == 1) {
            Product eventBuilder = new Product();
            eventBuilder.setId(item.getParameter())
                    .setName(item.getTitle())
                    .setPosition(pendingEvent.index)
                    .setCustomDimension(1, memberPropertyValue);
            EventSender.logProductImpression(eventBuilder, pendingEvent.screenName);

            String image = item.getImage();
            // Takes the file name between the last "/" and the last ".", so ".../a/top_1.png"
            // gives "top_1". Without a "." after its last "/", the whole file name is kept.
            int startIndex = image.lastIndexOf("/") + 1;
            int endIndex = image.lastIndexOf(".");
            if (endIndex < startIndex) {
                endIndex = image.length();
            }
            String imageName = image.substring(startIndex, endIndex);

            Promotion b2 = new Promotion();
            b2.setId(item.getMenuId())
                    .setName(item.getTitle())
                    .setCreative(imageName)
                    .setPosition(pendingEvent.suffix);
            EventSender.logImpression(b2);
        } else if (item.getItemType() == 0) {
            // Precondition: the image path has a '.' after its last '/'. Otherwise the end index
            // is below the start, and substring throws StringIndexOutOfBoundsException.
            String image = item.getImage();
            String imageName = image.substring(image.lastIndexOf("/")+1, image.lastIndexOf("."));

            Promotion b2 = new Promotion();
            b2.setId(item.getBannerId())
                    .setName(item.getTitle())
                    .setCreative(imageName)
                    .setPosition(pendingEvent.suffix);
            EventSender.logImpression(b2);

            // The Promotion above is sent in every case; a Product hit follows it only when the
            // banner's action is "detail".
            if (!item.getAction().equals("detail")) {
                return;
            }

            Product eventBuilder = new Product();
            eventBuilder.setId(item.getParameter())
                    .setName(item.getTitle())
                    .setPosition(pendingEvent.index)
                    .setCustomDimension(1, memberPropertyValue);
            EventSender.logProductImpression(eventBuilder, pendingEvent.screenName);


        } else if (item.getItemType() == 3) {
            // Type 3 sends only a Promotion, named after the screen. Any other type code sends
            // nothing, although its entry has already been removed.
            Promotion b2 = new Promotion();
            b2.setId(item.getContentId())
                    .setName(pendingEvent.screenName)
                    .setCreative(item.getStoreName())
                    .setPosition(pendingEvent.suffix);
            EventSender.logImpression(b2);
        }
    }

    /**
     * The PendingEvent constructor starts the timer itself, so the 3000 ms delay counts from this
     * call.
     */
    public void schedule(AllItemData data, String screenName, int index, String suffix) {
        PendingEvent pendingEvent = new PendingEvent(data, screenName, index, suffix);
        // Scheduling a key again replaces its entry and cancels the earlier timer, so only the
        // new entry's timer can send it.
        PendingEvent previous = pendingEvents.put(data.toString(), pendingEvent);
        if (previous != null) {
            previous.timer.cancel();
        }
    }

    /**
     * Stops the timer and forgets the entry, so a later onFinish cannot fire for it. An item with
     * no entry is ignored.
     */
    public void cancel(AllItemData data) {
        if (pendingEvents.containsKey(data.toString())) {
            pendingEvents.get(data.toString()).timer.cancel();
            pendingEvents.remove(data.toString());
        }
    }

    /**
     * Holds what dispatchEvent needs once the delay ends, plus the timer so that schedule and
     * cancel can stop it.
     */
    private class PendingEvent {
        AllItemData item;
        String screenName;
        int index;
        String suffix;
        CountDownTimer timer;

        PendingEvent(AllItemData item, String screenName, int index, String suffix) {
            this.item = item;
            this.screenName = screenName;
            this.index = index;
            // A non-null suffix gets the index appended, so suffix "top" with index 2 becomes
            // "top2".
            if (suffix != null) {
                this.suffix = suffix + index;
            }

            // The total time equals the interval, so onTick has nothing to do and onFinish runs
            // once after 3000 ms. CountDownTimer posts these callbacks through a Handler on the
            // creating thread's Looper, so schedule must run on a thread that has one.
            timer = new CountDownTimer(3000, 3000) {
                @Override
                public void onTick(long tickMillis) { }
                @Override
                public void onFinish() {
                    // The lookup goes by the item's toString() key. If the key was scheduled
                    // again, this timer was already cancelled and never gets here.
                    getScheduler().dispatchEvent(item);
                }
            }.start();
        }

        /**
         * Gives the anonymous timer a handle on the enclosing scheduler.
         */
        final DelayedEventScheduler getScheduler() {
            return DelayedEventScheduler.this;
        }
    }
}
