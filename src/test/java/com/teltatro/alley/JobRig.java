package com.teltatro.alley;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.teltatro.alley.data.MemberInfoResponse;

import api.AlleyApi;
import backend.AlleyBackend;
import util.AppUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * A job test's backend, the seeded member signed in as the app keeps it (pref_token, and the member
 * that the splash screen hands to the application), and main-looper waits.
 */
final class JobRig {
    final AlleyBackend backend = new AlleyBackend();
    final String base;

    JobRig(Context app) throws Exception {
        // the manifest's Facebook meta-data (left to the start-up work) would initialize the SDK
        com.facebook.FacebookSdk.setApplicationId("0");
        com.facebook.FacebookSdk.setClientToken("0");
        com.facebook.FacebookSdk.sdkInitialize(app);
        // the tap guard's static state outlives a test, while the clock restarts with each one
        java.lang.reflect.Field last = util.ClickGuard.class.getDeclaredField("lastTapTime");
        last.setAccessible(true);
        last.setLong(null, Long.MIN_VALUE / 2);
        base = "http://127.0.0.1:" + backend.start(0) + "/";
        System.setProperty("alley.api.baseUrl", base);
        http("POST", "auth/sms", "phone=0912345678");
        String code = JsonParser.parseString(http("GET", "test/outbox?phone=0912345678", null)).getAsJsonObject()
                .getAsJsonArray("items").get(0).getAsJsonObject().get("code").getAsString();
        JsonObject login = JsonParser.parseString(http("POST", "auth/login", "phone=0912345678&countryCode=886&code=" + code))
                .getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject();
        AppUtils.putString("pref_token", login.get("token").getAsString(), app);
        AlleyApi.init(app);
        ((AlleyApplication) app).setMember(new Gson().fromJson(http("GET", "member/info", null), MemberInfoResponse.class).getItems().get(0));
    }

    /** A plain request to the backend, as the member when the path carries no token. */
    String http(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        if (AlleyApi.getInstance() != null && AlleyApi.getInstance().getToken() != null) {
            c.setRequestProperty("X-ALLEY-TOKEN", AlleyApi.getInstance().getToken());
        }
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A user's tap, a while after the last one: the app-wide tap guard blocks taps under a second apart. */
    static void tap(android.view.View v) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        v.performClick();
    }

    void stop() {
        backend.stop();
        System.clearProperty("alley.api.baseUrl");
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
