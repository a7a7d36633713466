/*
 * Shows a terms page in a `WebView` and sets up the service menu bar. The host activity is
 * captured in `onAttach` and used later for the SSL error dialog and for argument handling.
 * `onCreateView` sets the `WebView` client, starts loading the page, then calls `readArguments`
 * and `initViews`. Later, `onActivityCreated` passes any arguments to `AppUtils`.
 */
package app.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.teltatro.alley.R;

import util.AppUtils;

/** A fragment showing the terms */
public class TermsFragment extends BaseFragment {

    private final String TAG = TermsFragment.class.getSimpleName();
    /**
     * Set in `onAttach`, which runs before `onCreateView` and `onActivityCreated`, so the dialog
     * and argument handling both have a host.
     */
    private Activity hostActivity_Menu_terms;
    private View rootView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {

            AppUtils.handleArguments(hostActivity_Menu_terms, getArguments());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity_Menu_terms = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so layout parameters on the layout's root element are not
        // resolved against a container.
        rootView = inflater.inflate(R.layout.terms_fragment, null);
        WebView termsView = rootView.findViewById(R.id.webview_terms);

        termsView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                new AlertDialog.Builder(hostActivity_Menu_terms)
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
                                hostActivity_Menu_terms.finish();
                            }
                        })
                        .show();
            }
        });
        String myUrl = "https://static.example/announce/rule.html";
        termsView.loadUrl(myUrl);
        readArguments();
        // `initViews` calls `setupMenu`, which sets the navigation bar to the service menu.
        initViews();
        return rootView;
    }

    @Override
    public void onUriReceived(int requestCode, int resultCode, Uri uri, String text) {

    }

    @Override
    public void readArguments() {
        super.readArguments();
    }

    @Override
    public void initViews() {
        super.initViews();
        setupMenu();
    }

    public void setupMenu() {
        super.setNavBar(R.menu.menu_service);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
