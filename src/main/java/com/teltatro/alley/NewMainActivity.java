/*
 * Runs the app's main screen: a fragment container under a five-tab bar, a city picker panel that
 * slides down from the top, a sort list that slides in, and a background guess of the user's city
 * from the device location. onCreate reads the launch extras, builds the tab and city buttons,
 * routes any deep link, opens the requested function and then registers three broadcast receivers.
 * Those receivers refresh the tab badges, pass data updates to the visible fragment, or drive the
 * city panel. Tab changes all go through switchFunction, which maps a function id to a tab index
 * through functionIds. City resolution geocodes on a worker thread and posts its UI changes back
 * with runOnUiThread. City and sort choices reach fragments only through the CityChangeListener
 * and FilterListener that a fragment registers here.
 */
package com.teltatro.alley;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.teltatro.alley.data.AllItemResponse;
import com.teltatro.alley.data.AlleyQueue;
import com.teltatro.alley.data.MemberAlerts;
import com.teltatro.alley.data.MemberInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import analytics.Analytics;
import analytics.EventTracker;
import api.AlleyApi;
import base.MessageHandler;
import coachmark.CoachMarkBuilder;
import coachmark.CoachMarkOptions;
import coachmark.CoachMarkView;
import app.fragments.BaseFragment;
import app.fragments.HomeFragment;
import app.checkout.CityPreference;
import app.checkout.DeepLinkHandler;
import app.checkout.NumberUtils;
import app.checkout.ReminderManager;
import app.checkout.TaskQueue;
import json.JsonParser;
import com.google.android.gms.location.LocationServices;
import app.callback.ResponseHandler;
import com.facebook.appevents.AppEventsLogger;
import util.AppUtils;
import util.CallerTag;
import util.Logger;

/**
 * Acts as the host for fragments through BaseFragment.HostCallback. It also receives the
 * connection callbacks of the GoogleApiClient that connectGoogleApi builds.
 */
