/*
 * Shows web pages in a bottom sheet that opens at full screen height, with a title and a close
 * button. The constructor inflates the layout. loadUrl must be called next, because it looks up
 * the WebView and progress bar and installs the navigation client, the chrome client and a
 * JavaScript bridge. HTTPS pages on the service host are loaded with extra headers that identify
 * the member or the device. The navigation client records each page URL in currentPageUrl, and the
 * bridge's onLoginSuccess checks that value before logging in. The chrome client grants location
 * requests, shows page alerts from the service host as native dialogs and drives the progress bar.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.QRCodeRedeemActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.MemberInfo;

import analytics.EventTracker;
import api.AlleyApi;
import util.AppUtils;
import app.checkout.DeepLinkHandler;
import ui.LoginManager;

import java.util.HashMap;
import java.util.Map;

public class WebBottomSheetDialog extends BottomSheetDialog {
    BaseActivity activity;
    /**
     * Points to this instance, so the inner classes can dismiss the sheet.
     */
    WebBottomSheetDialog dialog;

    TextView titleView;
    WebView webView;
    ProgressBar progressBar;
    View rootView;
    /**
     * Written by onPageStarted on the UI thread. JavascriptInterface methods run on a WebView
     * background thread, and volatile lets them see the latest value.
     */
    private volatile String currentPageUrl;

    public WebBottomSheetDialog(Context context) {
        super(context);
        activity = (BaseActivity) context;
        dialog = this;
        setupView();
    }

    private void setupView() {
        rootView = getLayoutInflater().inflate(R.layout.top_line_dialog, null);
        setContentView(rootView);

        titleView = rootView.findViewById(R.id.title);
        // The content's parent is the bottom-sheet container. Setting its peek height to the
        // screen height makes the sheet open fully expanded.
        View parent = (View) rootView.getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        behavior.setPeekHeight(height);
        parent.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
        rootView.findViewById(R.id.close_button).setOnClickListener(this::onCloseClicked);
    }

    private void onCloseClicked(View v) {
        dialog.dismiss();
    }

    public void setDialogTitle(String title) {
        titleView.setText(title);
    }

    public void loadUrl(String url) {
        // These views are only found here, so the progress callbacks and the bridge assume loadUrl
        // has run.
        webView = rootView.findViewById(R.id.dialog_web_view);
        progressBar = rootView.findViewById(R.id.progress_bar);
        webView.setVisibility(View.VISIBLE);
        WebSettings ws = webView.getSettings();

        webView.setWebViewClient(new WebViewNavigationClient());
        ws.setJavaScriptEnabled(true);
        ws.setGeolocationEnabled(true);
        webView.setWebChromeClient(new WebChromeClientImpl());
        // Page scripts can call the JsBridge methods through this JavaScript name.
        webView.addJavascriptInterface(new JsBridge(), "alleyLoginCallback");

        String host = Uri.parse(url).getHost();
        MemberInfo memberInfo = activity.getMemberInfo();
        if (host != null &&host.endsWith("service.example") && url.startsWith("https")) {
            Map<String, String> headerMap = new HashMap<>();
            // A signed-in member sends id, token, phone and birthday. Otherwise only the stored
            // device id is sent.
            if (memberInfo != null) {
                headerMap.put("X-ALLEY-MEMBER-ID", memberInfo.getMemberId());
                headerMap.put("X-ALLEY-TOKEN", AlleyApi.getInstance().getToken());
                headerMap.put("X-ALLEY-PHONE", memberInfo.getPhone());
                headerMap.put("X-ALLEY-BIRTHDAY", memberInfo.getBirthday());
            } else {
                headerMap.put("X-ALLEY-DEVICE-ID", AppUtils.getString("pref_deviceId", activity));
            }
            headerMap.put("X-ALLEY-PLATFORM", "android");
            webView.loadUrl(url, headerMap);
        } else {
            webView.loadUrl(url);
        }
    }

    private class JsBridge {
        @JavascriptInterface
        public void onDismiss() {
            dialog.dismiss();
        }

        @JavascriptInterface
        public void onLoginSuccess(String memberId, String isMember) {
            // Ignores the call unless the current page is a service page, as checked by
            // isServicePage.
            if (!isServicePage(currentPageUrl)) {
                return;
            }
            // Only the exact string "1" counts as a member. Any other value becomes false.
            Boolean isMemberBool = isMember.equals("1");
            LoginManager loginManager = new LoginManager();
            loginManager.login(memberId, isMemberBool, Boolean.TRUE, activity, null);
        }

        @JavascriptInterface
        public void onRedeemButtonClick() {
            // Logs a scan event with a fixed label, then opens the redeem screen with redeem type
            // 1.
            EventTracker.logScanQrCode("寄券掃描");
            Intent intent = new Intent(activity, QRCodeRedeemActivity.class);
            intent.putExtra("redeem_type", 1);
            activity.startActivity(intent);
        }
    }

    private static boolean isServicePage(String url) {
        if (url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        return host != null && (host.equals("service.example") || host.endsWith(".service.example")) && url.startsWith("https");
    }

    private class WebChromeClientImpl extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grants location to the requesting origin for this request only, since the last
            // argument false means the grant is not kept.
            callback.invoke(origin, true, false);
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            String host = Uri.parse(url).getHost();
            // Returning true after showing the dialog tells the WebView that the app handles the
            // alert. Because the dialog cannot be cancelled, the page script stays blocked until
            // confirm is tapped.
            if (host != null && host.endsWith("service.example")) {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .show();
                return true;
            }
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            progressBar.setProgress(progress);
            // Shows the bar while loading and hides it at 100.
            if (progress < 100) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private class WebViewNavigationClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Records every page that starts loading, including redirects, for the bridge's host
            // check.
            currentPageUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Both buttons cancel the load. The negative button also finishes the host activity.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.error_error_title)
                    .setMessage(R.string.error_ssl_cert_invalid)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                            activity.finish();
                        }
                    })
                    .show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String host = Uri.parse(url).getHost();
            // Order-list links on the service host go to DeepLinkHandler, and returning true stops
            // the WebView from loading them. Every other URL returns false, so the WebView loads
            // it itself.
            if (host != null && host.endsWith("service.example")) {
                if (url.contains("/order/list")) {
                    DeepLinkHandler linkHandler = new DeepLinkHandler();
                    linkHandler.handleUrl(activity, url, 0);
                    return true;
                }
            }
            return false;
        }
    }
}
