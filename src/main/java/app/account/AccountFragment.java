/*
 * Shows the member account screen: name and ID, favorite counts, which sign-in methods are linked,
 * notification status and app version, plus buttons that open other screens, system settings,
 * social pages and web pages. The AccountPresenter built in onCreate drives setup from
 * onActivityCreated: it calls initViews, readArguments, setListeners and refreshMemberInfo in that
 * order, then requests member info. Member data is read from the host activity, and a broadcast
 * receiver registered between onResume and onPause redraws the screen when an update arrives. LINE
 * and Facebook linking return through onActivityResult and send the platform token to the backend;
 * on a valid reply the new session token is stored and member info is fetched again.
 */
package app.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.teltatro.alley.AccountActivity;
import com.teltatro.alley.ContactActivity;
import com.teltatro.alley.CouponListActivity;
import com.teltatro.alley.NewMainActivity;
import com.teltatro.alley.OrderRecordActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.UrlActivity;
import com.teltatro.alley.VerifyPhoneActivity;
import com.teltatro.alley.data.MemberInfo;
import com.teltatro.alley.data.VerifyResponse;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import java.util.Arrays;

import api.AlleyApi;
import api.BaseCallback;

import app.fragments.BaseFragment;

import analytics.EventTracker;

import util.AppUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class AccountFragment extends BaseFragment implements AccountView {

    private AccountPresenter presenter;
    private TextView memberName;
    private TextView memberId;
    private TextView likeStoreTip;
    private TextView likeProductTip;
    private TextView setPhoneTip;
    private TextView setLineTip;
    private TextView setFbTip;
    private TextView setAppleTip;
    private TextView pushTip;
    private TextView invoiceCarrierTip;
    private View memberButton;
    private View mealButton;
    private View ticketButton;
    private View prepayButton;
    private View missionButton;
    private View invoiceButton;
    private View couponButton;
    private View moneyButton;
    private View questionButton;
    private View likeStoreButton;
    private View likeProductButton;
    private View setPhoneButton;
    private View setLineButton;
    private View setFbButton;
    private View serviceButton;
    private View lineButton;
    private View fbButton;
    private View igButton;
    private View pushButton;
    private View invoiceCarrierButton;
    private View touButton;
    private View ppButton;
    private TextView appVersionText;
    /**
     * Created on each Facebook link attempt and null until then, which is why onActivityResult
     * checks it before forwarding results.
     */
    private CallbackManager facebookCallbackManager;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreate has built the presenter; the view fields are looked up inside this
        // call, so they are null before this point.
        presenter.refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregisterDataReceiver in onPause, so member updates redraw the screen only
        // while it is in the foreground.
        registerDataReceiver();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (facebookCallbackManager != null) {
            // Forwarded first so the Facebook SDK can deliver a login result to the callback
            // registered in loginWithFacebook.
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);

        // 29 is the request code onSetClick uses to start LINE login; 31 is the one
        // onInvoiceCarrierClick uses for the carrier screen.
        if (requestCode == 29) {
            LineLoginResult loginResult = LineLoginApi.getLoginResultFromIntent(data);
            // Only a successful login acts; a cancelled or failed one leaves the screen unchanged
            // and shows no message.
            if (loginResult.getResponseCode() == LineApiResponseCode.SUCCESS) {
                String lineAccessToken = loginResult.getLineCredential().getAccessToken().getTokenString();
                String lineUserId = loginResult.getLineProfile().getUserId();
                activity.showProgress();
                // Progress stays shown until loginCallback fails or the data receiver handles an
                // update broadcast.
                AlleyApi.getInstance().lineLogin(lineAccessToken, lineUserId, loginCallback);
            }
        } else if (requestCode == 31 && resultCode == Activity.RESULT_OK) {
            activity.showProgress();
            // The carrier may have changed, so member info is fetched again; the data receiver
            // hides the progress when an update broadcast arrives.
            presenter.fetchMemberInfo();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new AccountPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in rootView because initViews and refreshMemberInfo look up child views from it.
        return rootView = inflater.inflate(R.layout.account_v2_fragment, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterDataReceiver();
    }


    @Override
    public void refreshMemberInfo() {
        // Member info lives on the host activity; nothing is drawn until it is available, and the
        // data receiver calls this again on each update.
        MemberInfo info = activity.getMemberInfo();
        if (info == null) return;

        String phone = info.getPhone();
        memberName.setText(info.getName());
        // The name line collapses entirely when the name is empty.
        memberName.setVisibility(info.getName().length() > 0? View.VISIBLE : View.GONE);
        memberId.setText(info.getMemberId());

        // Favorite badges appear only for counts above zero, so a zero count shows no badge rather
        // than 0.
        if (info.getNumberOfLoveStore() > 0) {
            likeStoreTip.setText(String.valueOf(info.getNumberOfLoveStore()));
            likeStoreTip.setVisibility(View.VISIBLE);
        } else {
            likeStoreTip.setVisibility(View.GONE);
        }
        if (info.getNumberOfLoveProduct() > 0) {
            likeProductTip.setText(String.valueOf(info.getNumberOfLoveProduct()));
            likeProductTip.setVisibility(View.VISIBLE);
        } else {
            likeProductTip.setVisibility(View.GONE);
        }
        // masks the middle digits of the phone number
        setPhoneTip.setText(phone.length() > 0? new StringBuilder(phone).replace(5,9, "****").toString() : getString(R.string.text_account_not_set));
        // Above, indices 5 to 8 of the phone are replaced, so 0912345678 shows as 09123****8.
        // Arrows show only for unlinked methods, matching onSetClick, which starts a linking flow
        // only when the stored value is empty.
        rootView.findViewById(R.id.phone_arrow).setVisibility(phone.length() > 0? View.GONE : View.VISIBLE);
        setLineTip.setText(info.getLineId().length() > 0? getString(R.string.text_account_set) : getString(R.string.text_account_not_set));
        rootView.findViewById(R.id.line_arrow).setVisibility(info.getLineId().length() > 0? View.GONE : View.VISIBLE);
        setFbTip.setText(info.getFbId().length() > 0? getString(R.string.text_account_set) : getString(R.string.text_account_not_set));
        rootView.findViewById(R.id.fb_arrow).setVisibility(info.getFbId().length() > 0? View.GONE : View.VISIBLE);
        // Apple linking is shown as status only; there is no arrow or button for it.
        setAppleTip.setText(info.getAppleId().length() > 0? getString(R.string.text_account_set) : getString(R.string.text_account_not_set));
        // An empty carrier shows a literal not-set label instead of the text_account_not_set
        // resource used above.
        invoiceCarrierTip.setText(info.getInvoiceCarrier().length() > 0? info.getInvoiceCarrier() : "未設定");
        // Notification permission can change outside the app, so it is re-read on every member
        // refresh too.
        refreshPushStatus();
    }

    public void registerDataReceiver() {
        IntentFilter f = new IntentFilter("action.data.updated");
        // Only broadcasts with this action reach dataReceiver.
        activity.registerReceiver(dataReceiver, f);
    }

    public void unregisterDataReceiver() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is caught so onPause cannot crash.
            activity.unregisterReceiver(dataReceiver);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshed on each start so returning from the notification settings opened by
        // onPushClick shows the new state.
        refreshPushStatus();
    }

    @Override
    public void initViews() {
        // Every view field is filled here from rootView; readArguments and setListeners, called
        // afterwards by the presenter, depend on them.
        super.initViews();
        memberName = rootView.findViewById(R.id.member_name);
        memberId = rootView.findViewById(R.id.member_id);
        likeStoreTip = rootView.findViewById(R.id.like_store_tip);
        likeProductTip = rootView.findViewById(R.id.like_product_tip);
        setPhoneTip = rootView.findViewById(R.id.set_phone_tip);
        setLineTip = rootView.findViewById(R.id.set_line_tip);
        setFbTip = rootView.findViewById(R.id.set_fb_tip);
        setAppleTip = rootView.findViewById(R.id.set_apple_tip);
        pushTip = rootView.findViewById(R.id.push_tip);
        invoiceCarrierTip = rootView.findViewById(R.id.invoice_carrier_tip);
        memberButton = rootView.findViewById(R.id.member_button);
        mealButton = rootView.findViewById(R.id.meal_button);
        ticketButton = rootView.findViewById(R.id.ticket_button);
        prepayButton = rootView.findViewById(R.id.prepay_button);
        missionButton = rootView.findViewById(R.id.mission_button);
        invoiceButton = rootView.findViewById(R.id.invoice_button);
        couponButton = rootView.findViewById(R.id.coupon_button);
        moneyButton = rootView.findViewById(R.id.money_button);
        questionButton = rootView.findViewById(R.id.question_button);
        likeStoreButton = rootView.findViewById(R.id.like_store_button);
        likeProductButton = rootView.findViewById(R.id.like_product_button);
        setPhoneButton = rootView.findViewById(R.id.set_phone_button);
        setLineButton = rootView.findViewById(R.id.set_line_button);
        setFbButton = rootView.findViewById(R.id.set_fb_button);
        serviceButton = rootView.findViewById(R.id.service_button);
        lineButton = rootView.findViewById(R.id.line_button);
        fbButton = rootView.findViewById(R.id.fb_button);
        igButton = rootView.findViewById(R.id.ig_button);
        pushButton = rootView.findViewById(R.id.push_button);
        invoiceCarrierButton = rootView.findViewById(R.id.invoice_carrier_button);
        touButton = rootView.findViewById(R.id.tou_button);
        ppButton = rootView.findViewById(R.id.pp_button);
        appVersionText = rootView.findViewById(R.id.app_version_text);
    }

    @Override
    public void readArguments() {
        super.readArguments();
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // Fills the placeholder of text_app_version with the installed versionName.
            appVersionText.setText(getString(R.string.text_app_version, pInfo.versionName));
        } catch (PackageManager.NameNotFoundException nne) {
            // On failure the version text is left as laid out.
            nne.printStackTrace();
        }
    }

    @Override
    public void setListeners() {
        memberButton.setOnClickListener(memberClickListener);
        // Meal and mission buttons only show an informational dialog and open no screen.
        mealButton.setOnClickListener(v -> showNotReadyDialog(v));
        missionButton.setOnClickListener(v -> showNoTaskDialog(v));
        ticketButton.setOnClickListener(memberClickListener);
        prepayButton.setOnClickListener(memberClickListener);
        invoiceButton.setOnClickListener(memberClickListener);
        couponButton.setOnClickListener(memberClickListener);
        moneyButton.setOnClickListener(memberClickListener);
        serviceButton.setOnClickListener(memberClickListener);
        likeStoreButton.setOnClickListener(likeClickListener);
        likeProductButton.setOnClickListener(likeClickListener);
        setPhoneButton.setOnClickListener(setClickListener);
        setLineButton.setOnClickListener(setClickListener);
        setFbButton.setOnClickListener(setClickListener);
        pushButton.setOnClickListener(pushClickListener);
        invoiceCarrierButton.setOnClickListener(invoiceCarrierClickListener);
        // Social and web-page buttons share one listener that dispatches on which view was
        // clicked.
        lineButton.setOnClickListener(linkClickListener);
        fbButton.setOnClickListener(linkClickListener);
        igButton.setOnClickListener(linkClickListener);
        questionButton.setOnClickListener(linkClickListener);
        touButton.setOnClickListener(linkClickListener);
        ppButton.setOnClickListener(linkClickListener);
    }

    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to 0, so broadcasts without a content type are ignored.
            int contentType = intent.getIntExtra("RequestContentType", 0);

            // Only content type 1104 is handled; it hides the progress shown by the login and
            // invoice flows and redraws member info.
            if (contentType == 1104) {
                activity.hideProgress();
                refreshMemberInfo();
            }
        }
    };

    /**
     * Starts from an AccountActivity intent and a default analytics category; each branch either
     * sets extra_function_id to pick the section or swaps the intent for a different activity, and
     * may override the category. Example: the coupon button opens CouponListActivity with its own
     * category, while the prepay button opens AccountActivity with id 44 and keeps the default
     * category.
     */
    private void onAccountClick(View v) {
        pressFeedback(v);
        Intent intent = new Intent(activity, AccountActivity.class);
        String category = "帳戶_點擊紀錄";

        if (v == memberButton) {
            intent.putExtra("extra_function_id", 4);
            category = "帳戶_點選個人資料";
        } else if (v == ticketButton) {
            intent = new Intent(activity, OrderRecordActivity.class);
        } else if (v == prepayButton) {
            intent.putExtra("extra_function_id", 44);
        } else if (v == invoiceButton) {
            intent.putExtra("extra_function_id", 5);
            category = "帳戶_點選發票";
        } else if (v == couponButton) {
            intent = new Intent(activity, CouponListActivity.class);
            category = "帳戶_點選禮券";
        } else if (v == moneyButton) {
            intent.putExtra("extra_function_id", 9);
            category = "帳戶_點選返利金";
        } else if (v == serviceButton) {
            intent = new Intent(activity, ContactActivity.class);
            category = "帳戶_點選聯絡客服";
        } else {
            // Any other view opens AccountActivity with no function id, unless it is the invoice
            // carrier button (id 46), and logs an empty category.
            if (v == invoiceCarrierButton) {
                intent.putExtra("extra_function_id", 46);
            }
            category = "";
        }

        startActivity(intent);
        // Logged after the activity is started, once per click.
        EventTracker.logSelectContentType(category);
    }

    private void onLikeClick(View v) {
        pressFeedback(v);
        Intent intent = new Intent(activity, NewMainActivity.class);
        intent.putExtra("extra_function_id", 2);
        // Favorite type 0 is used for the store button; every other view, here the product button,
        // gives 1.
        intent.putExtra("favorite_type", v == likeStoreButton? 0 : 1);
        startActivity(intent);
    }

    /**
     * Acts only when member info is loaded and the chosen method is not yet linked; clicking a
     * linked method only gives press feedback.
     */
    private void onSetClick(View v) {
        pressFeedback(v);
        MemberInfo info = activity.getMemberInfo();
        if (info == null) return;
        if (v == setPhoneButton && info.getPhone().length() == 0) {
            startActivity(new Intent(activity, VerifyPhoneActivity.class));
        } else if (v == setLineButton && info.getLineId().length() == 0) {
            try {
                Intent intent = LineLoginApi.getLoginIntent(
                    activity,
                    "YOUR_LINE_CHANNEL_ID",
                    new LineAuthenticationParams.Builder()
                            .scopes(Arrays.asList(Scope.PROFILE, Scope.OPENID_CONNECT, Scope.OC_EMAIL))
                            .build());
                // The result returns to onActivityResult under code 29.
                startActivityForResult(intent, 29);
            } catch (Exception e) {
            }
        } else if (v == setFbButton && info.getFbId().length() == 0) {
            // The callback must be registered before login starts so the result forwarded in
            // onActivityResult reaches it.
            loginWithFacebook();
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        }
    }

    private void onPushClick(View v) {
        pressFeedback(v);

        Intent intent = new Intent();

        // Android O and later pass the package through the platform extra; Lollipop to Nougat pass
        // app_package and app_uid to the same settings screen; older versions fall back to the app
        // details page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
        }

        startActivity(intent);
    }

    private void onInvoiceCarrierClick(View v) {
        pressFeedback(v);
        if (v == invoiceCarrierButton) {
            Intent intent = new Intent(activity, AccountActivity.class);
            intent.putExtra("extra_function_id", 46);
            // Uses request code 31 so onActivityResult refetches member info when the carrier
            // screen returns RESULT_OK.
            startActivityForResult(intent, 31);
        }
    }
    
    private void onLinkClick(View v) {
        pressFeedback(v);
        // Each branch opens an app or page; where an app link cannot be handled, the catch falls
        // back to a browser link.
        if (v == fbButton) {
            // newer Facebook apps open the page through facewebmodal, older ones by page id
            try {
                Intent intent;
                // getPackageInfo throws when the Facebook app is not installed, sending control to
                // the web fallback below.
                if (activity.getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode >= 3002850) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + "https://www.facebook.com/exampleshop"));
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000"));
                }
                startActivity(intent);
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleshop")));
            }
        } else if (v == igButton) {
            try {
                // startActivity throws ActivityNotFoundException when nothing handles the
                // instagram scheme, which triggers the web fallback.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("instagram://user?username=exampleshop")));
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/exampleshop")));
            }
        } else if (v == lineButton) {
            // LINE opens by web link only, with no app-scheme attempt or fallback.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://line.me/R/home/public/profile?id=exampleshop")));
        } else if (v == questionButton) {
            // The question, terms and privacy buttons open the in-app UrlActivity with a url and a
            // title extra.
            Intent newIntent = new Intent(activity, UrlActivity.class);
            newIntent.putExtra("url", "https://api.shop.example/page/qa");
            newIntent.putExtra("title", getString(R.string.function_qa));
            startActivity(newIntent);
        } else if (v == touButton) {
            Intent newIntent = new Intent(activity, UrlActivity.class);
            newIntent.putExtra("url", "https://s3-ap-northeast-1.amazonaws.com/content.shop.example/announce/rule.html");
            newIntent.putExtra("title", getString(R.string.function_terms));
            startActivity(newIntent);
        } else if (v == ppButton) {
            Intent newIntent = new Intent(activity, UrlActivity.class);
            newIntent.putExtra("url", "https://content.shop.example/rule/privacy");
            newIntent.putExtra("title", getString(R.string.function_privacy));
            startActivity(newIntent);
        }
    }

    /**
     * Listeners are field initializers, so they already exist when setListeners assigns them.
     */
    private View.OnClickListener memberClickListener = v -> onAccountClick(v);
    private View.OnClickListener likeClickListener = v -> onLikeClick(v);
    private View.OnClickListener setClickListener = v -> onSetClick(v);
    private View.OnClickListener pushClickListener = v -> onPushClick(v);
    private View.OnClickListener invoiceCarrierClickListener = v -> onInvoiceCarrierClick(v);
    private View.OnClickListener linkClickListener = v -> onLinkClick(v);

    private static void resetAlpha(View v) {
        v.setAlpha(1.0f);
    }

    /**
     * The clicked view is not used; the dialog only offers a back button that dismisses it.
     */
    private void showNotReadyDialog(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("功能準備中，敬請期待！");
        builder.setPositiveButton("返回", null);
        builder.show();
    }

    private void showNoTaskDialog(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("目前無進行中的任務");
        builder.setPositiveButton("返回", null);
        builder.show();
    }

    // dims the pressed view briefly
    private void pressFeedback(View v) {
        // Alpha drops to 0.3 and is set back to 1.0 200 ms later through the view's own queue, so
        // even repeated quick clicks end at full opacity.
        v.setAlpha(0.3f);
        v.postDelayed(() -> resetAlpha(v), 200);
    }

    private void loginWithFacebook() {
        // A new manager replaces the field on each attempt, so onActivityResult forwards to the
        // latest one.
        facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                String token = loginResult.getAccessToken().getToken();
                // Expiry is sent as whole seconds since the epoch: an expiry of 1,700,000,000,123
                // ms becomes "1700000000".
                String expired = String.valueOf((int)(loginResult.getAccessToken().getExpires().getTime() / 1000));
                activity.showProgress();
                AlleyApi.getInstance().facebookLogin(token, expired, loginCallback);
            }

            // Cancel and error are ignored; no progress has been shown yet at that point, so
            // nothing needs hiding.
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
            }
        });
    }

    /**
     * Shared by LINE and Facebook login; it turns the backend reply into a stored session token.
     */
    private BaseCallback loginCallback = new BaseCallback() {
        @Override
        public void onSuccess(String result) {
            try {
                VerifyResponse res = new Gson().fromJson(result, VerifyResponse.class);
                // Anything other than status "200" with at least one item counts as failed
                // verification: progress is hidden and the server message is shown.
                if (!res.getStatus().equals("200") || res.getItems().isEmpty()) {
                    AccountFragment.this.activity.hideProgress();
                    // Verify failed
                    EventTracker.logVerifyFailed();
                    new AlertDialog.Builder(AccountFragment.this.activity).setMessage(res.getMessage()).setPositiveButton(R.string.text_confirm, null).show();
                    return;
                }

                String token = res.getItems().get(0).getToken();
                // The first item's token is saved under pref_token and handed to the API client
                // before member info is fetched; on this path progress is left for the data
                // receiver to hide.
                AppUtils.putString("pref_token", token, AccountFragment.this.activity);
                AlleyApi.getInstance().setToken(token);
                presenter.fetchMemberInfo();
            } catch (JsonSyntaxException e) {
                // An unparseable reply hides the progress and is reported to Crashlytics with the
                // raw body; the user sees no message.
                AccountFragment.this.activity.hideProgress();
                FirebaseCrashlytics.getInstance().log("Json result : " + result);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    };

    private void refreshPushStatus() {
        // Reads the system notification switch for this app each time, so the label reflects
        // changes made in settings.
        boolean enabled = NotificationManagerCompat.from(activity).areNotificationsEnabled();
        pushTip.setText(getString(enabled? R.string.caption_user_open : R.string.caption_user_close));
    }
}
