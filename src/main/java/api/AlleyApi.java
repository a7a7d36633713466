/*
 * One shared instance, created by init and read through getInstance, turns each app action into a
 * single HTTP call. Every public method names a path and key/value pairs and passes them to get,
 * post or send. send merges the fields, adds each member header that has a value, and fires the
 * request; the callback, which is null for the fire-and-forget stats calls, gets the answer.
 * Token, device id, city index and media-source attribution are read from preferences at
 * construction. The setters change only the copies in memory, while setMediaSource and logout also
 * write preferences. Several methods do nothing but forward to another method under a second name.
 */
package api;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import app.callback.HttpRequest;
import app.checkout.PaymentManager;
import app.callback.ResponseHandler;
import com.google.android.gms.maps.model.LatLng;
import com.teltatro.alley.AlleyApplication;
import com.teltatro.alley.R;
import com.teltatro.alley.data.CreditCard;
import com.teltatro.alley.data.MemberInfo;
import util.AppUtils;

import exceptions.ApiException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's client of its server. Each request method sends one request through HttpRequest, GET
 * with query parameters or POST with form fields, and the callback gets the answer's body. The
 * server answers with the envelope {status, message, items, total}. The base URL is the string
 * api_base_url, or the system property alley.api.baseUrl when set.
 */
public class AlleyApi {

    /**
     * Null until init runs, so getInstance returns null before then.
     */
    private static AlleyApi instance;

    /**
     * hasPhone and here cast this to AlleyApplication, so init has to be given the application
     * itself.
     */
    private final Context context;
    private final String baseUrl;
    /**
     * Sent as X-ALLEY-TOKEN; null or empty makes hasToken false and leaves that header out.
     */
    private String token;
    private String deviceId;
    /**
     * playerId and notificationToken start null and change only through their setters, so their
     * headers are missing until then.
     */
    private String playerId;
    private String notificationToken;
    /**
     * Index into the location_list array; it has to stay within the array's bounds or getCity
     * throws.
     */
    private int cityIndex;
    /**
     * Read from preferences with "" as the default, and sent with every report call.
     */
    private String mediaSource, mediaGid, mediaAgent, mediaMedium;

    private AlleyApi(Context context) {
        this.context = context;
        // A set alley.api.baseUrl property overrides the resource; paths are appended straight
        // onto it, so the base must end with a slash.
        baseUrl = System.getProperty("alley.api.baseUrl", context.getString(R.string.api_base_url));
        token = AppUtils.getString("pref_token", context);
        deviceId = AppUtils.getString("pref_deviceId", context);
        cityIndex = AppUtils.getInt("pref_selected_city_position", 0, context);
        reloadMediaSource();
    }

    public static void init(Context context) {
        // A later call replaces the instance and reads the preferences again; any code still
        // holding the old instance keeps that instance's state.
        instance = new AlleyApi(context);
    }

    public static AlleyApi getInstance() {
        return instance;
    }

    public boolean hasToken() {
        // TextUtils.isEmpty treats null and "" the same, so a cleared token counts as no token.
        return !TextUtils.isEmpty(token);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        // Changes only the token in memory; pref_token keeps its old value, and the next init
        // reads that back.
        this.token = token;
    }

    /** Called from worker threads too, so it only clears the stored sign-in. */
    public void logout(Context context) {
        // The field is cleared first, so requests sent from here on carry no token header; the
        // stored token and login flag are cleared after.
        token = null;
        AppUtils.putString("pref_token", null, context);
        AppUtils.putBoolean("pref_is_login", false, context);
    }

    public boolean hasPhone() {
        MemberInfo member = ((AlleyApplication) context).getMember();
        // Reads the member the application holds rather than asking the server; false when no
        // member is loaded or the phone is empty.
        return member != null && !TextUtils.isEmpty(member.getPhone());
    }

    public void setCityByIndex(int index) {
        // Kept in memory only; the constructor reads the index back from
        // pref_selected_city_position.
        cityIndex = index;
    }

