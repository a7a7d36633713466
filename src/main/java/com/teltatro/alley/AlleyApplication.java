/*
 * Holds process-wide state that activities read and set: the item list, current location, search
 * history, logged-in member and boolean flags. onCreate wires up the API client, payment store,
 * database and OneSignal push handling. Notification opens go to a handler whose stored extras are
 * later fetched with getLaunchExtras, and in-app message clicks go to a deep link handler or the
 * browser. Setting a member also passes its id to crash reporting and reconciles stored payment
 * data with the member's own value.
 */
package com.teltatro.alley;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.teltatro.alley.data.AllItem;
import com.teltatro.alley.data.DBManger;
import com.teltatro.alley.data.MemberInfo;
import com.onesignal.OSInAppMessageAction;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;

import app.checkout.DeepLinkHandler;
import app.checkout.NumberUtils;
import app.checkout.CityPreference;
import app.checkout.PaymentManager;
import app.notification.NotificationOpenHandler;
import analytics.EventTracker;
import analytics.Analytics;
import api.AlleyApi;
import startup.AppInitializer;
import util.AppUtils;
import util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import base.BaseApplication;

public class AlleyApplication extends BaseApplication {

    private final String tag = AlleyApplication.class.getSimpleName();
    private ArrayList<AllItem> items;
    private Location location;
    private ArrayList<String> tagList;
    private MemberInfo member;
    private NotificationOpenHandler dataStore;
    /**
     * Set in onCreate and used by the in-app message click handler.
     */
    private static Context appContext;
    private Map<String, Boolean> flags;

    public ArrayList<AllItem> getAllItems() {
        return items;
    }

    /**
     * Falls back to a fixed default coordinate whenever no location is set, so this getter never
     * returns null.
     */
    public Location getLocation() {
        if (location == null) setDefaultLocation();
        return location;
    }

    public ArrayList<String> getSearchHistory() {
        return tagList;
    }

    public MemberInfo getMember() {
        return member;
    }

    /**
     * A tag that was never set reads as false. The map only exists after onCreate has run.
     */
    public Boolean getFlag(String tag) {
        if (flags.get(tag) == null) {
            return false;
        }

        return flags.get(tag);
    }

    /**
     * Returns the extras held by the notification open handler created in onCreate.
     */
    public Bundle getLaunchExtras() {
        return dataStore.consumeExtras();
    }

    public void setDefaultLocation() {
        Location defaultLocation = new Location("default");
        defaultLocation.setLatitude(25.047820);
        defaultLocation.setLongitude(121.516945);
        location = defaultLocation;
    }

    public void setAllItems(ArrayList<AllItem> items) {
        this.items = items;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setSearchHistory(ArrayList<String> tagList) {
        this.tagList = tagList;
    }

    /**
     * A null member just clears the field. Otherwise the member id goes to Crashlytics and the
     * stored payment value is reconciled. If none is stored, the member's value is saved. A stored
     * invalid one is cleared and replaced. A stored valid one is kept, unless pay password status
     * is 0, which clears pay data.
     */
    public void setMember(MemberInfo member) {
        this.member = member;
        if (this.member != null) {
            FirebaseCrashlytics.getInstance().setUserId(this.member.getMemberId());
            FirebaseCrashlytics.getInstance().setCustomKey("member_id", this.member.getMemberId());
            if (PaymentManager.hasStoredHmgvv()) {
                if (PaymentManager.isStoredHmgvvValid()) {
                    if (PaymentManager.getPayPasswordStatus() == 0) {
                        PaymentManager.clearPayData();
                    }
                } else {
                    PaymentManager.clearPayData();
                    PaymentManager.saveHmgvv(this.member.getHmgvv());
                }
            } else {
                PaymentManager.saveHmgvv(this.member.getHmgvv());
            }

            // Negative balances are clamped; for example, a money string of "-20" becomes "0".
            if (NumberUtils.parseInt(this.member.getMoney()) < 0) {
                this.member.setMoney("0");
            }
        }
    }
    public  void setFlag(String tag, Boolean value) {
        flags.put(tag, value);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The initializer runs first. appContext and flags are set before the API, payment and
        // database setup and before any handler below can fire.
        AppInitializer.init(this);
        appContext = getApplicationContext();
        flags = new HashMap<>();
        AlleyApi.init(this);
        PaymentManager.init(this);
        DBManger.instance().initialize(appContext);
        // Setup Deep Links and Notification
        dataStore = new NotificationOpenHandler(this);
        OneSignal.initWithContext(this);
        OneSignal.setNotificationOpenedHandler(dataStore);
        OneSignal.setNotificationWillShowInForegroundHandler(new OneSignal.OSNotificationWillShowInForegroundHandler()
        {
            @Override
            public void notificationWillShowInForeground(OSNotificationReceivedEvent result)
            {
                // Completing with null tells OneSignal not to display the notification while the
                // app is in the foreground.
                result.complete(null);
            }
        });

        OneSignal.setInAppMessageClickHandler(new OneSignal.OSInAppMessageClickHandler() {
            @Override
            public void inAppMessageClicked(OSInAppMessageAction result) {
                // A non-empty click name takes precedence and is handled as a deep link; the click
                // URL is used only when the name is empty.
                if (!TextUtils.isEmpty(result.getClickName())) {
                    new DeepLinkHandler().handleUrl(appContext, result.getClickName(), 0);
                } else if (!TextUtils.isEmpty(result.getClickUrl())) {
                    // send to web, let external web app handle
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getClickUrl()));
                    // started from the application context, so it needs a new task
                    browser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(browser);
                }
            }
        });

        OneSignal.addSubscriptionObserver(new OSSubscriptionObserver() {
            @Override
            public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
                // User id and push token are checked separately, so either one alone still reaches
                // the API client.
                String usr = stateChanges.getTo().getUserId();

                Logger.debug(tag, "User:" + usr);

                if (usr != null) {
                    AlleyApi.getInstance().setPlayerId(usr);
                }

                String usrToken = stateChanges.getTo().getPushToken();

                if (usrToken != null) {
                    Logger.debug(tag, "registrationId:" + usrToken);
                    AlleyApi.getInstance().setNotificationToken(usrToken);
                }
            }

        });

        // Runs only until the flag is stored. The saved city position, default 0, indexes the
        // location_name array, and that name is handed to CityPreference. The flag is then set, so
        // later launches skip this block.
        if (!AppUtils.getBoolean("pref_is_onesignal_city_tagged", false, this)) {
            int pos = AppUtils.getInt("pref_selected_city_position", 0, this);
            String[] cityNames = getResources().getStringArray(R.array.location_name);
            String cityName = cityNames[pos];
            new CityPreference().setValue(cityName);
            AppUtils.putBoolean("pref_is_onesignal_city_tagged", true, this);
        }

        // Reset to 0 on every process start.
        AppUtils.putLong("pref_hide_red_ticket", 0L, this);

        // init analytics / event tracker
        Analytics.init(this);
        EventTracker.init(this);
    }
}
