package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.callback.HttpCall;
import backend.AlleyBackend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * The replacement backend on a free loopback port that the app's AlleyApi is pointed at
 * (system property alley.api.baseUrl, set before AlleyApplication starts), and a main-looper
 * wait for answers that HttpCall delivers there.
 */
public final class BackendAndLooper {

    public final int port;
    private AlleyBackend backend;

    /** Picks the port and points the app at it; call before the application is created. */
    public BackendAndLooper() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("alley.api.baseUrl", "http://127.0.0.1:" + port + "/");
    }

    public BackendAndLooper start() throws IOException {
        backend = new AlleyBackend();
        backend.start(port);
        return this;
    }

    /** Also drops the app's pooled connections, which would reach the stopped server. */
    public void stop() {
        if (backend != null) backend.stop();
        backend = null;
        HttpCall.getSharedClientBuilder().build().connectionPool().evictAll();
    }

    /** Signs a member in by phone (SMS code read from the backend's outbox); returns the token. */
    public String signIn(String phone) throws IOException {
        call("POST", "auth/sms", "phone=" + phone);
        String code = item(call("GET", "test/outbox?phone=" + phone, null)).get("code").getAsString();
        return item(call("POST", "auth/login", "phone=" + phone + "&code=" + code)).get("token").getAsString();
    }

    private static JsonObject item(String envelope) {
        return JsonParser.parseString(envelope).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject();
    }

    private String call(String method, String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
        c.setRequestMethod(method);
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

    /** Idles the main looper until the condition holds, or fails after timeoutMs of real time. */
    public static void idleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting on the main looper");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