    public String getCity() {
        // Index 2, for example, gives the third entry of location_list, which is sent as the city
        // parameter.
        return context.getResources().getStringArray(R.array.location_list)[cityIndex];
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public void setNotificationToken(String notificationToken) {
        this.notificationToken = notificationToken;
    }

    public void setMediaSource(String source, String gid, String agent, String medium) {
        // The values are written to preferences first and then read back, so the fields in memory
        // match what is stored.
        AppUtils.putString("pref_media_source", source, context);
        AppUtils.putString("pref_media_source_gid", gid, context);
        AppUtils.putString("pref_media_source_agent", agent, context);
        AppUtils.putString("pref_media_source_medium", medium, context);
        reloadMediaSource();
    }

    public void reloadMediaSource() {
        // Each key that is missing becomes "", which send passes on as an empty value.
        mediaSource = AppUtils.getString("pref_media_source", "", context);
        mediaGid = AppUtils.getString("pref_media_source_gid", "", context);
        mediaAgent = AppUtils.getString("pref_media_source_agent", "", context);
        mediaMedium = AppUtils.getString("pref_media_source_medium", "", context);
    }

    /** The page the server renders from the product's content and story. */
    public String getContentUrl(String productId) {
        // Only builds the URL; nothing is requested here.
        return baseUrl + "products/content?productId=" + productId;
    }

    @SafeVarargs
    private static Map<String, String> fields(Map<String, String>... maps) {
        Map<String, String> all = new HashMap<>();
        for (Map<String, String> map : maps) {
            all.putAll(map);
        }
        return all;
    }

    private static Map<String, String> card(CreditCard card) {
        // Holds the card number as the card gives it; callers that send an encrypted number put it
        // under the same key in their pairs, which replaces this one.
        Map<String, String> map = new HashMap<>();
        map.put("cardId", card.getCardId());
        map.put("cardName", card.getCardName());
        map.put("cardType", card.getCardType());
        map.put("isMain", String.valueOf(card.getIsMain()));
        map.put("cardNumber", card.getCardNumber());
        map.put("expireDate", card.getExpireDate());
        return map;
    }

    /** Sends one request: the given fields and key/value pairs, with the member's headers. */
    private void send(boolean post, String path, ResponseHandler cb, Map<String, String> fields, Object... pairs) {
        HttpRequest request = new HttpRequest(baseUrl + path, cb);
        request.setReadTimeout(10);
        // Headers with a null or empty value are skipped, so a call without a token sends no token
        // header; the platform header is always sent.
        String[][] headers = {{"X-ALLEY-TOKEN", token}, {"X-ALLEY-DEVICE-ID", deviceId},
                {"X-ALLEY-PLAYER-ID", playerId}, {"X-ALLEY-PUSH-TOKEN", notificationToken}, {"X-ALLEY-PLATFORM", "android"}};
        for (String[] header : headers) {
            if (!TextUtils.isEmpty(header[1])) {
                request.addHeader(header[0], header[1]);
            }
        }
        // Copies the given fields, so merging in the pairs does not change the caller's map.
        Map<String, String> all = new HashMap<>(fields);
        // Pairs are read two at a time as key then value, and a key without a value at the end is
        // dropped; a pair replaces a field with the same key. For example, ("limit", 10) becomes
        // limit=10 and a null value becomes "".
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            all.put(String.valueOf(pairs[i]), pairs[i + 1] == null ? "" : String.valueOf(pairs[i + 1]));
        }
        for (Map.Entry<String, String> entry : all.entrySet()) {
            // Values in the fields maps can be null too and also become "".
            String value = entry.getValue() == null ? "" : entry.getValue();
            // POST sends every entry as a form field, GET as a query parameter.
            if (post) {
                request.addParam(entry.getKey(), value);
            } else {
                request.addQueryParam(entry.getKey(), value);
            }
        }
        if (post) {
            request.post();
        } else {
            request.get();
        }
    }

    private void get(String path, ResponseHandler cb, Object... pairs) {
        // get and post start from an empty map, so only their pairs are sent.
        send(false, path, cb, new HashMap<>(), pairs);
    }

    private void post(String path, ResponseHandler cb, Object... pairs) {
        send(true, path, cb, new HashMap<>(), pairs);
    }

    private void report(String event, String key, String id) {
        // No callback is passed. Each report sends the event, one id under the given key and the
        // four media-source values.
        post("orders/report", null, "event", event, key, id, "source", mediaSource, "gid", mediaGid,
                "agent", mediaAgent, "medium", mediaMedium);
    }

    public void checkMember(String phone, ResponseHandler cb) {
        get("member/check", cb, "phone", phone);
    }

    public void resendVerifyCode(String phone, ResponseHandler cb) {
        post("auth/sms", cb, "phone", phone);
    }

