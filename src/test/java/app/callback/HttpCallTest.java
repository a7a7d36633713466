package app.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.AlleyBackend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/** HttpCall and ResponseHandler against the replacement backend, delivered on the main looper. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpCallTest {

    /** Records what a request delivers; await() runs the main looper until it arrives. */
    public static class Capture extends ResponseHandler {
        public String body, errorCode, errorMessage;
        private boolean done;

        @Override
        public void onSuccess2(String response) {
            body = response;
            done = true;
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            done = true;
        }

        public Capture await() throws InterruptedException {
            idleUntil(() -> done);
            return this;
        }

        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }

        public JsonObject item() {
            return json().getAsJsonArray("items").get(0).getAsJsonObject();
        }
    }

    /** Runs the main looper, where HttpCall delivers, until the condition holds (10 s at most). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("no answer");
        }
    }

    private AlleyBackend backend;
    private String base;

    @Before
    public void startBackend() throws Exception {
        backend = new AlleyBackend();
        base = "http://127.0.0.1:" + backend.start(0) + "/";
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void bodyReachesTheMethodEachHandlerOverrides() throws Exception {
        final String[] got = new String[2];
        new HttpRequest(base + "app/version", new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                got[0] = response;
            }
        }).get();
        new HttpRequest(base + "app/version", new ResponseHandler() {
            @Override
            public void onResponse(String response) {
                got[1] = response;
            }
        }).get();
        Capture direct = new Capture();
        new HttpRequest(base + "app/version", direct).get();

        direct.await();
        idleUntil(() -> got[0] != null && got[1] != null);
        assertEquals("100", direct.item().get("var_android").getAsString());
        assertEquals(direct.body, got[0]);
        assertEquals(direct.body, got[1]);
    }

    @Test
    public void postSendsItsFieldsAsAForm() throws Exception {
        Capture sent = new Capture();
        HttpRequest sms = new HttpRequest(base + "auth/sms", sent);
        sms.addParam("phone", "0955666777");
        sms.post();
        assertEquals("200", sent.await().json().get("status").getAsString());

        Capture outbox = new Capture();
        HttpRequest read = new HttpRequest(base + "test/outbox", outbox);
        read.addQueryParam("phone", "0955666777");
        read.get();
        assertEquals(5, outbox.await().item().get("code").getAsString().length());
    }

    @Test
    public void anApplicationErrorArrivesAsABody() throws Exception {
        Capture info = new Capture();
        HttpRequest request = new HttpRequest(base + "member/info", info);
        request.addHeader("X-ALLEY-TOKEN", "no-such-session");
        request.get();

        assertEquals("4022", info.await().json().get("status").getAsString());
        assertNull(info.errorCode);
    }

    @Test
    public void aNon2xxStatusReachesOnErrorWithItsCodeAndNoBody() throws Exception {
        Capture missing = new Capture();
        new HttpRequest(base + "no/such/path", missing).get();

        missing.await();
        assertEquals("404", missing.errorCode);
        assertEquals("", missing.errorMessage);
        assertNull(missing.body);
    }

    @Test
    public void aRefusedConnectionReachesOnErrorWithTheFixedMessage() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Capture refused = new Capture();
        new HttpRequest("http://127.0.0.1:" + closedPort + "/app/version", refused).get();

        refused.await();
        assertEquals("", refused.errorCode);
        assertEquals("伺服器異常，或網路無回應，請稍後再試", refused.errorMessage);
    }
}
