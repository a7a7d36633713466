/*
 * Routes WebView links whose URL does not start with http to another app through an ACTION_VIEW
 * intent and lets the WebView load the rest.
 */
package com.teltatro.alley;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

class ExternalLinkClient extends CreditCardSecureActivity.SecureWebViewClient {
    final CreditCardSecureActivity activity;
    ExternalLinkClient(CreditCardSecureActivity activity) {
        // SecureWebViewClient is an inner class of the activity, so its constructor needs the
        // activity as enclosing instance.
        activity.super();
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // https URLs also start with http, so both stay in the WebView; other schemes return true
        // whether or not an app took the intent.
        if (!url.startsWith("http") && !url.startsWith("https")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                                                   Uri.parse(url));
                activity.startActivity(intent);
            } catch (Exception e) {
                return true;
            }
            return true;
        }

        return false;
    }
}