    /**
     * Same path as loginWithCode, with countryCode added.
     */
    public void submitVerifyCode(String phone, String countryCode, String code, ResponseHandler cb) {
        post("auth/login", cb, "phone", phone, "countryCode", countryCode, "code", code);
    }

    public void loginWithCode(String phone, String code, ResponseHandler cb) {
        post("auth/login", cb, "phone", phone, "code", code);
    }

    /**
     * Same fields as loginWithCode, sent to the legacy login path.
     */
    public void loginOldMember(String phone, String code, ResponseHandler cb) {
        post("auth/login/legacy", cb, "phone", phone, "code", code);
    }

    public void mergeAccount(String phone, String email, String oldToken, ResponseHandler cb) {
        post("auth/merge", cb, "phone", phone, "email", email, "oldToken", oldToken);
    }

    public void reVerifyAccount(String account, ResponseHandler cb) {
        post("auth/recover", cb, "account", account);
    }

    public void loginWithLine(String accessToken, String lineUserId, ResponseHandler cb) {
        post("auth/line", cb, "accessToken", accessToken, "lineId", lineUserId);
    }

    public void loginWithFacebook(String fbToken, String expires, ResponseHandler cb) {
        post("auth/facebook", cb, "accessToken", fbToken, "expires", expires);
    }

    /**
     * Same fields as loginWithLine, but sent to the member bind path instead of auth.
     */
    public void lineLogin(String accessToken, String lineUserId, ResponseHandler cb) {
        post("member/bind/line", cb, "accessToken", accessToken, "lineId", lineUserId);
    }

    /**
     * Same fields as loginWithFacebook, but sent to the member bind path instead of auth.
     */
    public void facebookLogin(String fbToken, String expires, ResponseHandler cb) {
        post("member/bind/facebook", cb, "accessToken", fbToken, "expires", expires);
    }

    public void requestSmsCode(String phone, ResponseHandler cb) {
        post("member/phone/sms", cb, "phone", phone);
    }

    public void verifyPhone(String phone, String code, ResponseHandler cb) {
        post("member/phone/verify", cb, "phone", phone, "code", code);
    }

    public void getMemberInfo(ResponseHandler cb) {
        get("member/info", cb);
    }

    public void updateMemberInfo(MemberInfo info, ResponseHandler cb) {
        // Any member field that is null reaches the server as an empty string.
        post("member/info", cb, "name", info.getName(), "email", info.getEmail(), "sextual", info.getSextual(),
                "birthday", info.getBirthday(), "address", info.getAddress(), "job", info.getJob(),
                "relationship", info.getRelationship(), "salary", info.getSalary());
    }

    public void setInvoiceCarrier(String carrier, ResponseHandler cb) {
        post("member/invoice-carrier", cb, "carrier", carrier);
    }

    public void getMoneyRecords(ResponseHandler cb) {
        get("member/money", cb);
    }

    public void getInvoiceList(ResponseHandler cb) {
        get("member/invoices", cb);
    }

    public void checkInMission(String missionId, ResponseHandler cb) {
        post("missions/checkin", cb, "missionId", missionId);
    }

    public void getCryptoKey(ResponseHandler cb) {
        get("pay/key", cb);
    }

    public void fetchProfile(ResponseHandler cb) {
        // Does nothing but request the pay key, exactly as getCryptoKey does.
        getCryptoKey(cb);
    }

    /**
     * The key passed in goes as the pcpvgv parameter.
     */
    public void getCreditCards(String cryptoKey, ResponseHandler cb) {
        get("pay/cards", cb, "pcpvgv", cryptoKey);
    }

    public void getCertificate(ResponseHandler cb) {
        get("pay/cert", cb);
    }

    public void execute(ResponseHandler cb) {
        // Does nothing but request the certificate.
        getCertificate(cb);
    }

    public void sendRegisterSms() {
        // No callback is passed.
        post("pay/register/sms", null);
    }

    public void verifyRegisterSms(String code, String email, ResponseHandler cb) {
        post("pay/register/verify", cb, "code", code, "email", email);
    }

    /**
     * setPayPassword, updatePayPassword and resetPayPassword each send the token as pcpvgv, to
     * three different paths.
     */
    public void setPayPassword(String token, ResponseHandler cb) {
        post("pay/password", cb, "pcpvgv", token);
    }

    public void updatePayPassword(String token, ResponseHandler cb) {
        post("pay/password/change", cb, "pcpvgv", token);
    }

