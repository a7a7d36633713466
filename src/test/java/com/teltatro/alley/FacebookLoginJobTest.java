/*
 * Walks log-in with Facebook and with LINE from a signed-out home feed, then linking the other
 * provider from the account tab, checked against the backend's member record. Neither provider's
 * screen runs: each test takes the intent the app started and hands a prepared answer back through
 * receiveResult, facebookAnswer building it from the request inside that intent and LINE_ANSWER
 * being fixed. linkedMember then polls member info with the token the app stored until both
 * provider ids are set.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.idleUntil;
import static testutil.AppHost.tap;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.gson.JsonObject;
import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginResult;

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

/**
 * Facebook (through the served SDK, its answer handed in where its screen returns it) and LINE
 * log-in from the home feed, and the other one linked from the account tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class FacebookLoginJobTest {
    @Rule
    public final AppHost host = new AppHost();

    /** Signed out, the home feed's member card opens the log-in screen. */
    private static LoginActivity logIn(NewMainActivity main) {
        RecyclerView feed = main.findViewById(R.id.product_recycler_view);
        android.view.View login = null;
        // Scans the feed's laid-out rows in order until one holds a login button.
        for (int i = 0; login == null; i++) login = feed.getChildAt(i).findViewById(R.id.login_button);
        tap(login);
        Intent loginIntent = AppHost.lastStarted(main);
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        // The phone-number picker opened with the page is dismissed first.
        shadowOf(a).callOnActivityResult(shadowOf(a).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        AppHost.lastStarted(a);
        return a;
    }

    /** What Facebook's screen answers: the request it was given, with the user's token. */
    private static Intent facebookAnswer(Intent facebook) {
        // The request must target FacebookActivity within the app's own package.
        assertEquals(new ComponentName(facebook.getComponent().getPackageName(), FacebookActivity.class.getName()), facebook.getComponent());
        Bundle sent = facebook.getBundleExtra(LoginFragment.REQUEST_KEY);
        // The SDK's request sits in the bundle under EXTRA_REQUEST; its application id and
        // permissions are copied into the token so the answer matches what was asked for.
        LoginClient.Request request = sent.getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken token = new AccessToken("fb-token-1", request.getApplicationId(), "fb-user-1",
                request.getPermissions(), null, null, null, new Date(System.currentTimeMillis() + 3_600_000L), null, null);
        // Wrapped as a token result under RESULT_KEY, the shape the Facebook screen returns.
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
    }

    /**
     * A successful LINE result with profile id U-line-1, shared by both tests as the LINE screen's
     * answer.
     */
    private static final Intent LINE_ANSWER = new Intent().putExtra("authentication_result", new LineLoginResult(
            LineApiResponseCode.SUCCESS, new LineCredential(new LineAccessToken("line-access")), new LineProfile("U-line-1")));

    /** The account tab's row for the other log-in, tapped; the screen it starts. */
    private static Intent linkFromAccountTab(NewMainActivity main, int row) {
        tap(main.findViewById(R.id.member_button));
        idleUntil(() -> main.findViewById(row) != null);
        tap(main.findViewById(row));
        return AppHost.lastStarted(main);
    }

    /** The member as the backend holds it for the app's stored token, once it has both ids. */
    private JsonObject linkedMember() throws Exception {
        AlleyApplication app = (AlleyApplication) host.app;
        idleUntil(() -> {
            try {
                // Reads the token the app saved after log-in, so the check is on the member the
                // app itself is signed in as.
                JsonObject m = host.item("GET", "member/info", AppUtils.getString("pref_token", app), null);
                return !m.get("fbId").getAsString().isEmpty() && !m.get("lineId").getAsString().isEmpty();
            } catch (Exception e) {
                // The predicate cannot throw checked exceptions, so a failed request ends the test
                // as an AssertionError.
                throw new AssertionError(e);
            }
        });
        // Fetched once more after the wait to return the settled record.
        return host.item("GET", "member/info", AppUtils.getString("pref_token", app), null);
    }

    @Test
    public void facebookLogInSignsTheMemberInAndLinksLine() throws Exception {
        NewMainActivity main = host.launch().get();
        LoginActivity a = logIn(main);
        tap(a.findViewById(R.id.fb_login_layout));
        Intent facebook = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(facebook, Activity.RESULT_OK, facebookAnswer(facebook));

        idleUntil(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        AlleyApplication app = (AlleyApplication) host.app;
        assertEquals("facebook", app.getMember().getLoginType());
        String stored = AppUtils.getString("pref_token", app);
        // The stored token must resolve on the backend to the same member id the app holds.
        assertEquals(app.getMember().getMemberId(), host.item("GET", "member/info", stored, null).get("memberId").getAsString());

        Intent line = linkFromAccountTab(main, R.id.set_line_button);
        assertEquals("com.linecorp.linesdk.auth.LOGIN", line.getAction());
        // The LINE answer goes to the main screen, which started the link from its account tab.
        shadowOf(main).receiveResult(line, Activity.RESULT_OK, LINE_ANSWER);
        assertEquals("U-line-1", linkedMember().get("lineId").getAsString());
    }

    @Test
    public void lineLogInRegistersTheLineUserAndLinksFacebook() throws Exception {
        NewMainActivity main = host.launch().get();
        LoginActivity a = logIn(main);
        tap(a.findViewById(R.id.line_login_layout));
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals("com.linecorp.linesdk.auth.LOGIN", login.getAction());
        shadowOf(a).receiveResult(login, Activity.RESULT_OK, LINE_ANSWER);
        idleUntil(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("line", ((AlleyApplication) host.app).getMember().getLoginType());

        Intent facebook = linkFromAccountTab(main, R.id.set_fb_button);
        shadowOf(main).receiveResult(facebook, Activity.RESULT_OK, facebookAnswer(facebook));
        // fbId is compared with the token string fb-token-1, not the user id fb-user-1 given to
        // the AccessToken.
        assertEquals("fb-token-1", linkedMember().get("fbId").getAsString());
    }
}
