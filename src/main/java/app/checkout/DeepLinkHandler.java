/*
 * Turns a deep link, given as a URL string or an Intent, into a Bundle of navigation extras and
 * passes it to NotificationIntentHandler. Each public handle method first stores the Context and
 * mode in fields, and the parsers read them later, so they must be set before buildBundle runs.
 * The path goes parseIntent or parseUrl, then parseLink. parseLink records media-source query
 * values and dispatches on host and path to a helper that returns a String map with an "action"
 * key, usually with the content id stored under the action's own name. toBundle then maps that
 * into fixed extra keys.
 */
package app.checkout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import analytics.EventTracker;
import api.AlleyApi;
import com.teltatro.alley.R;
import ui.NotificationIntentHandler;
import util.AppUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class DeepLinkHandler {
    /**
     * Set by every public handle method. A value of 0 lets coupon-list and "o"/"p" links through;
     * any other value turns them into "stop".
     */
    private int mode;
    /**
     * Set by every public handle method; clearDeepLinkExtras casts it to Activity, and the parsers
     * use it for strings and preferences.
     */
    private Context context;

    // QR code path prefixes that open a product detail page
    private static final class QrCodeTableA {
        /**
         * Maps each four-character prefix to the event name that qrCodeParams logs. The keys are
         * the same as the cases in matchQrPrefixA, and the map is unmodifiable.
         */
        private static final Map<String, String> codes = buildCodes();

        private static Map<String, String> buildCodes() {
            Map<String, String> map = new HashMap<>();
            map.put("/pa/", "qr_store_stand");
            map.put("/pb/", "qr_store_desk");
            map.put("/pc/", "qr_store_post");
            map.put("/pd/", "qr_store_dm");
            map.put("/pe/", "qr_store_poster");
            map.put("/pf/", "qr_store_door");
            return Collections.unmodifiableMap(map);
        }
    }

    // QR code path prefixes that open a store page
    private static final class QrCodeTableB {
        /**
         * Maps each four-character prefix to the event name that qrCodeParams logs for store
         * links. The keys are the same as the cases in matchQrPrefixQ.
         */
        private static final Map<String, String> codes = buildCodes();

        private static Map<String, String> buildCodes() {
            Map<String, String> map = new HashMap<>();
            map.put("/qa/", "qr_store_stand");
            map.put("/qb/", "qr_store_desk");
            map.put("/qc/", "qr_store_post");
            map.put("/qd/", "qr_store_dm");
            map.put("/qe/", "qr_store_poster");
            map.put("/qf/", "qr_store_door");
            return Collections.unmodifiableMap(map);
        }
    }

    /**
     * Keys that parsePathSegments treats as a key followed by a value segment. Any other segment
     * becomes the action itself, with no value.
     */
    private boolean isKnownAction(String action) {
        return action.equals("detail")
                || action.equals("store")
                || action.equals("redeem")
                || action.equals("promise")
                || action.equals("list")
                || action.equals("url")
                || action.equals("source")
                || action.equals("bannerId")
                || action.equals("event")
                || action.equals("o")
                || action.equals("p")
                || action.equals("youtube");
    }

    /**
     * True when the URL's host is one of the two domains or a subdomain of them. A string with no
     * host, such as a bare path, gives null here and so false.
     */
    private boolean isOwnHost(final String url) {
        Uri uri = Uri.parse(url);
        final String host = uri.getHost();
        return (host != null) && (isHostOrSubdomain(host, "shop.example") || isHostOrSubdomain(host, "legacy.store.example"));
    }

    /**
     * Only the host is lowercased. The leading dot blocks look-alike suffixes: "myshop.example"
     * does not match "shop.example", while "m.shop.example" does.
     */
    private static boolean isHostOrSubdomain(String host, String domain) {
        String h = host.toLowerCase();
        return h.equals(domain) || h.endsWith("." + domain);
    }

    /**
     * Prefers the link carried in the two extras. When the path extra is empty, it falls back to
     * the intent's data URI and its path. It returns null when neither gives a non-empty path, and
     * buildBundle then returns an empty Bundle.
     */
    private HashMap<String, String> parseIntent(Intent intent) {
        String url = intent.getStringExtra("extra_deep_link_whole_uri");
        String link = intent.getStringExtra("extra_deep_link_uri");
        if (TextUtils.isEmpty(link)) {
            if (intent.getData() == null) {
                return null;
            } else {
                url = intent.getData().toString();
                link = intent.getData().getPath();
                if (TextUtils.isEmpty(link)) return null;
            }

        }

        return parseLink(url, link);
    }

    /**
     * Only links whose host passes isOwnHost are parsed; anything else gives null.
     */
    private HashMap<String, String> parseUrl(final String url) {

        if (!isOwnHost(url)) return null;

        Uri uri = Uri.parse(url);
        final String path = uri.getPath();

        return parseLink(url, path);
    }

    /**
     * Empties the deep-link extras on the Activity's current intent. A later parseIntent on that
     * intent then finds no path extra and falls back to the intent data.
     */
    private void clearDeepLinkExtras() {
        ((Activity) context).getIntent().putExtra("extra_deep_link_action", false);
        ((Activity) context).getIntent().putExtra("extra_deep_link_uri", "");
        ((Activity) context).getIntent().putExtra("extra_deep_link_whole_uri", "");
    }

    /**
     * Logs the raw link and hands any source query value to AlleyApi, then picks a helper by host
     * and path. Branch order matters because the tests overlap. An api.shop.example host wins over
     * every path test. A legacy.store.example host is tested only after the QR, "/store/to/" and
     * "/product/to/" prefixes. "/show/" is tested before "/share/".
     */
    private HashMap<String, String> parseLink(String url, String path) {
        EventTracker.logSelectContentNamed("深層連結", url);
        final String host = Uri.parse(url).getHost();
        String gid = Uri.parse(url).getQueryParameter("gid");
        String source = Uri.parse(url).getQueryParameter("Source");
        String agent = Uri.parse(url).getQueryParameter("Agent");
        String medium = Uri.parse(url).getQueryParameter("Medium");
        Set<String> queryParamNames = Uri.parse(url).getQueryParameterNames();

        // query parameter names are matched case-insensitively
        for (String s : queryParamNames) {
            // Values found here override the exact-case lookups above, so "?source=x" and
            // "?SOURCE=x" both set source. If two names differ only by case, whichever the loop
            // reaches last wins.
            String key = s.toLowerCase();
            if (key.equals("Source".toLowerCase())) {
                source = Uri.parse(url).getQueryParameter(s);
            } else if (key.equals("gid".toLowerCase())) {
                gid = Uri.parse(url).getQueryParameter(s);
            } else if (key.equals("Agent".toLowerCase())) {
                agent = Uri.parse(url).getQueryParameter(s);
            } else if (key.equals("Medium".toLowerCase())) {
                medium = Uri.parse(url).getQueryParameter(s);
            }
        }

        // gid, agent and medium are passed on only together with a source; without a source, none
        // of them is stored.
        if (source != null) {
            AlleyApi.getInstance().setMediaSource(source, gid, agent, medium);
        }

        // Any api.shop.example host or subdomain is passed through whole as a securityUrl,
        // whatever its path.
        if (host != null && isHostOrSubdomain(host, "api.shop.example")) {
            return securityUrlParams(url);
        } else if (path.startsWith("/smember/")) {
            return smemberParams(url);
        } else if (!TextUtils.isEmpty(matchQrPrefixQ(path)) || !TextUtils.isEmpty(matchQrPrefixA(path))) {
            return qrCodeParams(path);
        } else if (path.startsWith("/store/to/")) {
            return storeToParams(path);
        } else if (path.startsWith("/product/to/")) {
            return productToParams(path);
        } else if (host != null && isHostOrSubdomain(host, "legacy.store.example")) {
            // Hands everything after the first "?" to checkoutQueryParams. With no "?", indexOf
            // gives -1 and the whole URL is passed.
            return checkoutQueryParams(url.substring(url.indexOf("?") + 1));
        } else if (path.startsWith("/product/search/")) {
            return searchParams(path);
        } else if (path.startsWith("/event/checkout/")) {
            return eventCheckoutParams(url);
        } else if (path.startsWith("/d/")) {
            return dPathParams(path);
        } else if (path.startsWith("/coupon/list")) {
            return couponListParams();
        } else if (path.contains("/show/")) {
            return showParams(path);
        } else if (path.contains("/share/")) {
            return shareParams(path);
        } else if (path.startsWith("/pay/result/") || path.startsWith("/order/list")) {
            return orderListParams();
        } else if (path.startsWith("/category/store/") || path.startsWith("/category/smember/")) {
            return storeListParams(path);
        } else {
            // Fallback: strips the leading "/" and reads the rest as segments. An empty path gives
            // an empty map, which toBundle turns into "stop".
            return parsePathSegments(path.isEmpty() ? path : path.substring(1));
        }
    }

    private HashMap<String, String> smemberParams(String url) {
        String link = Uri.parse(url).getPath();
        if (link == null) {
            return null;
        }
        String productId = link.replace("/smember/", "");

        EventTracker.logClickLink("store_member", productId);

        String target = "/app" + link;
        String newUrl = url.replace(link, target);

        HashMap<String, String> params = new HashMap<>();
        params.put("action", "url");
        params.put("url", newUrl);
        params.put("title", context.getString(R.string.title_add_store_member));

        EventTracker.logViewContent("加入店家會員頁");
        return params;
    }

    /**
     * The whole URL becomes the content id. toBundle copies it to extra_content_id under the
     * action securityUrl.
     */
    private HashMap<String, String> securityUrlParams(String url) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "securityUrl");
        params.put("securityUrl", url);

        return params;
    }

    /**
     * Everything after the prefix is the search term. For example, "/product/search/shoes" gives
     * search="shoes".
     */
    private HashMap<String, String> searchParams(String path) {
        HashMap<String, String> params = new HashMap<>();
        String productId = path.replace("/product/search/", "");

        params.put("action", "search");
        params.put("search", productId);
        return params;
    }

    private HashMap<String, String> couponListParams() {
        HashMap<String, String> params = new HashMap<>();
        String action;
        // Only mode 0 logs the click and opens the coupon list; otherwise the action is "stop" and
        // nothing is logged.
        if (mode == 0) {
            action = "coupon";
            EventTracker.logClickLink("coupon_list", "");
        } else {
            action = "stop";
        }
        params.put("action", action);
        return params;
    }

    private HashMap<String, String> orderListParams() {
        HashMap<String, String> params = new HashMap<>();

        // Reached for both "/pay/result/" and "/order/list" paths, and both lead to the same order
        // list action.
        EventTracker.logClickLink("order", "");
        params.put("action", "orderList");

        return params;
    }

    /**
     * The id is the path after the prefix. eventGroupId comes from the query and may be null; the
     * key is still put in the map, so toBundle copies it because containsKey is true.
     */
    private HashMap<String, String> eventCheckoutParams(String url) {
        HashMap<String, String> params = new HashMap<>();

        Uri uri = Uri.parse(url);
        final String path = uri.getPath();
        String eventGroupId = uri.getQueryParameter("eventGroupId");
        final String id = path.replace("/event/checkout/", "");

        params.put("action", "eventCheckout");
        params.put("eventCheckout", id);
        params.put("eventGroupId", eventGroupId);

        return params;
    }

    /**
     * Picks the page from the second segment and takes the rest of the path as the id: s is store,
     * p is detail, f is list and c is checkout. For example, "/d/p/88" gives action detail with
     * detail="88", logged as product. Any other "/d/" path gives "stop", stored with an empty id.
     */
    private HashMap<String, String> dPathParams(String path) {
        HashMap<String, String> params = new HashMap<>();
        String action;
        String contentId = "";

        if (path.contains("/d/s/")) {
            action = "store";
            contentId = path.replace("/d/s/", "");
            EventTracker.logClickLink(action, contentId);
        } else if (path.contains("/d/p/")) {
            action = "detail";
            contentId = path.replace("/d/p/", "");
            EventTracker.logClickLink("product", contentId);
        } else if (path.contains("/d/f/")) {
            action = "list";
            contentId = path.replace("/d/f/", "");
            EventTracker.logClickLink("filter", contentId);
        } else if (path.contains("/d/c/")) {
            action = "checkout";
            contentId = path.replace("/d/c/", "");
            EventTracker.logClickLink("checkout", contentId);

        } else {
            action = "stop";
        }

        params.put("action", action);
        // toBundle reads the id back under the action's name to fill extra_content_id.
        params.put(action, contentId);

        return params;
    }

    /**
     * Reached for any path that contains "/share/", but only the three listed prefixes map to a
     * page. For example, "/x/share/1" gives "stop".
     */
    private HashMap<String, String> shareParams(String path) {
        HashMap<String, String> params = new HashMap<>();
        String action;
        String contentId = "";

        if (path.startsWith("/store/share/")) {
            action = "store";
            contentId = path.replace("/store/share/", "");
            EventTracker.logClickLink(action, contentId);
        } else if (path.startsWith("/product/share/")) {
            action = "detail";
            contentId = path.replace("/product/share/", "");
            EventTracker.logClickLink("product", contentId);
        } else if (path.startsWith("/category/share/")) {
            action = "list";
            contentId = path.replace("/category/share/", "");
            EventTracker.logClickLink("filter", contentId);
        } else {
            action = "stop";
        }

        params.put("action", action);
        params.put(action, contentId);

        return params;
    }

    /**
     * Uses the same mapping as shareParams with "show" in place of "share". For example,
     * "/category/show/7" gives action list with list="7", logged as filter.
     */
    private HashMap<String, String> showParams(String path) {
        HashMap<String, String> params = new HashMap<>();
        String action;
        String contentId = "";

        if (path.startsWith("/store/show/")) {
            action = "store";
            contentId = path.replace("/store/show/", "");
            EventTracker.logClickLink(action, contentId);
        } else if (path.startsWith("/product/show/")) {
            action = "detail";
            contentId = path.replace("/product/show/", "");
            EventTracker.logClickLink("product", contentId);
        } else if (path.startsWith("/category/show/")) {
            action = "list";
            contentId = path.replace("/category/show/", "");
            EventTracker.logClickLink("filter", contentId);
        } else {
            action = "stop";
        }

        params.put("action", action);
        params.put(action, contentId);

        return params;
    }

    /**
     * Both category prefixes lead to storeList. The smember variant also sets a fixed title and
     * is_store_member "true", which toBundle turns into extra_title and a boolean extra.
     */
    private HashMap<String, String> storeListParams(String path) {
        HashMap<String, String> params = new HashMap<>();

        String categoryId = "";
        boolean isStoreMember = false;
        if (path.startsWith("/category/store/")) {
            categoryId = path.replace("/category/store/", "");
        } else if (path.startsWith("/category/smember/")) {
            isStoreMember = true;
            categoryId = path.replace("/category/smember/", "");
            params.put("title", "店家會員專區");
        }

        params.put("action", "storeList");
        params.put("storeList", categoryId);
        params.put("is_store_member", String.valueOf(isStoreMember));

        EventTracker.logClickLink("filter", categoryId);
        return params;
    }

    /**
     * The rest of the path is the id. For example, "/product/to/5" gives product_to="5", with no
     * event logged.
     */
    private HashMap<String, String> productToParams(String path) {
        HashMap<String, String> params = new HashMap<>();
        String productId = path.replace("/product/to/", "");

        params.put("action", "product_to");
        params.put("product_to", productId);
        return params;
    }

    /**
     * The rest of the path is the id. For example, "/store/to/9" gives store_to="9".
     */
    private HashMap<String, String> storeToParams(String path) {
        HashMap<String, String> params = new HashMap<>();
        String storeId = path.replace("/store/to/", "");

        params.put("action", "store_to");
        params.put("store_to", storeId);
        return params;
    }

    /**
     * Gets the id by deleting the key text from the whole query, so "store_id=42" gives "42".
     * Other parameters stay in the id: "store_id=42&a=1" gives "42&a=1". The keys are tested in
     * the order store, product, checkout. If none matches, action stays null and toBundle falls
     * back to "stop".
     */
    private HashMap<String, String> checkoutQueryParams(String query) {
        HashMap<String, String> params = new HashMap<>();
        String action = null;
        String contentId = null;

        if (query.contains("store_id=")) {
            action = "store";
            contentId = query.replace("store_id=", "");
            EventTracker.logLegacyEvent(action, contentId);
        } else if (query.contains("product_id=")) {
            action = "detail";
            contentId = query.replace("product_id=", "");
            EventTracker.logLegacyEvent("product", contentId);
        } else if (query.contains("checkout=")) {
            action = "checkout";
            contentId = query.replace("checkout=", "");
            EventTracker.logLegacyEvent(action, contentId);
        }

        // Stores the current time under pref_hide_red_ticket for every legacy-host link, even one
        // that matched no key.
        AppUtils.putLong("pref_hide_red_ticket", (new Date()).getTime(), context);

        params.put("action", action);
        params.put(action, contentId);

        return params;
    }

    /**
     * Returns the matched four-character prefix. It returns "" when the path is four characters or
     * shorter or starts with none of "/qa/" to "/qf/", so "/qa/" with nothing after it gives "".
     */
    private String matchQrPrefixQ(String path) {
        if (path.length() > 4) {
            switch (path.substring(0, 4)) {
                case "/qa/":
                case "/qb/":
                case "/qc/":
                case "/qd/":
                case "/qe/":
                case "/qf/":
                    return path.substring(0, 4);
                default:
                    return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Same test as matchQrPrefixQ for the "/pa/" to "/pf/" prefixes, which qrCodeParams turns into
     * detail links.
     */
    private String matchQrPrefixA(String path) {
        if (path.length() > 4) {
            switch (path.substring(0, 4)) {
                case "/pa/":
                case "/pb/":
                case "/pc/":
                case "/pd/":
                case "/pe/":
                case "/pf/":
                    return path.substring(0, 4);
                default:
                    return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Store prefixes are tested before product ones. The id is everything after the four-character
     * prefix: "/qc/901" gives store="901" and logs the name QrCodeTableB holds for "/qc/".
     */
    private HashMap<String, String> qrCodeParams(String path) {
        HashMap<String, String> params = new HashMap<>();
        String action = null;
        String contentId = null;

        if (!TextUtils.isEmpty(matchQrPrefixQ(path))) {

            action = "store";
            contentId = path.substring(4);
            EventTracker.logLegacyEvent(QrCodeTableB.codes.get(matchQrPrefixQ(path)), contentId);

        } else if (!TextUtils.isEmpty(matchQrPrefixA(path))) {

            action = "detail";
            contentId = path.substring(4);
            EventTracker.logLegacyEvent(QrCodeTableA.codes.get(matchQrPrefixA(path)), contentId);

        }

        // Stores the current time under pref_hide_red_ticket, as legacy, redeem and promise links
        // also do.
        AppUtils.putLong("pref_hide_red_ticket", (new Date()).getTime(), context);

        params.put("action", action);
        params.put(action, contentId);

        return params;
    }

    private HashMap<String, String> parsePathSegments(String path) {
        LinkedList<String> list = new LinkedList<>();
        while (!TextUtils.isEmpty(path)) {
            if (path.contains("/") && !path.startsWith("http")) {
                list.add(path.substring(0, path.indexOf("/")));
            } else {
                list.add(path);
                // the last part might be a url,
                // need to break or it won't terminate
                break;
            }
            path = path.substring(path.indexOf("/") + 1);
        }

        HashMap<String, String> params = new HashMap<>();
        while (!list.isEmpty()) {
            String key = list.poll();
            // An unknown segment becomes the action with no value. A later action-setting segment
            // overwrites an earlier one, so the last one wins. A known key at the end of the queue
            // gets a null value from poll.
            if (isKnownAction(key)) {
                String value = list.poll();
                params.put(key, value);
                Date now;
                // redeem and promise also set the action and store the time under
                // pref_hide_red_ticket. bannerId, youtube and source only keep their value and
                // leave the action unchanged.
                switch (key) {
                    case "redeem":
                        params.put("action", key);
                        EventTracker.logLegacyEvent("store", value);
                        now = new Date();
                        AppUtils.putLong("pref_hide_red_ticket", now.getTime(), context);
                        break;
                    case "promise":
                        params.put("action", key);
                        EventTracker.logLegacyEvent("promise", value);
                        now = new Date();
                        AppUtils.putLong("pref_hide_red_ticket", now.getTime(), context);
                        break;
                    case "bannerId":
                        params.put("bannerId", value);
                        break;
                    case "youtube":
                        params.put("youtube", value);
                        break;
                    case "source":
                        params.put("source", value);
                        break;
                    default:
                        params.put("action", key);
                }
            } else {
                params.put("action", key);
            }
        }
        return params;
    }

    /**
     * Every bundle gets extra_notification_action, set to "stop" when the map has no action. For
     * the listed page actions, the map's value under the action name becomes extra_content_id. The
     * optional keys further down are copied only when present.
     */
    private Bundle toBundle(HashMap<String, String> params) {
        Bundle bundle = new Bundle();
        String action;
        if (params.get("action") != null) {
            action = params.get("action");
        } else {
            action = "stop";
        }

        bundle.putString("extra_notification_action", action);

        if (action.equals("detail")
                || action.equals("store")
                || action.equals("redeem")
                || action.equals("promise")
                || action.equals("store_to")
                || action.equals("product_to")
                || action.equals("search")
                || action.equals("checkout")
                || action.equals("eventCheckout")
                || action.equals("list")
                || action.equals("storeList")
                || action.equals("event")
                || action.equals("securityUrl")
                || action.equals("url")) {

            bundle.putString("extra_content_id", params.get(action));
        }

        // "o" and "p" values are Base62-decoded before they are logged and passed on. Outside mode
        // 0 the action is overwritten with "stop", but the content id is still set.
        if (action.equals("o") || action.equals("p")) {
            if (mode != 0) {
                bundle.putString("extra_notification_action", "stop");
            }
            String uriPath = params.get(action);
            if (uriPath != null) {
                uriPath = String.valueOf(Base62.decode(uriPath));
            }
            final String event = action.equals("o") ? "web_order" : "web_product";
            EventTracker.logClickLink(event, uriPath);
            bundle.putString("extra_content_id", uriPath);
        }

        if (params.containsKey("title")) {
            bundle.putString("extra_title", params.get("title"));
        }

        // A source found in the path segments is sent to AlleyApi here, without gid, agent or
        // medium.
        if (params.containsKey("source")) {
            String source = params.get("source");

            AlleyApi.getInstance().setMediaSource(source, null, null, null);
        }

        if (params.containsKey("youtube")) {
            bundle.putString("youtube", params.get("youtube"));
        }

        if (params.containsKey("bannerId")) {
            bundle.putString("bannerId", params.get("bannerId"));
        }

        if (params.containsKey("eventGroupId")) {
            bundle.putString("eventGroupId", params.get("eventGroupId"));
        }

        if (params.containsKey("is_store_member")) {
            bundle.putBoolean("is_store_member", Boolean.parseBoolean(params.get("is_store_member")));
        }
        return bundle;
    }

    /**
     * Takes a URL String or an Intent. Any other type leaves an empty map, which becomes a "stop"
     * bundle. A link that parses to null gives an empty Bundle with no action extra.
     */
    public Bundle buildBundle(Object deepLink) {
        Bundle bundle = new Bundle();
        HashMap<String, String> params = new HashMap<>();
        if (deepLink instanceof String) {
            params = parseUrl((String) deepLink);
        } else if (deepLink instanceof Intent) {
            params = parseIntent((Intent) deepLink);
        }

        if (params != null) {
            bundle = toBundle(params);
        }
        return bundle;
    }

    /**
     * The fields are set before buildBundle because the parsers read them. The extras are cleared
     * only after parsing because parseIntent reads them first.
     */
    public boolean handleIntent(Context context, Intent intent, int mode) {
        this.context = context;
        this.mode = mode;

        Bundle bundle = buildBundle(intent);
        clearDeepLinkExtras();

        return new NotificationIntentHandler().handle(context, bundle, mode);
    }

    /**
     * Passes an already-built bundle straight on without parsing, but still updates the stored
     * context and mode.
     */
    public boolean handleBundle(final Context context, final Bundle bundle, int mode) {
        this.context = context;
        this.mode = mode;

        return new NotificationIntentHandler().handle(context, bundle, mode);
    }

    /**
     * Does the same as handleIntent for a URL string, with no extras to clear. A URL on another
     * host gives an empty Bundle.
     */
    public boolean handleUrl(Context context, String url, int mode) {
        this.context = context;
        this.mode = mode;

        Bundle bundle = buildBundle(url);

        return new NotificationIntentHandler().handle(context, bundle, mode);
    }

    public String extractStoreId(String url) {
        String storeId = "";
        if (url.contains("http://mall.example/store/")) {
            storeId = url.replace("http://mall.example/store/", "");
            EventTracker.logLegacyEvent("store", storeId);
        } else if (url.contains("http://legacy.store.example/web/store.php?store_id=")) {
            storeId = url.replace("http://legacy.store.example/web/store.php?store_id=", "");
            EventTracker.logLegacyEvent("store", storeId);
        } else if (url.contains("http://shop.example/d/s/")) {
            storeId = url.replace("http://shop.example/d/s/", "");
            EventTracker.logLegacyEvent("store", storeId);
        } else if (url.contains("http://shop.example/redeem/")) {
            storeId = url.replace("http://shop.example/redeem/", "");
            EventTracker.logLegacyEvent("store", storeId);
        } else if (url.contains("http://mall.example/campaign/")) {
            storeId = url.replace("http://mall.example/campaign/", "");
            EventTracker.logLegacyEvent("campaign", storeId);
        }

        return storeId;
    }

}
