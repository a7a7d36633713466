/*
 * Runs the home screen's item list, which is loaded from the API with the current sort, order and
 * price filter and reloaded on swipe refresh, city change, filter change, a data-update broadcast
 * or a one-shot application flag. Each reply reaches ItemsCallback, which swaps in the new list,
 * stores it on the application and calls applyItems to hand it to the adapter. A scroll listener
 * fades the toolbar from transparent to opaque as the banner leaves the screen and switches the
 * toolbar icons between white and grey. A separate scroll callback slides a floating shuttle view
 * out while dragging and back in after scrolling stops. Lifecycle order matters: onCreate binds
 * the host activity, onCreateView inflates the layout and registers the receiver, and
 * onActivityCreated builds the animations, reads the arguments and then wires the views.
 */
package app.fragments;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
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
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.teltatro.alley.AlleyApplication;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.LoginActivity;
import com.teltatro.alley.NewMainActivity;
import com.teltatro.alley.QRCodeRedeemActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.SearchActivity;
import com.teltatro.alley.data.AllItem;
import com.teltatro.alley.data.AllItemResponse;
import com.teltatro.alley.data.AlleyQueue;
import com.teltatro.alley.layout.item.ReminderLayout;
import com.onesignal.OneSignal;

import adapter.ProductListAdapter2;
import api.AlleyApi;
import api.BaseCallback;
import analytics.Analytics;
import analytics.EventTracker;
import app.checkout.Broadcasts;
import app.checkout.ReminderManager;
import app.checkout.TaskQueue;
import util.AppUtils;
import util.CallerTag;
import util.Logger;
import json.JsonParser;
import ui.ScrollStateListener;
import coachmark.CoachMarkBuilder;
import coachmark.CoachMarkOptions;
import coachmark.CoachMarkView;

import java.util.ArrayList;

