/*
 * Splash screen that holds the user until four loads finish (version check, member info, hot keys
 * and all items) and then opens NewMainActivity with that data. onCreate sets up the device id and
 * preferences, then either shows a location-permission panel on a first open or connects a Google
 * API client. Either connection outcome leads to initApp, which checks the version, clears cached
 * tables and reads a location before loadInitialData sends the remaining requests and starts a 15
 * s timer. The callbacks parse JSON, set shared flags and broadcast an update; both the broadcast
 * receiver and each timer tick call startMainIfReady, which navigates once when every flag is set.
 * If the timer expires with no version dialog open, an error dialog offers a retry through
 * restartLoading.
 */
package com.teltatro.alley;

import android.Manifest.permission;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.teltatro.alley.data.AllItem;
import com.teltatro.alley.data.AllItemResponse;
import com.teltatro.alley.data.BundleKey;
import com.teltatro.alley.data.DBManger;
import com.teltatro.alley.data.HotKeyResponse;
import com.teltatro.alley.data.MemberInfo;
import com.teltatro.alley.data.MemberInfoResponse;
import com.teltatro.alley.data.Score;
import com.teltatro.alley.data.ScoreResponse;
import com.teltatro.alley.data.VersionInfo;
import com.teltatro.alley.data.VersionInfoResponse;

import app.callback.HttpRequest;
import app.callback.ResponseHandler;
import app.checkout.MemberIdPreference;
import analytics.Analytics;
import analytics.EventTracker;
import analytics.FacebookEvents;
import api.AlleyApi;
import ui.WindowStyle;
import util.AppUtils;
import util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.JsonSyntaxException;

/**
 * Registers itself as both the connection and the connection-failure listener of the Google API
 * client, so both outcomes of connect lead into initApp.
 */
public class SplashActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, BundleKey {

    private final String TAG = SplashActivity.class.getSimpleName();
    /**
     * The four load flags together make up isReady. navigated makes navigation happen only once,
     * dialogShowing keeps the timer from covering a version dialog, and receiverUnregistered
     * guards against a second unregisterReceiver call, which would throw. The load flags are
     * written from callback threads and read on the main thread.
     */
    private Boolean receiverUnregistered = false,
            navigated = false,
            hotKeysLoaded = false,
            versionChecked = false,
            memberInfoLoaded = false,
            dialogShowing = false,
            allItemsLoaded = false;
    private FusedLocationProviderClient fusedLocationClient;
    private Activity activity;
    private CountDownTimer timer;
    private int versionCode;
    /**
     * hotKeys, allItems and memberInfo are filled by the callbacks and handed to the main screen
     * as serializable extras; memberInfo stays null when there is no token or the server answers
     * 4022.
     */
    private ArrayList<String> hotKeys;
    private MemberInfo memberInfo;
    private ArrayList<AllItem> allItems;
    private GoogleApiClient apiClient;
    private ConstraintLayout permissionLayout;
    private Button acceptButton, denyButton;
    /**
     * Each matching broadcast gives startMainIfReady another chance to navigate, so a load that
     * finishes between timer ticks is acted on at once.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "mDataProgressReceiver onReceive");
            if (intent != null) {
                // notifyDataUpdated always attaches a RequestID extra. Only its presence is
                // checked, not its value.
                if (intent.hasExtra("RequestID") && "action.data.updated".equals(intent.getAction())) {
                    SplashActivity.this.startMainIfReady();
                }
            }
        }
    };

    // Checks every 500 ms whether all data is loaded; shows the error dialog after 15 s.
    private CountDownTimer countDownTimer() {
        // A total of 15 000 ms at 500 ms intervals gives about 30 ticks. The polling also catches
        // versionChecked, which VersionCallback sets without sending any broadcast.
        return new CountDownTimer(1000 * 15, 500) {
            public void onTick(long millisUntilFinished) {
                Logger.i(TAG, millisUntilFinished + " to go to finish Greeting");
                startMainIfReady();
            }

            public void onFinish() {
                Logger.i(TAG, "Timer onFinish");
                // A version dialog button may already have called finish, so no dialog is opened
                // on a window that is closing.
                if (isFinishing()) return;

                // An open version dialog means loading is waiting on the user rather than failing,
                // so the error dialog is skipped.
                if (!SplashActivity.this.dialogShowing) {
                    showErrorDialog();
                }
            }
        };
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects the same client; once that succeeds, onConnected fires and initApp runs
        // again.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Loading still goes ahead when the client can't connect, because requestLocation uses the
        // fused provider and the default location on its own.
        initApp();
    }

    @Override
    public void onConnected(Bundle bundle) {
        initApp();
    }

    /**
     * Entry point for all loading, reached from onConnected, onConnectionFailed and the cancel
     * listener of the Play Services error dialog. The version check is sent before the cached menu
     * and product tables are cleared and the location is requested.
     */
    public void initApp() {
        Logger.i(TAG, "init()");
        checkVersion();
        cleanCachedData();
        requestLocation();
    }

