package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The replacement backend: a stand-in for the app's server, for tests and manual runs on this
 * machine. It is a small HTTP server on the loopback (the JDK's HttpServer, JSON with Gson) that
 * starts from seed.json beside this file and holds, in memory, members, sessions and SMS codes,
 * stores, products, home sections, hot tags and keys, orders, redeem records, coupons, campaigns
 * and serials, favorites, the wallet's cards and pay-password state, in-store discounts, prepay
 * schemes and balances, money records, invoices, help questions, contact messages and version
 * info. Every answer is computed from what it holds and what requests change.
 *
 * Paths are the ones api.AlleyApi sends (GET with query parameters, POST with form fields, ids as
 * parameters). Every application answer is HTTP 200 with the envelope {status, message, items,
 * total}, status a digit string: 200 done, 4022 not signed in, 4080/4123/4121 a wrong SMS code the
 * first/second/third time, 4120 an expired code, 4075 a buy limit reached, 4087 stale prices,
 * 4106 an in-store order sent twice, 4010 the wrong store for a redeem, 4005/4114 order problems,
 * other 4xxx with a message. An unknown path is HTTP 404. SMS codes and temporary passwords go to
 * an outbox: GET /test/outbox?phone= (or ?to= an email); the reports the app sends are read back
 * by GET /test/stats?path= (e.g. stats/city). Orders are paid by a verified saved card, by a card
 * typed at checkout, or by the pay button of the hosted page /pay/hosted (also the 3-D Secure page
 * of typed cards whose number starts with config secureCardPrefix), which then calls the app's
 * alleyPaymentCallback. A card charged at once (a saved or typed card at checkout, a store paid with
 * AlleyPay) stands in for a billing service: it answers unpaid, 4111, until a test calls
 * letChargesThrough(); orders paid wholly by rebate money or points charge no card.
 */
public final class AlleyBackend {

    public static final int DEFAULT_PORT = 18080;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final List<String> USABLE = List.of("1", "14", "20");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Function<Req, Object>> routes = new HashMap<>();
    private final JsonObject db;
    private HttpServer server;
    private boolean chargesThrough;

    /** An application error: HTTP 200 with this status and message. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** An answer sent as it is (a page, or the directions JSON) instead of the envelope. */
    record Raw(String type, String body) {
    }

    public AlleyBackend() {
        try (Reader in = new InputStreamReader(AlleyBackend.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            db = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        memberRoutes();
        payRoutes();
        storeAndProductRoutes();
        orderRoutes();
        couponPrepayAndFavoriteRoutes();
        miscRoutes();
    }

    /** Starts the backend alone: port from the first argument, else 18080. */
    public static void main(String[] args) throws IOException {
        int port = new AlleyBackend().start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Alley backend on http://127.0.0.1:" + port + "/ (outbox: /test/outbox?phone=)");
    }

    /** Listens on the loopback; port 0 picks a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Lets card charges through from now on: until a test calls this, every charge answers unpaid. */
    public void letChargesThrough() {
        chargesThrough = true;
    }

    /** A card charged at once, as the billing service answers it. */
    private void charge() {
        if (!chargesThrough) {
            throw new Fail(4111, "信用卡授權未通過，請改用其他付款方式");
        }
    }

    // ---- HTTP

    private final class Req {
        final Map<String, String> p = new HashMap<>();
        final HttpExchange ex;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            parse(ex.getRequestURI().getRawQuery());
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }

        private void parse(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        String p(String key) {
            return p.getOrDefault(key, "").trim();
        }

        int n(String key) {
            return num(p(key));
        }

        String base() {
            return "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        }

        JsonObject memberOrNull() {
            String token = p("token").isEmpty() ? Objects.toString(ex.getRequestHeaders().getFirst("X-ALLEY-TOKEN"), "") : p("token");
            JsonElement id = child(db, "sessions").get(token);
            return id == null ? null : find("members", "memberId", id.getAsString());
        }

        JsonObject member() {
            JsonObject m = memberOrNull();
            if (m == null) {
                throw new Fail(4022, "登入資訊已失效，請重新登入");
            }
            return m;
        }
    }

    /** Keeps the push registration the app sends with its requests for the signed-in member: one row per player id. */
    private void registerPush(Req r) {
        String player = Objects.toString(r.ex.getRequestHeaders().getFirst("X-ALLEY-PLAYER-ID"), "");
        String pushToken = r.ex.getRequestHeaders().getFirst("X-ALLEY-PUSH-TOKEN");
        JsonObject m = player.isEmpty() ? null : r.memberOrNull();
        if (m != null) {
            JsonObject device = find("pushDevices", "playerId", player);
            if (device == null) {
                device = insert("pushDevices", obj("playerId", player));
            }
            set(device, "memberId", s(m, "memberId"));
            if (pushToken != null) {
                set(device, "pushToken", pushToken);
            }
        }
    }

    private void on(String route, Function<Req, Object> answer) {
        routes.put(route, answer);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        Function<Req, Object> route = routes.get(ex.getRequestMethod() + " " + path);
        int code = 200;
        String type = "application/json; charset=utf-8";
        String body = "";
        if (route == null) {
            code = 404;
        } else {
            try {
                Req req = new Req(ex);
                Object out;
                synchronized (this) {
                    registerPush(req);
                    out = route.apply(req);
                }
                if (out instanceof Raw raw) {
                    type = raw.type();
                    body = raw.body();
                } else {
                    body = gson.toJson(envelope(out));
                }
            } catch (Fail f) {
                body = gson.toJson(obj("status", String.valueOf(f.status), "message", f.getMessage(), "items", new JsonArray(), "total", "0"));
            } catch (RuntimeException e) {
                e.printStackTrace();
                code = 500;
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    /** An object with "items" is a whole envelope; another object is the one item; a list its items. */
    private JsonObject envelope(Object out) {
        JsonObject env;
        if (out instanceof JsonObject o && o.has("items")) {
            env = o;
        } else if (out instanceof JsonArray a) {
            env = obj("items", a);
        } else if (out instanceof Collection<?> c) {
            env = obj("items", array(c));
        } else {
            JsonArray items = new JsonArray();
            if (out != null) {
                items.add((JsonElement) out);
            }
            env = obj("items", items);
        }
        if (!env.has("status")) {
            env.addProperty("status", "200");
        }
        if (!env.has("message")) {
            env.addProperty("message", "成功");
        }
        if (!env.has("total")) {
            env.addProperty("total", String.valueOf(env.getAsJsonArray("items").size()));
        }
        return env;
    }

    /** The offset/limit page of a list, with the list's size as total. */
    private static JsonObject page(List<JsonObject> all, Req r) {
        int from = Math.min(Math.max(0, r.n("offset")), all.size());
        int to = r.n("limit") > 0 ? Math.min(all.size(), from + r.n("limit")) : all.size();
        return obj("items", array(all.subList(from, to)), "total", String.valueOf(all.size()));
    }

    /** The app's sort names that differ from the field they sort by. */
    private static final Map<String, String> SORT_FIELDS = Map.of("price", "salePrice", "discount", "discountPercent", "remain", "remainQuantity");

    /** Sorts by the field named in "sort" (numbers as numbers), descending when order is "desc". */
    private static List<JsonObject> sorted(List<JsonObject> list, Req r) {
        String field = SORT_FIELDS.getOrDefault(r.p("sort"), r.p("sort"));
        if (!field.isEmpty()) {
            Comparator<JsonObject> by = (a, b) -> {
                String x = s(a, field), y = s(b, field);
                try {
                    return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
                } catch (NumberFormatException e) {
                    return x.compareTo(y);
                }
            };
            list.sort("desc".equalsIgnoreCase(r.p("order")) ? by.reversed() : by);
        }
        return list;
    }

    // ---- data helpers

    private static JsonObject child(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonObject()) {
            o.add(key, new JsonObject());
        }
        return o.getAsJsonObject(key);
    }

    /** A table of the data; tests read what requests left in it. */
    public JsonArray table(String name) {
        if (!db.has(name)) {
            db.add(name, new JsonArray());
        }
        return db.getAsJsonArray(name);
    }

    private Stream<JsonObject> rows(String name) {
        return StreamSupport.stream(table(name).spliterator(), false).map(JsonElement::getAsJsonObject);
    }

    private Stream<JsonObject> mine(String name, JsonObject m) {
        return rows(name).filter(o -> s(o, "memberId").equals(s(m, "memberId")));
    }

    private JsonObject find(String name, String key, String value) {
        return rows(name).filter(o -> s(o, key).equals(value)).findFirst().orElse(null);
    }

    private JsonObject need(String name, String key, String value, String what) {
        JsonObject o = value.isEmpty() ? null : find(name, key, value);
        if (o == null) {
            throw new Fail(4004, "查無" + what);
        }
        return o;
    }

    private JsonObject insert(String name, JsonObject row) {
        table(name).add(row);
        return row;
    }

    private void delete(String name, Predicate<JsonObject> which) {
        JsonArray t = table(name);
        for (int i = t.size() - 1; i >= 0; i--) {
            if (which.test(t.get(i).getAsJsonObject())) {
                t.remove(i);
            }
        }
    }

    private String nextId(String name) {
        JsonObject seq = child(db, "seq");
        int next = seq.has(name) ? seq.get(name).getAsInt() + 1 : 1000;
        seq.addProperty(name, next);
        return String.valueOf(next);
    }

    private int config(String key) {
        return n(child(db, "config"), key);
    }

    private JsonObject withDefaults(String kind, JsonObject row) {
        return merge(child(child(db, "defaults"), kind), row);
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int num(String v) {
        try {
            return (int) Math.round(Double.parseDouble(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static int n(JsonObject o, String key) {
        return num(s(o, key));
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o != null && o.has(key) && o.get(key).isJsonArray()) {
            o.getAsJsonArray(key).forEach(e -> out.add(e.getAsString()));
        }
        return out;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            set(o, (String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static JsonObject set(JsonObject o, String key, Object v) {
        if (v instanceof JsonElement e) {
            o.add(key, e);
        } else if (v instanceof Number x) {
            o.addProperty(key, x);
        } else if (v instanceof Collection<?> c) {
            o.add(key, array(c));
        } else {
            o.addProperty(key, v == null ? "" : v.toString());
        }
        return o;
    }

    static JsonArray array(Collection<?> items) {
        JsonArray a = new JsonArray();
        for (Object i : items) {
            a.add(i instanceof JsonElement e ? e : new JsonPrimitive(String.valueOf(i)));
        }
        return a;
    }

    static JsonObject merge(JsonObject... parts) {
        JsonObject o = new JsonObject();
        for (JsonObject part : parts) {
            if (part != null) {
                part.entrySet().forEach(e -> o.add(e.getKey(), e.getValue().deepCopy()));
            }
        }
        return o;
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    static String today(int plusDays) {
        return LocalDate.now().plusDays(plusDays).format(DAY);
    }

    private String randomCode(int length, String alphabet) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    private static Raw page(String title, String body) {
        return new Raw("text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>");
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    // ---- members, sessions, SMS codes and the outbox

    private String session(JsonObject m) {
        String token = randomCode(32, "abcdef0123456789");
        child(db, "sessions").addProperty(token, s(m, "memberId"));
        return token;
    }

    private void send(String to, String text, String code) {
        insert("outbox", obj("to", to, "text", text, "code", code, "time", now()));
    }

    private void sendCode(String purpose, String phone) {
        if (phone.isEmpty()) {
            throw new Fail(4001, "請輸入手機號碼");
        }
        String code = randomCode(5, "0123456789");
        child(db, "codes").add(purpose + ":" + phone, obj("code", code, "tries", 0, "expires", System.currentTimeMillis() / 1000 + 600));
        send(phone, "您的巷弄驗證碼為 " + code + "，10 分鐘內有效。", code);
    }

    /** A wrong code is 4080, 4123, then 4121 and the code is void; a void or old one is 4120. */
    private void checkCode(String purpose, String phone, String code) {
        JsonObject codes = child(db, "codes");
        JsonObject c = codes.getAsJsonObject(purpose + ":" + phone);
        if (c == null || n(c, "expires") < System.currentTimeMillis() / 1000) {
            codes.remove(purpose + ":" + phone);
            throw new Fail(4120, "驗證碼已過期，請重新取得");
        }
        if (!s(c, "code").equalsIgnoreCase(code)) {
            int tries = n(c, "tries") + 1;
            c.addProperty("tries", tries);
            if (tries >= 3) {
                codes.remove(purpose + ":" + phone);
            }
            throw new Fail(tries == 1 ? 4080 : tries == 2 ? 4123 : 4121, "驗證碼錯誤");
        }
        codes.remove(purpose + ":" + phone);
    }

    private JsonObject newMember(Object... kv) {
        JsonObject m = insert("members", withDefaults("member", obj(kv)));
        String id = nextId("member");
        set(m, "memberId", id);
        set(m, "inviteCode", "AL" + id);
        set(m, "qrToken", "QR-" + randomCode(12, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"));
        set(m, "hmgvv", randomCode(8, "abcdefghijklmnopqrstuvwxyz0123456789"));
        return m;
    }

    /** Signs in the member found by key, made anew when none has it. */
    private JsonObject signIn(String key, String value, Object... more) {
        JsonObject m = find("members", key, value);
        boolean isNew = m == null;
        if (isNew) {
            m = newMember(more);
            set(m, key, value);
        }
        return obj("token", session(m), "memberType", isNew ? "register" : "login", "memberId", s(m, "memberId"));
    }

    private int money(JsonObject m) {
        return mine("moneyRecords", m).filter(r -> s(r, "expireTime").compareTo(now()) > 0)
                .mapToInt(r -> n(r, "money") - used(r)).sum();
    }

    private static int used(JsonObject record) {
        return StreamSupport.stream(record.getAsJsonArray("uses").spliterator(), false)
                .mapToInt(u -> n(u.getAsJsonObject(), "useMoney")).sum();
    }

    /** A money record: reason one of the app's codes (reward, campaign, rebate, compensation, expired), text what it shows. */
    private void addMoney(JsonObject m, int amount, String reason, String text) {
        if (amount > 0) {
            insert("moneyRecords", obj("moneyRecordId", nextId("money"), "memberId", s(m, "memberId"), "createTime", now(),
                    "money", amount, "reason", reason, "firstDescription", text, "expireTime", LocalDateTime.now().plusYears(1).format(TIME), "uses", new JsonArray()));
        }
    }

    /** Spends rebate money from the records that expire first. */
    private void spendMoney(JsonObject m, int amount, JsonObject order) {
        List<JsonObject> records = mine("moneyRecords", m).filter(r -> s(r, "expireTime").compareTo(now()) > 0)
                .sorted(Comparator.comparing(r -> s(r, "expireTime"))).collect(Collectors.toList());
        for (JsonObject r : records) {
            int take = Math.min(amount, n(r, "money") - used(r));
            if (take > 0) {
                r.getAsJsonArray("uses").add(obj("createTime", now(), "productName", s(order, "productName"),
                        "storeName", s(order, "storeName"), "quantity", s(order, "quantity"), "useMoney", take));
                amount -= take;
            }
        }
    }

    private JsonObject balances(JsonObject m) {
        return obj("money", money(m), "point", n(m, "point"), "coupon", usableCoupons(m, null).size(), "isVip", s(withDefaults("member", m), "isVip"));
    }

    private JsonObject memberInfo(JsonObject m) {
        JsonObject o = merge(withDefaults("member", m), balances(m));
        o.remove("pay");
        long openOrders = mine("orders", m).filter(x -> USABLE.contains(s(x, "orderStatus"))).count();
        JsonObject none = obj("alert", "0", "tips", "");
        o.add("alerts", obj("order", obj("alert", openOrders > 0 ? "1" : "0", "tips", openOrders > 0 ? openOrders + " 張可使用" : ""),
                "coupon", obj("alert", n(o, "coupon") > 0 ? "1" : "0", "tips", ""), "money", none, "invoice", none, "mission", none, "more", none));
        set(o, "numberOfLoveProduct", mine("favorites", m).filter(f -> n(f, "type") == 1).count());
        set(o, "numberOfLoveStore", mine("favorites", m).filter(f -> n(f, "type") == 0).count());
        set(o, "time", now());
        return o;
    }

    private void memberRoutes() {
        on("GET member/check", r -> {
            JsonObject m = find("members", "phone", r.p("phone"));
            boolean legacy = rows("legacyAccounts").anyMatch(a -> s(a, "phone").equals(r.p("phone")));
            return obj("result", m == null ? "register" : "login", "mergeable", legacy ? 1 : 0);
        });
        on("POST auth/sms", r -> {
            sendCode("login", r.p("phone"));
            return null;
        });
        on("POST auth/login", r -> {
            checkCode("login", r.p("phone"), r.p("code"));
            return signIn("phone", r.p("phone"), "loginType", "phone");
        });
        on("POST auth/login/legacy", r -> {
            checkCode("login", r.p("phone"), r.p("code"));
            List<JsonObject> olds = rows("legacyAccounts").filter(a -> s(a, "phone").equals(r.p("phone"))).collect(Collectors.toList());
            if (olds.isEmpty()) {
                return signIn("phone", r.p("phone"), "loginType", "phone");
            }
            String oldToken = randomCode(24, "abcdef0123456789");
            olds.forEach(a -> set(a, "oldToken", oldToken));
            return obj("email", olds.stream().map(a -> s(a, "email")).collect(Collectors.toList()), "phone", r.p("phone"), "oldToken", oldToken);
        });
        on("POST auth/merge", r -> {
            JsonObject old = rows("legacyAccounts").filter(a -> s(a, "email").equals(r.p("email")) && s(a, "phone").equals(r.p("phone"))
                    && !r.p("oldToken").isEmpty() && s(a, "oldToken").equals(r.p("oldToken"))).findFirst().orElseThrow(() -> new Fail(4004, "查無舊帳號"));
            JsonObject in = signIn("phone", r.p("phone"), "loginType", "phone");
            JsonObject m = find("members", "memberId", s(in, "memberId"));
            set(m, "email", s(old, "email"));
            if (s(m, "name").isEmpty()) {
                set(m, "name", s(old, "name"));
            }
            addMoney(m, n(old, "money"), "compensation", "舊帳號合併");
            delete("legacyAccounts", a -> a == old);
            return in;
        });
        on("POST auth/recover", r -> {
            String account = r.p("account");
            JsonObject m = rows("members").filter(x -> !account.isEmpty() && (s(x, "email").equals(account) || s(x, "phone").equals(account))).findFirst().orElse(null);
            JsonObject old = m != null ? null : rows("legacyAccounts").filter(a -> s(a, "email").equals(account) || s(a, "phone").equals(account)).findFirst().orElse(null);
            if (m == null && old == null) {
                throw new Fail(4004, "查無此帳號");
            }
            String phone = s(m != null ? m : old, "phone");
            sendCode("login", phone);
            return m != null ? obj("phone", phone) : obj("phone", phone, "action", "merge");
        });
        on("POST auth/line", r -> signIn("lineId", need(r, "lineId"), "loginType", "line"));
        on("POST auth/facebook", r -> signIn("fbId", need(r, "accessToken"), "loginType", "facebook"));
        on("POST member/bind/line", r -> bind(r, "lineId", need(r, "lineId")));
        on("POST member/bind/facebook", r -> bind(r, "fbId", need(r, "accessToken")));
        on("POST member/phone/sms", r -> {
            r.member();
            sendCode("bind", r.p("phone"));
            return null;
        });
        on("POST member/phone/verify", r -> {
            checkCode("bind", r.p("phone"), r.p("code"));
            return bind(r, "phone", r.p("phone"));
        });
        on("GET member/info", r -> memberInfo(r.member()));
        on("POST member/info", r -> {
            JsonObject m = r.member();
            for (String k : List.of("name", "email", "sextual", "birthday", "address", "job", "relationship", "salary")) {
                if (r.p.containsKey(k)) {
                    set(m, k, r.p(k));
                }
            }
            return memberInfo(m);
        });
        on("POST member/invoice-carrier", r -> {
            if (!r.p("carrier").matches("/[0-9A-Z.+-]{7}")) {
                throw new Fail(4001, "手機條碼格式錯誤");
            }
            set(r.member(), "invoiceCarrier", r.p("carrier"));
            return null;
        });
        on("GET member/money", r -> mine("moneyRecords", r.member()).map(x -> {
            JsonObject o = merge(x, obj("used", used(x) >= n(x, "money") ? "1" : "0", "useMoney", used(x),
                    "latterDescription", "有效期限 " + s(x, "expireTime").substring(0, 10)));
            o.add("moneyRecord", o.remove("uses"));
            return o;
        }).sorted(Comparator.comparing((JsonObject o) -> s(o, "createTime")).reversed()).collect(Collectors.toList()));
        on("GET member/invoices", r -> {
            Map<String, JsonArray> months = new LinkedHashMap<>();
            mine("orders", r.member()).filter(o -> !s(o, "invoiceNo").isEmpty()).sorted(Comparator.comparing((JsonObject o) -> s(o, "createTime")).reversed())
                    .forEach(o -> months.computeIfAbsent(s(o, "createTime").substring(0, 7), k -> new JsonArray()).add(order(o, null)));
            return months.entrySet().stream().map(e -> obj("month", e.getKey(), "value", e.getValue())).collect(Collectors.toList());
        });
        on("GET member/reviewed", r -> {
            JsonObject m = r.memberOrNull();
            List<String> ids = m == null ? List.of() : mine("reviews", m).map(x -> s(x, "productId")).collect(Collectors.toList());
            return obj("productId", ids);
        });
        on("POST missions/checkin", r -> {
            JsonObject m = r.member();
            JsonObject mission = need("missions", "missionId", r.p("missionId"), "任務");
            if (mine("missionsDone", m).anyMatch(x -> s(x, "missionId").equals(s(mission, "missionId")))) {
                throw new Fail(4030, "已完成此任務");
            }
            insert("missionsDone", obj("memberId", s(m, "memberId"), "missionId", s(mission, "missionId"), "time", now()));
            set(m, "point", n(m, "point") + n(mission, "point"));
            return obj("info", balances(m), "fbCheckIns", new JsonArray(), "others", new JsonArray());
        });
    }

    private static String need(Req r, String key) {
        if (r.p(key).isEmpty()) {
            throw new Fail(4001, "缺少資料：" + key);
        }
        return r.p(key);
    }

    /** Links an id to the signed-in member, unless another member holds it. */
    private JsonObject bind(Req r, String key, String value) {
        JsonObject m = r.member();
        JsonObject other = find("members", key, value);
        if (other != null && other != m) {
            throw new Fail(4030, "此帳號已綁定其他會員");
        }
        set(m, key, value);
        String token = Objects.toString(r.ex.getRequestHeaders().getFirst("X-ALLEY-TOKEN"), "");
        return obj("token", token, "memberType", "login");
    }

    // ---- AlleyPay: pay password, stored cards, in-store payment

    private static JsonObject pay(JsonObject m) {
        return child(m, "pay");
    }

    private JsonObject card(JsonObject m, String cardId) {
        return mine("cards", m).filter(c -> s(c, "cardId").equals(cardId)).findFirst()
                .orElseThrow(() -> new Fail(4102, "信用卡資料不符"));
    }

    /** A saved-card payment: the pay password set and not locked, the card the member's, its expiry right. */
    private JsonObject payCard(Req r, JsonObject m) {
        if (n(m, "enablePayPasswd") != 1 || s(pay(m), "pcpvgv").isEmpty()) {
            throw new Fail(4108, "尚未設定支付密碼或已鎖定");
        }
        JsonObject c = card(m, r.p("cardId"));
        if (!s(c, "expireDate").equals(r.p("expireDate")) || !s(c, "cardNumber").endsWith(r.p("cardNumber"))) {
            throw new Fail(4102, "信用卡資料不符");
        }
        return c;
    }

    private static void checkCardInput(String number, String expire) {
        if (!number.matches("\\d{16}") || !expire.matches("(0[1-9]|1[0-2])\\d\\d")
                || LocalDate.of(2000 + num(expire.substring(2)), num(expire.substring(0, 2)), 1).plusMonths(1).isBefore(LocalDate.now())) {
            throw new Fail(4105, "信用卡資料錯誤");
        }
    }

    /**
     * The expiry "MMyy" as the app's PaymentManager reads it: AES under the SHA-256 of the member's
     * hmgvv, the card's last 8 digits (what the app keeps) and the salt in hex, then the 4 salt
     * bytes, in Base64.
     */
    private String cardBlob(JsonObject m, JsonObject c) {
        byte[] salt = new byte[4];
        random.nextBytes(salt);
        String number = s(c, "cardNumber");
        byte[] sealed = aes(Cipher.ENCRYPT_MODE, s(m, "hmgvv") + number.substring(number.length() - 8) + hex(salt),
                s(c, "expireDate").getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(sealed, sealed.length + 4);
        System.arraycopy(salt, 0, out, sealed.length, 4);
        return Base64.getEncoder().encodeToString(out);
    }

    /** A card number as the app sends it to register a card: sealed as PaymentManager.encryptCardNumber does, under the pay-password token. */
    private String openCardNumber(JsonObject m, String sent) {
        try {
            byte[] in = Base64.getMimeDecoder().decode(sent);
            byte[] salt = Arrays.copyOfRange(in, in.length - 4, in.length);
            return new String(aes(Cipher.DECRYPT_MODE, s(m, "hmgvv") + s(pay(m), "pcpvgv") + hex(salt),
                    Arrays.copyOf(in, in.length - 4)), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            throw new Fail(4105, "信用卡資料錯誤");
        }
    }

    private static byte[] aes(int mode, String keySource, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(keySource.getBytes(StandardCharsets.UTF_8)), "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private void setMain(JsonObject m, String cardId) {
        mine("cards", m).forEach(c -> set(c, "isMain", s(c, "cardId").equals(cardId) ? 1 : 0));
    }

    private JsonObject discountOf(Req r) {
        JsonObject store = !r.p("storeId").isEmpty() ? find("stores", "storeId", r.p("storeId"))
                : !r.p("code").isEmpty() ? find("stores", "storeId", s(find("discounts", "qrCode", r.p("code")), "storeId"))
                : find("stores", "tel", r.p("phone"));
        JsonObject d = store == null ? null : find("discounts", "storeId", s(store, "storeId"));
        if (d == null) {
            throw new Fail(4011, "此店家未提供巷弄支付");
        }
        JsonObject o = merge(d, obj("storeName", s(store, "storeName")));
        o.remove("qrCode");
        // A card discount for any bound card (no card id) is answered once for each of the member's
        // cards: the app looks the discount of its card up by card id.
        JsonObject m = r.memberOrNull();
        JsonArray cards = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("card")) {
            JsonObject c = e.getAsJsonObject();
            if (!s(c, "cardId").isEmpty() || m == null || mine("cards", m).count() == 0) {
                cards.add(c);
            } else {
                mine("cards", m).forEach(x -> cards.add(merge(c, obj("cardId", s(x, "cardId")))));
            }
        }
        o.add("card", cards);
        return o;
    }

    private void payRoutes() {
        on("GET pay/key", r -> obj("pcpvgv", s(pay(r.member()), "pcpvgv")));
        on("GET pay/cards", r -> {
            JsonObject m = r.member();
            if (s(pay(m), "pcpvgv").isEmpty() || !s(pay(m), "pcpvgv").equals(r.p("pcpvgv"))) {
                throw new Fail(4101, "支付密碼金鑰不符");
            }
            return mine("cards", m).map(c -> obj("cardId", s(c, "cardId"), "cardName", s(c, "cardName"), "cardType", s(c, "cardType"),
                    "isMain", n(c, "isMain"))).collect(Collectors.toList());
        });
        on("GET pay/cert", r -> {
            JsonObject pay = pay(r.member());
            if (s(pay, "cert").isEmpty()) {
                set(pay, "cert", randomCode(16, "abcdef0123456789"));
            }
            return obj("cert", s(pay, "cert"));
        });
        on("POST pay/register/sms", r -> {
            sendCode("pay", s(r.member(), "phone"));
            return null;
        });
        on("POST pay/register/verify", r -> {
            JsonObject m = r.member();
            checkCode("pay", s(m, "phone"), r.p("code"));
            set(pay(m), "email", r.p("email"));
            set(pay(m), "verified", "1");
            return null;
        });
        on("POST pay/password", r -> {
            JsonObject m = r.member();
            if (s(pay(m), "verified").isEmpty()) {
                throw new Fail(4103, "請先完成簡訊驗證");
            }
            set(pay(m), "pcpvgv", need(r, "pcpvgv"));
            return null;
        });
        on("POST pay/password/change", r -> {
            JsonObject m = r.member();
            if (n(m, "enablePayPasswd") != 1) {
                throw new Fail(4108, "尚未設定支付密碼或已鎖定");
            }
            set(pay(m), "pcpvgv", need(r, "pcpvgv"));
            return null;
        });
        on("POST pay/password/reset", r -> {
            JsonObject m = r.member();
            if (s(pay(m), "tempChecked").isEmpty()) {
                throw new Fail(4104, "請先輸入臨時密碼");
            }
            set(pay(m), "pcpvgv", need(r, "pcpvgv"));
            pay(m).remove("tempChecked");
            pay(m).remove("tempPassword");
            set(m, "enablePayPasswd", 1);
            return null;
        });
        on("POST pay/reset/sms", r -> {
            JsonObject m = r.member();
            if (!s(card(m, r.p("cardId")), "cardNumber").startsWith(need(r, "cardFirst8"))) {
                throw new Fail(4102, "信用卡資料不符");
            }
            sendCode("payReset", s(m, "phone"));
            return null;
        });
        on("POST pay/reset/verify", r -> {
            JsonObject m = r.member();
            checkCode("payReset", s(m, "phone"), r.p("code"));
            if (!s(pay(m), "email").equalsIgnoreCase(r.p("email"))) {
                throw new Fail(4103, "Email 與設定巷弄支付時不符");
            }
            String temp = randomCode(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
            set(pay(m), "tempPassword", temp);
            send(r.p("email"), "您的巷弄支付臨時密碼為 " + temp, temp);
            send(s(m, "phone"), "臨時密碼已寄至 " + r.p("email"), temp);
            return null;
        });
        on("POST pay/reset/temp", r -> {
            JsonObject pay = pay(r.member());
            if (s(pay, "tempPassword").isEmpty() || !s(pay, "tempPassword").equalsIgnoreCase(r.p("tempPassword"))) {
                throw new Fail(4104, "臨時密碼錯誤");
            }
            set(pay, "tempChecked", "1");
            return null;
        });
        on("POST pay/cards/verify", r -> {
            JsonObject c = card(r.member(), r.p("cardId"));
            boolean ok = !r.p("cardNumber").isEmpty() ? s(c, "cardNumber").equals(r.p("cardNumber"))
                    : !r.p("cardFirst8").isEmpty() && s(c, "cardNumber").startsWith(r.p("cardFirst8"));
            if (!ok) {
                throw new Fail(4102, "信用卡資料不符");
            }
            return null;
        });
        on("POST pay/reset", r -> forgetPay(r.member()));
        on("POST pay/cards/delete-last", r -> forgetPay(r.member()));
        on("POST pay/setting", r -> {
            JsonObject m = r.member();
            set(m, "enablePayPasswd", r.n("enable"));
            boolean first = r.n("enable") == 1 && s(pay(m), "rewarded").isEmpty();
            if (first) {
                set(pay(m), "rewarded", "1");
                set(m, "point", n(m, "point") + config("paySettingPoint"));
            }
            return obj("mission", first ? 1 : 0);
        });
        on("POST pay/state", r -> {
            set(r.member(), "enablePayPasswd", r.n("state"));
            return null;
        });
        on("POST pay/cards", r -> {
            JsonObject m = r.member();
            String number = r.p("cardNumber").matches("\\d{16}") ? r.p("cardNumber") : openCardNumber(m, r.p("cardNumber"));
            checkCardInput(number, r.p("expireDate"));
            String type = !r.p("cardType").isEmpty() ? r.p("cardType")
                    : number.startsWith("4") ? "2" : number.startsWith("5") ? "1" : number.startsWith("35") ? "3" : "4";
            delete("cards", c -> s(c, "memberId").equals(s(m, "memberId")) && s(c, "cardId").equals(r.p("cardId")));
            insert("cards", obj("cardId", need(r, "cardId"), "memberId", s(m, "memberId"), "cardName", r.p("cardName"), "cardType", type,
                    "cardNumber", number, "expireDate", r.p("expireDate"), "isMain", 0));
            if (r.n("isMain") == 1 || mine("cards", m).count() == 1) {
                setMain(m, r.p("cardId"));
            }
            return null;
        });
        on("POST pay/cards/main", r -> {
            JsonObject m = r.member();
            setMain(m, s(card(m, r.p("cardId")), "cardId"));
            return null;
        });
        on("POST pay/cards/delete", r -> {
            JsonObject m = r.member();
            JsonObject c = card(m, r.p("cardId"));
            delete("cards", x -> x == c);
            if (n(c, "isMain") == 1) {
                mine("cards", m).findFirst().ifPresent(x -> setMain(m, s(x, "cardId")));
            }
            return null;
        });
        on("GET pay/cards/data", r -> obj("ccdvgx", cardBlob(r.member(), card(r.member(), r.p("cardId")))));
        on("GET pay/discount", r -> discountOf(r));
        on("GET pay/coupon", r -> {
            JsonObject c = rows("storeCoupons").filter(x -> s(x, "couponNo").equalsIgnoreCase(r.p("couponNo")) && s(x, "storeId").equals(r.p("storeId")))
                    .findFirst().orElseThrow(() -> new Fail(4012, "優惠碼無效"));
            return obj("discountRate", c.get("discountRate"));
        });
        on("POST pay/orders", r -> {
            JsonObject m = r.member();
            if (!r.p("orderSn").isEmpty() && rows("orders").anyMatch(o -> s(o, "orderSn").equals(r.p("orderSn")))) {
                throw new Fail(4106, "此筆訂單已送出，請至訂單列表確認");
            }
            JsonObject d = discountOf(r);
            payCard(r, m);
            int point = r.n("point");
            if (r.n("payPrice") != r.n("originPrice") - r.n("discountPrice") - r.n("useMoney") || r.n("payPrice") < 0) {
                throw new Fail(4087, "金額有誤，請重新確認");
            }
            if (point > n(m, "point") || r.n("useMoney") > money(m)) {
                throw new Fail(4107, "點數或返利金不足");
            }
            if (r.n("payPrice") > 0) {
                charge();
            }
            set(m, "point", n(m, "point") - point);
            JsonObject o = insert("orders", obj("productOrderId", nextId("order"), "orderCode", randomCode(10, "0123456789"),
                "supplierCode", randomCode(12, "0123456789"), "memberId", s(m, "memberId"),
                    "storeId", s(d, "storeId"), "productName", "巷弄支付", "quantity", "1", "totalQuantity", "1", "orderQuantity", "1", "availableQuantity", "0",
                    "originPrice", r.p("originPrice"), "salePrice", r.p("originPrice"), "payPrice", r.p("payPrice"), "useMoney", r.p("useMoney"),
                    "usePoint", point, "discountId", r.p("discountId"), "couponCode", r.p("couponCode"), "orderSn", r.p("orderSn"), "alleyPay", "1",
                    "orderStatus", "2", "payState", "paid", "createTime", now(), "redeemDate", today(0), "redeemTime", now(),
                    "invoiceNo", r.n("payPrice") > 0 ? "AP" + randomCode(8, "0123456789") : "", "invoiceStyle", r.p("invoiceLabel"),
                    "receive", obj("name", r.p("name"), "phone", s(m, "phone"), "address", r.p("address"))));
            // as the order lists know an AlleyPay order: type NN, profit level 2, no product profit, used the day it is paid
            JsonArray level = new JsonArray();
            level.add(2);
            o.add("profitLevel", level);
            Map.of("type", "NN", "profitId", "0", "productTime", "", "orderStartDate", today(0), "orderEndDate", today(0)).forEach((k, v) -> set(o, k, v));
            spendMoney(m, r.n("useMoney"), order(o, null));
            return order(o, m);
        });
    }

    private Object forgetPay(JsonObject m) {
        delete("cards", c -> s(c, "memberId").equals(s(m, "memberId")));
        pay(m).remove("pcpvgv");
        pay(m).remove("verified");
        set(m, "enablePayPasswd", 0);
        return null;
    }

    // ---- stores, products, home

    private static String distance(JsonObject store, Req r) {
        if (store == null || r == null || r.p("lat").isEmpty() || r.p("lng").isEmpty()) {
            return "0";
        }
        return String.format("%.1f", km(num2(r.p("lat")), num2(r.p("lng")), num2(s(store, "latitude")), num2(s(store, "longitude"))));
    }

    private static double num2(String v) {
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private boolean favorite(JsonObject m, int type, String id) {
        return m != null && mine("favorites", m).anyMatch(f -> n(f, "type") == type && s(f, "id").equals(id));
    }

    private JsonObject scores(String storeId) {
        List<JsonObject> all = rows("storeScores").filter(x -> s(x, "storeId").equals(storeId)).collect(Collectors.toList());
        JsonObject o = obj("count", String.valueOf(all.size()));
        double total = 0;
        for (String k : List.of("service", "clean", "mood", "price")) {
            double avg = all.stream().mapToDouble(x -> num2(s(x, k))).average().orElse(0);
            total += avg;
            set(o, k, String.format("%.1f", avg));
        }
        set(o, "average", String.format("%.1f", total / 4));
        return o;
    }

    private int balance(JsonObject m, String storeId) {
        if (m == null) {
            return 0;
        }
        int in = mine("prepayOrders", m).filter(o -> s(o, "storeId").equals(storeId) && s(o, "payState").equals("paid"))
                .mapToInt(o -> n(o, "prepay") + n(o, "giveawayValue")).sum();
        return in - mine("prepayRecords", m).filter(x -> s(x, "storeId").equals(storeId)).mapToInt(x -> n(x, "payPrice")).sum();
    }

    private JsonObject store(JsonObject st, JsonObject m, Req r) {
        String id = s(st, "storeId");
        JsonObject scores = scores(id);
        JsonObject o = merge(withDefaults("store", st), obj("distance", distance(st, r), "scores", scores, "score", s(scores, "average"),
                "love", favorite(m, 0, id) ? "1" : "0", "productCount", rows("products").filter(p -> s(p, "storeId").equals(id)).count(),
                "storeMember", obj("isMember", m != null && mine("storeMembers", m).anyMatch(x -> s(x, "storeId").equals(id)) ? "1" : "0"),
                "prepay", obj("enablePrepay", n(withDefaults("store", st), "enablePrepay"), "memberPrepayMoney", balance(m, id))));
        set(o, "product", new JsonArray());
        set(o, "contentId", id); // what tells a store entry of a list from a product (AllItemData.getItemType)
        // the app lists a service whose flag is not empty: one not offered goes out empty
        JsonObject service = new JsonObject();
        o.getAsJsonObject("service").entrySet().forEach(e -> service.addProperty(e.getKey(), "1".equals(e.getValue().getAsString()) ? "1" : ""));
        o.add("service", service);
        return o;
    }

    private int sold(JsonObject p) {
        return rows("orders").filter(o -> s(o, "productId").equals(s(p, "productId")) && !s(o, "payState").equals("pending"))
                .mapToInt(o -> n(o, "quantity")).sum();
    }

    private JsonObject product(JsonObject p, JsonObject m, Req r) {
        String id = s(p, "productId");
        JsonObject st = withDefaults("store", find("stores", "storeId", s(p, "storeId")));
        List<JsonObject> reviews = rows("reviews").filter(x -> s(x, "productId").equals(id)).collect(Collectors.toList());
        double score = reviews.stream().mapToDouble(x -> num2(s(x, "rating"))).average().orElse(0);
        int origin = n(p, "originPrice");
        JsonObject open = m == null ? null : mine("orders", m).filter(o -> s(o, "productId").equals(id) && USABLE.contains(s(o, "orderStatus"))).findFirst().orElse(null);
        JsonObject o = merge(withDefaults("product", p), obj("storeName", s(st, "storeName"), "storeCrossId", s(st, "crossId"),
                "address", s(st, "address"), "phone", s(st, "tel"), "latitude", s(st, "latitude"), "longitude", s(st, "longitude"),
                "district", s(st, "district"), "distance", distance(st, r), "soldQuantity", String.valueOf(sold(p)),
                "remainQuantity", String.valueOf(Math.max(0, n(p, "quantity") - sold(p))),
                "discountPercent", origin > 0 ? String.valueOf(Math.round(100.0 * n(p, "salePrice") / origin)) : "100",
                "score", String.format("%.1f", score), "impression", String.valueOf(reviews.size()), "scoreLevelValues", String.format("%.1f", score),
                "click", rows("stats").filter(x -> s(x, "productId").equals(id)).count(), "love", favorite(m, 1, id) ? "1" : "0",
                "productOrderId", open == null ? "0" : s(open, "productOrderId"), "coupon", m == null ? new JsonArray() : array(usableCoupons(m, p))));
        o.remove("lottery");
        if (o.getAsJsonArray("coupon").size() == 0) {
            o.remove("coupon"); // the checkout's coupon row reads a missing list as "no coupon"
        }
        return o;
    }

    /** A product as a home or store list entry. */
    private JsonObject item(JsonObject p, JsonObject m, Req r) {
        JsonObject o = product(p, m, r);
        return merge(o, obj("contentId", s(o, "productId"), "price", s(o, "salePrice"), "image", s(o, "listImage"), "action", "detail",
                "parameter", s(o, "productId"), "quantity", s(o, "remainQuantity")));
    }

    /** The products the parameters select (store, category, hot tag, city, text, stock, open store, price range). */
    private Stream<JsonObject> products(Function<String, String> r) {
        String q = r.apply("q").toLowerCase();
        String[] price = r.apply("price").split("-");
        return rows("products").filter(p -> {
            JsonObject st = find("stores", "storeId", s(p, "storeId"));
            JsonObject o = withDefaults("product", p);
            return (r.apply("storeId").isEmpty() || s(p, "storeId").equals(r.apply("storeId")))
                    && (r.apply("filterId").isEmpty() || "0".equals(r.apply("filterId")) || s(o, "filter").equals(r.apply("filterId")))
                    && (r.apply("hotTagId").isEmpty() || strings(o, "hotTagIds").contains(r.apply("hotTagId")))
                    && (r.apply("city").isEmpty() || s(st, "city").equals(r.apply("city")))
                    && (q.isEmpty() || (s(p, "productName") + s(p, "shortName") + s(st, "storeName") + s(p, "content")).toLowerCase().contains(q))
                    && (!r.apply("available").equals("1") || n(p, "quantity") > sold(p))
                    && (r.apply("unrestrict").equals("1") || r.apply("storeId").length() > 0 || "1".equals(s(withDefaults("store", st), "status")))
                    && (price.length != 2 || n(p, "salePrice") >= num(price[0]) && n(p, "salePrice") <= num(price[1]));
        });
    }

    private List<JsonObject> stores(Req r, JsonObject m) {
        return rows("stores").map(st -> withDefaults("store", st)).filter(st ->
                (r.p("city").isEmpty() || s(st, "city").equals(r.p("city")))
                        && (r.p("filterId").isEmpty() || "0".equals(r.p("filterId"))
                        || rows("products").anyMatch(p -> s(p, "storeId").equals(s(st, "storeId")) && s(withDefaults("product", p), "filter").equals(r.p("filterId"))))
                        && (r.p("hotTagId").isEmpty() || strings(st, "hotTagIds").contains(r.p("hotTagId")))
                        && (r.n("crossId") == 0 || s(st, "crossId").equals(r.p("crossId")))
                        && (!r.p("storeMember").equals("1") || "1".equals(s(st, "enableMembership")))
                        && !"3".equals(s(st, "status"))).map(st -> store(st, m, r)).collect(Collectors.toList());
    }

    private void storeAndProductRoutes() {
        on("GET stores", r -> page(sorted(stores(r, r.memberOrNull()), r), r));
        on("GET stores/detail", r -> {
            JsonObject m = r.memberOrNull();
            JsonObject o = store(need("stores", "storeId", r.p("storeId"), "店家"), m, r);
            o.add("product", array(rows("products").filter(p -> s(p, "storeId").equals(r.p("storeId"))).map(p -> item(p, m, r)).collect(Collectors.toList())));
            return o;
        });
        on("POST stores/score", r -> {
            JsonObject m = r.member();
            need("stores", "storeId", r.p("storeId"), "店家");
            if (r.p("comment").length() > 256) {
                throw new Fail(4001, "評論最多 256 字");
            }
            delete("storeScores", x -> s(x, "memberId").equals(s(m, "memberId")) && s(x, "storeId").equals(r.p("storeId")));
            insert("storeScores", obj("storeId", r.p("storeId"), "memberId", s(m, "memberId"), "service", r.p("service"),
                    "clean", r.p("clean"), "mood", r.p("mood"), "price", r.p("price"), "comment", r.p("comment"), "time", now()));
            return scores(r.p("storeId"));
        });
        on("GET stores/preorder", r -> {
            JsonObject st = need("stores", "storeId", r.p("storeId"), "店家");
            return obj("storeId", s(st, "storeId"), "storeName", s(st, "storeName"), "tel", s(st, "tel"), "openTime", s(withDefaults("store", st), "openTime"));
        });
        for (String stat : List.of("stats/city", "stats/hot-tag", "stats/impression", "orders/report", "messages/convert")) {
            on("POST " + stat, r -> {
                JsonObject m = r.memberOrNull();
                insert("stats", merge(obj("path", stat, "memberId", s(m, "memberId"), "time", now()), obj(r.p.entrySet().stream()
                        .flatMap(e -> Stream.of(e.getKey(), e.getValue())).toArray())));
                return null;
            });
        }
        on("GET app/version", r -> child(db, "version"));
        on("GET search/hot-keys", r -> {
            Map<String, Integer> weight = new HashMap<>();
            rows("hotKeys").forEach(k -> weight.merge(s(k, "keyword"), n(k, "weight"), Integer::sum));
            rows("searches").forEach(k -> weight.merge(s(k, "q"), 1, Integer::sum));
            return weight.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(10).map(Map.Entry::getKey).collect(Collectors.toList());
        });
        on("GET search/banner", r -> rows("banners").filter(b -> r.p("keyword").contains(s(b, "keyword"))).collect(Collectors.toList()));
        on("GET home", r -> {
            JsonObject m = r.memberOrNull();
            List<JsonObject> out = new ArrayList<>();
            rows("sections").forEach(sec -> {
                List<JsonObject> data;
                switch (s(sec, "source")) {
                    case "banners" -> data = rows("banners").map(b -> merge(b, obj("image", s(b, "icon"), "title", s(b, "keyword")))).collect(Collectors.toList());
                    case "hotTags" -> data = rows("hotTags").filter(t -> r.p("city").isEmpty() || s(t, "city").equals(r.p("city")))
                            .map(t -> merge(t, obj("title", s(t, "name"), "action", "list"))).collect(Collectors.toList());
                    case "stores" -> {
                        // Nearest first unless the app asks a sort, which is applied below.
                        data = stores(r, m);
                        data.sort(Comparator.comparingDouble((JsonObject o) -> Double.parseDouble(s(o, "distance"))));
                    }
                    case "menus" -> data = rows("menus").collect(Collectors.toList());
                    case "member" -> data = m == null ? null : new ArrayList<>(List.of(merge(memberInfo(m), obj("hexMemberId", Integer.toHexString(n(m, "memberId")),
                            "action", "storeMember", "alerts", new JsonObject()))));
                    default -> {
                        data = products(k -> k.equals("filterId") ? s(sec, "filterId") : k.equals("q") || k.equals("storeId") ? "" : r.p(k))
                                .map(p -> item(p, m, r)).collect(Collectors.toList());
                        if (r.p("sort").isEmpty() && !s(sec, "sort").isEmpty()) {
                            data.sort(Comparator.comparing((JsonObject o) -> n(o, s(sec, "sort"))).reversed());
                        }
                    }
                }
                // A signed-out member section has no data: the app shows its log-in button.
                JsonObject section = merge(sec, obj("useTimes", "0"));
                if (data != null) {
                    sorted(data, r);
                    int limit = n(sec, "limit") > 0 ? n(sec, "limit") : data.size();
                    section.add("data", array(data.subList(0, Math.min(limit, data.size()))));
                }
                if (m != null) {
                    section.add("alerts", memberInfo(m).get("alerts"));
                }
                section.remove("source");
                section.remove("sort");
                section.remove("limit");
                out.add(section);
            });
            return out;
        });
        on("GET products", r -> {
            if (!r.p("q").isEmpty() && r.n("offset") == 0) {
                insert("searches", obj("q", r.p("q"), "time", now()));
            }
            JsonObject m = r.memberOrNull();
            return page(sorted(products(r::p).map(p -> product(p, m, r)).collect(Collectors.toList()), r), r);
        });
        // The page shows "content" in a web view, so it is the address of the page rendered from it.
        on("GET products/detail", r -> set(product(need("products", "productId", r.p("productId"), "商品"), r.memberOrNull(), r),
                "content", r.base() + "products/content?productId=" + r.p("productId")));
        on("GET products/content", r -> {
            JsonObject p = need("products", "productId", r.p("productId"), "商品");
            return page(html(s(p, "productName")), "<p>" + html(s(p, "content")) + "</p><p>" + html(s(p, "story")) + "</p><p>" + html(s(p, "useRule")) + "</p>");
        });
        on("POST products/review", r -> {
            JsonObject m = r.member();
            need("products", "productId", r.p("productId"), "商品");
            float rating = (float) num2(r.p("rating"));
            if (rating < 1 || rating > 5) {
                throw new Fail(4001, "請給 1 到 5 顆星");
            }
            delete("reviews", x -> s(x, "memberId").equals(s(m, "memberId")) && s(x, "productId").equals(r.p("productId")));
            insert("reviews", obj("productId", r.p("productId"), "memberId", s(m, "memberId"), "rating", rating, "comment", r.p("comment"), "time", now()));
            return null;
        });
        on("POST cart", r -> {
            JsonObject m = r.member();
            JsonObject p = need("products", "productId", r.p("productId"), "商品");
            if (n(p, "quantity") <= sold(p)) {
                throw new Fail(4005, "商品已售完");
            }
            insert("carts", obj("memberId", s(m, "memberId"), "productId", r.p("productId"), "profitId", r.p("profitId"), "time", now()));
            return null;
        });
    }

    // ---- orders

    private JsonObject order(JsonObject o, JsonObject m) {
        JsonObject p = find("products", "productId", s(o, "productId"));
        JsonObject st = find("stores", "storeId", s(o, "storeId"));
        JsonObject base = p == null ? new JsonObject() : product(p, m, null);
        for (String k : List.of("coupon", "quantity", "soldQuantity", "remainQuantity", "productOrderId", "love", "nextBuyTime", "paymentMethod", "additional")) {
            base.remove(k);
        }
        JsonObject out = merge(base, obj("storeName", s(st, "storeName"), "address", s(st, "address"), "phone", s(st, "tel")), o);
        out.remove("payKey");
        out.remove("lottery");
        out.remove("escrowTickets");
        set(out, "giftOrders", rows("orders").filter(g -> s(g, "parentOrderId").equals(s(o, "productOrderId")))
                .map(g -> obj("name", s(g, "productName"), "orderStatus", s(g, "orderStatus"), "productOrderId", s(g, "productOrderId"))).collect(Collectors.toList()));
        return out;
    }

    private JsonObject myOrder(Req r, JsonObject m, String key) {
        JsonObject o = find("orders", key, r.p(key.equals("productOrderId") ? "orderId" : key));
        if (o == null || !s(o, "memberId").equals(s(m, "memberId")) || s(o, "payState").equals("pending")) {
            throw new Fail(4005, "查無此訂單");
        }
        return o;
    }

    private List<JsonObject> usableCoupons(JsonObject m, JsonObject product) {
        return mine("memberCoupons", m).map(c -> merge(find("couponEvents", "couponEventId", s(c, "couponEventId")), c))
                .filter(c -> (n(c, "useLimit") == 0 || n(c, "useTimes") < n(c, "useLimit"))
                        && s(c, "startUseTime").compareTo(now()) <= 0 && s(c, "endUseTime").compareTo(now()) >= 0
                        && (product == null || "coupon".equals(s(c, "useMode")) && n(product, "salePrice") >= n(c, "priceMatch")
                        && !"0".equals(s(withDefaults("product", product), "enableUseCoupon"))
                        && (s(c, "category").isEmpty() || s(c, "category").equals(s(withDefaults("product", product), "filter")))))
                .collect(Collectors.toList());
    }

    /** Checks an order against the product and the member's balances and stores it: paid, or pending its payment. */
    private JsonObject checkout(Req r, JsonObject m, boolean paid) {
        JsonObject p = need("products", "productId", r.p("productId"), "商品");
        int qty = r.n("quantity");
        int limit = n(withDefaults("product", p), "perUserBuyLimit");
        int bought = mine("orders", m).filter(o -> s(o, "productId").equals(s(p, "productId")) && !s(o, "payState").equals("pending")).mapToInt(o -> n(o, "quantity")).sum();
        if (!r.p("profitId").equals(s(p, "profitId")) || qty < 1) {
            throw new Fail(4087, "商品資料已更新，請重新開啟");
        }
        if (qty > n(p, "quantity") - sold(p)) {
            throw new Fail(4005, "商品數量不足");
        }
        if (limit > 0 && bought + qty > limit) {
            throw new Fail(4075, "已達購買上限，請至訂單列表查看");
        }
        boolean withCoupon = !r.p("couponId").isEmpty() && !r.p("couponId").equals("0");
        JsonObject coupon = !withCoupon ? null : usableCoupons(m, p).stream().filter(c -> s(c, "couponId").equals(r.p("couponId"))).findFirst()
                .orElseThrow(() -> new Fail(4087, "優惠券無法使用，請重新開啟"));
        int useMoney = r.n("useMoney");
        int price = Math.max(0, qty * n(p, "salePrice") - useMoney - n(coupon, "discount"));
        if (useMoney < 0 || useMoney > money(m) || price != r.n("payPrice")) {
            throw new Fail(4087, "金額有誤，請重新開啟");
        }
        if (paid && price > 0) {
            charge();
        }
        int days = n(p, "validDays") > 0 ? n(p, "validDays") : config("orderValidDays");
        JsonObject o = insert("orders", obj("productOrderId", nextId("order"), "orderCode", randomCode(10, "0123456789"),
                "supplierCode", randomCode(12, "0123456789"), "memberId", s(m, "memberId"),
                "productId", s(p, "productId"), "storeId", s(p, "storeId"), "profitId", s(p, "profitId"), "quantity", String.valueOf(qty),
                "totalQuantity", String.valueOf(qty), "orderQuantity", String.valueOf(qty), "availableQuantity", String.valueOf(qty),
                "salePrice", s(p, "salePrice"), "payPrice", String.valueOf(price), "useMoney", String.valueOf(useMoney), "couponId", withCoupon ? r.p("couponId") : "",
                "invoiceType", r.p("invoiceType"), "invoiceStyle", r.p("invoiceType"), "paymentMethodId", r.n("payType"), "orderStatus", "0", "payState", "pending",
                "createTime", now(), "orderStartDate", today(0), "orderEndDate", today(days), "orderLimitDate", today(days),
                "receive", obj("name", r.p("receiveName"), "phone", r.p("receivePhone"), "address", r.p("receiveAddress")),
                "invoiceInfo", obj("mobileId", r.p("mobileId"), "email", r.p("email"), "companyName", r.p("companyName"), "taxId", r.p("taxId")),
                "payKey", randomCode(24, "abcdef0123456789")));
        if (paid) {
            settle(o);
        }
        return o;
    }

    /** Completes a payment: the order becomes usable and the money, coupon and rebate are booked. */
    private void settle(JsonObject o) {
        JsonObject m = find("members", "memberId", s(o, "memberId"));
        JsonObject p = find("products", "productId", s(o, "productId"));
        set(o, "payState", "paid");
        set(o, "orderStatus", "1");
        set(o, "payTime", now());
        spendMoney(m, n(o, "useMoney"), order(o, null));
        rows("memberCoupons").filter(c -> s(c, "couponId").equals(s(o, "couponId"))).forEach(c -> {
            set(c, "useTimes", n(c, "useTimes") + 1);
            set(c, "orderCode", s(o, "orderCode"));
        });
        if (n(o, "payPrice") > 0) {
            set(o, "invoiceNo", "AL" + randomCode(8, "0123456789"));
            addMoney(m, n(o, "payPrice") * n(p, "rebatePercent") / 100, "rebate", "消費回饋：" + s(p, "productName"));
        }
        if ("1".equals(s(p, "isEscrow"))) {
            JsonArray tickets = new JsonArray();
            for (int i = 0; i < n(o, "quantity"); i++) {
                tickets.add(obj("ticketNum", randomCode(12, "0123456789"), "price", s(o, "salePrice"), "interval", ""));
            }
            o.add("escrowTickets", tickets);
        }
        if (p != null && p.has("lottery")) {
            o.add("lottery", merge(p.getAsJsonObject("lottery"), obj("status", "0", "money", "0", "tips", "開獎後通知")));
        }
    }

    private JsonObject alarms(JsonObject o) {
        int before = config("alarmDaysBefore");
        JsonObject full = order(o, null);
        JsonObject alarm = obj("alarmTime", LocalDate.parse(s(o, "orderEndDate")).minusDays(before) + " 10:00:00", "alert", "「" + s(full, "productName") + "」將於 " + s(o, "orderEndDate") + " 到期",
                "alertTitle", s(full, "productName"), "alertMessage", s(full, "productName"),
                "productOrderId", s(o, "productOrderId"), "productId", s(o, "productId"), "orderCode", s(o, "orderCode"), "action", "order",
                "sound", "1", "rebatePoint", "0", "createTime", now());
        return obj("orderId", s(o, "productOrderId"), "orderCode", s(o, "orderCode"), "items", array(List.of(alarm)));
    }

    /** The store a scanned code (its QR code or id) or a typed store phone names. */
    private JsonObject storeByCode(Req r, String codeKey, String phoneKey) {
        String code = r.p(codeKey);
        return rows("stores").filter(st -> !code.isEmpty() && (s(st, "redeemCode").equals(code) || s(st, "storeId").equals(code))
                || !r.p(phoneKey).isEmpty() && s(st, "tel").equals(r.p(phoneKey))).findFirst().orElse(null);
    }

    /** The hosted pay page of a pending order; no appLink, so the app opens this page itself. */
    private Object hosted(String base, JsonObject o) {
        return obj("hppUrl", base + "pay/hosted?key=" + s(o, "payKey"));
    }

    private void orderRoutes() {
        on("POST orders", r -> {
            JsonObject m = r.member();
            if (r.n("payPrice") != 0) {
                throw new Fail(4087, "此訂單需要付款，請重新開啟");
            }
            return alarms(checkout(r, m, true));
        });
        on("POST orders/third-party", r -> hosted(r.base(), checkout(r, r.member(), false)));
        on("POST orders/credit-card", r -> {
            JsonObject m = r.member();
            if (!r.p("cardId").isEmpty()) {
                payCard(r, m);
            } else {
                // a card typed at checkout: its issuer may ask for 3-D Secure, paid on the hosted page
                checkCardInput(r.p("cardNumber"), r.p("expireDate"));
                if (!r.p("cvv").matches("\\d{3,4}")) {
                    throw new Fail(4105, "信用卡資料錯誤");
                }
                if (r.p("cardNumber").startsWith(s(child(db, "config"), "secureCardPrefix"))) {
                    return hosted(r.base(), checkout(r, m, false));
                }
            }
            return alarms(checkout(r, m, true));
        });
        on("GET orders", r -> {
            JsonObject m = r.member();
            return mine("orders", m).filter(o -> !s(o, "payState").equals("pending")).sorted(Comparator.comparing((JsonObject o) -> n(o, "productOrderId")).reversed())
                    .map(o -> order(o, m)).collect(Collectors.toList());
        });
        on("GET orders/by-store", r -> {
            JsonObject m = r.member();
            Map<String, JsonObject> groups = new LinkedHashMap<>();
            Function<String, JsonObject> group = id -> groups.computeIfAbsent(id, k -> {
                JsonObject st = withDefaults("store", find("stores", "storeId", k));
                return obj("storeId", k, "storeName", s(st, "storeName"), "enablePrepay", n(st, "enablePrepay"), "prepay", balance(m, k),
                        "expireMoney", mine("prepayOrders", m).filter(o -> s(o, "storeId").equals(k) && s(o, "payState").equals("paid")
                                && s(o, "giveawayExpireDate").compareTo(today(0)) >= 0).mapToInt(o -> n(o, "giveawayValue")).sum(),
                        "orders", new JsonArray(), "giveaways", new JsonArray());
            });
            mine("orders", m).filter(o -> !s(o, "payState").equals("pending")).sorted(Comparator.comparing((JsonObject o) -> n(o, "productOrderId")).reversed())
                    .forEach(o -> group.apply(s(o, "storeId")).getAsJsonArray("orders").add(order(o, m)));
            mine("prepayOrders", m).filter(o -> s(o, "payState").equals("paid")).forEach(o -> {
                JsonArray gifts = group.apply(s(o, "storeId")).getAsJsonArray("giveaways");
                o.getAsJsonArray("gift").forEach(g -> gifts.add(obj("productOrderId", "", "prepayOrderId", s(o, "prepayOrderId"),
                        "name", s(g.getAsJsonObject(), "name"), "orderStartDate", s(o, "createTime").substring(0, 10),
                        "orderEndDate", s(o, "giveawayExpireDate"), "type", s(o, "giftUsed").isEmpty() ? "prepay" : "used")));
            });
            return new ArrayList<>(groups.values());
        });
        on("GET orders/records", r -> {
            JsonObject m = r.member();
            Map<String, JsonObject> groups = new LinkedHashMap<>();
            mine("orders", m).filter(o -> !s(o, "payState").equals("pending")).sorted(Comparator.comparing((JsonObject o) -> n(o, "productOrderId")).reversed())
                    .forEach(o -> groups.computeIfAbsent(s(o, "storeId"), k -> obj("storeId", k, "storeName", s(find("stores", "storeId", k), "storeName"),
                            "orders", new JsonArray())).getAsJsonArray("orders").add(order(o, m)));
            return new ArrayList<>(groups.values());
        });
        on("GET orders/lotteries", r -> mine("orders", r.member()).filter(o -> o.has("lottery"))
                .map(o -> merge(o.getAsJsonObject("lottery"), obj("productOrderId", s(o, "productOrderId")))).collect(Collectors.toList()));
        on("GET orders/detail", r -> {
            JsonObject m = r.member();
            return order(myOrder(r, m, "productOrderId"), m);
        });
        on("GET orders/contact", r -> {
            JsonObject m = r.member();
            return mine("orders", m).filter(o -> !s(o, "payState").equals("pending")).sorted(Comparator.comparing((JsonObject o) -> n(o, "productOrderId")).reversed())
                    .limit(20).map(o -> order(o, m)).collect(Collectors.toList());
        });
        on("GET orders/escrow", r -> {
            JsonObject o = myOrder(r, r.member(), "productOrderId");
            JsonObject escrow = withDefaults("product", find("products", "productId", s(o, "productId"))).getAsJsonObject("escrow");
            if (escrow == null) {
                throw new Fail(4005, "此訂單沒有履約保證");
            }
            return merge(escrow, obj("ticketList", o.has("escrowTickets") ? o.get("escrowTickets") : new JsonArray()));
        });
        on("GET orders/redeems", r -> {
            JsonObject o = myOrder(r, r.member(), "productOrderId");
            return rows("redeems").filter(x -> s(x, "productOrderId").equals(s(o, "productOrderId"))).collect(Collectors.toList());
        });
        on("GET orders/redeemable", r -> {
            JsonObject m = r.member();
            JsonObject st = !r.p("storeId").isEmpty() ? find("stores", "storeId", r.p("storeId")) : find("stores", "tel", r.p("phone"));
            List<String> statuses = List.of(r.p("status").split(","));
            return mine("orders", m).filter(o -> st != null && s(o, "storeId").equals(s(st, "storeId")) && statuses.contains(s(o, "orderStatus")))
                    .map(o -> order(o, m)).collect(Collectors.toList());
        });
        on("POST orders/redeem", r -> {
            JsonObject m = r.member();
            JsonObject o = myOrder(r, m, "productOrderId");
            JsonObject st = storeByCode(r, "storeCode", "inputCode");
            int count = r.n("quantity");
            if (!r.p("memberId").isEmpty() && !r.p("memberId").equals(s(m, "memberId")) || st == null || !s(st, "storeId").equals(s(o, "storeId"))) {
                throw new Fail(4010, "店家資訊錯誤，請確認兌換的店家");
            }
            if (!USABLE.contains(s(o, "orderStatus")) || count < 1 || count > n(o, "availableQuantity")) {
                throw new Fail(4005, "此訂單無法兌換此數量");
            }
            int left = n(o, "availableQuantity") - count;
            set(o, "availableQuantity", String.valueOf(left));
            if (left == 0) {
                set(o, "orderStatus", s(o, "orderStatus").equals("14") ? "15" : "2");
            }
            set(o, "redeemDate", today(0));
            set(o, "redeemTime", now());
            insert("redeems", obj("productOrderId", s(o, "productOrderId"), "redeemStoreId", s(st, "storeId"), "storeName", s(st, "storeName"),
                    "redeemTime", now(), "status", "1", "count", count, "orderCode", s(o, "orderCode"), "createTime", s(o, "createTime")));
            return order(o, m);
        });
        on("POST orders/transfer", r -> {
            JsonObject m = r.member();
            JsonObject o = myOrder(r, m, "orderCode");
            JsonObject to = find("members", "phone", r.p("phone"));
            int qty = r.n("quantity");
            if (to == null || to == m) {
                throw new Fail(4004, "查無此手機號碼的會員");
            }
            if (!USABLE.contains(s(o, "orderStatus")) || qty < 1 || qty > n(o, "availableQuantity")) {
                throw new Fail(4114, "可轉贈的數量不足");
            }
            int left = n(o, "availableQuantity") - qty;
            set(o, "availableQuantity", String.valueOf(left));
            if (left == 0) {
                set(o, "orderStatus", "21");
            }
            insert("redeems", obj("productOrderId", s(o, "productOrderId"), "redeemTime", now(), "status", "21", "count", qty,
                    "orderCode", s(o, "orderCode"), "createTime", s(o, "createTime")));
            insert("orders", merge(o, obj("productOrderId", nextId("order"), "orderCode", randomCode(10, "0123456789"),
                    "supplierCode", randomCode(12, "0123456789"), "memberId", s(to, "memberId"),
                    "quantity", String.valueOf(qty), "totalQuantity", String.valueOf(qty), "orderQuantity", String.valueOf(qty),
                    "availableQuantity", String.valueOf(qty), "orderStatus", "1", "payPrice", "0", "useMoney", "0", "invoiceNo", "",
                    "transferFrom", s(m, "memberId"), "createTime", now())));
            return null;
        });
        on("GET pay/hosted", r -> {
            JsonObject o = payable(r.p("key"));
            String name = o.has("prepayOrderId") ? s(find("stores", "storeId", s(o, "storeId")), "storeName") + " 儲值" : s(order(o, null), "productName");
            return page("巷弄付款", "<p>" + html(name) + "</p><p>應付金額 NT$" + s(o, "payPrice") + "</p>"
                    + "<form method=\"post\" action=\"/pay/hosted\"><input type=\"hidden\" name=\"key\" value=\"" + html(r.p("key")) + "\">"
                    + "<button type=\"submit\" id=\"pay\">付款</button></form>");
        });
        on("POST pay/hosted", r -> {
            JsonObject o = payable(r.p("key"));
            boolean prepay = o.has("prepayOrderId");
            if (prepay) {
                set(o, "payState", "paid");
                set(o, "status", "1");
                set(o, "payTime", now());
            } else {
                settle(o);
            }
            String id = s(o, prepay ? "prepayOrderId" : "productOrderId");
            return page("付款完成", "<script>alleyPaymentCallback." + (prepay ? "onSuccessWithPrepay" : "onSuccess") + "('" + id + "','" + s(o, "orderCode") + "');</script>");
        });
    }

    /** The order or prepay order waiting for payment under this key. */
    private JsonObject payable(String key) {
        return Stream.concat(rows("orders"), rows("prepayOrders")).filter(o -> !key.isEmpty() && s(o, "payKey").equals(key) && s(o, "payState").equals("pending"))
                .findFirst().orElseThrow(() -> new Fail(4005, "此訂單已付款或不存在"));
    }

    // ---- coupons, campaigns, serials, rewards, prepay, favorites

    private JsonObject couponOut(JsonObject c) {
        JsonObject st = find("stores", "storeId", s(c, "storeId"));
        JsonObject o = merge(c, obj("storeName", s(st, "storeName"), "storeAddress", s(st, "address"), "storePhone", s(st, "tel")));
        o.remove("memberId");
        return o;
    }

    private JsonObject scheme(JsonObject pr) {
        JsonObject st = find("stores", "storeId", s(pr, "storeId"));
        return merge(pr, obj("totalValue", n(pr, "money") + n(pr, "giveaway"), "paymentMethod", child(child(db, "defaults"), "product").get("paymentMethod"),
                        "store", obj("storeId", s(st, "storeId"), "storeName", s(st, "storeName"), "storeImage", s(withDefaults("store", st), "storeImage"))));
    }

    private JsonObject prepayOrder(JsonObject o, JsonObject m) {
        JsonObject st = withDefaults("store", find("stores", "storeId", s(o, "storeId")));
        JsonObject out = merge(o, obj("memberPrepayMoney", balance(m, s(o, "storeId")), "giveaway", obj("value", n(o, "giveawayValue"), "expireTime", s(o, "giveawayExpireDate")),
                "store", obj("storeId", s(st, "storeId"), "storeName", s(st, "storeName"), "storeImage", s(st, "storeImage"))));
        out.remove("payKey");
        return out;
    }

    private JsonObject placePrepay(Req r, JsonObject m) {
        JsonObject pr = need("prepaySchemes", "prepayId", r.p("prepayId"), "儲值方案");
        int qty = r.n("quantity");
        if (qty < 1 || n(pr, "buyLimit") > 0 && qty > n(pr, "buyLimit") || r.n("payPrice") != qty * n(pr, "salePrice")) {
            throw new Fail(4087, "儲值資料已更新，請重新開啟");
        }
        return insert("prepayOrders", obj("prepayOrderId", nextId("prepay"), "orderCode", randomCode(10, "0123456789"), "memberId", s(m, "memberId"),
                "prepayId", s(pr, "prepayId"), "storeId", s(pr, "storeId"), "quantity", qty, "payPrice", qty * n(pr, "salePrice"),
                "prepay", qty * n(pr, "money"), "giveawayValue", qty * n(pr, "giveaway"), "giveawayExpireDate", s(pr, "giveawayExpireDate"),
                "gift", pr.has("gift") ? pr.get("gift") : new JsonArray(), "status", "0", "payState", "pending", "invoiceStyle", r.p("invoiceType"), "paymentMethodId", r.n("payType"),
                "createTime", now(), "payKey", randomCode(24, "abcdef0123456789")));
    }

    private void couponPrepayAndFavoriteRoutes() {
        on("GET coupons", r -> mine("memberCoupons", r.member()).map(c -> couponOut(merge(find("couponEvents", "couponEventId", s(c, "couponEventId")), c)))
                .filter(c -> r.p("eventGroupId").isEmpty() || s(c, "eventGroupId").equals(r.p("eventGroupId"))).collect(Collectors.toList()));
        on("POST coupons/bind", r -> {
            JsonObject m = r.member();
            JsonObject ev = rows("couponEvents").filter(e -> s(e, "code").equalsIgnoreCase(r.p("code")) && s(e, "endUseTime").compareTo(now()) >= 0)
                    .findFirst().orElseThrow(() -> new Fail(4013, "序號無效"));
            if (mine("memberCoupons", m).anyMatch(c -> s(c, "couponEventId").equals(s(ev, "couponEventId")))) {
                throw new Fail(4013, "已領取過此優惠券");
            }
            insert("memberCoupons", obj("couponId", nextId("coupon"), "couponEventId", s(ev, "couponEventId"), "memberId", s(m, "memberId"),
                    "getTime", now(), "bindingTime", now(), "useTimes", 0));
            return null;
        });
        on("POST coupons/redeem", r -> {
            JsonObject m = r.member();
            JsonObject c = mine("memberCoupons", m).filter(x -> s(x, "couponId").equals(r.p("couponId"))).findFirst().orElseThrow(() -> new Fail(4004, "查無優惠券"));
            JsonObject ev = find("couponEvents", "couponEventId", s(c, "couponEventId"));
            JsonObject st = storeByCode(r, "storeCode", "inputCode");
            if (st == null || !s(ev, "storeId").isEmpty() && !s(ev, "storeId").equals(s(st, "storeId"))) {
                throw new Fail(4010, "店家資訊錯誤，請確認兌換的店家");
            }
            if (n(ev, "useLimit") > 0 && n(c, "useTimes") >= n(ev, "useLimit") || s(ev, "endUseTime").compareTo(now()) < 0) {
                throw new Fail(4005, "此優惠券已無法使用");
            }
            set(c, "useTimes", n(c, "useTimes") + 1);
            set(c, "redeemTime", now());
            return obj("useTimes", s(c, "useTimes"), "storeName", s(st, "storeName"));
        });
        on("POST campaigns/redeem", r -> {
            JsonObject m = r.member();
            JsonObject c = rows("campaigns").filter(x -> s(x, "code").equalsIgnoreCase(r.p("code"))).findFirst().orElseThrow(() -> new Fail(4013, "活動序號無效"));
            if (mine("campaignRedeems", m).anyMatch(x -> s(x, "code").equals(s(c, "code")))) {
                throw new Fail(4013, "已參加過此活動");
            }
            insert("campaignRedeems", obj("memberId", s(m, "memberId"), "code", s(c, "code"), "time", now()));
            addMoney(m, n(c, "money"), "campaign", "活動：" + s(c, "code"));
            set(m, "point", n(m, "point") + n(c, "point"));
            return obj("result", obj("money", n(c, "money"), "point", n(c, "point")), "info", balances(m));
        });
        on("POST serials/bind", r -> {
            JsonObject m = r.member();
            JsonObject sn = rows("serials").filter(x -> s(x, "serial").equalsIgnoreCase(r.p("serial")) && s(x, "usedBy").isEmpty())
                    .findFirst().orElseThrow(() -> new Fail(4013, "序號無效或已使用"));
            set(sn, "usedBy", s(m, "memberId"));
            addMoney(m, n(sn, "money"), "campaign", "序號兌換");
            set(m, "point", n(m, "point") + n(sn, "point"));
            return balances(m);
        });
        on("POST rewards/redeem", r -> {
            JsonObject m = r.member();
            JsonObject rw = need("rewards", "rewardId", r.p("rewardId"), "兌換品");
            if (n(m, "point") < n(rw, "price")) {
                throw new Fail(4109, "點數不足");
            }
            if (n(rw, "remainedQuantity") < 1) {
                throw new Fail(4005, "兌換品已兌換完畢");
            }
            set(m, "point", n(m, "point") - n(rw, "price"));
            set(rw, "remainedQuantity", n(rw, "remainedQuantity") - 1);
            insert("rewardRedeems", obj("memberId", s(m, "memberId"), "rewardId", s(rw, "rewardId"), "time", now()));
            return obj("info", balances(m), "reward", array(List.of(rw)));
        });
        on("GET prepay/store", r -> {
            JsonObject st = withDefaults("store", need("stores", "storeId", r.p("storeId"), "店家"));
            return obj("storeId", s(st, "storeId"), "storeName", s(st, "storeName"), "storeImage", s(st, "storeImage"), "storePhone", s(st, "tel"),
                    "memberPrepayMoney", balance(r.memberOrNull(), s(st, "storeId")),
                    "prepayScheme", rows("prepaySchemes").filter(p -> s(p, "storeId").equals(s(st, "storeId"))).map(this::scheme).collect(Collectors.toList()));
        });
        on("GET prepay/detail", r -> scheme(need("prepaySchemes", "prepayId", r.p("prepayId"), "儲值方案")));
        on("POST prepay/orders", r -> hosted(r.base(), placePrepay(r, r.member())));
        on("POST prepay/orders/credit-card", r -> {
            JsonObject m = r.member();
            checkCardInput(r.p("cardNumber"), r.p("expireDate"));
            if (!r.p("cvv").matches("\\d{3}")) {
                throw new Fail(4105, "信用卡資料錯誤");
            }
            return hosted(r.base(), placePrepay(r, m));
        });
        on("GET prepay/orders/detail", r -> {
            JsonObject m = r.member();
            JsonObject o = mine("prepayOrders", m).filter(x -> s(x, "prepayOrderId").equals(r.p("prepayOrderId"))).findFirst()
                    .orElseThrow(() -> new Fail(4005, "查無此儲值訂單"));
            return prepayOrder(o, m);
        });
        on("POST prepay/orders/redeem", r -> {
            JsonObject m = r.member();
            JsonObject o = mine("prepayOrders", m).filter(x -> s(x, "prepayOrderId").equals(r.p("prepayOrderId")) && s(x, "payState").equals("paid"))
                    .findFirst().orElseThrow(() -> new Fail(4005, "查無此儲值訂單"));
            JsonObject st = storeByCode(r, "storeCode", "inputCode");
            if (st == null || !s(st, "storeId").equals(s(o, "storeId"))) {
                throw new Fail(4010, "店家資訊錯誤，請確認兌換的店家");
            }
            if (!s(o, "giftUsed").isEmpty()) {
                throw new Fail(4005, "贈品已兌換");
            }
            set(o, "giftUsed", now());
            return null;
        });
        on("POST prepay/pay", r -> {
            JsonObject m = r.member();
            JsonObject st = need("stores", "storeId", r.p("storeId"), "店家");
            int money = r.n("money");
            if (money < 1 || money > balance(m, s(st, "storeId"))) {
                throw new Fail(4110, "儲值金不足");
            }
            return obj("prepayRecordId", s(insert("prepayRecords", obj("prepayRecordId", nextId("prepayRecord"), "memberId", s(m, "memberId"),
                    "storeId", s(st, "storeId"), "payPrice", money, "payTime", now())), "prepayRecordId"));
        });
        on("GET prepay/records", r -> {
            JsonObject m = r.member();
            Map<String, JsonObject> groups = new LinkedHashMap<>();
            Function<String, JsonObject> group = id -> groups.computeIfAbsent(id, k -> obj("storeId", k, "storeName", s(find("stores", "storeId", k), "storeName"),
                    "memberPrepayMoney", balance(m, k), "expireMoney", new JsonArray(), "records", new JsonArray()));
            mine("prepayOrders", m).filter(o -> s(o, "payState").equals("paid")).forEach(o -> {
                JsonObject g = group.apply(s(o, "storeId"));
                g.getAsJsonArray("records").add(obj("status", 1, "modify", n(o, "prepay") + n(o, "giveawayValue"), "reason", "儲值", "createTime", s(o, "createTime")));
                if (n(o, "giveawayValue") > 0 && s(o, "giveawayExpireDate").compareTo(today(0)) >= 0) {
                    g.getAsJsonArray("expireMoney").add(obj("money", String.valueOf(n(o, "giveawayValue")), "expireTime", s(o, "giveawayExpireDate")));
                }
            });
            mine("prepayRecords", m).forEach(x -> group.apply(s(x, "storeId")).getAsJsonArray("records")
                    .add(obj("status", 2, "modify", n(x, "payPrice"), "reason", "消費", "createTime", s(x, "payTime"))));
            return new ArrayList<>(groups.values());
        });
        on("GET prepay/records/detail", r -> {
            JsonObject m = r.member();
            JsonObject x = mine("prepayRecords", m).filter(p -> s(p, "prepayRecordId").equals(r.p("prepayRecordId"))).findFirst()
                    .orElseThrow(() -> new Fail(4004, "查無此付款紀錄"));
            JsonObject st = withDefaults("store", find("stores", "storeId", s(x, "storeId")));
            return obj("storeId", s(st, "storeId"), "storeName", s(st, "storeName"), "storeImage", s(st, "storeImage"),
                    "memberPrepayMoney", balance(m, s(st, "storeId")), "payTime", s(x, "payTime"), "payPrice", s(x, "payPrice"));
        });
        on("GET favorites", r -> {
            JsonObject m = r.member();
            int type = r.n("type");
            return mine("favorites", m).filter(f -> n(f, "type") == type).sorted(Comparator.comparing((JsonObject f) -> n(f, "sort"))).map(f -> {
                if (type == 1) {
                    JsonObject p = product(find("products", "productId", s(f, "id")), m, r);
                    return obj("productId", s(p, "productId"), "name", s(p, "productName"), "image", s(p, "listImage"), "mediumImage", s(p, "mediumImage"),
                            "storename", s(p, "storeName"), "salePrice", s(p, "salePrice"), "originPrice", s(p, "originPrice"), "quantity", s(p, "remainQuantity"),
                            "productStatus", n(p, "remainQuantity") > 0 ? "1" : "0", "order", s(f, "sort"), "rebatePercent", s(p, "rebatePercent"),
                            "rebatePoint", s(p, "rebatePoint"), "giftProduct", p.get("giftProduct"));
                }
                JsonObject st = store(find("stores", "storeId", s(f, "id")), m, r);
                return obj("storeId", s(st, "storeId"), "name", s(st, "storeName"), "image", s(st, "image"), "storeStatus", s(st, "status"),
                        "score", s(st, "score"), "district", s(st, "district"), "city", s(st, "city"));
            }).filter(o -> r.p("city").isEmpty() || type == 1 || s(o, "city").equals(r.p("city"))).collect(Collectors.toList());
        });
        on("POST favorites/add", r -> {
            JsonObject m = r.member();
            int type = r.n("type");
            for (String id : r.p("id").split(",")) {
                need(type == 1 ? "products" : "stores", type == 1 ? "productId" : "storeId", id.trim(), type == 1 ? "商品" : "店家");
                if (!favorite(m, type, id.trim())) {
                    int last = mine("favorites", m).filter(f -> n(f, "type") == type).mapToInt(f -> n(f, "sort")).max().orElse(-1);
                    insert("favorites", obj("memberId", s(m, "memberId"), "type", type, "id", id.trim(), "sort", last + 1));
                }
            }
            return null;
        });
        on("POST favorites/delete", r -> {
            JsonObject m = r.member();
            delete("favorites", f -> s(f, "memberId").equals(s(m, "memberId")) && n(f, "type") == r.n("type") && s(f, "id").equals(r.p("id")));
            return null;
        });
        on("POST favorites/sort", r -> {
            JsonObject m = r.member();
            List<String> ids = List.of(r.p("ids").split(","));
            mine("favorites", m).filter(f -> n(f, "type") == r.n("type") && ids.contains(s(f, "id"))).forEach(f -> set(f, "sort", ids.indexOf(s(f, "id"))));
            return null;
        });
    }

    // ---- help, contact, directions, test outbox

    private void miscRoutes() {
        on("GET help", r -> rows("helps").filter(q -> r.p("keyword").isEmpty() ? s(q, "parentId").equals(r.p("parentId")) : s(q, "title").contains(r.p("keyword")))
                .map(q -> obj("id", s(q, "id"), "title", s(q, "title"), "url", rows("helps").anyMatch(c -> s(c, "parentId").equals(s(q, "id"))) ? ""
                        : !s(q, "url").isEmpty() ? s(q, "url") : r.base() + "help/page?id=" + s(q, "id")))
                .collect(Collectors.toList()));
        on("GET help/page", r -> {
            JsonObject q = need("helps", "id", r.p("id"), "問題");
            return page(html(s(q, "title")), "<p>" + html(s(q, "article")) + "</p><p>這篇說明有幫助嗎？"
                    + "<button onclick=\"alleyAndroid.handleMessage('request_agree')\">有</button>"
                    + "<button onclick=\"alleyAndroid.handleMessage('request_disagree')\">沒有</button></p>");
        });
        on("POST help/reply", r -> {
            JsonObject q = need("helps", "id", r.p("id"), "問題");
            String key = r.p("reply").equals("1") ? "agree" : "disagree";
            set(q, key, n(q, key) + 1);
            return null;
        });
        on("POST contact", r -> {
            if (r.p("content").isEmpty() || r.p("email").isEmpty() && r.p("phone").isEmpty()) {
                throw new Fail(4001, "請填寫聯絡方式與內容");
            }
            JsonObject m = r.memberOrNull();
            insert("contacts", obj("memberId", s(m, "memberId"), "name", r.p("name"), "phone", r.p("phone"), "email", r.p("email"),
                    "content", r.p("content"), "orderId", r.p("orderId"), "time", now()));
            return obj("message", "已收到您的留言，我們會盡快回覆", "items", new JsonArray());
        });
        // Answers in the shape of Google's Directions API, but gives one straight step from origin
        // to destination, timed at the configured walking speed. Google's API routes along
        // streets, usually in several steps.
        on("GET maps/directions", r -> {
            String[] from = r.p("origin").split(","), to = r.p("destination").split(",");
            if (from.length != 2 || to.length != 2) {
                return new Raw("application/json; charset=utf-8", gson.toJson(obj("status", "INVALID_REQUEST", "routes", new JsonArray())));
            }
            double lat1 = num2(from[0]), lng1 = num2(from[1]), lat2 = num2(to[0]), lng2 = num2(to[1]);
            double km = km(lat1, lng1, lat2, lng2);
            int minutes = (int) Math.ceil(km / (num2(s(child(db, "config"), "walkingKmPerHour"))) * 60);
            JsonObject start = obj("lat", lat1, "lng", lng1), end = obj("lat", lat2, "lng", lng2);
            // The end address is that of the store nearest the destination, whereas Google gives
            // the destination's own geocoded address.
            JsonObject near = rows("stores").min(Comparator.comparingDouble(st -> km(lat2, lng2, num2(s(st, "latitude")), num2(s(st, "longitude"))))).orElse(null);
            // Distance and duration carry only text here, while Google's also carry a numeric
            // value. The route also has no overview_polyline, which Google's routes include.
            JsonObject step = obj("start_location", start, "end_location", end, "polyline", obj("points", polyline(lat1, lng1, lat2, lng2)),
                    "distance", obj("text", String.format("%.1f 公里", km)), "duration", obj("text", minutes + " 分鐘"));
            JsonObject leg = obj("duration", obj("text", minutes + " 分鐘"), "distance", obj("text", String.format("%.1f 公里", km)),
                    "start_location", start, "end_location", end, "start_address", "目前位置", "end_address", s(near, "address"), "steps", array(List.of(step)));
            JsonObject bounds = obj("northeast", obj("lat", Math.max(lat1, lat2), "lng", Math.max(lng1, lng2)),
                    "southwest", obj("lat", Math.min(lat1, lat2), "lng", Math.min(lng1, lng2)));
            return new Raw("application/json; charset=utf-8", gson.toJson(obj("status", "OK", "routes", array(List.of(obj("bounds", bounds, "legs", array(List.of(leg))))))));
        });
        on("GET test/stats", r -> rows("stats").filter(x -> s(x, "path").equals(r.p("path"))).collect(Collectors.toList()));
        on("GET test/outbox", r -> {
            String to = r.p("to").isEmpty() ? r.p("phone") : r.p("to");
            List<JsonObject> mail = rows("outbox").filter(x -> s(x, "to").equals(to)).collect(Collectors.toList());
            Collections.reverse(mail);
            return mail;
        });
    }

    /** Google's encoded polyline of the straight line between two points. */
    static String polyline(double lat1, double lng1, double lat2, double lng2) {
        StringBuilder sb = new StringBuilder();
        long[] prev = {0, 0};
        for (double[] point : new double[][]{{lat1, lng1}, {lat2, lng2}}) {
            for (int i = 0; i < 2; i++) {
                long v = Math.round(point[i] * 1e5);
                long d = v - prev[i];
                prev[i] = v;
                d = d < 0 ? ~(d << 1) : d << 1;
                while (d >= 0x20) {
                    sb.append((char) ((0x20 | (d & 0x1f)) + 63));
                    d >>= 5;
                }
                sb.append((char) (d + 63));
            }
        }
        return sb.toString();
    }
}