public class HomeFragment extends BaseFragment
    implements NewMainActivity.CityChangeListener, NewMainActivity.FilterListener {

  /**
   * Preference keys for the two counters that showCoachMarks reads to decide whether to queue the
   * search coach mark.
   */
  private static final String PREF_CAOCH_MARK_SEARCH = "pref_caoch_mark_search";
  private static final String PREF_CAOCH_MARK_BUY_COUNT = "pref_caoch_mark_buy_count";
  private Toolbar toolbar;
  private TextView selectedAreaText;
  private ImageView scanIcon;
  private ImageView searchIcon;
  private ImageView arrowDownIcon;
  private View selectCityLayout;
  private RecyclerView recyclerView;

  private NewMainActivity mainActivity;

  /**
   * The list is replaced in readArguments and in ItemsCallback rather than edited, so the adapter
   * only sees a new list after setItems is called.
   */
  private ArrayList<AllItem> items = new ArrayList<>();

  private ProductListAdapter2 adapter;
  private PorterDuffColorFilter defaultColorFilter, whiteColorFilter;

  /**
   * Starts true so that the first hideShuttle call in onActivityCreated plays the out animation.
   * It is flipped by the animations' start callbacks, not their end callbacks.
   */
  private boolean shuttleVisible = true;

  private Boolean isRefreshing = false;

  private CoachMarkView coachMark;

  private ReminderLayout reminderLayout;
  private String currentCity;
  private String selectedCity;

  /**
   * scrollY is the running sum of every dy seen by ToolbarScrollListener. For example, with a 300
   * px banner and a 100 px toolbar, fadeEndOffset is 200 and fadeStartOffset is 140.
   */
  private int scrollY = 0;
  private double fadeStartOffset = 0;
  private int fadeEndOffset = 0;

  private SwipeRefreshLayout swipeLayout;
  /**
   * These are the defaults sent by loadItems until applyFilter overwrites all three.
   */
  private String sortField = "distance";
  private String sortOrder = "asc";
  private String filterValue = "0";
  /**
   * Only intents with content type 1104 reload the list. If the extra is missing it reads as 0 and
   * the intent is ignored.
   */
  private BroadcastReceiver dataUpdateReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          int contentType = intent.getIntExtra("RequestContentType", 0);
          if (contentType == 1104) {
            onDataUpdated();
          }
        }
      };
  private PopupWindow popupWindow;

  /**
   * Run by the shared TaskQueue. Tapping the coach mark dismisses it and starts the next queued
   * task, so queued tips show one after another.
   */
  private AlleyQueue coachMarkQueue =
      new AlleyQueue() {

        @Override
        public void execute() {
          CoachMarkBuilder builder =
              new CoachMarkBuilder()
                  .setBackground(mainActivity.getResources().getDrawable(R.drawable.bg_coachmark_tl))
                  .setGravity(Gravity.BOTTOM | Gravity.RIGHT)
                  .setText(getString(R.string.coach_mark_search));

          CoachMarkOptions options =
              new CoachMarkOptions()
                  .setClickable(true)
                  .setOnClickListener(
                      new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                          coachMark.dismiss();
                          TaskQueue.getInstance().runNext();
                        }
                      });

          coachMark =
              CoachMarkView.with(mainActivity)
                  .setTrigger(CoachMarkView.CoachMarkTrigger.Click)
                  .setContent(builder)
                  .setOptions(options)
                  .showOn(searchIcon);
        }
      };
  /**
   * Identity checks make each listener act only for the view it was attached to.
   */
  private View.OnClickListener scanClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (view == HomeFragment.this.scanIcon) {
            showPopupMenu();
          }
        }
      };
  private View.OnClickListener searchClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (view == HomeFragment.this.searchIcon) {
            Bundle bundle = new Bundle();
            Intent intent = new Intent(mainActivity, SearchActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);

            // ga
            EventTracker.logSelectContentType("首頁_點擊搜尋");
          }
        }
      };
  /**
   * Tapping the city selector only broadcasts a view update to the host activity.
   */
  private View.OnClickListener cityClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (view == HomeFragment.this.selectCityLayout) {
            Broadcasts.sendViewUpdated(mainActivity);
            if (!isRefreshing) {
            }
          }
        }
      };
  /**
   * Created when the fragment is constructed and used only to post and cancel showShuttleTask.
   */
  private Handler handler = new Handler();
  private Animation shuttleInAnimation;
  private Animation shuttleOutAnimation;
  private ScrollStateListener scrollCallback;
  private RelativeLayout shuttleView;
  private boolean adapterPaused = false;
  /**
   * The view is made visible before the in animation starts, because onResume and
   * initShuttleAnimations leave it GONE.
   */
  private Runnable showShuttleTask =
      new Runnable() {

        @Override
        public void run() {
          shuttleView.setVisibility(View.VISIBLE);
          showShuttle();
        }
      };

  /**
   * A new ItemsCallback is made for each request, so every reload ends in the same success or
   * error path.
   */
  private void loadItems() {
    AlleyApi.getInstance().getAllItems(sortField, sortOrder, filterValue, new ItemsCallback());
  }

  /**
   * The colour switch happens at 90% of fadeEndOffset, so with an end of 200 the icons turn grey
   * from scrollY 180, while the background is still fading. The filters are rebuilt on every call.
   */
  private void updateToolbarColors() {
    defaultColorFilter =
        new PorterDuffColorFilter(
            mainActivity.getResources().getColor(R.color.unselected_text_color),
            PorterDuff.Mode.MULTIPLY);
    whiteColorFilter =
        new PorterDuffColorFilter(
            mainActivity.getResources().getColor(R.color.color_white), PorterDuff.Mode.MULTIPLY);
    double offset = scrollY;
    double endOffset = fadeEndOffset;

    if (offset >= endOffset * 0.9) {
      selectedAreaText.setTextColor(
          mainActivity.getResources().getColor(R.color.unselected_text_color));
      arrowDownIcon.setColorFilter(defaultColorFilter);
      scanIcon.setColorFilter(defaultColorFilter);
      searchIcon.setColorFilter(defaultColorFilter);
    } else {
      selectedAreaText.setTextColor(mainActivity.getResources().getColor(R.color.color_white));
      arrowDownIcon.setColorFilter(whiteColorFilter);
      scanIcon.setColorFilter(whiteColorFilter);
      searchIcon.setColorFilter(whiteColorFilter);
    }
  }

  /**
   * Looks up the platform status bar dimension by name at run time and converts it to pixels.
   */
  private int getStatusBarHeight() {
    Resources myResources = mainActivity.getResources();
    int id = myResources.getIdentifier("status_bar_height", "dimen", "android");

    return myResources.getDimensionPixelSize(id);
  }

  /**
   * initShuttleAnimations must run first because hideShuttle needs shuttleView and the out
   * animation. readArguments must run before initViews because the adapter is built around the
   * items list that readArguments swaps in.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Logger.debug(tag, "onActivityCreated");

    initShuttleAnimations();
    hideShuttle();

    readArguments();
    initViews();
    showCoachMarks();
  }

  /**
   * If the host is not NewMainActivity the host is finished and mainActivity stays null. Later
   * calls that use mainActivity depend on the fragment not going on to create views in that case.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    Logger.info(tag, "onCreate()");

    super.onCreate(savedInstanceState);
    if (getActivity() instanceof NewMainActivity) {
      mainActivity = (NewMainActivity) getActivity();
    } else {
      if (getActivity() instanceof BaseActivity) {
        ((BaseActivity) getActivity()).finish();
      } else {
        getActivity().finish();
      }
    }

    // The OneSignal trigger is skipped only on API level M. onStop uses the same test for the
    // matching removal.
    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
      OneSignal.addTrigger("View", "Home");
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Logger.info(tag, "onCreateView()");

    // This registration must be matched by the unregister in onDestroyView, or a second onCreateView
    // registers the same receiver again.
    registerDataReceiver();

    rootView = inflater.inflate(R.layout.product_list_fragment, null);
    selectedAreaText = rootView.findViewById(R.id.selected_area_text);
    // The saved position is used directly as an index into location_list, so it has to be inside
    // that array's bounds.
    int cityPosition = AppUtils.getInt("pref_selected_city_position", 0, mainActivity);

    String[] locationList = getResources().getStringArray(R.array.location_list);
    selectedAreaText.setText(locationList[cityPosition]);

    scanIcon = rootView.findViewById(R.id.scan_icon);
    searchIcon = rootView.findViewById(R.id.search_icon);
    arrowDownIcon = rootView.findViewById(R.id.arrow_down);

    selectCityLayout = rootView.findViewById(R.id.select_city_layout);
    selectCityLayout.setOnClickListener(cityClickListener);
    reminderLayout = rootView.findViewById(R.id.reminder_bar);

    // The reminder bar shows only when reminders loaded and a restart was recorded. resetRestart
    // then clears the restart, so the bar shows once per restart.
    ReminderManager reminderManager = new ReminderManager(mainActivity);
    if (reminderManager.loadReminders() && reminderManager.isAlreadyRestarted()) {
      reminderLayout.showReminder();
      reminderManager.resetRestart();
    }

    return this.rootView;
  }

  /**
   * This drops the city listener from the host and lets the adapter release its receivers, so
   * neither is called on a destroyed fragment.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();

    Logger.info(tag, CallerTag.get());

    mainActivity.setCityListener(null);
    if (adapter != null) {
      adapter.unregisterReceivers();
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    unregisterDataReceiver();
  }

  /**
   * This pairs with pauseAdapter in onResume. The adapterPaused flag turns a repeat of either call
   * into a no-op.
   */
  @Override
  public void onPause() {
    super.onPause();
    resumeAdapter();

    Analytics.track();
  }

  public View getRootView() {
    return this.rootView;
  }

  /**
   * When transparency is on, this uses the same alpha ramp as ToolbarScrollListener. With a start
   * of 140, an end of 200 and scrollY 170, alpha is round(30/60 × 255), which is 128. When it is
   * off, the toolbar is fully opaque and the icons are grey.
   */
  public void setToolbarTransparency(Boolean isTransparent) {
    int alpha;
    if (isTransparent) {
      if (scrollY <= fadeStartOffset) {
        alpha = 0;
        if (toolbar != null) {
          toolbar.getBackground().mutate().setAlpha(alpha);
        }
      } else if (scrollY > fadeStartOffset && scrollY < fadeEndOffset) {
        alpha = (int) (Math.round((scrollY - fadeStartOffset) / (fadeEndOffset - fadeStartOffset) * 255));
        if (toolbar != null) {
          toolbar.getBackground().mutate().setAlpha(alpha);
        }
      } else if (scrollY >= fadeEndOffset) {
        alpha = 255;
        if (toolbar != null) {
          toolbar.getBackground().mutate().setAlpha(alpha);
        }
      }
      updateToolbarColors();
    } else {
      if (toolbar != null) {
        toolbar.getBackground().mutate().setAlpha(255);
      }
      selectedAreaText.setTextColor(
          mainActivity.getResources().getColor(R.color.unselected_text_color));
      arrowDownIcon.setColorFilter(defaultColorFilter);
      scanIcon.setColorFilter(defaultColorFilter);
      searchIcon.setColorFilter(defaultColorFilter);
    }
  }

  /**
   * The city notice is a synthetic item of type "addition" put at index 4, after the first four
   * items. It is added only when there are more than four items and the two cities differ. Each
   * qualifying call adds another notice.
   */
  public void onCitySelected(String selectedCity, int index) {
    currentCity = getResources().getStringArray(R.array.location_list)[index];
    HomeFragment.this.selectedCity = selectedCity;
    if (items.size() > 4 && hasCityChanged()) {
      String title =
          getString(R.string.text_auto_city_message, HomeFragment.this.selectedCity, currentCity);
      AllItem itemCityMessage = new AllItem();
      itemCityMessage.setType("addition");
      itemCityMessage.setTitle(title);
      items.add(4, itemCityMessage);
      adapter.setCityIndex(index);
      adapter.setItems(items);
    }
  }

  /**
   * The shuttle is hidden until showShuttleTask runs again. The "product_list" flag is cleared
   * before refreshItems, so one raised flag causes one reload.
   */
  @Override
  public void onResume() {
    super.onResume();

    shuttleView.setVisibility(View.GONE);

    pauseAdapter();

    if (getActivity() != null
        && ((AlleyApplication) getActivity().getApplication()).getFlag("product_list")) {
      ((AlleyApplication) getActivity().getApplication())
          .setFlag("product_list", false);
      refreshItems();
    }
  }

  /**
   * The spinner sits 56 dp lower so it clears the overlaid toolbar. Two scroll listeners are
   * added: one fades the toolbar and the other drives the shuttle. The toolbar starts fully
   * transparent and the shuttle first appears 200 ms after setup.
   */
  @Override
  public void initViews() {
    Logger.info(tag, "initView()");

    recyclerView = rootView.findViewById(R.id.product_recycler_view);

    swipeLayout = rootView.findViewById(R.id.swipe_layout);
    swipeLayout.setProgressViewOffset(true, 0, AppUtils.dpToPx(56, mainActivity));
    swipeLayout.setColorSchemeResources(R.color.accent, R.color.accent);
    swipeLayout.setOnRefreshListener(
        new SwipeRefreshLayout.OnRefreshListener() {

          @Override
          public void onRefresh() {
            refreshItems();
          }
        });

    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(layoutManager);
    adapter = new ProductListAdapter2(mainActivity, items, this);

    recyclerView.setAdapter(adapter);
    recyclerView.addOnScrollListener(new ToolbarScrollListener());

    toolbar = rootView.findViewById(R.id.toolbar);
    toolbar.getBackground().mutate().setAlpha(0);

    scanIcon.setOnClickListener(scanClickListener);
    searchIcon.setOnClickListener(searchClickListener);

    handler.postDelayed(showShuttleTask, 200);
    mainActivity.setSupportActionBar(toolbar);

    scrollCallback =
        new ScrollStateListener() {
          @Override
          public void onScrollIdle() {
            if (!shuttleVisible) {
              // The shuttle returns 200 ms after scrolling stops. onHorizontalScroll cancels any pending
              // show, so it stays hidden while the list keeps moving.
              handler.postDelayed(showShuttleTask, 200);
            }
          }

          @Override
          public void onHorizontalScroll() {
            handler.removeCallbacks(showShuttleTask);
          }

          @Override
          public void onDragStart() {
            hideShuttle();
          }
        };
    recyclerView.addOnScrollListener(scrollCallback);
  }

  /**
   * Swipe refresh and the resume flag both go through here. The spinner is stopped by applyItems
   * or by the callback's failure paths.
   */
  void refreshItems() {
    Logger.info(tag, CallerTag.get());

    loadItems();
  }

  @Override
  public void onStop() {
    // This uses the same API-level test as onCreate, so the two OneSignal calls always run as a pair.
    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
      OneSignal.removeTriggerForKey("View");
    }
    super.onStop();
    Logger.info(tag, CallerTag.get());
  }

  /**
   * This does nothing until initViews has built the adapter. The city index comes from the last
   * location_list entry that contains currentCity, because the loop never breaks. If nothing
   * matches, the adapter keeps its old index.
   */
  public void applyItems() {
    if (adapter != null) {
      if (items.size() > 4 && hasCityChanged() && isAdded()) {
        String title =
            getResources()
                .getString(R.string.text_auto_city_message, selectedCity, currentCity);
        AllItem itemCityMessage = new AllItem();
        itemCityMessage.setType("addition");
        itemCityMessage.setTitle(title);
        items.add(4, itemCityMessage);

        String[] cities = getResources().getStringArray(R.array.location_list);
        for (int i = 0; i < cities.length; i++) {
          if (cities[i].contains(currentCity)) {
            adapter.setCityIndex(i);
          }
        }
      }
      adapter.setItems(items);
      swipeLayout.setRefreshing(false);
    }
  }

  /**
   * Shows progress before loading. ItemsCallback.onSuccess2 hides it again.
   */
  public void onDataUpdated() {
    mainActivity.showProgress();

    Logger.info(tag, CallerTag.get());

    loadItems();
  }

  /**
   * The receiver is registered on the host activity, so unregisterDataReceiver must use that same
   * activity.
   */
  public void registerDataReceiver() {
    mainActivity.registerReceiver(dataUpdateReceiver, new IntentFilter("action.data.updated"));
  }

  /**
   * getArguments must be set with both city keys. Otherwise getString is called on null or the
   * cities stay empty, which makes hasCityChanged false.
   */
  @Override
  public void readArguments() {
    super.readArguments();

    items = mainActivity.getAllItems();

    mainActivity.setCityListener(this);
    mainActivity.setFilterListener(this);

    selectedCity = getArguments().getString("selected_city");
    currentCity = getArguments().getString("current_city");
    Logger.debug(tag, "mSelectedCity = " + selectedCity);
    Logger.debug(tag, "mCurrentCity = " + currentCity);
  }

  /**
   * Needs rootView, so this can only run after onCreateView. shuttleVisible changes when an
   * animation starts, which lets hideShuttle decide right away during a running animation.
   */
  public void initShuttleAnimations() {
    shuttleView = rootView.findViewById(R.id.shuttle_view);
    shuttleInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shuttle_in);
    shuttleInAnimation.setAnimationListener(
        new Animation.AnimationListener() {

          @Override
          public void onAnimationStart(Animation animation) {
            shuttleVisible = true;
          }

          @Override
          public void onAnimationRepeat(Animation animation) {}

          @Override
          public void onAnimationEnd(Animation animation) {}
        });

    shuttleOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shuttle_out);
    shuttleOutAnimation.setAnimationListener(
        new Animation.AnimationListener() {

          @Override
          public void onAnimationStart(Animation animation) {
            shuttleVisible = false;
          }

          @Override
          public void onAnimationRepeat(Animation animation) {}

          @Override
          public void onAnimationEnd(Animation animation) {}
        });
    shuttleView.setVisibility(View.GONE);
  }

  public void unregisterDataReceiver() {
    mainActivity.unregisterReceiver(dataUpdateReceiver);
  }

  /**
   * The toolbar is recomputed for the current scroll and the list is reloaded. It then scrolls
   * back to the top so the new city's items start from the beginning.
   */
  @Override
  public void onCityChanged(int index) {
    mainActivity.showProgress();

    selectedCity = (getResources().getStringArray(R.array.location_list)[index]);
    selectedAreaText.setText(selectedCity);
    setToolbarTransparency(true);

    isRefreshing = false;
    loadItems();
    recyclerView.smoothScrollToPosition(0);
    mainActivity.hideCityPanel();
  }

  /**
   * Note that the parameter order is sortOrder and then sortField. All three values persist for
   * every later loadItems call.
   */
  @Override
  public void applyFilter(String sortOrder, String sortField, String priceRange) {
    mainActivity.showProgress();
    this.sortOrder = sortOrder;
    this.sortField = sortField;
    this.filterValue = priceRange;
    loadItems();
  }

  /**
   * Without a token this opens login for a result with request code 1. Otherwise item2 opens the
   * redeem screen with type 1, and item3 opens it with type 2 only if a phone number is on file.
   * The popup is dismissed on every path.
   */
  private void onPopupItemClick(View view) {
    if (!AlleyApi.getInstance().hasToken()) {
      Intent intent = new Intent(mainActivity, LoginActivity.class);
      startActivityForResult(intent, 1);
    } else {
      Intent intent = new Intent(mainActivity, QRCodeRedeemActivity.class);
      switch (view.getId()) {
        case R.id.popoup_item2:
          {
            // ga
            EventTracker.logSelectContentNamed("QRcode", getString(R.string.ga_label_scan_order));
            EventTracker.logScanQrCode("寄券掃描");

            intent.putExtra("redeem_type", 1);
            startActivity(intent);
            break;
          }
        case R.id.popoup_item3:
          {
            if (!AlleyApi.getInstance().hasPhone()) {
              mainActivity.showVerifyPhoneDialog();
            } else {
              // ga
              EventTracker.logSelectContentNamed(
                  "QRcode", getString(R.string.ga_label_scan_campaign));
              EventTracker.logScanQrCode("兌換獎勵");

              intent.putExtra("redeem_type", 2);
              startActivity(intent);
            }
            break;
          }
      }
    }
    popupWindow.dismiss();
  }

  /**
   * Raising the count to 6 makes sure the same visit can never queue the mark twice.
   */
  private void showCoachMarks() {
    int searchCount = AppUtils.getInt(PREF_CAOCH_MARK_SEARCH, 0, mainActivity);
    int buyCount = AppUtils.getInt(PREF_CAOCH_MARK_BUY_COUNT, 0, mainActivity);

    // The search coach mark is queued once, on the fifth visit, before any purchase.
    if (searchCount == 5 && buyCount == 0) {
      TaskQueue.getInstance().enqueue(coachMarkQueue);

      AppUtils.putInt(PREF_CAOCH_MARK_SEARCH, ++searchCount, mainActivity);
    }
  }

  /**
   * Returns false when either city is null or empty, so the city notice needs both cities known
   * and different.
   */
  private boolean hasCityChanged() {
    return !TextUtils.isEmpty(selectedCity)
        && !TextUtils.isEmpty(currentCity)
        && !selectedCity.equals(currentCity);
  }

  /**
   * The popup's left edge is 120 dp in from the toolbar's right edge. For example, with a 1080 px
   * toolbar at density 3, x is 1080 − 360, which is 720. Its top is the toolbar height plus half
   * the status bar height.
   */
  private void showPopupMenu() {
    popupWindow = new PopupWindow(mainActivity);
    View layout = getActivity().getLayoutInflater().inflate(R.layout.alleypay_popup_layout, null);
    View item2 = layout.findViewById(R.id.popoup_item2);
    View item3 = layout.findViewById(R.id.popoup_item3);
    item2.setOnClickListener(v -> onPopupItemClick(v));
    item3.setOnClickListener(v -> onPopupItemClick(v));
    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    popupWindow.setOutsideTouchable(true);
    popupWindow.setFocusable(true);
    popupWindow.setBackgroundDrawable(new BitmapDrawable());
    popupWindow.setContentView(layout);
    popupWindow.setAnimationStyle(R.style.AlleyPayPopupWindowAnimation);
    int popupOffset =
        (int)
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
    popupWindow.showAtLocation(
        toolbar,
        Gravity.TOP | Gravity.START,
        toolbar.getWidth() - popupOffset,
        toolbar.getHeight() + getStatusBarHeight() / 2);
    popupWindow.update();
  }

  /**
   * Setting fill-after on the out animation here means the next hideShuttle keeps the view in its
   * hidden end state.
   */
  private void showShuttle() {
    shuttleView.startAnimation(shuttleInAnimation);
    shuttleOutAnimation.setFillAfter(true);
  }

  /**
   * The guard stops the out animation from replaying when a drag starts while the shuttle is
   * already hidden.
   */
  private void hideShuttle() {
    if (shuttleVisible) {
      shuttleView.startAnimation(shuttleOutAnimation);
      shuttleInAnimation.setFillAfter(true);
    }
  }

  /**
   * The flag makes sure adapter.onPause and adapter.onResume alternate and are never sent twice in
   * a row.
   */
  private void pauseAdapter() {
    if ((adapter != null) && !adapterPaused) {
      adapterPaused = true;
      adapter.onPause();
    }
  }

  private void resumeAdapter() {
    if ((adapter != null) && adapterPaused) {
      adapterPaused = false;
      adapter.onResume();
    }
  }

  // Fades the toolbar background in while the banner scrolls out of view.
  private class ToolbarScrollListener extends RecyclerView.OnScrollListener {
    /**
     * The offsets are recomputed on every scroll because the toolbar height is only known after
     * layout. The adapter stays paused while any part of the fade range is showing and resumes
     * once the toolbar is opaque.
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      super.onScrolled(recyclerView, dx, dy);

      double contentOffset =
          mainActivity.getResources().getDimensionPixelOffset(R.dimen.banner_height)
              - toolbar.getHeight();
      fadeStartOffset = contentOffset * 0.7;
      // fadeEndOffset is an int, so the end of the ramp is truncated, while the start keeps its
      // fraction.
      fadeEndOffset =
          mainActivity.getResources().getDimensionPixelOffset(R.dimen.banner_height)
              - toolbar.getHeight();
      scrollY += dy;

      int alpha;
      if (scrollY <= fadeStartOffset) {
        alpha = 0;
        toolbar.getBackground().mutate().setAlpha(alpha);
        pauseAdapter();
      } else if (scrollY > fadeStartOffset && scrollY < fadeEndOffset) {
        alpha = (int) Math.round((scrollY - fadeStartOffset) / (fadeEndOffset - fadeStartOffset) * 255);
        toolbar.getBackground().mutate().setAlpha(alpha);
        pauseAdapter();
      } else if (scrollY >= fadeEndOffset) {
        alpha = 255;
        toolbar.getBackground().mutate().setAlpha(alpha);
        resumeAdapter();
      }
      updateToolbarColors();
    }
  }

  /**
   * The constructor reads mainActivity, so the callback has to be created after onCreate has bound
   * the host.
   */
  public class ItemsCallback extends BaseCallback {

    public ItemsCallback() {
      super(mainActivity);
    }

    /**
     * The spinner is stopped before the base class handles the error.
     */
    @Override
    public void onError(String errorCode, String errorMessage) {
      if (swipeLayout != null) {
        swipeLayout.setRefreshing(false);
      }
      super.onError(errorCode, errorMessage);
    }

    /**
     * Only a "200" status with a non-empty list replaces items, and that list is also stored on
     * the application. Any other reply keeps the old list and just stops the spinner.
     */
    @Override
    public void onSuccess2(String message) {
      AllItemResponse itemsResponse = new JsonParser().fromJson(message, AllItemResponse.class);
      if (itemsResponse != null
          && itemsResponse.getStatus().equals("200")
          && itemsResponse.getItems() != null
          && itemsResponse.getItems().size() > 0) {
        items = itemsResponse.getItems();
        if (mainActivity != null) {
          Application app = mainActivity.getApplication();
          if (app != null) {
            ((AlleyApplication) app).setAllItems(items);
          }
        }
        applyItems();
      } else if (swipeLayout != null) {
        swipeLayout.setRefreshing(false);
      }
      // Progress is hidden after any response, parsed or not, as long as the host is still set and
      // isAdded() holds.
      if (mainActivity != null && isAdded()) {
        mainActivity.hideProgress();
      }
    }
  }
}
