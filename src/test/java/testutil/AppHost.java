package testutil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import api.AlleyApi;
import app.callback.HttpCall;
import backend.AlleyBackend;

import com.facebook.FacebookSdk;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltatro.alley.AlleyApplication;
import com.teltatro.alley.NewMainActivity;
import com.teltatro.alley.SplashActivity;
import com.teltatro.alley.data.DataProvider;
import com.teltatro.alley.data.MemberInfoResponse;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import util.AppUtils;

/**
 * The job tests' host, a JUnit rule: the replacement backend on a free port with the app pointed at it, the app
 * started from its launcher, the seeded member signed in as the app keeps it, and main-looper waits.
 */
public final class AppHost extends ExternalResource {
    public static final String AMY = "0912345678";

    public final AlleyBackend backend = new AlleyBackend();
    public String base;
    public Application app;

    /** Made in a test class's {@code @Rule} field; starts before each test and stops after it. */
    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        base = "http://127.0.0.1:" + backend.start(0) + "/";
        System.setProperty("alley.api.baseUrl", base);
        AlleyApi.init(app);
        // What the device starts from the merged manifests before the app: the local tables' provider
        // and WorkManager's start-up provider (here with its work run at once).
        Robolectric.setupContentProvider(DataProvider.class, "com.teltatro.alley.dataprovider");
        // (a new one each test: the last test's instance would hold its order alarms)
        WorkManagerImpl.setDelegate(null);
        java.lang.reflect.Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        WorkManager.initialize(app, new Configuration.Builder().setExecutor(Runnable::run).build());
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.setApplicationId("0");
            FacebookSdk.setClientToken("0");
            FacebookSdk.sdkInitialize(app);
        }
        // the tap guard's static state outlives a test, while the clock restarts with each one
        java.lang.reflect.Field last = util.ClickGuard.class.getDeclaredField("lastTapTime");
        last.setAccessible(true);
        last.setLong(null, Long.MIN_VALUE / 2);
    }

    /** Also drops the app's pooled connections, which would reach the stopped server. */
    @Override
    protected void after() {
        backend.stop();
        System.clearProperty("alley.api.baseUrl");
        HttpCall.getSharedClientBuilder().build().connectionPool().evictAll();
    }

    /** One request straight to the backend (token may be null); GET sends the form as its query. */
    public String http(String method, String path, String token, String form) throws IOException {
        boolean get = method.equals("GET");
        HttpURLConnection c = (HttpURLConnection) new URL(base + path + (get && form != null ? "?" + form : "")).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("X-ALLEY-TOKEN", token);
        if (!get) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public JsonObject call(String method, String path, String token, String form) throws IOException {
        return JsonParser.parseString(http(method, path, token, form)).getAsJsonObject();
    }

    /** The first item of a successful answer. */
    public JsonObject item(String method, String path, String token, String form) throws IOException {
        JsonObject answer = call(method, path, token, form);
        assertEquals(answer.toString(), "200", answer.get("status").getAsString());
        return answer.getAsJsonArray("items").get(0).getAsJsonObject();
    }

    /** The newest SMS code (or temporary password) in the backend's outbox to a phone, or null. */
    public String lastCode(String phone) throws IOException {
        JsonArray items = call("GET", "test/outbox", null, "phone=" + phone).getAsJsonArray("items");
        return items.size() == 0 ? null : items.get(0).getAsJsonObject().get("code").getAsString();
    }

    /** Signs a phone in at the backend by SMS code; returns the token. */
    public String signIn(String phone) throws IOException {
        call("POST", "auth/sms", null, "phone=" + phone);
        return item("POST", "auth/login", null, "phone=" + phone + "&countryCode=886&code=" + lastCode(phone)).get("token").getAsString();
    }

    /** Signs the app in as at the start of its process: the token in pref_token, the client re-read, the member held. */
    public String signInApp(String phone) throws IOException {
        String token = signIn(phone);
        AppUtils.putString("pref_token", token, app);
        AlleyApi.init(app);
        ((AlleyApplication) app).setMember(new json.JsonParser().fromJson(
                http("GET", "member/info", token, null), MemberInfoResponse.class).getItems().get(0));
        return token;
    }

    /** Buys quantity units of a product on the hosted pay page; returns the member's newest order. */
    public JsonObject buy(String token, String productId, int quantity) throws IOException {
        return buy(token, productId, quantity, 0, "");
    }

    /** As buy(), useMoney of it paid in rebate money and the invoice of that type. */
    public JsonObject buy(String token, String productId, int quantity, int useMoney, String invoiceType) throws IOException {
        JsonObject p = item("GET", "products/detail", token, "productId=" + productId);
        String url = item("POST", "orders/third-party", token, "productId=" + productId + "&profitId=" + p.get("profitId").getAsString()
                + "&quantity=" + quantity + "&payPrice=" + (quantity * p.get("salePrice").getAsInt() - useMoney) + "&useMoney=" + useMoney
                + "&invoiceType=" + invoiceType + "&payType=49").get("hppUrl").getAsString();
        http("POST", "pay/hosted", null, "key=" + url.substring(url.indexOf("key=") + 4));
        return call("GET", "orders", token, null).getAsJsonArray("items").get(0).getAsJsonObject();
    }

    /** Buys one unit of a store's prepay scheme on the hosted pay page; returns its prepay order id. */
    public String buyPrepay(String token, String prepayId) throws IOException {
        JsonObject scheme = item("GET", "prepay/detail", token, "prepayId=" + prepayId);
        String url = item("POST", "prepay/orders", token, "prepayId=" + prepayId + "&quantity=1&payPrice="
                + scheme.get("salePrice").getAsInt()).get("hppUrl").getAsString();
        String page = http("POST", "pay/hosted", null, "key=" + url.substring(url.indexOf("key=") + 4));
        return page.replaceAll("(?s).*onSuccessWithPrepay\\('([^']*)'.*", "$1");
    }

    /**
     * Starts the app from its launcher intent, past the first-open location question (allowed), and
     * the main screen with the intent the splash starts it with once its data is loaded.
     */
    public ActivityController<NewMainActivity> launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** As launch(), from another intent that starts the splash (a link's or a notification's). */
    public ActivityController<NewMainActivity> launch(Intent launcher) {
        AppUtils.putBoolean("pref_is_first_open", false, app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return main(Robolectric.buildActivity(SplashActivity.class, launcher).setup().get());
    }

    /** Waits for the splash to finish, and starts the main screen with the intent the splash started it with. */
    public static ActivityController<NewMainActivity> main(SplashActivity splash) {
        idleUntil(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(NewMainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<NewMainActivity> main = Robolectric.buildActivity(NewMainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    /** Runs the main looper, its clock going on with the real one, until the condition holds (20 s at most). */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting on the main looper");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits, not running the main looper, until something is due on it, as a server's answer posts there (20 s at most). */
    public static void awaitPosted() {
        long end = System.currentTimeMillis() + 20_000;
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("nothing was posted to the main looper");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A user's tap, a while after the last one: the app-wide tap guard blocks taps under a second apart. */
    public static void tap(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        v.performClick();
    }

    /** Waits for an alert other than the loading one, and forgets it for the next wait. */
    public static AlertDialog awaitDialog() {
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return dialog;
    }

    /** The last activity the given one started, or null. */
    public static Intent lastStarted(Activity activity) {
        Intent last = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    /** Waits for the given activity to start another; the last it started. */
    public static Intent next(Activity from) {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return lastStarted(from);
    }

    /** The last activity the given one started, which must be that screen. */
    public static Intent started(Activity from, Class<? extends Activity> screen) {
        Intent next = lastStarted(from);
        assertEquals(screen.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of each shown row's view with that id, in order. */
    public static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null) out.add(text.getText().toString());
        }
        return out;
    }
}