    public void resetPayPassword(String token, ResponseHandler cb) {
        post("pay/password/reset", cb, "pcpvgv", token);
    }

    public void sendResetSms(String cardId, String cardFirst8, String type, ResponseHandler cb) {
        post("pay/reset/sms", cb, "cardId", cardId, "cardFirst8", cardFirst8, "type", type);
    }

    public void verifyResetSms(String code, String email, ResponseHandler cb) {
        post("pay/reset/verify", cb, "code", code, "email", email);
    }

    public void checkTempPassword(String tempPassword, ResponseHandler cb) {
        post("pay/reset/temp", cb, "tempPassword", tempPassword);
    }

    public void verifyCreditCard(String cardId, String cardFirst8, String type, ResponseHandler cb) {
        post("pay/cards/verify", cb, "cardId", cardId, "cardFirst8", cardFirst8, "type", type);
    }

    /**
     * Same path as verifyCreditCard, but it sends every field of the card plus type instead of the
     * id, first eight digits and type alone.
     */
    public void verifyCard(CreditCard card, String type, ResponseHandler cb) {
        send(true, "pay/cards/verify", cb, card(card), "type", type);
    }

    public void resetAlleyPay(ResponseHandler cb) {
        post("pay/reset", cb);
    }

    public void updatePaySetting(int enable, ResponseHandler cb) {
        // The int is sent as text through String.valueOf, so 1 becomes "1".
        post("pay/setting", cb, "enable", enable);
    }

    public void queryPayPasswordState(int state, ResponseHandler cb) {
        post("pay/state", cb, "state", state);
    }

    /**
     * getCardStatus and updatePayPasswordState both just forward to queryPayPasswordState, so all
     * three post to pay/state.
     */
    public void getCardStatus(int state, ResponseHandler cb) {
        queryPayPasswordState(state, cb);
    }

    public void updatePayPasswordState(int state, ResponseHandler cb) {
        queryPayPasswordState(state, cb);
    }

    /** The card number leaves the device encrypted under the pay password (PaymentManager). */
    public void registerCreditCard(CreditCard card, ResponseHandler cb) throws ApiException {
        // The encrypted number is sent in a pair, so it replaces the cardNumber that card(card)
        // put in; an ApiException from encryptCardNumber is thrown before anything is sent.
        send(true, "pay/cards", cb, card(card), "cardNumber", PaymentManager.encryptCardNumber(card.getCardNumber()));
    }

    /**
     * Forwards to registerCreditCard.
     */
    public void saveCreditCard(CreditCard card, ResponseHandler cb) throws ApiException {
        registerCreditCard(card, cb);
    }

    public void setMainCard(String cardId, ResponseHandler cb) {
        post("pay/cards/main", cb, "cardId", cardId);
    }

    public void deleteCard(String cardId, ResponseHandler cb) {
        post("pay/cards/delete", cb, "cardId", cardId);
    }

    public void deleteLastCard(ResponseHandler cb) {
        post("pay/cards/delete-last", cb);
    }

    public void getCardData(String cardId, ResponseHandler cb) {
        get("pay/cards/data", cb, "cardId", cardId);
    }

    public void getAlleyPayDiscount(String storeId, String phone, ResponseHandler cb) {
        get("pay/discount", cb, "storeId", storeId, "phone", phone);
    }

    /**
     * Same path as getAlleyPayDiscount, but the QR code goes under code instead of storeId.
     */
    public void requestAlleyPayDiscount(String qrCode, String storePhone, ResponseHandler cb) {
        get("pay/discount", cb, "code", qrCode, "phone", storePhone);
    }

    public void verifyCoupon(String couponNo, String storeId, ResponseHandler cb) {
        get("pay/coupon", cb, "couponNo", couponNo, "storeId", storeId);
    }

    public void submitOrder(String storeId, String originPrice, String payPrice, CreditCard card, String discountPrice,
                            String useMoney, String point, String discountId, String couponCode, String invoiceLabel,
                            HashMap<String, String> orderInfo, String orderSn, ResponseHandler cb) {
        // orderInfo is merged first and the card fields after it, so card values win on a shared
        // key; the pairs then replace both.
        send(true, "pay/orders", cb, fields(orderInfo, card(card)), "storeId", storeId, "originPrice", originPrice,
                "payPrice", payPrice, "discountPrice", discountPrice, "useMoney", useMoney, "point", point,
                "discountId", discountId, "couponCode", couponCode, "invoiceLabel", invoiceLabel, "orderSn", orderSn);
    }

