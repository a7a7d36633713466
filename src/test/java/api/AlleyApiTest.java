package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.callback.HttpCallTest.Capture;
import backend.AlleyBackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** AlleyApi through HttpRequest and HttpCall against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AlleyApiTest {

    private static final String PHONE = "0912345678";

    private AlleyBackend backend;
    private String base;
    private AlleyApi api;

    @Before
    public void start() throws Exception {
        backend = new AlleyBackend();
        base = "http://127.0.0.1:" + backend.start(0) + "/";
        System.setProperty("alley.api.baseUrl", base);
        AlleyApi.init(RuntimeEnvironment.getApplication());
        api = AlleyApi.getInstance();
    }

    @After
    public void stop() {
        backend.stop();
        System.clearProperty("alley.api.baseUrl");
    }

    /** A plain request straight to the backend, for its test outbox and hosted pay page. */
    private String direct(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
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

    private String signIn() throws Exception {
        Capture sent = new Capture();
        api.resendVerifyCode(PHONE, sent);
        assertEquals("200", sent.await().json().get("status").getAsString());
        String code = JsonParser.parseString(direct("GET", "test/outbox?phone=" + PHONE, null)).getAsJsonObject()
                .getAsJsonArray("items").get(0).getAsJsonObject().get("code").getAsString();

        Capture login = new Capture();
        api.submitVerifyCode(PHONE, "886", code, login);
        String token = login.await().item().get("token").getAsString();
        api.setToken(token);
        return token;
    }

    private JsonArray orders() throws Exception {
        Capture list = new Capture();
        api.getOrderList(list);
        return list.await().json().getAsJsonArray("items");
    }

    @Test
    public void loginBySmsCodeGivesATokenThatMemberInfoCarries() throws Exception {
        Capture before = new Capture();
        api.getMemberInfo(before);
        assertEquals("4022", before.await().json().get("status").getAsString());

        assertFalse(signIn().isEmpty());
        Capture info = new Capture();
        api.getMemberInfo(info);
        JsonObject member = info.await().item();
        assertEquals(PHONE, member.get("phone").getAsString());
        assertEquals("200", member.get("money").getAsString());
    }

    @Test
    public void aWrongSmsCodeCountsItsTries() throws Exception {
        Capture sent = new Capture();
        api.resendVerifyCode(PHONE, sent);
        sent.await();
        String[] expected = {"4080", "4123", "4121", "4120"};
        for (String status : expected) {
            Capture wrong = new Capture();
            api.submitVerifyCode(PHONE, "886", "xxxxx", wrong);
            assertEquals(status, wrong.await().json().get("status").getAsString());
        }
    }

    @Test
    public void anOrderCountsOnlyOnceThePayPageIsPaid() throws Exception {
        signIn();
        int before = orders().size();

        Capture placed = new Capture();
        api.addThirdPartyOrder(new HashMap<>(), "102", "12", "2", "440", "0", "", "2", new HashMap<>(), 49, placed);
        String payUrl = placed.await().item().get("hppUrl").getAsString();
        assertEquals(before, orders().size());

        String key = payUrl.substring(payUrl.indexOf("key=") + 4);
        String done = direct("POST", "pay/hosted", "key=" + key);
        assertTrue(done.contains("alleyPaymentCallback.onSuccess("));
        JsonArray after = orders();
        assertEquals(before + 1, after.size());
        JsonObject order = after.get(0).getAsJsonObject();
        assertEquals("102", order.get("productId").getAsString());
        assertEquals("2", order.get("availableQuantity").getAsString());

        Capture byStore = new Capture();
        api.getOrderListByStore(byStore);
        JsonObject group = byStore.await().item();
        assertEquals("2", group.get("storeId").getAsString());
        assertEquals(1, group.getAsJsonArray("orders").size());
    }
}
