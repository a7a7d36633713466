/*
 * Shows a help center page in a WebView and lets that page drive native navigation. The URL and
 * question id come from intent extras, and they are read in onCreate before the views are built.
 * UrlWebViewClient stops any page outside the allowed S3 help center path and closes the screen on
 * certificate errors, while ProgressChromeClient mirrors load progress on a bar. JsBridge is
 * exposed to the page as alleyAndroid and maps string messages to screen changes, a call dialog or
 * a one-time question reply. Back navigation walks the WebView history before leaving the
 * activity, and onDestroy detaches and destroys the WebView.
 */
package com.teltatro.alley;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import api.AlleyApi;

import app.callback.ResponseHandler;
import app.checkout.HelpCenterStack;
import app.checkout.QuestionStatusStore;

import util.CallerTag;
import util.Logger;

public class HelpCenterUrlActivity extends BaseActivity {

    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Read from the "url" extra and may be null when that extra is absent; initViews passes it to
     * both loading calls.
     */
    private String url;
    /**
     * Identifies the help question whose agree or disagree reply the page can send through
     * JsBridge, and serves as the key for the completed-status check.
     */
    private String questionId;
    private final String tag = HelpCenterUrlActivity.class.getSimpleName();

    /**
     * Must run before initViews, which loads url at once, and before any bridge message needs
     * questionId.
     */
    private void loadIntentExtras() {
        url = getIntent().getStringExtra("url");
        questionId = getIntent().getStringExtra("question_id");
    }

    @Override
    public void onBackPressed() {
        // Back first steps through pages visited inside the WebView, and the activity closes only
        // when no history is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url);
        loadIntentExtras();
        setupToolbar("");
        initViews();
    }