    /**
     * The device location from here() is read for lat and lng, so the application must hold a
     * location; storeMember is sent as "1" or "0".
     */
    public void getStores(String filterId, String sortType, String sortOrder, int offset, int limit,
                          boolean isStoreMember, ResponseHandler cb) {
        get("stores", cb, "filterId", filterId, "sort", sortType, "order", sortOrder, "offset", offset, "limit", limit,
                "storeMember", isStoreMember ? "1" : "0", "city", getCity(), "lat", here().getLatitude(), "lng", here().getLongitude());
    }

    public void getStoresByTag(String hotTagId, String city, ResponseHandler cb) {
        get("stores", cb, "hotTagId", hotTagId, "city", city, "lat", here().getLatitude(), "lng", here().getLongitude());
    }

    /** The device's last location as the app holds it: the server measures store distances from it. */
    private Location here() {
        return ((AlleyApplication) context).getLocation();
    }

    /**
     * Uses the given center instead of the device location, and always sorts by distance.
     */
    public void getMapStores(int crossId, int offset, int limit, ResponseHandler cb, LatLng center) {
        get("stores", cb, "crossId", crossId, "offset", offset, "limit", limit, "sort", "distance",
                "lat", center.latitude, "lng", center.longitude);
    }

    /**
     * Like getStores, this reads here() for lat and lng.
     */
    public void getStoreDetail(String storeId, ResponseHandler cb) {
        get("stores/detail", cb, "storeId", storeId, "lat", here().getLatitude(), "lng", here().getLongitude());
    }

    /** The four scores in the order the rating screen asks them (scroe_title_text_array). */
    public void submitStoreScore(String storeId, Float service, Float clean, Float mood, Float price,
                                 String comment, ResponseHandler cb) {
        // The scores are Float objects, so a null score is sent as an empty string.
        post("stores/score", cb, "storeId", storeId, "service", service, "clean", clean,
                "mood", mood, "price", price, "comment", comment);
    }

    public void getStorePreorder(String storeId, ResponseHandler cb) {
        get("stores/preorder", cb, "storeId", storeId);
    }

    /**
     * wishCity and sendCityMotion post to the same path with no callback, and differ only in the
     * event value.
     */
    public void wishCity(String cityName) {
        post("stats/city", null, "event", "wish", "city", cityName);
    }

    public void sendCityMotion(String cityName) {
        post("stats/city", null, "event", "select", "city", cityName);
    }

    public void checkVersion(ResponseHandler cb) {
        get("app/version", cb);
    }

    public void getHotKeyList(ResponseHandler cb) {
        get("search/hot-keys", cb);
    }

    public void getScoreList(ResponseHandler cb) {
        get("member/reviewed", cb);
    }

    /**
     * Sends the current city and the device location along with the sort and price filters.
     */
    public void getAllItems(String sortField, String sortOrder, String priceRange, ResponseHandler cb) {
        get("home", cb, "sort", sortField, "order", sortOrder, "price", priceRange, "city", getCity(),
                "lat", here().getLatitude(), "lng", here().getLongitude());
    }

    /**
     * Despite its name, this overload asks for one product's detail; getProductDetail forwards to
     * it.
     */
    public void getAllItems(String productId, ResponseHandler cb) {
        get("products/detail", cb, "productId", productId);
    }

    public void getProductDetail(String productId, ResponseHandler cb) {
        getAllItems(productId, cb);
    }

    public void getBanner(String keyword, ResponseHandler cb) {
        get("search/banner", cb, "keyword", keyword);
    }

    public void clickHotTag(String hotTagId) {
        post("stats/hot-tag", null, "hotTagId", hotTagId);
    }

    /**
     * No callback is passed.
     */
    public void sendMotionListItem(String productId) {
        post("stats/impression", null, "productId", productId);
    }

    /** A global list spans every city; an unrestricted one also holds closed stores' products. */
    public void getProductList(String filterId, String sortBy, String sortOrder, String showAvailable, int offset,
                               int limit, boolean isGlobal, boolean isBusinessUnrestrict, ResponseHandler cb) {
        get("products", cb, "filterId", filterId, "sort", sortBy, "order", sortOrder, "available", showAvailable,
                "offset", offset, "limit", limit, "city", isGlobal ? "" : getCity(),
                "unrestrict", isBusinessUnrestrict ? "1" : "0");
    }

