package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

import testutil.AppHost;
import testutil.PlayServicesPresent;
import util.AppUtils;

/** Issue 15: Facebook log-in through the served SDK, its answer handed in where its screen returns it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class FacebookLoginJobTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void facebookLogInSignsTheMemberIn() throws Exception {
        NewMainActivity main = host.launch().get();
        // Signed out, the home feed's member card offers log-in.
        RecyclerView feed = main.findViewById(R.id.product_recycler_view);
        android.view.View login = null;
        for (int i = 0; login == null; i++) login = feed.getChildAt(i).findViewById(R.id.login_button);
        AppHost.tap(login);
        Intent loginIntent = AppHost.lastStarted(main);
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        // The phone-number picker opened with the page is dismissed first.
        shadowOf(a).callOnActivityResult(shadowOf(a).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);

        AppHost.tap(a.findViewById(R.id.fb_login_layout));
        Intent facebook = shadowOf(a).getNextStartedActivity();
        assertEquals(new ComponentName(host.app, FacebookActivity.class), facebook.getComponent());
        // What Facebook's screen answers: the request it was given, with the user's token.
        Bundle sent = facebook.getBundleExtra(LoginFragment.REQUEST_KEY);
        LoginClient.Request request = sent.getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken token = new AccessToken("fb-token-1", request.getApplicationId(), "fb-user-1",
                request.getPermissions(), null, null, null, new Date(System.currentTimeMillis() + 3_600_000L), null, null);
        Intent answer = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
        shadowOf(a).receiveResult(facebook, Activity.RESULT_OK, answer);

        AppHost.idleUntil(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        AlleyApplication app = (AlleyApplication) host.app;
        assertEquals("facebook", app.getMember().getLoginType());
        String stored = AppUtils.getString("pref_token", app);
        assertEquals(app.getMember().getMemberId(), host.item("GET", "member/info", stored, null).get("memberId").getAsString());
    }
}
