package com.teltatro.alley;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import testutil.BackendAndLooper;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = testutil.PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class AppStartTest {
    private static BackendAndLooper backend;

    @BeforeClass
    public static void up() throws Exception {
        backend = new BackendAndLooper().start();
    }

    @AfterClass
    public static void down() {
        backend.stop();
    }

    @Test
    public void launcherReachesHome() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        SplashActivity splash = c.get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        splash.findViewById(R.id.accept_location_permission_button).performClick();
        System.out.println("PERM " + shadowOf(splash).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        splash.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        BackendAndLooper.idleUntil(() -> { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); return shadowOf(splash).peekNextStartedActivity() != null; }, 20000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("NEXT " + next);
        Activity main = Robolectric.buildActivity(NewMainActivity.class, next).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