    /**
     * Unlike getProductList, this sends no city, only the store id.
     */
    public void getStoreProductList(String storeId, String sortBy, String sortOrder, String showAvailable, int offset,
                                    int limit, ResponseHandler cb) {
        get("products", cb, "storeId", storeId, "sort", sortBy, "order", sortOrder, "available", showAvailable,
                "offset", offset, "limit", limit);
    }

    public void getHotTagProducts(String hotTagId, String city, ResponseHandler cb) {
        get("products", cb, "hotTagId", hotTagId, "city", city);
    }

    /**
     * A fixed query: the ten products sold most in the current city, in descending order.
     */
    public void getRecommendProducts(ResponseHandler cb) {
        get("products", cb, "sort", "soldQuantity", "order", "desc", "limit", 10, "city", getCity());
    }

    /**
     * The category is sent under filterId.
     */
    public void searchProducts(String term, String sort, String order, String category, int offset, int limit,
                               ResponseHandler cb) {
        get("products", cb, "q", term, "sort", sort, "order", order, "filterId", category, "offset", offset,
                "limit", limit);
    }

    public void getStoreProducts(String storeId, ResponseHandler cb) {
        get("products", cb, "storeId", storeId);
    }

    public void addToCart(String productId, String productOrderId, String profitId, ResponseHandler cb) {
        post("cart", cb, "productId", productId, "productOrderId", productOrderId, "profitId", profitId);
    }

    public void sendReview(String productId, String rating, String comment, ResponseHandler cb) {
        post("products/review", cb, "productId", productId, "rating", rating, "comment", comment);
    }

    public void addOrder(HashMap<String, String> receiver, String productId, String profitId, String quantity,
                         String payPrice, String useMoney, String couponId, String invoiceType, ResponseHandler cb) {
        // The receiver map is the base, and the pairs replace any key they share with it.
        send(true, "orders", cb, receiver, "productId", productId, "profitId", profitId, "quantity", quantity,
                "payPrice", payPrice, "useMoney", useMoney, "couponId", couponId, "invoiceType", invoiceType);
    }

    public void addThirdPartyOrder(HashMap<String, String> receiver, String productId, String profitId, String quantity,
                                   String payPrice, String useMoney, String couponId, String invoiceType,
                                   HashMap<String, String> invoiceInfo, int payType, ResponseHandler cb) {
        // receiver is merged, then invoiceInfo over it, then the pairs over both.
        send(true, "orders/third-party", cb, fields(receiver, invoiceInfo), "productId", productId,
                "profitId", profitId, "quantity", quantity, "payPrice", payPrice, "useMoney", useMoney,
                "couponId", couponId, "invoiceType", invoiceType, "payType", payType);
    }

    public void payByCreditCard(HashMap<String, String> receive, String productId, String profitId, String quantity,
                                String payPrice, String useMoney, String couponId, String invoiceType, CreditCard card,
                                HashMap<String, String> address, ResponseHandler cb) {
        // The merge order is receive, then address, then the card fields, then the pairs, each
        // replacing shared keys of the ones before.
        send(true, "orders/credit-card", cb, fields(receive, address, card(card)), "productId", productId,
                "profitId", profitId, "quantity", quantity, "payPrice", payPrice, "useMoney", useMoney,
                "couponId", couponId, "invoiceType", invoiceType);
    }

    /** The member's orders, one after another. */
    public void getOrderList(ResponseHandler cb) {
        get("orders", cb);
    }

    /** The member's orders grouped by store, with each store's prepaid balance and giveaways. */
    public void getOrderListByStore(ResponseHandler cb) {
        get("orders/by-store", cb);
    }

    public void getLotteries(ResponseHandler cb) {
        get("orders/lotteries", cb);
    }

    public void getOrderDetail(String orderId, ResponseHandler cb) {
        get("orders/detail", cb, "orderId", orderId);
    }

    public void getContactOrders(ResponseHandler cb) {
        get("orders/contact", cb);
    }

    /**
     * The product order id is sent under orderId, as in getRedeemRecords.
     */
    public void getEscrowList(String productOrderId, ResponseHandler cb) {
        get("orders/escrow", cb, "orderId", productOrderId);
    }

    public void getRedeemRecords(String productOrderId, ResponseHandler cb) {
        get("orders/redeems", cb, "orderId", productOrderId);
    }

