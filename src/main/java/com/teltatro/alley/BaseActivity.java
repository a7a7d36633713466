/*
 * Shared base for the app's activities: it routes numbered menu functions either to fragments in a
 * container or to other activities, runs a loading dialog and an inline progress view, and styles
 * a custom toolbar. Member info, location, search history and item lists live on AlleyApplication,
 * and the getters and setters here only forward to it. onSaveInstanceState and onCreate carry
 * member info and location through a state restore. switchMenuFunction checks login before
 * protected screens, sending the user to LoginActivity with request code 1, and otherwise hands a
 * fragment class to showFragment and records the route. onCreate restarts the task through
 * SplashActivity after a restore, or for a deep link, unless the intent's extra_is_already_reload
 * flag was set.
 */
package com.teltatro.alley;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.Data;

import com.teltatro.alley.data.Alarm;
import com.teltatro.alley.data.AllItem;
import com.teltatro.alley.data.BundleKey;
import com.teltatro.alley.data.MemberInfo;
import com.teltatro.alley.data.Order;
import com.teltatro.alley.util.NotificationWorker;

import util.AppUtils;
import util.CallerTag;
import util.Logger;

import api.AlleyApi;

import analytics.Analytics;
import analytics.EventTracker;

import app.account.AccountFragment;
import app.checkout.NumberUtils;
import app.checkout.PaymentManager;
import app.dialog.LoadingDialog;
import app.favorite.FavoriteTabsFragment;
import app.fragments.AccountMergeFragment;
import app.fragments.AlleyPayIndexFragment;
import app.fragments.AlleyPayMainFragment;
import app.fragments.AlleyPayVerifyPasswordFragment;
import app.fragments.ForgotPasswordFragment;
import app.fragments.HomeFragment;
import app.fragments.InvoiceCarrierFragment;
import app.fragments.InvoiceListFragment;
import app.fragments.LoginFragment;
import app.fragments.MemberInfoFragment;
import app.fragments.MoneyListFragment;
import app.fragments.MoreFragment;
import app.fragments.OrderListFragment;
import app.fragments.OrderListV2Fragment;
import app.fragments.TermsFragment;
import app.fragments.VerifyPhoneFragment;
import records.PrepayRecordFragment;
import verify.VerifyFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public abstract class BaseActivity extends AppCompatActivity implements BundleKey {
    /**
     * getClass() runs on the concrete instance, so an EventProductActivity logs under
     * "EventProductActivity", not "BaseActivity".
     */
    protected final String tag = getClass().getSimpleName();
    protected Toolbar toolbar;
    protected TextView toolbarTitleView;
    /**
     * Set only in onCreate on the restore path; onCreate then reads it, together with the
     * deep-link check, to decide whether to restart through the splash screen.
     */
    private boolean needsReload = false;
    /**
     * Both routes hold fully qualified fragment class names and change only after
     * switchMenuFunction shows a fragment.
     */
    private String previousRoute = "";
    private String currentRoute = "";
    /**
     * Caches the view found by the last showProgressView call; hideProgressView acts only on this
     * reference.
     */
    private View progressView;
    /**
     * Non-null from showProgress until hideProgress, and showProgress treats a non-null value as
     * "already showing", so at most one loading dialog exists per activity.
     */
    private LoadingDialog progressDialog;
    /**
     * Used as the Context for dialogs and intents; onCreate sets it to this before any splash
     * redirect, and subclasses may set it again.
     */
    protected BaseActivity currentActivity;
    public boolean isReady = false;


    /**
     * Apply transition animation for different fragments
     */
    private void applyFragmentAnimation(Fragment fragment, FragmentTransaction transaction) {
        // Only these two fragment types get slides; the four resources are enter, exit, pop-enter
        // and pop-exit, so pressing Back slides the opposite way.
        if(fragment instanceof VerifyFragment || fragment instanceof LoginFragment) {
            transaction.setCustomAnimations(
                    R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Instantiates the class, attaches the bundle as arguments and replaces whatever is in the
     * container; with isBackStack false it first clears the whole back stack, so the new fragment
     * becomes the root.
     */
    private void showFragment(Class<? extends Fragment> fragmentClass, Bundle bundle, boolean isBackStack, int container) {
        if(fragmentClass == null) return;

        try {
            // Needs a public no-argument constructor; if instantiation or the transaction throws,
            // the exception is printed and nothing is committed.
            Fragment fragment = fragmentClass.newInstance();
            if(bundle != null)
                fragment.setArguments(bundle);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            applyFragmentAnimation(fragment, transaction);
            transaction.replace(container, fragment);
            if(isBackStack)
                transaction.addToBackStack( null );
            else {
                // Flag value 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, and with a null name
                // every entry is popped; popBackStack is asynchronous, so the logged count can
                // still include entries that are about to go.
                getSupportFragmentManager().popBackStack(null,1);
                Logger.debug(tag, "all pop, Fragment Stack Size:" + getSupportFragmentManager().getBackStackEntryCount());
            }

            transaction.commit();

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The signature matches DialogInterface.OnClickListener so it can back a dialog button; both
     * arguments are ignored and VerifyPhoneActivity is started.
     */
    private void verifyPhoneForProduct(DialogInterface dialog, int which) {
        startActivity(new Intent(currentActivity, VerifyPhoneActivity.class));
    }

    /**
     * Same behaviour as verifyPhoneForProduct; it serves the generic verify-phone dialog.
     */
    private void verifyPhoneFirst(DialogInterface dialog, int which) {
        startActivity(new Intent(currentActivity, VerifyPhoneActivity.class));
    }

    /**
     * The location is stored on the application object, so every activity reading getLocation sees
     * it.
     */
    public void setLocation(Location location) {
        ((AlleyApplication)getApplication()).setLocation(location);
    }

    public void setSearchHistory(ArrayList<String> searchHistory) {
        ((AlleyApplication)getApplication()).setSearchHistory( searchHistory );
    }

    public void setMemberInfo(MemberInfo memberInfo) {
        ((AlleyApplication)getApplication()).setMember(memberInfo);
    }

    /**
     * Enqueues one NotificationWorker per alarm, delayed until the alarm time; passing the same
     * alarm twice enqueues two separate requests.
     */
    public void scheduleAlarms(ArrayList<Alarm> alarms){
        for(Alarm alarm: alarms){
            // Parsed in the device's default time zone; an alarm one hour ahead gives diff =
            // 3,600,000 ms.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Stays 0 when the time string cannot be parsed, so that alarm's worker is enqueued
            // with no delay.
            long diff = 0;
            try{
                Date orderTime = format.parse(alarm.getAlarmTime());
                Date currTime = new Date();
                diff = orderTime.getTime() - currTime.getTime();
            }catch (Exception e){
            }
            // The worker receives the alert text, its message under "title" and the order id as an
            // int.
            Data data = new Data.Builder()
                    .putString("alarm", alarm.getAlert())
                    .putString("title", alarm.getAlertMessage())
                    .putInt("order_id", NumberUtils.parseInt(alarm.getProductOrderId()))
                    .build();

            // Tagged with the product order id, so WorkManager can find or cancel every alarm of
            // one order by that tag.
            OneTimeWorkRequest alarmWorker = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                    .addTag(alarm.getProductOrderId())
                    .setInputData(data)
                    .setInitialDelay(diff, TimeUnit.MILLISECONDS)
                    .build();

            WorkManager.getInstance(this).enqueue(alarmWorker);
        }

    }

    /**
     * An empty or null title or message is left off rather than shown blank; only a positive
     * button is added.
     */
    public void showAlertDialog(String title, String message, String buttonText, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);
        if (!TextUtils.isEmpty(message))
            builder.setMessage(message);

        builder.setPositiveButton(buttonText, listener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Differs from showVerifyPhoneDialog only in its title; the negative button has a null
     * listener, so it just dismisses.
     */
    public void showProductVerifyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        builder.setTitle("本商品需先驗證手機號碼");
        builder.setPositiveButton("驗證", (dialog, which) -> {
            verifyPhoneForProduct(dialog, which);
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    public void showVerifyPhoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        builder.setTitle("請先驗證手機號碼");
        // The positive button opens VerifyPhoneActivity.
        builder.setPositiveButton("驗證", (dialog, which) -> verifyPhoneFirst(dialog, which));
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Returns at once while a dialog from an earlier call is still held, so repeated calls never
     * stack dialogs.
     */
    public void showProgress() {
        if(progressDialog != null) return;
        progressDialog = new LoadingDialog(this, R.style.AlertDialogStyle);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Back and outside taps cannot cancel it; the cancel listener finishes the activity only
        // if cancel() is invoked on the dialog.
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // show() can throw when the activity window is no longer valid; the error is only logged
        // and the field stays set, so later showProgress calls return early until hideProgress
        // runs.
        try {
            progressDialog.show();
        } catch(Exception e) {
            Logger.debug(tag, e.toString());
        }
    }


    public void showProgressView() {
        // Looked up on every call; a layout without R.id.progress_view leaves the field null, and
        // both progress-view methods then do nothing.
        progressView = findViewById(R.id.progress_view);
        if(progressView != null)
            progressView.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        // While the activity is finishing, nothing is dismissed and the field is kept.
        if (progressDialog != null && !isFinishing()) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // Clearing the field lets the next showProgress build a fresh dialog.
            progressDialog = null;
        }
    }

    public void hideProgressView() {
        if(progressView != null)
            progressView.setVisibility(View.GONE);
    }

    /**
     * Maps a function code to a title and a fragment class, then shows it in the container and
     * returns true; codes needing login first start LoginActivity with request code 1 and return
     * false, and some codes start another activity instead of showing a fragment.
     */
    protected boolean switchMenuFunction(int function, Bundle bundle, boolean isBackStack, int container) {
        Logger.trace(tag, "switchMenuFunction() " + function);

        // Runs for every code, including those that return false.
        AppUtils.hideKeyboard(currentActivity, findViewById(android.R.id.content));

        String title = "";
        // A code that matches no case falls through with this default, so it shows HomeFragment
        // with an empty title.
        Class<?extends Fragment> fragmentClass = HomeFragment.class;

        // Created so the title can be stored in it below and so case 31 can read from it without a
        // null check.
        if(bundle == null)
            bundle = new Bundle();

        switch(function) {
            case 40:
                title = getString(R.string.function_home);
                fragmentClass = HomeFragment.class;
                break;

            case 15:
                title = getString(R.string.function_login);
                fragmentClass = VerifyFragment.class;
                break;

            case 42:
                title = getString(R.string.function_login_register);
                fragmentClass = LoginFragment.class;
                break;
            case 34:
                title = getString(R.string.function_account_merge);
                fragmentClass = AccountMergeFragment.class;
                break;

            case 17:
                title = getString(R.string.function_forgot_password);
                fragmentClass = ForgotPasswordFragment.class;
                break;

            case 30:
                title = getString(R.string.function_verify);
                fragmentClass = VerifyPhoneFragment.class;
                break;

            case 31: {
                // The order must arrive in the bundle; without it nothing opens and false is
                // returned.
                Order order = (Order) bundle.getParcelable("current_order");
                if(order == null)
                    return false;

                if(AlleyApi.getInstance().hasToken()) {
                    Intent intent;
                    // Example: supplier "coupon" with display type "2" opens the card screen,
                    // supplier "coupon" with type "1" falls to OrderListDetailActivity, and
                    // supplier "storeGift" opens the store-gift screen whatever its type.
                    if("2".equals(order.getDisplayType()) && "coupon".equals(order.getSupplier())) {
                        intent = new Intent(currentActivity, OrderDetailCardActivity.class);
                    } else if("storeGift".equals(order.getSupplier())) {
                        intent = new Intent(currentActivity, OrderStoreGiftActivity.class);
                    } else {
                        intent = new Intent(currentActivity, OrderListDetailActivity.class);
                    }
                    // The whole bundle, order included, is passed to the detail activity, and true
                    // is returned although no fragment was shown.
                    intent.putExtras(bundle);
                    startActivity(intent);
                    return true;
                }

                // Without a token, login is started with request code 1, as in every other login
                // redirect here.
                startActivityForResult( new Intent(currentActivity, LoginActivity.class), 1 );
                return false;
            }

            case 19:
                title = getString(R.string.function_more);
                fragmentClass = MoreFragment.class;
                break;

            case 5:
                if(AlleyApi.getInstance().hasToken()) {
                    title = getString(R.string.function_invoice_list);
                    fragmentClass = InvoiceListFragment.class;
                } else {
                    startActivityForResult( new Intent(currentActivity, LoginActivity.class), 1 );
                    return false;
                }
                break;

            case 46:
                title = getString(R.string.title_invoice_carrier);
                fragmentClass = InvoiceCarrierFragment.class;
                break;

            case 4:
                if(AlleyApi.getInstance().hasToken()) {
                    title = getString(R.string.function_member_info);
                    fragmentClass = MemberInfoFragment.class;
                } else {
                    startActivityForResult( new Intent(currentActivity, LoginActivity.class), 1 );
                    return false;
                }

                break;


            case 43:
                if(AlleyApi.getInstance().hasToken()) {
                    title = getString(R.string.menu_order);
                    fragmentClass = OrderListFragment.class;

                    Analytics.trackEvent(
                            currentActivity.getString(R.string.ga_category_redeem),
                            currentActivity.getString(R.string.ga_action_order));
                } else {
                    startActivityForResult( new Intent(currentActivity, LoginActivity.class), 1 );
                    return false;
                }

                break;

            case 3:
                if(AlleyApi.getInstance().hasToken()) {
                    title = getString(R.string.menu_new_order);
                    fragmentClass = OrderListV2Fragment.class;
                } else {
                    startActivityForResult( new Intent(currentActivity, LoginActivity.class), 1 );
                    return false;
                }

                break;


            case 41:
                if(AlleyApi.getInstance().hasToken()) {
                    title = getString(R.string.menu_account);
                    fragmentClass = AccountFragment.class;
                } else {
                    startActivityForResult( new Intent(currentActivity, LoginActivity.class), 1 );
                    return false;
                }

                break;

            case 2:
                title = getString(R.string.menu_follow);
                if(AlleyApi.getInstance().hasToken()) {
                    fragmentClass = FavoriteTabsFragment.class;
                } else {
                    startActivityForResult( new Intent(currentActivity, LoginActivity.class), 1 );
                    return false;
                }
                break;

            case 7:
                title = getString(R.string.function_terms);
                fragmentClass = TermsFragment.class;
                break;

            case 9:
                if(AlleyApi.getInstance().hasToken()) {
                    title = getString(R.string.function_money_list);
                    fragmentClass = MoneyListFragment.class;
                } else {
                    startActivityForResult( new Intent(currentActivity, LoginActivity.class), 1 );
                    return false;
                }
                break;

            // These codes only hide the keyboard and return false.
            case 1:
            case 8:
                return false;

            case 6:
                if(AlleyApi.getInstance().hasToken()) {
                    EventTracker.logScanQrCode("兌換獎勵");
                    Intent intent = new Intent(currentActivity, QRCodeRedeemActivity.class);
                    intent.putExtra("redeem_type", 2);
                    startActivity(intent);
                } else {
                    startActivityForResult( new Intent(currentActivity, LoginActivity.class), 1 );
                }
                // Returns false in both branches, even after starting the QR redeem screen,
                // because no fragment is shown.
                return false;

            case 37:
                title = getString(R.string.title_paypassword);
                fragmentClass = AlleyPayIndexFragment.class;
                break;

            case 38:
                if(!AlleyApi.getInstance().hasToken()) {
                    startActivityForResult( new Intent(currentActivity, LoginActivity.class), 1 );
                    return false;
                }

                // The pay screens need a token first and then a phone; without a phone, the
                // verify-phone dialog is shown instead.
                if(!AlleyApi.getInstance().hasPhone()) {
                    currentActivity.showVerifyPhoneDialog();
                    return false;
                }

                // A status of 0 leads to AlleyPayIndexFragment; any other value leads to the
                // password verification fragment.
                if((PaymentManager.getPayPasswordStatus()) == 0) {
                    title = getString(R.string.title_paypassword);
                    fragmentClass = AlleyPayIndexFragment.class;
                } else {
                    title = getString(R.string.title_paypassword_verify);
                    fragmentClass = AlleyPayVerifyPasswordFragment.class;
                }

                break;

            case 39:
                if(!AlleyApi.getInstance().hasToken()) {
                    startActivityForResult( new Intent(currentActivity, LoginActivity.class), 1 );
                    return false;
                }

                if(!AlleyApi.getInstance().hasPhone()) {
                    currentActivity.showVerifyPhoneDialog();
                    return false;
                }

                title = getString(R.string.title_paypassword);
                fragmentClass = AlleyPayMainFragment.class;

                break;

            case 44:
                title = getString(R.string.title_prepay_record);
                fragmentClass = PrepayRecordFragment.class;
                break;

            // Codes 44 and 45 both show PrepayRecordFragment; only the title, also put into the
            // bundle under extra_given_title, tells them apart.
            case 45:
                title = getString(R.string.title_meal_record);
                fragmentClass = PrepayRecordFragment.class;
                break;

        }

        setTitle(title);

        // The fragment can read the title it was opened with from its arguments under this key.
        bundle.putString("extra_given_title", title);
        if(toolbarTitleView != null)
            toolbarTitleView.setText(title);

        // Screen analytics are sent only when the container already holds a fragment, so the first
        // fragment placed in a container is not logged here; the logged title is the new one.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(container);

        if(currentFragment != null) {
            Analytics.trackScreenName(title);
            EventTracker.logScreenView(this, title);
        }

        showFragment(fragmentClass, bundle, isBackStack, container);
        // The route fields change after showFragment returns, whether or not it managed to commit.
        previousRoute = currentRoute;
        currentRoute = fragmentClass.getName();
        Logger.debug(tag, CallerTag.get() + getRouteText());

        return true;
    }

    @Override
    public boolean dispatchTouchEvent( MotionEvent ev ) {
        if( ev.getAction() == MotionEvent.ACTION_DOWN ) {
            View v = getCurrentFocus();
            if ( v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // Raw screen coordinates are tested against the field's visible rectangle.
                if (!outRect.contains((int)ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        // Always dispatched onward, so the tapped view still gets the event after the keyboard is
        // hidden.
        return super.dispatchTouchEvent( ev );
    }

    /**
     * blurred = true tints the toolbar icons white and hides the title (alpha 0); false tints them
     * with the unselected text colour and shows the title. setupToolbar must run first, since
     * toolbar and toolbarTitleView are used without null checks.
     */
    public void setToolbarTinted(boolean blurred) {
        PorterDuffColorFilter filter;
        if (!blurred) {
            filter = new PorterDuffColorFilter(currentActivity.getResources().getColor(R.color.unselected_text_color), PorterDuff.Mode.SRC_ATOP);
            toolbarTitleView.setAlpha(1);
        } else {
            filter = new PorterDuffColorFilter(currentActivity.getResources().getColor(R.color.color_white), PorterDuff.Mode.SRC_ATOP);
            toolbarTitleView.setAlpha(0);
        }

        for(int i = 0; i < toolbar.getChildCount(); i++){
            View view = toolbar.getChildAt(i);
            if(view instanceof ImageButton){
                ImageButton button = (ImageButton)view;
                // mutate() gives this button its own drawable state, so the filter does not tint
                // other places that share the same drawable.
                Drawable drawable = button.getDrawable().mutate();
                drawable.setColorFilter(filter);
            }
            else if(view instanceof ActionMenuView){
                ActionMenuView menuView = (ActionMenuView)view;
                for(int j = 0; j < menuView.getChildCount(); j++){
                    View menuView2 = menuView.getChildAt(j);
                    if(menuView2 instanceof ActionMenuItemView){
                        ActionMenuItemView iv = (ActionMenuItemView)menuView2;
                        // Action menu items draw their icons as compound drawables; null slots are
                        // skipped.
                        Drawable[] drawables = iv.getCompoundDrawables();
                        for(Drawable drawable : drawables){
                            if(drawable != null){
                                drawable.mutate().setColorFilter(filter);
                            }
                        }
                    }
                }
            }
        }
    }

    public ArrayList<AllItem> getAllItems() {
        return ((AlleyApplication)getApplication()).getAllItems();
    }

    public Location getLocation() {
        return ((AlleyApplication)getApplication()).getLocation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes sure the intent has an extras bundle, so later putAll and putExtras calls and
        // onSaveInstanceState have one to work with.
        Bundle bundle = getIntent().getExtras();
        if(bundle == null) {
            bundle = new Bundle();
            getIntent().putExtras(bundle);
        }

        // The flag is read, then reset to false on the intent, so a later restore of this same
        // intent reads false unless something sets it again.
        Boolean isAlreadyReload = getIntent().getBooleanExtra("extra_is_already_reload", false);
        getIntent().putExtra("extra_is_already_reload", false);

        if(savedInstanceState != null) {
            Logger.debug(tag, "savedInstanceState != null");
            setMemberInfo((MemberInfo)savedInstanceState.getSerializable("member_info"));
            setLocation((Location) savedInstanceState.getParcelable("current_location"));

            bundle.putAll(savedInstanceState);
            getIntent().putExtras(bundle);

            // Example: a restored activity whose intent carried the flag as true is not reloaded,
            // while one carrying false is reloaded; NewMainActivity is reloaded in both cases.
            if (!isAlreadyReload || (this instanceof NewMainActivity))
                needsReload = true;
        }

        currentActivity = this;

        // Restart through the splash screen after a state restore or a deep link
        if (needsReload ||
                (isDeepLinkIntent(getIntent()) && !isAlreadyReload)) {
            Logger.debug(tag, "isNeedReload");
            navigateToSplash();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.trace(tag, CallerTag.get());

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_customer:
                startActivity(new Intent(this, ContactActivity.class));
                EventTracker.logEvent("點選客服");
                return true;
            case android.R.id.home:
                //Back to previous fragment
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs the activity title, which setupToolbar and switchMenuFunction set through setTitle.
        Analytics.trackScreenTitle(getTitle());
        EventTracker.logScreenView(this, getTitle().toString());
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Logger.debug(tag, "onSaveInstanceState");
        bundle.putAll(getIntent().getExtras());
        bundle.putSerializable("member_info", getMemberInfo());
        bundle.putParcelable("current_location", getLocation());

        super.onSaveInstanceState(bundle);
    }

    public ArrayList<String> getSearchHistory() {
        return ((AlleyApplication)getApplication()).getSearchHistory();
    }

    public String getCurrentRoute() {
        return currentRoute;
    }

    public String getRouteText() {
        // Before any switch previousRoute is empty, giving "From  to
        // com.teltatro.alley...HomeFragment"-style text, with fully qualified names on both sides
        // afterwards.
        return String.format("From %s to %s", previousRoute, currentRoute);
    }

    public MemberInfo getMemberInfo() {
        return ((AlleyApplication)getApplication()).getMember();
    }

    /**
     * Resolves the string resource and passes it to setupToolbar.
     */
    protected void setToolbarTitle(@StringRes int titleId) {
        setupToolbar(getString(titleId));
    }

    /**
     * Must run after setContentView, because it looks up R.id.toolbar and R.id.toolbar_title in
     * the inflated layout; the built-in title is hidden and the text goes to the custom title
     * view, while setTitle keeps getTitle() matching for analytics.
     */
    protected void setupToolbar(String title) {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            setTitle(title);
            toolbarTitleView = findViewById(R.id.toolbar_title);
            if(toolbarTitleView != null)
                toolbarTitleView.setText(title);
        }
    }

    /**
     * True for an ACTION_VIEW intent or for one carrying extra_deep_link_action = true, which
     * navigateToSplash sets, so the splash intent also counts as a deep link.
     */
    public boolean isDeepLinkIntent(Intent intent) {
        String action = intent.getAction();

        if ((action != null && action.equals(Intent.ACTION_VIEW)) ||
                intent.getBooleanExtra("extra_deep_link_action", false)) {
            Logger.debug(tag, "isFromDeepLink");
            return true;
        }

        return false;
    }

    public boolean isProgressShowing() {
        return (progressDialog != null && progressDialog.isShowing());
    }

    /**
     * Restarts the app at SplashActivity in a cleared task, carrying this intent's extras and, for
     * a deep link with data, the link's path and full URI; this activity then finishes.
     */
    public void navigateToSplash() {
        Bundle bundle = getIntent().getExtras();
        Intent splashIntent = new Intent(this, SplashActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so the splash screen
        // becomes its only one.
        splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Keep the deep link uri
        if (isDeepLinkIntent(getIntent()) && getIntent().getData() != null) {
            splashIntent.putExtra("extra_deep_link_uri", getIntent().getData().getPath());
            splashIntent.putExtra("extra_deep_link_whole_uri", getIntent().getData().toString());
            splashIntent.putExtra("extra_deep_link_action", true);
        }
        // Extras are copied after the deep-link values, so a key with the same name in the bundle
        // replaces them.
        if (bundle != null)
            splashIntent.putExtras(bundle);
        startActivity(splashIntent);
        finish();
    }

    public void setAllItems(ArrayList<AllItem> allItems) {
        ((AlleyApplication)getApplication()).setAllItems( allItems );
    }
}
