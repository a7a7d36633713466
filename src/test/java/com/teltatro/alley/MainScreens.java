package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.callback.HttpCallTest;
import app.callback.HttpCallTest.Capture;
import backend.AlleyBackend;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.teltatro.alley.data.AllItemResponse;
import com.teltatro.alley.data.MemberInfoResponse;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import api.AlleyApi;

/** The backend and the main screen as SplashActivity opens it, for the main-screen job tests. */
final class MainScreens {
    final AlleyBackend backend = new AlleyBackend();
    final String base;

    MainScreens() throws Exception {
        base = "http://127.0.0.1:" + backend.start(0) + "/";
        System.setProperty("alley.api.baseUrl", base);
        AlleyApi.init(RuntimeEnvironment.getApplication());
        // The manifest has no Facebook app id yet; NewMainActivity.onResume needs the SDK started.
        FacebookSdk.setApplicationId("0");
        FacebookSdk.setClientToken("0");
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
    }

    void stop() {
        backend.stop();
        System.clearProperty("alley.api.baseUrl");
    }

    String get(String path) throws Exception {
        try (InputStream in = new URL(base + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Signs the seeded member in by SMS code and puts the member into the application. */
    void signIn() throws Exception {
        String phone = "0912345678";
        AlleyApi api = AlleyApi.getInstance();
        Capture sent = new Capture();
        api.resendVerifyCode(phone, sent);
        sent.await();
        String code = JsonParser.parseString(get("test/outbox?phone=" + phone)).getAsJsonObject()
                .getAsJsonArray("items").get(0).getAsJsonObject().get("code").getAsString();
        Capture login = new Capture();
        api.submitVerifyCode(phone, "886", code, login);
        api.setToken(login.await().item().get("token").getAsString());
        Capture info = new Capture();
        api.getMemberInfo(info);
        ((AlleyApplication) RuntimeEnvironment.getApplication()).setMember(
                new Gson().fromJson(info.await().body, MemberInfoResponse.class).getItems().get(0));
    }

    /** NewMainActivity as SplashActivity starts it: the launching extras plus the loaded data. */
    static ActivityController<NewMainActivity> main(Bundle launchExtras) throws InterruptedException {
        Capture items = new Capture();
        AlleyApi.getInstance().getAllItems("", "", "", items);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewMainActivity.class);
        if (launchExtras != null) intent.putExtras(launchExtras);
        intent.putExtra("hot_key_list", new ArrayList<String>());
        intent.putExtra("member_info", ((AlleyApplication) RuntimeEnvironment.getApplication()).getMember());
        intent.putExtra("all_item", new Gson().fromJson(items.await().body, AllItemResponse.class).getItems());
        intent.putExtra("extra_is_already_reload", true);
        ActivityController<NewMainActivity> main = Robolectric.buildActivity(NewMainActivity.class, intent).setup();
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent next(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertStarted(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        HttpCallTest.idleUntil(done);
    }
}
