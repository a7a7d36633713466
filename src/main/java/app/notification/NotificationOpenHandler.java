/*
 * Turns a tapped OneSignal push into launch data for the app. When a notification is opened, its
 * additional JSON data is read and a content id is picked according to the "action" field. The raw
 * JSON is also saved to the default shared preferences. The chosen values are staged in a Bundle
 * that stays held until consumeExtras hands it over and starts a fresh one, so an open must happen
 * before the extras are consumed.
 */
package app.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.teltatro.alley.R;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import util.Logger;

import org.json.JSONObject;

public class NotificationOpenHandler implements OneSignal.OSNotificationOpenedHandler {
    private final String tag = NotificationOpenHandler.class.getSimpleName();
    private Context context;
    private Bundle extras;

    public NotificationOpenHandler(Context context) {
        this.context = context;
        extras = new Bundle();
    }

    @Override
    public void notificationOpened(OSNotificationOpenedResult result) {
        JSONObject data = result.getNotification().getAdditionalData();

        // Notifications without additional data leave the staged extras unchanged.
        if (null != data) {
            try {
                String contentId = null;
                String bannerId = null;
                Logger.log(tag, "data = " + data.toString());
                // A missing action becomes "stop", which, like any unlisted action, matches no
                // case and leaves contentId and bannerId null.
                String action = data.optString("action", "stop");

                switch (action) {
                    case "detail":
                    case "store":
                        contentId = data.optString("contentId");
                        break;
                    case "list":
                        contentId = data.optString("contentId");
                        bannerId = data.optString("bannerId");
                        break;
                    case "vip":
                        contentId = data.optString("vipId");
                        break;
                    case "url":
                        contentId = data.optString("url");
                        break;
                    case "coupon":
                        break;
                }

                // Falls back to a string resource when the payload has no title.
                String title = data.optString("title", context.getString(R.string.contain_title));
                String youtube = data.optString("youtube");

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // Each open overwrites the previous record under this key.
                editor.putString("pref_notification_record", data.toString());
                editor.apply();

                // Puts replace values staged by an earlier open that has not been consumed yet.
                extras.putString("extra_notification_action", action);
                extras.putString("extra_content_id", contentId);
                extras.putString("bannerId", bannerId);
                extras.putString("extra_title", title);
                extras.putString("youtube", youtube);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Returns the staged extras once; a second call before another open yields an empty Bundle.
     */
    public Bundle consumeExtras() {
        Bundle extras = this.extras;
        this.extras = new Bundle();

        return extras;
    }
}
