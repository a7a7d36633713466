package com.teltatro.alley;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import api.AlleyApi;
import backend.AlleyBackend;

import com.facebook.FacebookSdk;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the replacement backend and points the app's AlleyApi at it, as its own init does. */
abstract class BackendJobTest {

    protected AlleyBackend backend;
    protected String base;

    @Before
    public void startBackend() throws Exception {
        backend = new AlleyBackend();
        base = "http://127.0.0.1:" + backend.start(0) + "/";
        System.setProperty("alley.api.baseUrl", base);
        AlleyApi.init(RuntimeEnvironment.getApplication());
        // The manifest has no Facebook app id yet, so nothing starts the served SDK.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.setApplicationId("0");
            FacebookSdk.setClientToken("0");
            FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        }
    }

    @After
    public void stopBackend() {
        backend.stop();
        System.clearProperty("alley.api.baseUrl");
    }

    /** Runs the main looper, its clock going as the real one, until the condition holds (10 s at most). */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Waits for an alert other than the loading one, and forgets it for the next wait. */
    protected static AlertDialog awaitDialog() throws InterruptedException {
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return dialog;
    }

    /** Signs a phone in at the backend, as the log-in screens do, and gives AlleyApi the token. */
    protected String signIn(String phone) throws IOException {
        call("auth/sms", "phone=" + phone);
        String token = item(call("auth/login", "phone=" + phone + "&code=" + lastCode(phone))).get("token").getAsString();
        AlleyApi.getInstance().setToken(token);
        return token;
    }

    protected static JsonObject item(String answer) {
        return JsonParser.parseString(answer).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject();
    }

    /** A request straight to the backend: GET without a form, else POST. */
    protected String call(String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The newest message of the backend's outbox to a phone, or null. */
    protected String lastCode(String phone) {
        try {
            JsonArray items = JsonParser.parseString(call("test/outbox?phone=" + phone, null)).getAsJsonObject().getAsJsonArray("items");
            return items.size() == 0 ? null : items.get(0).getAsJsonObject().get("code").getAsString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
