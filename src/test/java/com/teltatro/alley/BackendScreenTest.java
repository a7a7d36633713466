package com.teltatro.alley;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import api.AlleyApi;
import app.callback.HttpCallTest.Capture;
import backend.AlleyBackend;
import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.teltatro.alley.data.DataProvider;
import com.teltatro.alley.data.MemberInfo;
import com.teltatro.alley.data.MemberInfoResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Screens against the replacement backend: its start and stop, and waiting for its answers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public abstract class BackendScreenTest {

    protected AlleyBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new AlleyBackend();
        System.setProperty("alley.api.baseUrl", "http://127.0.0.1:" + backend.start(0) + "/");
        AlleyApi.init(RuntimeEnvironment.getApplication());
        // Android starts the manifest's provider, which creates the local tables, before the app.
        Robolectric.setupContentProvider(DataProvider.class, "com.teltatro.alley.dataprovider");
        // The app's start does not start the Facebook SDK yet (issue 11 adds it); its events need it.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.setApplicationId("1");
            FacebookSdk.setClientToken("test");
            FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        }
    }

    @After
    public void stopBackend() {
        backend.stop();
        System.clearProperty("alley.api.baseUrl");
    }

    /** Runs the main looper, where answers arrive, until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The text of each shown row's view with that id, in order. */
    static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null) {
                out.add(text.getText().toString());
            }
        }
        return out;
    }

    /** Signs in by SMS code as the log-in screen does, and keeps the member (returned) as it does. */
    MemberInfo signIn(boolean keepMember) throws Exception {
        String phone = "0912345678";
        AlleyApi api = AlleyApi.getInstance();
        api.resendVerifyCode(phone, new Capture());
        await(() -> backendOutbox(phone) != null);
        Capture login = new Capture();
        api.submitVerifyCode(phone, "886", backendOutbox(phone), login);
        api.setToken(login.await().item().get("token").getAsString());
        if (!keepMember) {
            return null;
        }
        Capture member = new Capture();
        api.getMemberInfo(member);
        MemberInfo info = new Gson().fromJson(member.await().body, MemberInfoResponse.class).getItems().get(0);
        ((AlleyApplication) RuntimeEnvironment.getApplication()).setMember(info);
        return info;
    }

    private static String backendOutbox(String phone) {
        try (var in = new URL(System.getProperty("alley.api.baseUrl") + "test/outbox?phone=" + phone).openStream()) {
            var items = JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject().getAsJsonArray("items");
            return items.size() == 0 ? null : items.get(0).getAsJsonObject().get("code").getAsString();
        } catch (Exception e) {
            return null;
        }
    }
}