    /** The member's orders grouped by store, for the order history. */
    public void getOrderRecords(ResponseHandler cb) {
        get("orders/records", cb);
    }

    /**
     * statuses is sent as one string, as given; getOrdersByPhone sends the same with phone in
     * place of storeId.
     */
    public void getOrdersByStore(String storeId, String statuses, ResponseHandler cb) {
        get("orders/redeemable", cb, "storeId", storeId, "status", statuses);
    }

    public void getOrdersByPhone(String storePhone, String statuses, ResponseHandler cb) {
        get("orders/redeemable", cb, "phone", storePhone, "status", statuses);
    }

    public void transferOrder(String phone, String orderCode, String quantity, ResponseHandler cb) {
        post("orders/transfer", cb, "phone", phone, "orderCode", orderCode, "quantity", quantity);
    }

    /**
     * markOrderRead, reportOrder and notifyOrderPaid send the read, checkout and paid events for
     * an orderId.
     */
    public void markOrderRead(String orderId) {
        report("read", "orderId", orderId);
    }

    public void reportOrder(String orderId) {
        report("checkout", "orderId", orderId);
    }

    public void notifyOrderPaid(String orderId) {
        report("paid", "orderId", orderId);
    }

    /**
     * Sends the paid event, but keyed by prepayOrderId instead of orderId.
     */
    public void finishMediaSourceReport(String prepayOrderId) {
        report("paid", "prepayOrderId", prepayOrderId);
    }

    /**
     * markMessageRead, reportNotificationMessage and redeemMessage post to one path, differing
     * only in the event: read, checkout or redeem.
     */
    public void markMessageRead(String messageId, ResponseHandler cb) {
        post("messages/convert", cb, "messageId", messageId, "event", "read");
    }

    public void reportNotificationMessage(String messageId, ResponseHandler cb) {
        post("messages/convert", cb, "messageId", messageId, "event", "checkout");
    }

    /**
     * markMessageRead with no callback.
     */
    public void markNotificationRead(String messageId) {
        markMessageRead(messageId, null);
    }

    public void redeemMessage(String messageId) {
        post("messages/convert", null, "messageId", messageId, "event", "redeem");
    }

    public void redeemOrder(String memberId, String productOrderId, int redeemNumber, String storeCode, String inputCode,
                            ResponseHandler cb) {
        // redeemNumber is sent as quantity, as text.
        post("orders/redeem", cb, "memberId", memberId, "orderId", productOrderId, "quantity", redeemNumber,
                "storeCode", storeCode, "inputCode", inputCode);
    }

    public void redeemPrepayOrder(String prepayOrderId, String storeCode, String inputCode, ResponseHandler cb) {
        post("prepay/orders/redeem", cb, "prepayOrderId", prepayOrderId, "storeCode", storeCode, "inputCode", inputCode);
    }

    public void redeemCoupon(String couponEventId, String storeCode, String inputCode, String couponId,
                             ResponseHandler cb) {
        post("coupons/redeem", cb, "couponEventId", couponEventId, "storeCode", storeCode, "inputCode", inputCode,
                "couponId", couponId);
    }

    /**
     * This overload binds a code to the member instead of redeeming at a store; bindCoupon
     * forwards to it.
     */
    public void redeemCoupon(String code, ResponseHandler cb) {
        post("coupons/bind", cb, "code", code);
    }

    public void redeemCampaign(String code, ResponseHandler cb) {
        post("campaigns/redeem", cb, "code", code);
    }

    public void redeemReward(String rewardId, ResponseHandler cb) {
        post("rewards/redeem", cb, "rewardId", rewardId);
    }

    public void getCouponList(ResponseHandler cb) {
        get("coupons", cb);
    }

    /**
     * Same path as getCouponList, filtered by eventGroupId.
     */
    public void fetchEventGroup(String eventGroupId, ResponseHandler cb) {
        get("coupons", cb, "eventGroupId", eventGroupId);
    }

    public void bindCoupon(String code, ResponseHandler cb) {
        redeemCoupon(code, cb);
    }

    public void bindSerial(String serial, ResponseHandler cb) {
        post("serials/bind", cb, "serial", serial);
    }

    public void getStorePrepay(String storeId, ResponseHandler cb) {
        get("prepay/store", cb, "storeId", storeId);
    }