    /**
     * Starts the 15 s timer, then sends the requests. With no stored token no member request is
     * sent, so memberInfoLoaded is set at once, and a member tag left from an earlier login is
     * cleared along with its flag. The score request only fills the local database, and isReady
     * does not wait for it.
     */
    private void loadInitialData() {
        timer.start();
        // The stored city position defaults to 0, and the city is selected before any request so
        // that each request uses it.
        final int cityIndex = AppUtils.getInt("pref_selected_city_position", 0, SplashActivity.this);
        AlleyApi.getInstance().setCityByIndex(cityIndex);
        if (AlleyApi.getInstance().hasToken()) {
            AlleyApi.getInstance().getMemberInfo(new MemberInfoCallback(1104, getApplicationContext()));
        } else {
            memberInfoLoaded = true;
            if (AppUtils.getBoolean("pref_is_onesignal_member_tagged", false, activity)) {
                new MemberIdPreference().clear();
                AppUtils.putBoolean("pref_is_onesignal_member_tagged", false, activity);
            }
        }
        AlleyApi.getInstance().getScoreList(new ScoreCallback(1201, getApplicationContext()));
        AlleyApi.getInstance().getHotKeyList(new HotKeyCallback(1302, getApplicationContext()));
        AlleyApi.getInstance().getAllItems("", "", "", new AllItemCallback(1311, getApplicationContext()));
    }

