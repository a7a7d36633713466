package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import backend.AlleyBackend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltatro.alley.data.MemberInfoResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import api.AlleyApi;
import util.AppUtils;

/**
 * The replacement backend for the job tests: members signed in by SMS code, orders paid on its
 * hosted page, and the app signed in as the seeded pref_token and member info would have it.
 */
final class JobBackend {
    static final String AMY = "0912345678";

    private final AlleyBackend backend = new AlleyBackend();
    private final String base;

    JobBackend() throws IOException {
        base = "http://127.0.0.1:" + backend.start(0) + "/";
        System.setProperty("alley.api.baseUrl", base);
    }

    void stop() {
        backend.stop();
        System.clearProperty("alley.api.baseUrl");
    }

    /** One request straight to the backend; GET sends the form as its query. */
    JsonObject call(String method, String path, String token, String form) throws IOException {
        return JsonParser.parseString(raw(method, path, token, form)).getAsJsonObject();
    }

    String raw(String method, String path, String token, String form) throws IOException {
        boolean get = method.equals("GET");
        HttpURLConnection c = (HttpURLConnection) new URL(base + path + (get ? "?" + form : "")).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-ALLEY-TOKEN", token == null ? "" : token);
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

    JsonObject item(String method, String path, String token, String form) throws IOException {
        JsonObject answer = call(method, path, token, form);
        assertEquals(answer.toString(), "200", answer.get("status").getAsString());
        return answer.getAsJsonArray("items").get(0).getAsJsonObject();
    }

    String signIn(String phone) throws IOException {
        call("POST", "auth/sms", null, "phone=" + phone);
        String code = call("GET", "test/outbox", null, "phone=" + phone).getAsJsonArray("items").get(0).getAsJsonObject().get("code").getAsString();
        return item("POST", "auth/login", null, "phone=" + phone + "&code=" + code).get("token").getAsString();
    }

    /** Signs the app in: the token in pref_token, the client re-read, the member info held. */
    String signInApp(String phone) throws IOException {
        String token = signIn(phone);
        Context app = RuntimeEnvironment.getApplication();
        AppUtils.putString("pref_token", token, app);
        AlleyApi.init(app);
        // The main screen reports app starts to Facebook, whose id the manifest does not give yet.
        com.facebook.FacebookSdk.setApplicationId("0");
        com.facebook.FacebookSdk.setClientToken("0");
        com.facebook.FacebookSdk.sdkInitialize(app);
        // Nor does it start WorkManager, which a redeem uses to cancel the order's reminders.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().setExecutor(Runnable::run).build());
        String info = call("GET", "member/info", token, "").toString();
        ((AlleyApplication) app).setMember(new json.JsonParser().fromJson(info, MemberInfoResponse.class).getItems().get(0));
        return token;
    }

    /** Buys quantity units of a product on the hosted pay page; returns the paid order. */
    JsonObject buy(String token, String productId, int quantity) throws IOException {
        JsonObject p = item("GET", "products/detail", token, "productId=" + productId);
        String url = item("POST", "orders/third-party", token, "productId=" + productId + "&profitId=" + p.get("profitId").getAsString()
                + "&quantity=" + quantity + "&payPrice=" + quantity * p.get("salePrice").getAsInt() + "&payType=49").get("hppUrl").getAsString();
        raw("POST", "pay/hosted", null, "key=" + url.substring(url.indexOf("key=") + 4));
        return call("GET", "orders", token, "").getAsJsonArray("items").get(0).getAsJsonObject();
    }

    /** Buys one unit of a store's prepay scheme on the hosted pay page; returns its prepay order id. */
    String buyPrepay(String token, String prepayId) throws IOException {
        JsonObject scheme = item("GET", "prepay/detail", token, "prepayId=" + prepayId);
        String url = item("POST", "prepay/orders", token, "prepayId=" + prepayId + "&quantity=1&payPrice="
                + scheme.get("salePrice").getAsInt()).get("hppUrl").getAsString();
        String page = raw("POST", "pay/hosted", null, "key=" + url.substring(url.indexOf("key=") + 4));
        return page.replaceAll("(?s).*onSuccessWithPrepay\\('([^']*)'.*", "$1");
    }

    /** The last activity the given one started, or null. */
    static Intent lastStarted(Activity activity) {
        Intent last = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