    public void getPrepayDetail(String prepayId, ResponseHandler cb) {
        get("prepay/detail", cb, "prepayId", prepayId);
    }

    public void placeOrder(String prepayId, String quantity, String payPrice, String invoiceType,
                           HashMap<String, String> invoiceData, int paymentType, ResponseHandler cb) {
        // invoiceData is the base, and the pairs replace any key they share with it.
        send(true, "prepay/orders", cb, invoiceData, "prepayId", prepayId, "quantity", quantity, "payPrice", payPrice,
                "invoiceType", invoiceType, "payType", paymentType);
    }

    public void payPrepayByCreditCard(String prepayId, String quantity, String payPrice, String invoiceType,
                                      String cardNumber, String cvv, String expireDate,
                                      HashMap<String, String> memberInfo, ResponseHandler cb) {
        // memberInfo is the base, and the pairs, card fields included, replace any key they share
        // with it.
        send(true, "prepay/orders/credit-card", cb, memberInfo, "prepayId", prepayId, "quantity", quantity,
                "payPrice", payPrice, "invoiceType", invoiceType, "cardNumber", cardNumber, "cvv", cvv,
                "expireDate", expireDate);
    }

    public void getPrepayOrder(String prepayOrderId, ResponseHandler cb) {
        get("prepay/orders/detail", cb, "prepayOrderId", prepayOrderId);
    }

    public void prepayStore(String storeId, String money, ResponseHandler cb) {
        post("prepay/pay", cb, "storeId", storeId, "money", money);
    }

    public void fetchPrepayPaymentRecord(String prepayRecordId, ResponseHandler cb) {
        get("prepay/records/detail", cb, "prepayRecordId", prepayRecordId);
    }

    /** Per store: the prepaid balance, giveaways about to expire, and money added and spent. */
    public void getPrepayRecords(ResponseHandler cb) {
        get("prepay/records", cb);
    }

    /** Type 0 is stores, 1 products. */
    public void getFavorites(String token, int type, ResponseHandler cb) {
        get("favorites", cb, "token", token, "type", type);
    }

    /**
     * Same path as getFavorites, but sends city in place of token.
     */
    public void fetchStoreInfo(String city, int type, ResponseHandler cb) {
        get("favorites", cb, "city", city, "type", type);
    }

    public void addFavorite(int type, String id, ResponseHandler cb) {
        post("favorites/add", cb, "type", type, "id", id);
    }

    public void addFavoriteStore(int type, String storeId, ResponseHandler cb) {
        // Forwards to addFavorite with the store id.
        addFavorite(type, storeId, cb);
    }

    public void removeFavorite(int type, String id, ResponseHandler cb) {
        post("favorites/delete", cb, "type", type, "id", id);
    }

    public void sortFavorites(int type, List<String> ids, ResponseHandler cb) {
        // The ids are joined with commas, so ["a","b"] becomes "a,b" and an empty list becomes "".
        post("favorites/sort", cb, "type", type, "ids", TextUtils.join(",", ids));
    }

    public void syncFavoriteStores(int type, List<String> storeIds, ResponseHandler cb) {
        // Forwards to sortFavorites.
        sortFavorites(type, storeIds, cb);
    }

    public void uploadFollowList(List<String> productIds, ResponseHandler cb) {
        // Calls addFavorite with type 1 and every product id joined into one comma-separated id
        // value.
        addFavorite(1, TextUtils.join(",", productIds), cb);
    }

    public void getHelpList(String parentId, String keyword, ResponseHandler cb) {
        get("help", cb, "parentId", parentId, "keyword", keyword);
    }

    public void sendQuestionReply(String questionId, String reply, ResponseHandler cb) {
        // The question's id is sent under the key id.
        post("help/reply", cb, "id", questionId, "reply", reply);
    }

    public void submitContact(String name, String phone, String email, String content, String orderId,
                              ResponseHandler cb) {
        // orderId is sent even when null, as an empty string.
        post("contact", cb, "name", name, "phone", phone, "email", email, "content", content, "orderId", orderId);
    }

    /**
     * Each point is sent as "lat,lng" text made by concatenating the doubles, so 25.03 and 121.56
     * become "25.03,121.56".
     */
    public void getDirections(LatLng origin, LatLng destination, String mode, ResponseHandler cb) {
        get("maps/directions", cb, "origin", origin.latitude + "," + origin.longitude,
                "destination", destination.latitude + "," + destination.longitude, "mode", mode);
    }
}