    /**
     * Resets the font-alert flag to false on every launch, so code that reads it sees the alert as
     * not yet shown.
     */
    public void clearFontAlertFlag() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pref_has_shown_font_alert", false).apply();
    }

    /**
     * Returns true only when Play Services reports SUCCESS. A user-resolvable error shows the
     * system dialog under request code 5000: its result reaches onActivityResult, which retries
     * connectGoogleApi, and cancelling it calls initApp directly. Any other error shows a toast
     * and finishes the activity.
     */
    private boolean checkPlayServices() {
        final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode, 5000, dialog -> initApp()).show();
            } else {
                Toast.makeText(getApplicationContext(), "This device is not supported.", Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }

    private void checkVersion() {
        // VersionCallback receives the activity rather than the application context because it
        // builds AlertDialogs, which need an activity window.
        AlleyApi.getInstance().checkVersion(new VersionCallback(1001, activity));
    }

    /**
     * Runs synchronously inside initApp, before the location request and so before
     * loadInitialData, which means cached rows are gone before fresh data is requested.
     */
    private void cleanCachedData() {
        Logger.i(TAG, "cleanCachedData()");
        DBManger.instance().cleanMenu();
        DBManger.instance().cleanProductList();
    }

    public void unregisterDataReceiver() {
        // The guard makes this safe to call from both startMainIfReady and onDestroy; the second
        // call does nothing.
        if (!receiverUnregistered) {
            unregisterReceiver(dataReceiver);
            receiverUnregistered = true;
        }
    }

    /**
     * A new client with the location API is built on every call, but only when checkPlayServices
     * passes; its failure paths go on through the dialog or finish.
     */
    private void connectGoogleApi() {
        if (checkPlayServices()) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            apiClient.connect();
        }
    }

    // animate out
    private void animateOut() {
        // The pivot is set to the layout's centre, so a 400×600 layout scales about (200, 300) and
        // shrinks toward its middle.
        float centerX = permissionLayout.getMeasuredWidth();
        float centerY = permissionLayout.getMeasuredHeight();
        permissionLayout.setPivotX(centerX / 2.0f);
        permissionLayout.setPivotY(centerY / 2.0f);
        // Both axes animate from 1 to 0 over 200 ms in parallel. The layout's visibility is not
        // changed; it simply ends at zero scale.
        ObjectAnimator scaleXOut = ObjectAnimator.ofFloat(permissionLayout, "scaleX", 1, 0);
        scaleXOut.setDuration(200);
        scaleXOut.start();
        ObjectAnimator scaleYOut = ObjectAnimator.ofFloat(permissionLayout, "scaleY", 1, 0);
        scaleYOut.setDuration(200);
        scaleYOut.start();
    }

    /**
     * synchronized because it is reached from timer ticks, the broadcast receiver and the version
     * dialog's cancel button. isReady gates entry, and navigated lets only the first ready call
     * launch NewMainActivity.
     */
    private synchronized void startMainIfReady() {
        if (isReady() && !navigated) {
            navigated = true;
            // Stops the polling and the pending error dialog before leaving.
            if (timer != null) timer.cancel();
            unregisterDataReceiver();

            Bundle bundle;
            // Extras given to the splash are reused so that they reach the main screen, with the
            // loaded data added to them.
            if (getIntent().getExtras() == null) {
                bundle = new Bundle();
            } else {
                bundle = getIntent().getExtras();
            }
            bundle.putSerializable("hot_key_list", hotKeys);
            bundle.putSerializable("member_info", memberInfo);
            bundle.putSerializable("all_item", allItems);
            bundle.putBoolean("extra_is_already_reload", true);
            final Intent intent = new Intent(activity, NewMainActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            // Clearing first-open means later launches skip the permission panel in
            // isFirstLaunchNeedingPermission.
            AppUtils.putBoolean("pref_is_first_open", false, this);
            finish();
        }
    }

    /**
     * A random UUID is generated once and saved; every later launch reads the same value unless
     * the preference is cleared.
     */
    private String getOrCreateDeviceId() {
        String id = AppUtils.getString("pref_deviceId", activity);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            AppUtils.putString("pref_deviceId", id, this);
        }
        return id;
    }

    /**
     * Without fine location permission, the default location is used and loading starts at once.
     * Otherwise the last known location is read, and a null result (none cached) falls back to the
     * default. On failure loading still goes ahead, but no location is set here.
     */
    private void requestLocation() {
        final AlleyApplication application = (AlleyApplication) getApplication();
        if (!AppUtils.hasPermission(activity, permission.ACCESS_FINE_LOCATION)) {
            application.setDefaultLocation();
            loadInitialData();
            return;
        }
        try {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                application.setLocation(location);
                            } else {
                                application.setDefaultLocation();
                            }
                            loadInitialData();
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            loadInitialData();
                        }
                    });
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the guard so that exactly one later unregister call reaches unregisterReceiver. It is
     * called in onCreate, before any request is sent, so no update broadcast is missed.
     */
    private void registerDataReceiver() {
        receiverUnregistered = false;
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("action.data.updated");
        registerReceiver(dataReceiver, filter2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.i(TAG, "onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        AlleyApi.getInstance().reloadMediaSource();
        WindowStyle.apply(this, 0);
        activity = this;

        HttpRequest.setGlobalTimeout(0);

        // Order matters here: activity is assigned first because initDeviceInfo passes it to
        // AppUtils, the timer must exist before loadInitialData starts it, and the receiver is
        // registered before loading begins.
        initDeviceInfo();
        findPermissionViews();
        timer = countDownTimer();
        registerDataReceiver();
        // On a first open without location permission, the panel animates in after 1 s and loading
        // waits for a button press; otherwise loading starts immediately.
        if (isFirstLaunchNeedingPermission()) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateIn();
                }
            }, 1000);
        } else {
            connectGoogleApi();
        }
    }

    /**
     * Sets up the device id and preferences. versionCode is the value VersionCallback compares
     * with the server's codes; it stays 0 if the package lookup fails, which is below any positive
     * minimum and so triggers the forced-update dialog.
     */
    private void initDeviceInfo() {
        AppUtils.getBoolean("pref_is_install_shortcut", false, activity);

        final String deviceId = getOrCreateDeviceId();
        AlleyApi.getInstance().setDeviceId(deviceId);
        Logger.d(TAG, "device id = " + deviceId);
        clearFontAlertFlag();
        initProductListPref();
        try {
            versionCode = activity.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only when the preference is empty or missing, it is seeded with {"productIdArray":[]}; an
     * existing value is left as it is.
     */
    private void initProductListPref() {
        if (TextUtils.isEmpty(AppUtils.getString("pref_need_download_product_list", "", this))) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("productIdArray", new JSONArray());
                AppUtils.putString("pref_need_download_product_list", jsonObject.toString(), this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by reference.
     */
    private void findPermissionViews() {
        permissionLayout = findViewById(R.id.request_permission_layout);

        acceptButton = findViewById(R.id.accept_location_permission_button);
        denyButton = findViewById(R.id.deny_location_permission_button);
        acceptButton.setOnClickListener(permissionClickListener);
        denyButton.setOnClickListener(permissionClickListener);
    }

    /**
     * The score list is not part of this check, so navigation never waits for it.
     */
    private boolean isReady() {
        return versionChecked && hotKeysLoaded && memberInfoLoaded && allItemsLoaded;
    }

    /**
     * An unset first-open preference defaults to true. For example, a user who granted location in
     * system settings before the first launch skips the panel.
     */
    private boolean isFirstLaunchNeedingPermission() {
        final boolean isFirstOpen = AppUtils.getBoolean("pref_is_first_open", true, SplashActivity.this);
        final boolean isGrantedLocationPermission = AppUtils.hasPermission(SplashActivity.this, permission.ACCESS_FINE_LOCATION);
        return isFirstOpen && !isGrantedLocationPermission;
    }

    /**
     * Runs on every way out. After navigation the receiver guard turns the second unregister into
     * a no-op, and the client is disconnected only if it is connected.
     */
    @Override
    public void onDestroy() {
        Logger.i(TAG, "onDestroy()");

        super.onDestroy();
        if (timer != null) timer.cancel();
        unregisterDataReceiver();
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent is not stored, so startMainIfReady still reads the extras of the
        // launching intent.
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5000 is the request code given to the Play Services error dialog. Any result, not only
        // success, repeats the availability check and connection.
        if (requestCode == 5000) {
            connectGoogleApi();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 2 matches the code used by the accept button. Loading goes ahead whatever the answer,
        // and a denial is remembered in a preference.
        if (requestCode == 2) {
            animateOut();
            connectGoogleApi();

            if (!AppUtils.hasPermission(this, permission.ACCESS_FINE_LOCATION)) {
                AppUtils.putBoolean("pref_is_deny_location_permission", true, this);
            }
        }
    }

    /**
     * Accept asks the system for fine location and leaves the panel up until
     * onRequestPermissionsResult; deny hides the panel and starts loading at once. Any other view
     * returns before analytics are logged.
     */
    private View.OnClickListener permissionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String action_name;
            String label;
            String action;
            if (view == acceptButton) {
                action_name = "允許定位";
                action = getString(R.string.ga_action_permission);
                label = getString(R.string.ga_label_accept_gps_permission);
                ActivityCompat.requestPermissions(activity, new String[]{permission.ACCESS_FINE_LOCATION}, 2);
            } else if (view == denyButton) {
                action_name = "不允許定位";
                action = getString(R.string.ga_action_permission);
                label = getString(R.string.ga_label_deny_gps_permission);
                animateOut();
                connectGoogleApi();
            } else {
                return;
            }

            // Either button logs a named event and a categorised analytics event.
            EventTracker.logEvent(action_name);
            Analytics.trackEvent(getString(R.string.ga_category_account), action, label);
        }
    };

    /**
     * Called from callback background threads. The receiver is registered without a handler, so
     * onReceive and the navigation check run on the main thread.
     */
    private void notifyDataUpdated() {
        final Intent i = new Intent("action.data.updated");
        i.putExtra("RequestID", TAG);
        activity.sendBroadcast(i);
    }

    private void showErrorDialog() {
        // Uses a custom layout with a single confirm button; the only retry path is that button.
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.error_dialog_layout, null);
        final Button confirmButton = dialogView.findViewById(R.id.confirm_btn);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(SplashActivity.this, R.style.TransDialogStyle);
        builder.setView(dialogView);
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        // requireNonNull stops at once if the dialog has no window, and the animation style is
        // applied before show.
        Objects.requireNonNull(dialog.getWindow()).getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();

        confirmButton.setOnClickListener(confirmView -> onErrorDialogConfirm(dialog, confirmView));
    }

    private void onErrorDialogConfirm(androidx.appcompat.app.AlertDialog dialog, View view) {
        // Dismisses the dialog before reloading. loadInitialData restarts the timer, so a new 15 s
        // window begins.
        dialog.dismiss();
        restartLoading();
    }

    /**
     * Clears the four load flags, then asks again. The version is re-checked here because
     * loadInitialData does not do it; the location is not requested again and the cached tables
     * are not cleared. With no token, memberInfoLoaded is set again at once inside
     * loadInitialData.
     */
    private void restartLoading() {
        hotKeysLoaded = false;
        versionChecked = false;
        memberInfoLoaded = false;
        allItemsLoaded = false;
        AlleyApi.getInstance().checkVersion(new VersionCallback(1001, activity));
        loadInitialData();
    }

    // animate in
    private void animateIn() {
        // Reverse of animateOut: it scales from 0 to 1 about the centre over 200 ms, started from
        // the delayed post in onCreate.
        float centerX = permissionLayout.getMeasuredWidth();
        float centerY = permissionLayout.getMeasuredHeight();
        permissionLayout.setPivotX(centerX / 2.0f);
        permissionLayout.setPivotY(centerY / 2.0f);
        ObjectAnimator scaleXOut = ObjectAnimator.ofFloat(permissionLayout, "scaleX", 0, 1);
        scaleXOut.setDuration(200);
        scaleXOut.start();
        ObjectAnimator scaleYOut = ObjectAnimator.ofFloat(permissionLayout, "scaleY", 0, 1);
        scaleYOut.setDuration(200);
        scaleYOut.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so coming back to the splash logs another
        // launch.
        FacebookEvents.logAppLaunch(this);
    }

    /**
     * Parses on a new thread. Status 200 takes the first item as memberInfo, saves its member id
     * for tagging only while the tagged preference is false, and sets the analytics user id each
     * time. Status 4022 logs out and clears memberInfo. Any other parsed status still marks the
     * load done and broadcasts.
     */
    private class MemberInfoCallback extends ResponseHandler {
        private final String tag = MemberInfoCallback.class.getSimpleName();

        protected Context context;

        public MemberInfoCallback(int code, Context context) {
            super(code);
            this.context = context;
        }

        @Override
        public void onSuccess2(String json) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.i(tag, getErrorCode() + " MemberInfo onSuccess() " + json);
                    Gson gson = new Gson();

                    final MemberInfoResponse response;
                    try {
                        response = gson.fromJson(json, MemberInfoResponse.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        // Unparsable JSON, and below it a null response or status, returns without
                        // setting memberInfoLoaded, so navigation waits and the timer can show the
                        // error dialog.
                        return;
                    }
                    if (response == null || response.getStatus() == null) return;
                    if (response.getStatus().equals("200")) {
                        memberInfo = response.getItems().get(0);
                        final boolean isOneSignalMemberTagged = AppUtils.getBoolean("pref_is_onesignal_member_tagged", false, context);
                        if (!isOneSignalMemberTagged) {
                            // for onesignal tag
                            new MemberIdPreference().setValue(memberInfo.getMemberId());
                            AppUtils.putBoolean("pref_is_onesignal_member_tagged", true, context);
                        }
                        Analytics.setUserId(memberInfo.getMemberId(), context);
                    } else {
                        Logger.d(tag, " Return error " + response.getStatus() + response.getMessage());
                        // Integer.valueOf throws NumberFormatException on a non-numeric status,
                        // which ends the thread before the flag is set.
                        if (4022 == Integer.valueOf(response.getStatus())) {
                            AlleyApi.getInstance().logout(context);
                            memberInfo = null;
                        }
                    }
                    memberInfoLoaded = true;
                    notifyDataUpdated();
                }
            }).start();
        }
    }

    /**
     * Compares the local versionCode with the server's minimum and latest codes. Below the
     * minimum, a non-cancelable dialog offers only store or exit. Strictly between the two, an
     * optional dialog lets the user update or continue. Otherwise versionChecked is set with no
     * dialog. For example, with minimum 10 and latest 12, 9 forces the update, 11 offers it, and
     * 10 or 12 pass straight through. A non-200 status leaves versionChecked false.
     */
    private class VersionCallback extends ResponseHandler {
        private final String tag = VersionCallback.class.getSimpleName();

        protected Context context;

        private VersionCallback(int code, Context context) {
            super(code);
            this.context = context;
        }

        @Override
        public void onSuccess2(String json) {
            if (isFinishing()) return;

            Logger.i(tag, getErrorCode() + "." + getErrorCode() + " VersionInfo onSuccess() " + json);
            final Gson gson = new Gson();
            VersionInfoResponse response = gson.fromJson(json, VersionInfoResponse.class);
            if (response.getStatus().equals("200")) {
                VersionInfo versionInfo = response.getItems();
                if (versionCode < versionInfo.getMinVersionCode()) {
                    if (isFinishing()) return;

                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle(SplashActivity.this.getResources().getString(R.string.message_system));
                    alert.setMessage(SplashActivity.this.getResources().getString(R.string.text_update_sw_force));
                    alert.setPositiveButton(SplashActivity.this.getResources().getString(R.string.text_confirm),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Opens the app's store listing and finishes the splash, so
                                    // loading never completes on this path.
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.teltatro.alley&hl=zh-TW");
                                    intent.setData(uri);
                                    startActivity(intent);
                                    finish();
                                    dialogShowing = false;
                                }
                            });
                    alert.setNegativeButton(SplashActivity.this.getString(R.string.text_exit), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                            dialogShowing = false;
                        }
                    });
                    alert.setCancelable(false);

                    alert.show();
                    // Set after show so that the timer's onFinish sees the open dialog and skips
                    // the error dialog; either button resets it.
                    dialogShowing = true;
                } else if (versionInfo.getMinVersionCode() < versionCode && versionCode < versionInfo.getVersionCode()) {
                    if (isFinishing()) return;

                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle(SplashActivity.this.getResources().getString(R.string.message_system));
                    alert.setMessage(SplashActivity.this.getResources().getString(R.string.text_update_sw));
                    alert.setPositiveButton(SplashActivity.this.getResources().getString(R.string.text_confirm),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.teltatro.alley&hl=zh-TW");
                                    intent.setData(uri);
                                    startActivity(intent);
                                    finish();
                                    dialogShowing = false;
                                }
                            });
                    alert.setNegativeButton(SplashActivity.this.getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Continuing marks the check as done and tries to navigate at once
                            // instead of waiting for the next tick.
                            versionChecked = true;
                            startMainIfReady();
                            dialogShowing = false;
                        }
                    });
                    alert.setCancelable(false);

                    alert.show();
                    dialogShowing = true;
                } else {
                    versionChecked = true;
                }
            }
        }
    }

    /**
     * Only a 200 status with a non-null item list sets hotKeysLoaded and broadcasts. Any other
     * answer, including a parse error, leaves the flag false, so the timer's error path applies.
     */
    private class HotKeyCallback extends ResponseHandler {
        private final String tag = HotKeyCallback.class.getSimpleName();

        protected Context context;

        private HotKeyCallback(int code, Context context) {
            super(code);
            this.context = context;
        }

        @Override
        public void onSuccess2(String json) {
            Logger.i(tag, getErrorCode() + " onSuccess() " + json);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Gson gson = new Gson();
                    final HotKeyResponse response;
                    try {
                        response = gson.fromJson(json, HotKeyResponse.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        return;
                    }
                    if (response != null && "200".equals(response.getStatus())) {
                        if (response.getItems() != null) {
                            hotKeys = response.getItems();
                            hotKeysLoaded = true;
                            notifyDataUpdated();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Saves the product id list of the first score entry into the local database; a null or empty
     * list saves nothing. No readiness flag is set. A ClassCastException during parsing is
     * reported to Crashlytics together with the raw JSON.
     */
    private class ScoreCallback extends ResponseHandler {
        private final String tag = ScoreCallback.class.getSimpleName();

        protected Context context;

        private ScoreCallback(int code, Context context) {
            super(code);
            this.context = context;
        }

        @Override
        public void onSuccess2(String json) {
            Logger.d(tag, getErrorCode() + " onSuccess() " + json);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Gson gson = new Gson();

                        ScoreResponse response = gson.fromJson(json, ScoreResponse.class);
                        if (response != null && response.getStatus().equals("200")) {
                            List<Score> list = response.getItems();
                            if (list != null && !list.isEmpty()) {
                                DBManger.instance().insertScoredProductList(list.get(0).getProductIdList());
                            }
                        }
                    } catch (ClassCastException e) {
                        FirebaseCrashlytics.getInstance().log("Json result : " + json);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }).start();
        }
    }

    /**
     * Needs status 200 and a non-empty list. An empty list counts as not loaded, just like a
     * failure, so navigation waits and the timer can show the error dialog.
     */
    private class AllItemCallback extends ResponseHandler {
        private final String tag = AllItemCallback.class.getSimpleName();

        protected Context context;

        private AllItemCallback(int code, Context context) {
            super(code);
            this.context = context;
        }

        @Override
        public void onSuccess2(String json) {
            Logger.d(tag, getErrorCode() + " onSuccess() " + json);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Gson gson = new Gson();

                        AllItemResponse response = gson.fromJson(json, AllItemResponse.class);
                        if (response != null && response.getStatus().equals("200")) {
                            if (response.getItems() != null && !response.getItems().isEmpty()) {
                                // The list is stored before the flag is set and the broadcast
                                // sent, so startMainIfReady finds it ready to put into the bundle.
                                allItems = response.getItems();
                                allItemsLoaded = true;
                                notifyDataUpdated();
                            }
                        }
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