@SuppressWarnings("deprecation")
public class NewMainActivity extends BaseActivity implements BaseFragment.HostCallback,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

  /**
   * Receives the index of the city the user picked. The index is the city button's position, which
   * is also its position in location_list and location_name.
   */
  public interface CityChangeListener {

    void onCityChanged(int cityIndex);
  }

  /**
   * Receives the sort order ("asc" or "desc"), the field taken from sort_item_list and the
   * available-only flag ("1" or "0") each time the sort state changes.
   */
  public interface FilterListener {

    void applyFilter(String order, String field, String available);
  }

  /**
   * Slides the city panel from one screen height above down to just below the action bar. For
   * animDuration milliseconds the panel's tag is true, and hideCityPanel skips its slide while the
   * tag is set.
   */
  public void showCityPanel() {
    int scrollUp;
    int actionbarSize;

    // Starting a full display height above places the panel off screen whatever its own height.
    scrollUp = getResources().getDisplayMetrics().heightPixels;

    TypedValue tv = new TypedValue();
    // The action bar height comes from the theme so the panel stops under the toolbar. If the
    // theme has no such attribute, the panel stops at the top edge.
    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
      actionbarSize =
          TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
    } else {
      actionbarSize = 0;
    }

    ObjectAnimator panelShowIn =
        ObjectAnimator.ofFloat(cityPanel, "translationY", -scrollUp, actionbarSize);
    panelShowIn.setDuration(animDuration);
    panelShowIn.start();
    cityPanel.setVisibility(View.VISIBLE);
    // The tag works as a busy flag. It is true while the slide runs and is cleared by the delayed
    // runnable once animDuration has passed.
    cityPanel.setTag(true);

    cityPanel.postDelayed(new Runnable() {
      @Override
      public void run() {
        cityPanel.setTag(false);
      }
    }, animDuration);

    // While the panel covers the content, the home fragment is told to make its toolbar opaque.
    // hideCityPanel switches it back.
    Fragment currentFragment = getSupportFragmentManager().findFragmentById(container.getId());
    if (currentFragment instanceof HomeFragment) {
      ((HomeFragment) currentFragment).setToolbarTransparency(false);
    }
  }

  public void hideCityPanel() {

    // Only a visible panel is handled. If a slide is still running (tag true), this hide is
    // skipped, but the toolbar transparency below is still restored.
    if (cityPanel.getVisibility() == View.VISIBLE) {

      // the tag is true while an animation is running
      if (!(boolean) cityPanel.getTag()) {
        int scrollUp;

        scrollUp = getResources().getDisplayMetrics().heightPixels;

        ObjectAnimator panelShowIn =
            ObjectAnimator.ofFloat(cityPanel, "translationY", 0, -scrollUp);
        panelShowIn.setDuration(animDuration);
        panelShowIn.start();
        cityPanel.setTag(true);
        // The panel becomes GONE only after the slide ends, so it stays drawn while it moves up.
        // The busy flag is cleared at the same moment.
        cityPanel.postDelayed(new Runnable() {
          @Override
          public void run() {
            cityPanel.setVisibility(View.GONE);
            cityPanel.setTag(false);
          }
        }, animDuration);
      }

      // update the toolbar transparency after hiding the city panel
      Fragment currentFragment = getSupportFragmentManager().findFragmentById(container.getId());
      if (currentFragment instanceof HomeFragment) {
        ((HomeFragment) currentFragment).setToolbarTransparency(true);
      }
    }
  }

  /**
   * The layout is set to GONE by the listener that initViews attaches to slideOutAnim, once the
   * animation ends, not here.
   */
  private void hideSortList() {
    sortListLayout.startAnimation(slideOutAnim);
  }

  /**
   * Length in milliseconds of both city panel slides, and also the delay before each slide clears
   * the panel's busy tag.
   */
  private final int animDuration = 300;
  private FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
  /**
   * Set by the first back press on the home screen. A later press that reaches the same point
   * finishes the activity. Reset only in readIntentExtras.
   */
  private Boolean exitPressed = false;
  /**
   * City name from location_list, set by updateFragmentCity once the location is resolved. Passed
   * to tab 3 as current_city.
   */
  private String currentCity;
  /**
   * City name from location_list for the user's pick, or the saved pick at startup. Passed to
   * fragments and to tab 3 as selected_city.
   */
  private String selectedCity;
  /**
   * Copied from a preference that readIntentExtras then sets to false. It is true only when that
   * preference was true or never written.
   */
  private Boolean autoSelectCity = false;

  /**
   * Each receiver is registered as not exported and is unregistered in onDestroy. The action
   * strings must match the intents the app broadcasts.
   */
  private void registerReceivers() {
    registerReceiver(loginReceiver,
        new IntentFilter("action.login.request"), Context.RECEIVER_NOT_EXPORTED);
    registerReceiver(dataReceiver,
        new IntentFilter("action.data.updated"), Context.RECEIVER_NOT_EXPORTED);
    registerReceiver(viewReceiver,
        new IntentFilter("action.view.updated"), Context.RECEIVER_NOT_EXPORTED);
  }

  /**
   * resolveCity calls this from its worker thread, so the work is posted to the UI thread. It
   * stores the resolved name as currentCity and gives the home fragment the user's selectedCity
   * together with the resolved index, when that fragment is showing.
   */
  private void updateFragmentCity(final int cityIndex) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        String[] cityNames = getResources().getStringArray(R.array.location_list);
        currentCity = cityNames[cityIndex];
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(container.getId());
        if (currentFragment instanceof HomeFragment) {
          ((HomeFragment) currentFragment).onCitySelected(selectedCity, cityIndex);
        }
      }
    });
  }

  /**
   * Builds seven city buttons, marks the saved choice as selected, then either shows a location
   * error or starts resolving the current city.
   */
  private void setUpCityList() {

    cityPanel = findViewById(R.id.select_city_layout);
    cityPanel.setTag(false);

    // A button's array index equals its position in location_list and location_name.
    // cityClickListener and viewReceiver both rely on this.
    cityButtons = new CityButton[7];
    cityButtons[0] = new CityButton(R.id.select_taipei_button, R.id.select_taipei_image,
        R.id.select_taipei_name);
    cityButtons[1] =
        new CityButton(R.id.select_taichung_button, R.id.select_taichung_image,
            R.id.select_taichung_name);
    cityButtons[2] =
        new CityButton(R.id.select_tainan_button, R.id.select_tainan_image,
            R.id.select_tainan_name);
    cityButtons[3] =
        new CityButton(R.id.select_kaohsiung_button, R.id.select_kaohsiung_image,
            R.id.select_kaohsiung_name);
    cityButtons[4] =
        new CityButton(R.id.select_hsinchu_button, R.id.select_hsinchu_image,
            R.id.select_hsinchu_name);
    cityButtons[5] =
        new CityButton(R.id.select_yunlin_button, R.id.select_yunlin_image,
            R.id.select_yunlin_name);
    cityButtons[6] = new CityButton(R.id.select_chiayi_button, R.id.select_chiayi_image,
        R.id.select_chiayi_name);

    String[] cityItems = getResources().getStringArray(R.array.location_list);
    // The saved position defaults to 0. It indexes both cityItems and cityButtons, so it must be
    // in the range 0 to 6.
    int position = AppUtils.getInt("pref_selected_city_position", 0, currentActivity);
    selectedCity = cityItems[position];
    cityButtons[position].setSelected(true);

    // If fine location permission is missing or GPS is off, the error layout replaces the location
    // text and its setting button leads to the fix. The city is resolved only when both are
    // available.
    if (!AppUtils.hasPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
      showPermissionDenied();
    } else {
      LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      if (!isGpsEnabled) {
        showGpsDisabled();
      } else {
        findViewById(R.id.location_text_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.location_error_layout).setVisibility(View.GONE);

        resolveCity(selectedCity);
      }
    }
  }

  /**
   * Restores state from the launch intent. The intent must carry extras, because getExtras() is
   * used without a null check.
   */
  private void readIntentExtras() {
    exitPressed = false;
    // Read first and then written as false, so this value is true at most once until the
    // preference is set to true again.
    autoSelectCity = AppUtils.getBoolean("pref_is_need_to_auto_select_city", true, this);
    AppUtils.putBoolean("pref_is_need_to_auto_select_city", false, this);

    Bundle extras = getIntent().getExtras();

    // The lists under all_item and hot_key_list go to the base class as they are. A missing key
    // passes null.
    ArrayList allItems = (ArrayList) extras.getSerializable("all_item");
    ArrayList hotKeyList = (ArrayList) extras.getSerializable("hot_key_list");

    setAllItems(allItems);
    setSearchHistory(hotKeyList);
    loadMemberInfo();

    // Function ids in tab order: entry i is the function tab i opens, and switchFunction searches
    // this array to highlight a tab. Example: id 40 is at index 2, the home button, so switching
    // to 40 lights the home tab.
    functionIds = new int[]{3, 2, 40, 39, 41};
  }

  /**
   * Stores the member_info object through setMemberInfo. hasPendingAlerts later reads it back
   * through getMemberInfo to decide the member tab badge.
   */
  private void loadMemberInfo() {
    Bundle extras = getIntent().getExtras();
    MemberInfo memberInfo = (MemberInfo) extras.getSerializable("member_info");
    setMemberInfo(memberInfo);
  }

  /**
   * Must run after readIntentExtras, because refreshNavBadges reads the member info it loads. Must
   * also run before switchFunction, which uses container, cityPanel and sortListLayout.
   */
  private void initViews() {
    container =
        (FrameLayout) findViewById(R.id.container);

    // Each NavButton pairs a tab layout with its active and inactive icons. The index order must
    // match functionIds.
    navButtons = new NavButton[5];
    navButtons[0] = new NavButton(R.id.order_button, R.drawable.btn_nav_tiki_topup_y,
        R.drawable.btn_nav_tiki_topup);
    navButtons[1] =
        new NavButton(R.id.follow_button, R.drawable.btn_nav_favorite_act,
            R.drawable.btn_nav_favorite_pas);
    navButtons[2] =
        new NavButton(R.id.home_button, R.drawable.btn_nav_home_act,
            R.drawable.btn_nav_home_pas);

    // sale point button is here

    navButtons[3] =
        new NavButton(R.id.sale_button, R.drawable.btn_nav_pay_act,
            R.drawable.btn_nav_pay_pas);

    navButtons[4] =
        new NavButton(R.id.member_button, R.drawable.btn_nav_account_act,
            R.drawable.btn_nav_account_pas);

    // All tabs share one listener, which finds the tapped tab by comparing the clicked view with
    // each layout.
    for (NavButton navButton : navButtons) {
      navButton.layout.setOnClickListener(navClickListener);
    }

    // init sort list
    sortListLayout =
        (LinearLayout) findViewById(R.id.sort_list_view_layout);
    sortListView =
        (ListView) findViewById(R.id.sort_list_view);

    // Only the slide-out animation has a listener. It sets the list to GONE once the slide
    // finishes, so the list stays visible while it moves.
    slideOutAnim = AnimationUtils.loadAnimation(this, R.anim.listview_out);
    slideOutAnim.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        sortListLayout.setVisibility(View.GONE);
      }
    });

    slideInAnim = AnimationUtils.loadAnimation(this, R.anim.listview_in);
    // Badges come from the unread-order preference and from the member alerts that
    // readIntentExtras loaded.
    refreshNavBadges();
    setUpCityList();
  }

  /**
   * Counts activity creations in a preference, under the key as written here.
   */
  private void incrementCoachMarkSearch() {
    int caochMarkSearch = AppUtils.getInt("pref_caoch_mark_search", 0, this);
    caochMarkSearch++;
    AppUtils.putInt("pref_caoch_mark_search", caochMarkSearch, this);
  }

  /**
   * Requests the full item list with three empty arguments. Only a reply with status "200" and at
   * least one item replaces the list in the application object; any other reply leaves the stored
   * list as it was.
   */
  private void fetchAllItems() {
    AlleyApi.getInstance().getAllItems("", "", "", new ResponseHandler() {

      @Override
      public void onSuccess2(String body) {
        AllItemResponse response =
            new JsonParser().fromJson(body, AllItemResponse.class);
        if (response != null && response.getStatus().equals("200")) {
          if (response.getItems() != null && response.getItems().size() > 0) {
            // The reply can arrive after the activity has gone away, so the application is reached
            // only through a non-null currentActivity.
            if (currentActivity != null && currentActivity.getApplication() != null) {
              ((AlleyApplication) currentActivity.getApplication()).setAllItems(
                  response.getItems());
            }
          }
        }
      }
    });
  }

  /**
   * Replaces the location text with the GPS-disabled message. Its button opens the system location
   * settings with request code 17, and onActivityResult answers that code by calling
   * requestGpsLocation again.
   */
  private void showGpsDisabled() {
    findViewById(R.id.location_text_layout).setVisibility(View.GONE);
    findViewById(R.id.location_error_layout).setVisibility(View.VISIBLE);
    ((TextView) findViewById(R.id.location_error_text)).setText(R.string.text_gps_disable);
    findViewById(R.id.setting_button).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Analytics.trackEvent(getString(R.string.ga_category_user_experience),
            getString(R.string.ga_action_gps_setting));

        startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
            17);
      }
    });
  }

  /**
   * Shows the location error layout. Its setting button either asks for fine location with request
   * code 20, or opens this app's settings page with request code 16.
   */
  private void showPermissionDenied() {
    findViewById(R.id.location_text_layout).setVisibility(View.GONE);
    findViewById(R.id.location_error_layout).setVisibility(View.VISIBLE);

    findViewById(R.id.setting_button).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        Analytics.trackEvent(getString(R.string.ga_category_user_experience),
            getString(R.string.ga_action_gps_setting));

        // onRequestPermissionsResult writes this flag when a code-20 request ends without the
        // permission.
        boolean isDenyLocationPermission =
            AppUtils.getBoolean("pref_is_deny_location_permission", false, currentActivity);

        boolean shouldProvideRationale =
            ActivityCompat.shouldShowRequestPermissionRationale(
                currentActivity, android.Manifest.permission.ACCESS_FINE_LOCATION);
        // When the system offers a rationale, the user refused once but can still be asked, so the
        // request is made directly.
        if (shouldProvideRationale) {
          ActivityCompat.requestPermissions(
              currentActivity,
              new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
              20);
        } else {
          // Request permission unless it was denied before; then open the app settings.
          if (!isDenyLocationPermission) {
            ActivityCompat.requestPermissions(
                currentActivity,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                20);
          } else {
            // For request code 16, onActivityResult checks the permission again and starts
            // locating only if it is now granted.
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, 16);
          }
        }
      }
    });
  }

  private int functionIds[];
  private NavButton navButtons[];
  private CityButton cityButtons[];
  /**
   * Set by a fragment through setCityListener. While it is null, city picks are not passed on.
   */
  private CityChangeListener cityListener;
  /**
   * Set through setFilterListener. While it is null, applySortFilter does nothing.
   */
  private FilterListener filterListener;
  /**
   * Holds the current fragment. Its id is used for every fragment lookup and every switch.
   */
  private FrameLayout container;
  /**
   * Its tag holds the Boolean busy flag. setUpCityList sets it to false before any animation, so
   * the cast in hideCityPanel always finds a value.
   */
  private View cityPanel;

  /**
   * The order badge shows only when an API token exists and the unread flag is set. Tapping the
   * order tab clears the flag.
   */
  private boolean isOrderUnread() {
    return AlleyApi.getInstance().hasToken()
        && AppUtils.getBoolean("pref_is_order_unread", false, currentActivity);
  }

  /**
   * Returns true when the money or mission alert is anything but "0", or when a "more" tip carries
   * a version different from the stored one. With no member info it returns false.
   */
  private boolean hasPendingAlerts() {

    MemberInfo memberInfo = getMemberInfo();
    if (memberInfo == null) {
      return false;
    }

    MemberAlerts alerts = memberInfo.getAlerts();

    String moneyAlert = alerts.getMoney().getAlert();
    String missionAlert = alerts.getMission().getAlert();
    String moreTips = alerts.getMore().getTips();

    boolean moreAlert = false;
    if (!TextUtils.isEmpty(moreTips)) {
      // moreTips is a comma-separated list of name_version pairs. Entries without an underscore
      // are skipped, and a version that cannot be parsed counts as 0. Example: "A_3,B_2" checks
      // tip A at version 3 and tip B at version 2.
      String moreTipArray[] = moreTips.split(",");
      for (String moreTip : moreTipArray) {
        String moreTipInfo[] = moreTip.split("_");
        if (moreTipInfo.length < 2) {
          continue;
        }
        int tipVersion = NumberUtils.parseIntOrDefault(moreTipInfo[1], 0);

        if (moreTipInfo[0].equals(
            (getString(R.string.text_redeem_introduce)))) {
          int introduceVersion =
              AppUtils.getInt("pref_redeem_introduce_version", 0, currentActivity);
          // The first time a tip is seen, its version is stored, so no badge shows until a later
          // tip has a different version. Example: stored 0 and tip 3 saves 3 and shows no badge; a
          // later tip 4 differs from 3 and sets the badge.
          if (introduceVersion == 0) {
            introduceVersion = tipVersion;
            AppUtils.putInt("pref_redeem_introduce_version", introduceVersion,
                currentActivity);
          }
          if (introduceVersion != tipVersion) {
            moreAlert = true;
            // One differing tip is enough, so the tips after it are neither checked nor stored.
            break;
          }
        } else if (moreTipInfo[0].equals(
            getString(R.string.function_terms))) {
          // The terms tip follows the same first-seen rule, under its own preference key.
          int termVersion = AppUtils.getInt("pref_use_rule_version", 0, currentActivity);
          if (termVersion == 0) {
            termVersion = tipVersion;
            AppUtils.putInt("pref_use_rule_version", termVersion,
                currentActivity);
          }
          if (termVersion != tipVersion) {
            moreAlert = true;
            break;
          }
        }
      }
    }

    if (moneyAlert.equals("0") && missionAlert.equals("0") && !moreAlert) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Builds a ReminderManager only to clear the reminders it treats as legacy.
   */
  private void startBackgroundService() {
    ReminderManager reminderManager = new ReminderManager(currentActivity);
    reminderManager.clearLegacyReminders();
  }

  /**
   * Gives the tab at selectedIndex its active icon and every other tab the inactive one. An index
   * outside 0 to 4 leaves every tab inactive.
   */
  private void selectNavButton(final int selectedIndex) {
    for (int i = 0; i < navButtons.length; i++) {
      if (i == selectedIndex) {
        navButtons[i].setActive(true);
      } else {
        navButtons[i].setActive(false);
      }
    }
  }

  private AlertDialog startupDialog;

  /**
   * Does nothing when startupDialog is null. With autoSelectCity set, the dialog is shown and its
   * positive button is clicked in code, and the one-time show listener dismisses it, so the
   * positive action runs without the user. show must come first because getButton returns the
   * button only after the dialog is shown.
   */
  private void showStartupDialog() {

    if (startupDialog != null) {
      if (autoSelectCity) {
        startupDialog.setOnShowListener(new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface dialog) {
            // The listener removes itself before dismissing, so showing the dialog again later
            // does not close it at once.
            startupDialog.setOnShowListener(null);
            startupDialog.dismiss();
          }
        });
        startupDialog.show();
        startupDialog.getButton(DialogInterface.BUTTON_POSITIVE).callOnClick();
      } else {
        startupDialog.show();
      }
    }
  }

  /**
   * Index 0 is the order tab and index 4 the member tab, as set up in initViews.
   */
  private void refreshNavBadges() {
    navButtons[0].setBadgeVisible(isOrderUnread());
    navButtons[4].setBadgeVisible(hasPendingAlerts());
  }

  /**
   * Wraps one tab. The tab layout's first child must be the icon image and its second child the
   * badge image.
   */
  private class NavButton {

    RelativeLayout layout;
    int activeIconRes;
    int inactiveIconRes;
    ImageView icon;
    ImageView badge;

    NavButton(int layoutId, int activeIconRes, int inactiveIconRes) {
      layout = findViewById(layoutId);
      this.activeIconRes = activeIconRes;
      this.inactiveIconRes = inactiveIconRes;
      icon = (ImageView) layout.getChildAt(0);
      badge = (ImageView) layout.getChildAt(1);
    }

    public void setActive(boolean isActive) {
      icon.setImageResource(isActive ? activeIconRes : inactiveIconRes);
    }

    public void setBadgeVisible(boolean isVisible) {
      badge.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Binds one city entry. Every instance shares cityClickListener, which finds the city by
   * matching the clicked view against cityButtons.
   */
  private class CityButton {

    TextView nameText;
    View button;
    View image;

    CityButton(int buttonId, int imageId, int nameId) {
      button = findViewById(buttonId);
      image = findViewById(imageId);
      nameText = findViewById(nameId);
      button.setOnClickListener(cityClickListener);
    }

    /**
     * A selected city shows its marker image and the highlight color. Other cities use INVISIBLE
     * rather than GONE, so each row keeps its size.
     */
    public void setSelected(boolean selected) {
      if (selected) {
        image.setVisibility(View.VISIBLE);
        nameText.setTextColor(Color.parseColor("#F5A21B"));
      } else {
        image.setVisibility(View.INVISIBLE);
        nameText.setTextColor(Color.parseColor("#4A4A4A"));
      }
    }
  }

  /**
   * After login, the badges are refreshed, because the order badge depends on the API token, and
   * the item list is loaded again.
   */
  private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      if ("action.login.request".equals(intent.getAction())) {
        refreshNavBadges();
        fetchAllItems();
      }
    }
  };

  /**
   * Passes a data-update broadcast to the first visible, resumed fragment. With no extras it
   * stops; missing keys default to "" or 0.
   */
  private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle bundle = intent.getExtras();
      if (bundle == null) {
        return;
      }

      String tag = bundle.getString("RequestID", "");
      String itemUUID = bundle.getString("ItemUUID", "");
      int message = bundle.getInt("Message", 0);
      int contentType = bundle.getInt("RequestContentType", 0);

      Logger.debug(NewMainActivity.this.tag, " data updated for contentType:" + contentType);

      // The fragment is cast to MessageHandler, so any fragment that can be visible here must
      // implement it.
      Fragment fragment = findVisibleFragment();
      if (fragment != null) {
        Logger.debug(NewMainActivity.this.tag, " notify fragment.onDataUpdated()");
        Uri itemUri = Uri.parse(itemUUID != null ? itemUUID : "");
        ((MessageHandler) fragment).onDataUpdated(contentType, message, itemUri, tag);
      }
    }
  };

  /**
   * RequestContentType picks the action: 1 refreshes the badges, 2 toggles the city panel, and 4
   * clicks the city button at CityPosition as if the user tapped it. Any other value is ignored.
   */
  private final BroadcastReceiver viewReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      int contentType = intent.getIntExtra("RequestContentType", 0);
      if (contentType == 1) {
        refreshNavBadges();
      } else if (contentType == 2) {
        if (cityPanel.getVisibility() == View.VISIBLE) {
          hideCityPanel();
        } else {
          showCityPanel();
        }
      } else if (contentType == 4) {
        int cityPosition = intent.getIntExtra("CityPosition", 0);
        // Positions outside the button array, such as -1 or 7, are ignored.
        if (cityPosition >= 0 && cityPosition < cityButtons.length) {
          cityButtons[cityPosition].button.callOnClick();
        }
      }
    }
  };

  /**
   * Returns the first fragment in the manager's list that is both visible and resumed, or null
   * when none is.
   */
  private Fragment findVisibleFragment() {
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    if (fragments != null) {
      for (Fragment fragment : fragments) {
        if (fragment != null && fragment.isVisible() && fragment.isResumed()) {
          return fragment;
        }
      }
    }
    return null;
  }

  /**
   * Walks all seven buttons. The clicked one becomes selected; its index is saved, sent to the API
   * both as a name and as an index, passed to cityListener and logged. Every other button is
   * deselected.
   */
  private View.OnClickListener cityClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

      for (int i = 0; i < cityButtons.length; i++) {
        if (v == cityButtons[i].button) {
          String[] cityItems = getResources().getStringArray(R.array.location_list);
          selectedCity = cityItems[i];
          cityButtons[i].setSelected(true);

          // location_name and location_list run parallel to the buttons. location_name gives the
          // names for the API and for CityPreference; location_list gives the selectedCity that
          // fragments receive.
          String[] cityMotionArray = getResources().getStringArray(R.array.location_name);
          AlleyApi.getInstance().sendCityMotion(cityMotionArray[i]);

          AppUtils.putInt("pref_selected_city_position", i, currentActivity);

          CityPreference cityPref = new CityPreference();
          String[] cityNames = getResources().getStringArray(R.array.location_name);
          cityPref.setValue(cityNames[i]);
          AlleyApi.getInstance().setCityByIndex(i);

          Logger.debug(tag, "city = " + cityMotionArray[i]);

          if (cityListener != null) {
            cityListener.onCityChanged(i);
          }

          String category = getString(R.string.ga_category_account);
          String action = getString(R.string.ga_action_select_city);
          Analytics.trackEvent(category, action, selectedCity);
          EventTracker.logEvent("\u9078\u64c7\u57ce\u5e02", selectedCity);
        } else {
          cityButtons[i].setSelected(false);
        }
      }
    }
  };

  /**
   * The base class replaces the fragment. Only when it reports a switch are the city panel and
   * sort list closed and the tab with the matching function id highlighted. Ids not in functionIds
   * leave the tab bar as it was.
   */
  public boolean switchFunction(int functionId, Bundle arguments, boolean addToBackStack) {
    boolean isSwitch =
        super.switchMenuFunction(functionId, arguments, addToBackStack, container.getId());

    if (isSwitch) {
      if (cityPanel.getVisibility() == View.VISIBLE) {
        hideCityPanel();
      }

      if (sortListLayout.getVisibility() == View.VISIBLE) {
        // The sort list is hidden at once, without its slide-out animation.
        sortListLayout.setVisibility(View.GONE);
      }

      // set the state of tab bar
      for (int i = 0; i < functionIds.length; i++) {
        if (functionId == functionIds[i]) {
          selectNavButton(i);
          break;
        }
      }
    }

    return isSwitch;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Order matters here: readIntentExtras runs before initViews because the badges need the
    // member info, and initViews runs before anything that touches the views.
    super.onCreate(savedInstanceState);

    setContentView(R.layout.new_main_activity);

    // load intent parameters
    readIntentExtras();
    // setup the UI
    initViews();
    // The application's launch extras are merged into this intent here, before the function id and
    // arguments are read next, so those values can come from the launch extras.
    handleIncomingIntent(getIntent());
    // set the selected tab
    switchFunction(getIntent().getIntExtra("extra_function_id",
        40), getIntent().getExtras(), false);

    // set receiver
    registerReceivers();

    // The receivers are registered only after the views exist, because they use cityPanel,
    // cityButtons and navButtons.
    incrementCoachMarkSearch();
    startBackgroundService();
    showStartupDialog();
  }

  @Override
  public void onDestroy() {
    Logger.info(tag, "onDestroy()");
    super.onDestroy();
    unregisterReceiver(loginReceiver);
    unregisterReceiver(dataReceiver);
    unregisterReceiver(viewReceiver);
    if (googleApiClient != null) {
      googleApiClient.disconnect();
    }

    ReminderManager reminderManager = new ReminderManager(currentActivity);
    reminderManager.checkRestart();
  }

  @Override
  public void onBackPressed() {

    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      getSupportFragmentManager().popBackStack();
      return;
    }

    if (sortListLayout.getVisibility() == View.VISIBLE) {
      hideSortList();
      return;
    }

    if (cityPanel.getVisibility() == View.VISIBLE) {
      hideCityPanel();
      return;
    }

    Fragment currentFragment = getSupportFragmentManager().findFragmentById(container.getId());
    if (!(currentFragment instanceof HomeFragment)) {
      switchFunction(40, null, false);
      return;
    }

    // The first press on the home screen only shows a toast. The flag stays true until
    // readIntentExtras runs again, so the next press that reaches this point exits.
    if (exitPressed != true) {
      exitPressed = true;
      Toast toast =
          Toast.makeText(currentActivity, getString(R.string.message_press_again_leave),
              Toast.LENGTH_SHORT);
      toast.show();
    } else {
      finish();
      System.exit(0);
    }
  }

  @Override
  protected void onNewIntent(Intent extras) {

    Logger.info(tag, "onNewIntent()");
    super.onNewIntent(extras);
    int functionId = extras.getIntExtra("extra_function_id", 40);
    Logger.debug(tag, "functionId = " + String.valueOf(functionId));
    switchFunction(functionId, extras.getExtras(), false);
    handleIncomingIntent(extras);

    refreshNavBadges();

    // The first-buy coach mark is queued only when the new intent opens function 40 and has
    // extra_is_first_buy set.
    boolean isFirstBuy = extras.getBooleanExtra("extra_is_first_buy", false);
    if (functionId == 40 && isFirstBuy) {
      TaskQueue.getInstance().enqueue(firstBuyQueue);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent responseIntent) {
    super.onActivityResult(requestCode, resultCode, responseIntent);

    // Code 1 reloads the item list, but only when the result is RESULT_OK.
    if (requestCode == 1) {
      if (resultCode == RESULT_OK) {

        Logger.info(tag, CallerTag.get() + "onActivityResult");

        fetchAllItems();
      }
    } else if (requestCode == 17) {
      requestGpsLocation();
    } else if (requestCode == 16) {
      if (AppUtils.hasPermission(currentActivity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
        requestGpsLocation();
      }
    } else if (requestCode == 65535) {

      if (responseIntent != null && responseIntent.getExtras() != null) {
        String result = responseIntent.getExtras().getString("RESULT", "");
        if (!TextUtils.isEmpty(result)) {
          Logger.debug(tag, CallerTag.get() + responseIntent.getExtras().getString("RESULT", ""));
        }
      }
    }

    Fragment currentFragment = getSupportFragmentManager().findFragmentById(container.getId());
    if (currentFragment != null) {
      currentFragment.onActivityResult(requestCode, resultCode, responseIntent);
    }
  }

  @Override
  public void onResume() {
    Logger.info(tag, "onResume()");
    super.onResume();
    // Reports an app activation to the app events logger each time the activity resumes.
    AppEventsLogger.activateApp(getApplication());
  }

  @Override
  public void setResult2(int resultCode, Intent data) {
  }

  /**
   * Asks the user to pick a city in a dialog. On confirm it sends the city as a wish, closes the
   * city panel, shows a toast and logs the choice.
   */
  public void makeWish(View view) {
    View content = getLayoutInflater().inflate(R.layout.make_wish_content_layout, null);
    final Spinner citySpinner = content.findViewById(R.id.city_spinner);
    new AlertDialog.Builder(this).setView(content)
        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            String cityName = (String) citySpinner.getSelectedItem();
            AlleyApi.getInstance().wishCity(cityName);
            hideCityPanel();

            Toast.makeText(currentActivity, getString(R.string.message_make_wish_success),
                Toast.LENGTH_SHORT).show();
            Analytics.trackEvent(getString(R.string.ga_category_account),
                getString(R.string.ga_action_wish_city), cityName);
          }
        }).setNegativeButton(android.R.string.cancel, null).show();
  }

  /**
   * Opens StoreMapActivity and logs the map tap to both analytics trackers.
   */
  public void mapClick(View view) {
    Intent i = new Intent(this, StoreMapActivity.class);
    startActivity(i);

    Analytics.trackEvent(getString(R.string.ga_category_display),
        getString(R.string.ga_action_search),
        getString(R.string.ga_label_search_map));
    EventTracker.logEvent("\u9996\u9801_\u5730\u5716\u9ede\u64ca");
  }

  /**
   * The current sort state, sent as one call through FilterListener.applyFilter. It starts as
   * ascending by distance with the available-only flag off.
   */
  private String sortOrder = "asc";
  private String sortField = "distance";
  private String showAvailableFlag = "0";

  private SortAdapter sortAdapter;

  private LinearLayout sortListLayout;
  private ListView sortListView;
  private Animation slideOutAnim;
  private Animation slideInAnim;

  /**
   * Lists product_sort_item. Row 6 holds the available-only switch instead of a sort choice, and
   * selectedIndex, which starts at 0, highlights the last chosen sort.
   */
  private class SortAdapter extends BaseAdapter {

    private String[] items;
    private int selectedIndex;
    private Context context;

    SortAdapter(Context context) {
      this.context = context;
      this.items = context.getResources().getStringArray(R.array.product_sort_item);
    }

    @Override
    public int getCount() {
      return items.length;
    }

    @Override
    public Object getItem(int position) {
      return items[position];
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      // A new row is inflated on every call and convertView is not reused, so each row gets fresh
      // listeners bound to its own position.
      View v = LayoutInflater.from(context).inflate(R.layout.select_listview_sort_style, null);

      final TextView textView = v.findViewById(R.id.sort_text);
      final Switch sortSwitch = v.findViewById(R.id.show_available_product_switch);

      // Only row 6 shows its switch, but every row's switch is set from showAvailableFlag.
      if (position == 6) {
        sortSwitch.setVisibility(View.VISIBLE);
      }

      // The checked state is set before the listener is attached, so restoring it does not trigger
      // applySortFilter.
      if (showAvailableFlag.equals("1")) {
        sortSwitch.setChecked(true);
      } else {
        sortSwitch.setChecked(false);
      }

      textView.setText(items[position]);
      sortSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
          showAvailableFlag = checked ? "1" : "0";
          applySortFilter();

          if (checked) {
            String sortItems[] = getResources().getStringArray(R.array.product_sort_item);
            Analytics.trackEvent(context.getString(R.string.ga_category_display),
                context.getString(R.string.ga_action_sequence_type), sortItems[6]);
          }
        }
      });

      if (position == selectedIndex) {
        textView.setTextColor(context.getResources().getColor(R.color.squash));
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
      }

      textView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {

          // Tapping row 6's text flips its switch, which runs the switch listener. The list stays
          // open.
          if (position == 6) {
            sortSwitch.setChecked(!sortSwitch.isChecked());
            return;
          }

          selectedIndex = position;
          String sortItems[] = getResources().getStringArray(R.array.product_sort_item);
          Analytics.trackEvent(context.getString(R.string.ga_category_display),
              context.getString(R.string.ga_action_sequence_type), sortItems[position]);

          EventTracker.logEvent("\u9996\u9801_\u6392\u5e8f", sortItems[position]);

          // sort_item_list runs parallel to product_sort_item, and its entry at the tapped
          // position becomes the sort field. Example: tapping row 5 sends ("desc",
          // sortItemList[5], flag); any other sort row sends "asc".
          String[] sortItemList = getResources().getStringArray(R.array.sort_item_list);
          sortField = sortItemList[position];

          sortOrder = position == 5 ? "desc" : "asc";

          applySortFilter();
          // The list closes after a sort is chosen. Reopening it calls notifyDataSetChanged, which
          // redraws the rows so the new highlight shows.
          toggleSortList();
        }
      });

      return v;
    }
  }

  /**
   * Creates the adapter the first time it is needed. After that, each call slides the list in if
   * it is hidden or out if it is shown.
   */
  private void toggleSortList() {
    if (sortAdapter == null) {
      sortAdapter = new SortAdapter(this);
      sortListView.setAdapter(sortAdapter);
    }

    // invert visibility
    if (sortListLayout.getVisibility() != View.VISIBLE) {
      sortAdapter.notifyDataSetChanged();
      sortListLayout.startAnimation(slideInAnim);
      sortListLayout.setVisibility(View.VISIBLE);
    } else {
      hideSortList();
    }
  }

  /**
   * Sends the current sort state to filterListener. With no listener, the change stays only in the
   * fields.
   */
  public void applySortFilter() {
    if (filterListener != null) {
      filterListener.applyFilter(sortOrder, sortField, showAvailableFlag);
    }
  }

  /**
   * Logs the sort tap, then opens or closes the sort list.
   */
  public void sortClick(View view) {
    EventTracker.logEvent("\u9996\u9801_\u6392\u5e8f\u9ede\u64ca");
    toggleSortList();
  }

  /**
   * Runs on a new thread because geocoding blocks. It turns the location into an administrative
   * area name, matches that name against location_admin_area_list, reports the index through
   * updateFragmentCity and shows the name. The parameter shadows the field and is used only in the
   * no-match check.
   */
  private void resolveCity(final String selectedCity) {
    new Thread(new Runnable() {

      // Runs on the worker thread. It finds the first admin area entry that contains areaName;
      // updateFragmentCity and the text update each post their work to the UI thread.
      private void applyAddress(final String areaName, final String gaAreaName) {

        String[] adminAreaItems = getResources().getStringArray(R.array.location_admin_area_list);

        boolean isFound = false;
        int foundIndex = 0;
        for (int i = 0; i < adminAreaItems.length; i++) {
          if (adminAreaItems[i].contains(areaName)) {
            foundIndex = i;
            isFound = true;
            break;
          }
        }

        if (!isFound) {
          // When entry 0 already contains the selected city name, the fallback is skipped and no
          // index is reported.
          if (!adminAreaItems[0].contains(selectedCity)) {
            // no matching area: fall back to the first city
            updateFragmentCity(0);
          }
        } else {
          updateFragmentCity(foundIndex);
        }

        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            TextView locationTextView = findViewById(R.id.current_location_text);
            locationTextView.setText(getDisplayCityName(areaName));
          }
        });
      }

      private void showAddressError() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            TextView locationTextView = findViewById(R.id.current_location_text);
            locationTextView.setText(getString(R.string.error_can_not_get_address_info));
          }
        });
      }

      @Override
      public void run() {
        Address address = null;
        List<Address> addressArrayList = null;

        try {
          // A null location ends in the NullPointerException handler below, which shows the error
          // text and records the exception.
          Location location = getLocation();
          Geocoder geocoder = new Geocoder(currentActivity, Locale.TAIWAN);
          addressArrayList =
              geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
          // An empty result shows the error text and still passes that text through applyAddress,
          // so the no-match fallback there decides the city index.
          if (addressArrayList.size() == 0) {
            showAddressError();
            applyAddress(
                getString(R.string.error_can_not_get_address_info),
                getString(R.string.ga_dimension_location_default)
            );
          } else {
            address = addressArrayList.get(0);

            String adminAreaText;
            String adminAreaGaText = getString(R.string.ga_dimension_location_default);
            // For addresses in Taiwan the admin area is used, or failing that the sub-admin area.
            // Other countries, and addresses without either area, fall back to the country name.
            if (address.getCountryCode().equals("TW")) {

              if (!TextUtils.isEmpty(address.getAdminArea())) {
                adminAreaText = address.getAdminArea();

                // drop the trailing administrative suffix
                if (adminAreaText.length() >= 3) {
                  // Example: a 3-character name keeps its first 2 characters, while names of 1 or
                  // 2 characters are kept whole.
                  adminAreaText = adminAreaText.substring(0, adminAreaText.length() - 1);
                }
                adminAreaGaText = adminAreaText;
              } else {
                if (!TextUtils.isEmpty(address.getSubAdminArea())) {
                  adminAreaText = address.getSubAdminArea();
                  if (adminAreaText.length() >= 3) {
                    adminAreaText = adminAreaText.substring(0, adminAreaText.length() - 1);
                  }
                  adminAreaGaText = adminAreaText;
                } else {
                  adminAreaText = address.getCountryName();
                }
              }
            } else {
              adminAreaText = address.getCountryName();
            }

            applyAddress(adminAreaText, adminAreaGaText);
          }
        } catch (IOException exception) {
          // An I/O failure from the geocoder only prints the trace and leaves the location text as
          // it was.
          exception.printStackTrace();
        } catch (IllegalArgumentException exception) {
          // Latitude or longitude out of range makes the geocoder throw this. The error text is
          // shown and the exception is recorded.
          applyAddress(
              getString(R.string.error_can_not_get_address_info),
              getString(R.string.ga_dimension_location_default)
          );
          showAddressError();
          FirebaseCrashlytics.getInstance().recordException(exception);
        } catch (NullPointerException exception) {
          applyAddress(
              getString(R.string.error_can_not_get_address_info),
              getString(R.string.ga_dimension_location_default)
          );
          showAddressError();
          FirebaseCrashlytics.getInstance().log("addressArrayList : " + addressArrayList);
          FirebaseCrashlytics.getInstance().log("address :" + address);
          FirebaseCrashlytics.getInstance().recordException(exception);
        }
      }
    }).start();
  }

  /**
   * With GPS on, shows a progress dialog the user cannot cancel and, after 5000 ms, connects a new
   * location client. onConnected or onConnectionFailed dismisses the dialog; with GPS off, the
   * error layout appears.
   */
  private void requestGpsLocation() {
    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    if (!isGpsEnabled) {
      showGpsDisabled();
    } else {
      findViewById(R.id.location_text_layout).setVisibility(View.VISIBLE);
      findViewById(R.id.location_error_layout).setVisibility(View.GONE);

      gpsProgressDialog = new ProgressDialog(this);
      gpsProgressDialog.setMessage(getString(R.string.text_gps_locating_text));
      gpsProgressDialog.setCancelable(false);
      gpsProgressDialog.show();

      // A Handler made on the UI thread runs the delayed connect on that thread.
      Handler h = new Handler();
      h.postDelayed(new Runnable() {

        @Override
        public void run() {
          connectGoogleApi();
        }
      }, 5000);
    }
  }

  private ProgressDialog gpsProgressDialog;
  private GoogleApiClient googleApiClient;

  protected synchronized void connectGoogleApi() {
    // Each call disconnects the previous client, then builds and connects a new one.
    if (googleApiClient != null) {
      googleApiClient.disconnect();
    }
    // The callbacks come back to this activity. onConnected reads the last location, and
    // onConnectionFailed only closes the progress dialog.
    googleApiClient = new GoogleApiClient.Builder(this)
        .addConnectionCallbacks(
            this)
        .addOnConnectionFailedListener(this)
        .addApi((Api) LocationServices.API).build();
    googleApiClient.connect();
  }

  @Override
  public void onConnected(Bundle connectionHint) {
    Logger.debug(tag, "onConnected");
    gpsProgressDialog.dismiss();

    Location location = null;
    try {
      // Without location permission this call throws SecurityException. The exception is caught,
      // setLocation is skipped and the stored location stays as it was.
      location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
      setLocation(location);
    } catch (SecurityException exception) {
      exception.printStackTrace();
    }

    String[] cityItems = getResources().getStringArray(R.array.location_list);
    int position = AppUtils.getInt("pref_selected_city_position", 0, currentActivity);
    String gpsCity = cityItems[position];
    resolveCity(gpsCity);
  }

  @Override
  public void onConnectionSuspended(int cause) {
    Logger.debug(tag, "onConnectionSuspended");
    // Reconnects the same client after a suspension.
    googleApiClient.connect();
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    Logger.debug(tag, "onConnectionFailed");
    Logger.debug(tag, connectionResult.getErrorMessage());
    gpsProgressDialog.dismiss();
  }

  @Override
  public void setTitle2(String title) {
    // do nothing.
  }

  @Override
  public void navigateTo(int functionId, Bundle arguments, boolean addToBackStack) {
    switchFunction(functionId, arguments, addToBackStack);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {

    if (requestCode != 20) {
      Fragment currentFragment = getSupportFragmentManager().findFragmentById(container.getId());
      if (currentFragment != null) {
        currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      return;
    }

    if (AppUtils.hasPermission(currentActivity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
      requestGpsLocation();
    } else {
      AppUtils.putBoolean("pref_is_deny_location_permission", true, this);
    }
  }

  @Override
  public void setNavBar2(int navResId) {

    Logger.debug(tag, "setMenu() " + navResId);

    if (toolbar == null) {
      return;
    }

    toolbar.getMenu().clear();

    if (navResId != 0) {
      toolbar.inflateMenu(navResId);
    }
  }

  /**
   * If admin area entry 4 contains the name, the name from location_list entry 4 is shown instead;
   * any other name is shown as it is.
   */
  private String getDisplayCityName(String cityResult) {
    String[] adminList = getResources().getStringArray(R.array.location_admin_area_list);
    String[] cityList = getResources().getStringArray(R.array.location_list);
    return (adminList[4].contains(cityResult)) ? cityList[4] : cityResult;
  }

  /**
   * Each coach mark task shows a mark on a tab icon. Its click handler dismisses the mark and runs
   * the next TaskQueue task, so queued marks appear one after another.
   */
  private AlleyQueue orderCoachQueue = new AlleyQueue() {
    @Override
    public void execute() {
      CoachMarkBuilder builder = new CoachMarkBuilder();
      builder.setBackground(currentActivity.getResources().getDrawable(R.drawable.bg_coachmark_bl))
          .setGravity(Gravity.TOP | Gravity.RIGHT)
          .setText(getString(R.string.coach_mark_order));

      CoachMarkOptions options = new CoachMarkOptions();
      options.setCancelable(true).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          orderCoachMark.dismiss();
          TaskQueue.getInstance().runNext();
        }
      });

      orderCoachMark =
          CoachMarkView.with(currentActivity).setTrigger(CoachMarkView.CoachMarkTrigger.Click)
              .setContent(builder).setOptions(options).showOn(navButtons[0].icon);
    }
  };

  private CoachMarkView orderCoachMark;

  /**
   * Shown on the member tab icon, index 4.
   */
  private AlleyQueue pointCoachQueue = new AlleyQueue() {
    @Override
    public void execute() {
      CoachMarkBuilder builder = new CoachMarkBuilder();
      builder.setBackground(currentActivity.getResources().getDrawable(R.drawable.bg_coachmark_br))
          .setGravity(Gravity.TOP | Gravity.LEFT)
          .setText(getString(R.string.coach_mark_point));

      CoachMarkOptions options = new CoachMarkOptions();
      options.setCancelable(true).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          pointCoachMark.dismiss();
          TaskQueue.getInstance().runNext();
        }
      });

      pointCoachMark =
          CoachMarkView.with(currentActivity).setTrigger(CoachMarkView.CoachMarkTrigger.Click)
              .setContent(builder).setOptions(options).showOn(navButtons[4].icon);
    }


  };

  private CoachMarkView pointCoachMark;

  private AlleyQueue payCoachQueue = new AlleyQueue() {
    @Override
    public void execute() {

      // The shown flag is stored before the mark is built.
      AppUtils.putBoolean("pref_caoch_mark_alley_pay", true,
          currentActivity);

      CoachMarkBuilder builder = new CoachMarkBuilder();
      builder.setBackground(currentActivity.getResources().getDrawable(R.drawable.bg_coachmark_br))
          .setGravity(Gravity.TOP | Gravity.LEFT)
          .setText(getString(R.string.coach_mark_alley_pay));

      CoachMarkOptions options = new CoachMarkOptions();
      options.setCancelable(true).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          payCoachMark.dismiss();
          TaskQueue.getInstance().runNext();
        }
      });

      // Placed on the icon at tab index 3.
      payCoachMark =
          CoachMarkView.with(currentActivity).setTrigger(CoachMarkView.CoachMarkTrigger.Click)
              .setContent(builder).setOptions(options).showOn(navButtons[3].icon);
    }
  };

  private CoachMarkView payCoachMark;

  /**
   * Queued by onNewIntent and shown on the order tab icon, index 0.
   */
  private AlleyQueue firstBuyQueue = new AlleyQueue() {
    @Override
    public void execute() {
      CoachMarkBuilder builder = new CoachMarkBuilder();
      builder.setBackground(currentActivity.getResources().getDrawable(R.drawable.bg_coachmark_bl))
          .setGravity(Gravity.TOP | Gravity.RIGHT)
          .setText(getString(R.string.coach_mark_firstbuy));

      CoachMarkOptions options = new CoachMarkOptions();
      options.setCancelable(true).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          firstBuyCoachMark.dismiss();
          TaskQueue.getInstance().runNext();
        }
      });

      firstBuyCoachMark =
          CoachMarkView.with(currentActivity).setTrigger(CoachMarkView.CoachMarkTrigger.Click)
              .setContent(builder).setOptions(options).showOn(navButtons[0].icon);
    }
  };

  private CoachMarkView firstBuyCoachMark;
  /**
   * Finds the tab index of the clicked layout and switches to functionIds at that index. Tab 3
   * also receives selectedCity and currentCity. Analytics reads ga_tab_name at the same index, so
   * that array needs at least five entries.
   */
  private View.OnClickListener navClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {

      for (int i = 0; i < navButtons.length; i++) {

        if (v != navButtons[i].layout) {
          continue;
        }

        Bundle arguments = new Bundle();
        if (i == 3) {
          arguments.putString("selected_city", selectedCity);
          arguments.putString("current_city", currentCity);
        }

        switchFunction(functionIds[i], arguments, false);

        // analytics
        String[] tabNameList = NewMainActivity.this.getResources().getStringArray(R.array.ga_tab_name);
        Analytics.trackEvent(getString(R.string.ga_category_display), getString(R.string.ga_action_tab),
            tabNameList[i]);
        EventTracker.logEvent("\u4E3B\u9078\u55AE", tabNameList[i]);

        // Opening the order tab clears the unread flag and hides its badge right away.
        if (i == 0) {
          AppUtils.putBoolean("pref_is_order_unread", false, currentActivity);
          refreshNavBadges();
        }

        break;
      }
    }
  };

  /**
   * Replaces any earlier listener; only one is kept, and null stops forwarding.
   */
  public void setCityListener(CityChangeListener cityListener) {
    this.cityListener = cityListener;
  }

  /**
   * Keeps a single listener; a new call replaces the previous one.
   */
  public void setFilterListener(FilterListener filterListener) {
    this.filterListener = filterListener;
  }

  private final int tabCount = 5;

  public NewMainActivity() {
    super();
  }

  /**
   * Equal to the literal 20 used for the location permission requests and checked in
   * onRequestPermissionsResult.
   */
  private final int locationRequestCode = 20;

  /**
   * Skipped when the activity is finishing. It merges the application's launch extras into the
   * intent, then sends either a deep-link intent or one carrying extra_notification_action to
   * DeepLinkHandler; any other intent is left unrouted.
   */
  private void handleIncomingIntent(Intent intent) {
    Logger.debug(tag, "handleIncomingIntent()");
    if (isFinishing()) {
      return;
    }

    intent.putExtras(((AlleyApplication) getApplication()).getLaunchExtras());

    DeepLinkHandler deepLinkHandler = new DeepLinkHandler();
    if (isDeepLinkIntent(intent)) {
      deepLinkHandler.handleIntent(this, intent, 0);
    } else if (intent.hasExtra("extra_notification_action")) {
      deepLinkHandler.handleBundle(this, intent.getExtras(), 0);
    }
  }
}
