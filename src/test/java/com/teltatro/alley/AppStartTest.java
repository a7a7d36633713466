/*
 * Starts the app as a launcher does and follows it to the main screen's home tab. It covers the
 * first-open location panel with permission granted or denied, a stored token the backend accepts
 * or rejects, and a backend that is down at start. splash() builds SplashActivity from the
 * manifest's launch intent and AppHost.main carries it on to NewMainActivity. home() then checks
 * the home fragment and tab icon and prints what is on screen. texts and tabs read the view tree
 * so that assertions can look for seeded backend text and the selected tab's icon.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.fragments.HomeFragment;
import testutil.AppHost;
import testutil.PlayServicesPresent;
import util.AppUtils;

/**
 * Starting the app: the launcher intent from the manifest, SplashActivity against the
 * replacement backend, then NewMainActivity on its home tab. Prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common", qualifiers = "w411dp-h2400dp")
public class AppStartTest {
    /**
     * Provides the application and its backend; backend.stop and start let a test take the server
     * away and bring it back.
     */
    @Rule
    public final AppHost host = new AppHost();
    private Application app;

    @Before
    public void start() throws Exception {
        app = host.app;
    }

    /** The splash, as the launcher intent from the manifest starts it. */
    private SplashActivity splash() {
        // assertNotNull makes a missing launcher entry fail here as an assertion, rather than as a
        // null intent later.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launcher);
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /** The main screen, which must be on its home tab. */
    private static NewMainActivity home(ActivityController<NewMainActivity> controller) {
        NewMainActivity main = controller.get();
        // The container must hold HomeFragment, and the home tab must show its active icon. tabs
        // names each icon by its drawable resource, so a selected home tab reads
        // home_button=btn_nav_home_act.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertTrue(tabs(main).contains("home_button=btn_nav_home_act"));
        List<String> shown = texts(main.getWindow().getDecorView(), new ArrayList<>());
        // Printed only for reading in the test output; it asserts nothing.
        System.out.println("Main screen: tabs " + tabs(main) + "; home shows " + shown);
        return main;
    }

    @Test
    public void firstOpenAsksForLocationThenShowsHomeFromBackend() {
        SplashActivity splash = splash();
        View panel = splash.findViewById(R.id.request_permission_layout);
        // Advances 1.5 s of main-looper time, after which the permission panel's scale must be
        // exactly 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1f, panel.getScaleX(), 0f);

        splash.findViewById(R.id.accept_location_permission_button).performClick();
        // Robolectric records the permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS, which is how the tap is seen to ask the system.
        Intent ask = shadowOf(splash).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        // Robolectric answers no request by itself, so the permission is granted on the app and
        // the callback is called directly with request code 2 and a granted result, as the system
        // would deliver it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        splash.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Each seed is text that the backend's data supplies for the home screen, and texts
        // collects only visible views, so a hidden section would fail the check.
        List<String> shown = texts(home(AppHost.main(splash)).getWindow().getDecorView(), new ArrayList<>());
        for (String seed : new String[]{"咖啡", "麵食", "熱門商品", "手沖咖啡兌換券", "附近店家", "老巷麵館", "首頁"}) {
            assertTrue(seed + " not in " + shown, shown.contains(seed));
        }
        // The default true means a missing key would fail; only a stored false passes.
        assertEquals(false, AppUtils.getBoolean("pref_is_first_open", true, app));
    }

    @Test
    public void firstOpenDeniedLocationStillReachesHome() {
        SplashActivity splash = splash();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Denying must still reach the home tab with no permission granted.
        splash.findViewById(R.id.deny_location_permission_button).performClick();
        home(AppHost.main(splash));
    }

    @Test
    public void storedTokenLoadsTheMembersOwnData() throws Exception {
        // A valid token is stored as the app would save it, then the API layer is initialised
        // again so it picks the token up.
        AppUtils.putString("pref_token", host.signIn(AppHost.AMY), app);
        api.AlleyApi.init(app); // reads the stored token, as at the start of the app's process

        NewMainActivity main = home(host.launch());
        // Both the application-wide member and the main screen's copy must carry the name the
        // backend holds for this member.
        assertEquals("王小美", ((AlleyApplication) app).getMember().getName());
        assertEquals("王小美", main.getMemberInfo().getName());
    }

    @Test
    public void storedTokenTheBackendNoLongerKnowsSignsTheMemberOut() {
        // The backend does not recognise this token, so after launch the app must have removed it
        // from preferences and cleared the application's member.
        AppUtils.putString("pref_token", "expired-token", app);
        api.AlleyApi.init(app);

        home(host.launch());
        assertNull(AppUtils.getString("pref_token", null, app));
        assertNull(((AlleyApplication) app).getMember());
    }

    @Test
    public void backendDownShowsRetryDialogAndRetryReachesHome() throws Exception {
        // Not the first open, location allowed: no panel, the splash loads at once.
        host.backend.stop();
        AppUtils.putBoolean("pref_is_first_open", false, app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SplashActivity splash = splash();
        // The 15 s countdown starts once the failed calls come back from their threads.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }

        // If the loop ran out, dialog is null and isShowing throws NullPointerException, which
        // fails the test there.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Restarts the backend on the port parsed from host.base, the address the app already
        // uses, so the retry reaches it with no change to the app.
        host.backend.start(java.net.URI.create(host.base).getPort());
        dialog.findViewById(R.id.confirm_btn).performClick();
        home(AppHost.main(splash));
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped along with all its
     * children. Each non-empty TextView text is appended in layout order to the given list, which
     * is also returned.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /**
     * For each of the five bottom tabs, in order, takes the first child of the tab's layout as its
     * icon and records "tab id name=drawable resource name". getCreatedFromResId is Robolectric's
     * record of the resource that built the drawable. This needs each tab to be a ViewGroup whose
     * first child is an ImageView.
     */
    private static List<String> tabs(Activity main) {
        List<String> out = new ArrayList<>();
        for (int id : new int[]{R.id.order_button, R.id.follow_button, R.id.home_button, R.id.sale_button, R.id.member_button}) {
            ImageView icon = (ImageView) ((ViewGroup) main.findViewById(id)).getChildAt(0);
            out.add(main.getResources().getResourceEntryName(id) + "="
                    + main.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));
        }
        return out;
    }
}