    private void initViews() {
        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.web_view);
        final UrlWebViewClient client = new UrlWebViewClient();
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new ProgressChromeClient());
        // JavaScript is needed for the page's own scripts, for the javascript: calls in
        // onPageFinished and for the alleyAndroid bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL("https://instagram.com", url, "text/html", "UTF-8", "");
        webView.loadUrl(url);
        // Registered under the name alleyAndroid, so page script reaches it as
        // alleyAndroid.handleMessage(...).
        webView.addJavascriptInterface(new JsBridge(this), "alleyAndroid");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((RelativeLayout) findViewById(R.id.web_view_parent_layout)).removeAllViews();
        webView.stopLoading();
        webView.destroy();
        webView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // An item with this id is routed through onBackPressed, so it follows the same
        // WebView-history rule, and the call still falls through to the superclass.
        if (menuItem.getItemId() == 16908332) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private class UrlWebViewClient extends WebViewClient {
        private UrlWebViewClient() {
        }

        @Override
        public void onPageStarted(WebView webView, String str, Bitmap bitmap) {
            // Every page start is logged with its URL, including pages that are then rejected.
            Logger.info(HelpCenterUrlActivity.this.tag, CallerTag.get() + str);
            // Only help center pages may be loaded; anything else is stopped and reported
            Uri page = Uri.parse(str);
            // The host must equal the S3 regional host exactly, and the path plus "/" must begin
            // with /helpcenter.app.example/. Appending the slash accepts the folder and everything
            // under it but rejects look-alike prefixes. For example, /helpcenter.app.example
            // becomes /helpcenter.app.example/ and passes, /helpcenter.app.example/faq passes, and
            // /helpcenter.app.exampleX fails. A URL with no path yields "null/" and fails.
            if ("s3-ap-northeast-1.amazonaws.com".equals(page.getHost()) && (page.getPath() + "/").startsWith("/helpcenter.app.example/")) {
                super.onPageStarted(webView, str, bitmap);
            } else {
                // A rejected page is stopped, then a non-cancelable dialog offers only a button
                // that finishes the activity, so the user cannot stay on that page.
                webView.stopLoading();
                new AlertDialog.Builder(HelpCenterUrlActivity.this.currentActivity).setTitle(R.string.error_error_title)
                        .setMessage(R.string.error_url_verify).setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        HelpCenterUrlActivity.this.finish();
                    }
                }).show();
            }
        }

        @Override
        public void onPageFinished(WebView webView, String str) {
            super.onPageFinished(webView, str);
            // After each page finishes, two page-defined functions run through javascript: URLs in
            // a fixed order: injectPlatform first, then _pageReady.
            webView.loadUrl("javascript:injectPlatform()");
            webView.loadUrl("javascript:_pageReady()");
        }

        @Override
        public void onReceivedSslError(WebView webView, final SslErrorHandler sslErrorHandler, SslError sslError) {
            // On any certificate error the load is cancelled rather than allowed to proceed. The
            // user can only confirm the dialog, and confirming closes the activity.
            sslErrorHandler.cancel();
            new AlertDialog.Builder(HelpCenterUrlActivity.this.currentActivity).setTitle(R.string.error_error_title)
                    .setMessage(R.string.error_ssl_cert_invalid).setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    HelpCenterUrlActivity.this.finish();
                }
            }).show();
        }
    }

    private class ProgressChromeClient extends WebChromeClient {
        private ProgressChromeClient() {
        }

        @Override
        public void onProgressChanged(WebView webView, int i) {
            Logger.debug(HelpCenterUrlActivity.this.tag, "progress = " + i);
            HelpCenterUrlActivity.this.progressBar.setProgress(i);
            // Progress runs from 0 to 100, and the bar shows only below 100. For example, 45 shows
            // the bar and 100 hides it.
            if (i < 100) {
                HelpCenterUrlActivity.this.progressBar.setVisibility(View.VISIBLE);
            } else {
                HelpCenterUrlActivity.this.progressBar.setVisibility(View.GONE);
            }
        }
    }

    public class JsBridge {
        /**
         * The activity passed at construction. It is used to build intents, check and mark
         * question status, and host the call dialog.
         */
        private Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void handleMessage(String str) {
            Log.i("JavaScriptInject", "getAndroidInfo " + str);
            Intent intent;
            Context context;
            Intent intent_activity;
            Context context_activity;

            // Map the message sent by the page to an action
            byte action = -1;
            // The first switch turns the eleven known strings into codes 0 to 10. Any other string
            // keeps -1, and the second switch's default then does nothing. A null message throws
            // NullPointerException from the string switch.
            switch (str) {
                case "to_unusedorder":
                    action = 0;
                    break;
                case "to_favor":
                    action = 1;
                    break;
                case "to_gifts":
                    action = 2;
                    break;
                case "to_money":
                    action = 3;
                    break;
                case "to_call":
                    action = 4;
                    break;
                case "to_help":
                    action = 5;
                    break;
                case "to_main":
                    action = 6;
                    break;
                case "to_task":
                    action = 7;
                    break;
                case "to_quickpaysetting":
                    action = 8;
                    break;
                case "request_disagree":
                    action = 9;
                    break;
                case "request_agree":
                    action = 10;
                    break;
                default:
                    break;
            }
            switch (action) {
                // Actions 0 and 1 open the main screen with function ids 3 and 2 through
                // startMainActivity, and this activity is not finished.
                case 0:
                    HelpCenterUrlActivity.this.startMainActivity(this.context, 3);
                    return;
                case 1:
                    HelpCenterUrlActivity.this.startMainActivity(this.context, 2);
                    return;
                case 2:
                    // With a token, this screen and every screen tracked by HelpCenterStack are
                    // closed, then the account screen opens with id 1 and is_open_product set.
                    // Without a token, the main screen opens with id 41 and this activity stays.
                    if (AlleyApi.getInstance().hasToken()) {
                        HelpCenterUrlActivity.this.finish();
                        HelpCenterStack.getInstance().finishAll();
                        intent = new Intent(this.context, AccountActivity.class);
                        intent.putExtra("is_open_product", true);
                        intent.putExtra("extra_function_id", 1);
                        context = HelpCenterUrlActivity.this;
                    } else {
                        intent = new Intent(this.context, NewMainActivity.class);
                        intent.putExtra("extra_function_id", 41);
                        context = HelpCenterUrlActivity.this;
                    }
                    context.startActivity(intent);
                    return;
                case 3:
                    // Uses the same token split as action 2, but the account screen gets id 9 and
                    // no product flag.
                    if (AlleyApi.getInstance().hasToken()) {
                        HelpCenterUrlActivity.this.finish();
                        HelpCenterStack.getInstance().finishAll();
                        intent_activity = new Intent(this.context, AccountActivity.class);
                        intent_activity.putExtra("extra_function_id", 9);
                        context_activity = this.context;
                    } else {
                        intent_activity = new Intent(this.context, NewMainActivity.class);
                        intent_activity.putExtra("extra_function_id", 41);
                        context_activity = this.context;
                    }
                    context_activity.startActivity(intent_activity);
                    return;
                case 4:
                    // The dialog must be built on the UI thread, so it is posted there from the
                    // bridge thread.
                    HelpCenterUrlActivity.this.runOnUiThread(this::showCallDialog);
                    return;
                case 5:
                    // Clears the help center stack and starts a fresh HelpCenterActivity. The
                    // intent is built from the application context but launched from this
                    // activity.
                    HelpCenterUrlActivity.this.finish();
                    HelpCenterStack.getInstance().finishAll();
                    intent_activity = new Intent(HelpCenterUrlActivity.this.getApplicationContext(), HelpCenterActivity.class);
                    context_activity = HelpCenterUrlActivity.this;
                    context_activity.startActivity(intent_activity);
                    return;
                case 6:
                    // The help center screens are closed only when there is a token, but the main
                    // screen opens with id 40 in both cases.
                    if (AlleyApi.getInstance().hasToken()) {
                        HelpCenterUrlActivity.this.finish();
                        HelpCenterStack.getInstance().finishAll();
                    }
                    HelpCenterUrlActivity.this.startMainActivity(this.context, 40);
                    return;
                case 7:
                    // Matches action 2 except that the account intent carries no is_open_product
                    // extra.
                    if (AlleyApi.getInstance().hasToken()) {
                        HelpCenterUrlActivity.this.finish();
                        HelpCenterStack.getInstance().finishAll();
                        intent_activity = new Intent(this.context, AccountActivity.class);
                        intent_activity.putExtra("extra_function_id", 1);
                        context_activity = HelpCenterUrlActivity.this;
                    } else {
                        intent_activity = new Intent(this.context, NewMainActivity.class);
                        intent_activity.putExtra("extra_function_id", 41);
                        context_activity = HelpCenterUrlActivity.this;
                    }
                    context_activity.startActivity(intent_activity);
                    return;
                case 8:
                    HelpCenterUrlActivity.this.startMainActivity(this.context, 39);
                    return;
                case 9:
                    // A reply is sent only while the question is not marked completed: disagree
                    // sends "2" and agree sends "1". Completion is recorded only when
                    // RequestCallback succeeds, so a failed request leaves the question open for
                    // another attempt.
                    if (!QuestionStatusStore.getInstance().isQuestionCompleted(this.context, HelpCenterUrlActivity.this.questionId)) {
                        AlleyApi.getInstance().sendQuestionReply(HelpCenterUrlActivity.this.questionId, "2", new RequestCallback());
                        return;
                    }
                    return;
                case 10:
                    if (!QuestionStatusStore.getInstance().isQuestionCompleted(this.context, HelpCenterUrlActivity.this.questionId)) {
                        AlleyApi.getInstance().sendQuestionReply(HelpCenterUrlActivity.this.questionId, "1", new RequestCallback());
                        return;
                    }
                    return;
                default:
                    return;
            }
        }

        private void showCallDialog() {
            // The number comes from resources and is shown in the dialog. The positive button
            // opens the dialer prefilled through a tel: URI, and the call itself is not placed.
            final String phoneNumber = HelpCenterUrlActivity.this.getString(R.string.service_call_number);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setMessage(phoneNumber);
            builder.setPositiveButton(HelpCenterUrlActivity.this.getString(R.string.caption_phone_call), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    HelpCenterUrlActivity.this.startActivity(new Intent("android.intent.action.DIAL", Uri.parse("tel:" + phoneNumber)));
                }
            });
            // Cancel has an empty handler, and the button press alone dismisses the dialog.
            builder.setNegativeButton(HelpCenterUrlActivity.this.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.show();
        }

        private class RequestCallback extends ResponseHandler {
            private RequestCallback() {
            }

            @Override
            public void onSuccess2(String str) {
                Logger.info(HelpCenterUrlActivity.this.tag, CallerTag.get() + str);
                // Marks questionId as completed, so later agree or disagree messages for it send
                // nothing.
                QuestionStatusStore.getInstance().markQuestionCompleted(JsBridge.this.context, HelpCenterUrlActivity.this.questionId);
            }
        }
    }

    /**
     * Builds a NewMainActivity intent carrying the given function id. CLEAR_TOP with SINGLE_TOP
     * removes the activities above an existing NewMainActivity and hands the intent to that
     * instance instead of stacking a new one. The context argument only seeds the intent, and the
     * launch is made from this activity.
     */
    private void startMainActivity(Context context, int function_id) {
        final Intent intent = new Intent(context, NewMainActivity.class);
        intent.putExtra("extra_function_id", function_id);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
