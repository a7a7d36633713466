/*
 * Keeps a queue of pending reminders as a Gson-serialized ReminderData of parallel store-name and
 * product-id lists under "pref_comment_reminder_comment", plus two boolean flags. loadReminders
 * fills the storeNames and productIds fields from preferences. popReminder relies on that load to
 * take the first pair and write the rest back, while the other methods set or read a one-time
 * clear flag and an already-restarted flag.
 */
package app.checkout;

import android.content.Context;

import com.google.gson.Gson;
import com.teltatro.alley.data.ReminderData;

import util.AppUtils;
import util.CallerTag;
import util.Logger;

import java.util.ArrayList;

public class ReminderManager {

    private ArrayList<String> storeNames;
    private ArrayList<String> productIds;
    private String             TAG     = ReminderManager.class.getSimpleName();
    private Context            context = null;

    public ReminderManager(Context context) {
        this.context = context;
    }

    /**
     * Runs clearReminderData only the first time; after that the flag stops later calls from
     * touching the stored reminders.
     */
    public void clearLegacyReminders() {
        boolean shouldClear = AppUtils.getBoolean("pref_is_cleared_reminder_data", false, context);
        if (!shouldClear) {
            clearReminderData();
            AppUtils.putBoolean("pref_is_cleared_reminder_data", true, context);
        }
    }

    /**
     * Sets the restarted flag once reminders exist. With none stored the flag stays false, so
     * later calls check again.
     */
    public void checkRestart() {
        boolean alreadyRestart = AppUtils.getBoolean("pref_already_restart", false, context);
        Logger.debug(TAG, CallerTag.get() + " PREF_IS_SHOULD_SHOW_REMINDER : " + alreadyRestart);
        if (!alreadyRestart) {
            if (loadReminders())
                AppUtils.putBoolean("pref_already_restart", true, context);
        }
    }

    /**
     * Takes index 0 from both lists and stores the shortened lists. When nothing loads, it returns
     * an item whose fields are null and writes nothing.
     */
    public ReminderItem popReminder() {
        ReminderItem item = new ReminderItem();
        if (loadReminders()) {
            item.setStoreName(storeNames.get(0));
            item.setProductId(productIds.get(0));
            storeNames.remove(0);
            productIds.remove(0);

            ReminderData data = new ReminderData();
            data.setStoreName(storeNames);
            data.setProductID(productIds);
            AppUtils.putString("pref_comment_reminder_comment",
                    new Gson()
                            .toJson(data)
                    , context
            );
        }

        return item;
    }

    /**
     * Returns true only when a string is stored and both decoded lists are non-empty. The fields
     * are replaced whenever a string is present, even if the result is false.
     */
    public boolean loadReminders() {
        boolean isLoad = false;
        Gson jsonParser = new Gson();
        String commentRemindComment = AppUtils.getString("pref_comment_reminder_comment", context);
        Logger.debug(TAG, CallerTag.get() + "json : " + commentRemindComment);
        if (commentRemindComment != null) {
            ReminderData reminderData = jsonParser.fromJson(commentRemindComment, ReminderData.class);
            storeNames = reminderData.getStoreName();
            productIds = reminderData.getProductID();
            if (!storeNames.isEmpty() && !productIds.isEmpty()) {
                isLoad = true;
            }
        }
        return isLoad;
    }

    public boolean isAlreadyRestarted() {
        return AppUtils.getBoolean("pref_already_restart", false, context);
    }

    /**
     * Stores a freshly constructed ReminderData, so whatever defaults it has become the stored
     * queue.
     */
    public void clearReminderData() {
        Gson jsonParser = new Gson();
        ReminderData reminderData = new ReminderData();
        AppUtils.putString("pref_comment_reminder_comment", jsonParser.toJson(reminderData), context);
    }

    public void resetRestart() {
        AppUtils.putBoolean("pref_already_restart", false, context);
    }

    /**
     * An inner, non-static class, so items need a manager instance; its fields are public and have
     * no getters.
     */
    public class ReminderItem {
        public String storeName;
        public String productId;

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public void setStoreName(String storeName) {
            this.storeName = storeName;
        }
    }
}
