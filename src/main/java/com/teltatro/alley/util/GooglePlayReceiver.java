/*
 * Handles a broadcast carrying a "referrer" string extra by starting SplashActivity. When the
 * referrer parses as a java.net.URL, it is also passed on as the intent data and as deep-link
 * extras: the URL path, the whole URL, and a true action flag.
 */
package com.teltatro.alley.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.teltatro.alley.SplashActivity;

import util.Logger;

import java.net.MalformedURLException;
import java.net.URL;

public class GooglePlayReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent data) {
        Logger.log("SHOW　ME THe LOG", data.getStringExtra("referrer")+"test");

        // Stays null when parsing fails, so SplashActivity is still started but without any
        // deep-link data.
        URL referrerUrl = null;

        try {
            referrerUrl = new URL(data.getStringExtra("referrer"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        Intent walkIntent = new Intent(context, SplashActivity.class);
        // A receiver's context is not an Activity, so the launch needs a new task.
        walkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(referrerUrl != null) {
            walkIntent.setData(Uri.parse(data.getStringExtra("referrer")));
            walkIntent.putExtra("extra_deep_link_uri", referrerUrl.getPath());
            walkIntent.putExtra("extra_deep_link_whole_uri", referrerUrl.toString());
            walkIntent.putExtra("extra_deep_link_action", true);
        }
        context.startActivity(walkIntent);
    }
}
