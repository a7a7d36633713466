/*
 * Collects the URL, headers, form params and query params for one request. get() or post() records
 * the method and hands this object to a new HttpCall, which reads it back through the getters.
 * buildUrl adds a scheme when needed, folds any inline query string into the query params and
 * encodes their values with the configured charset.
 */
package app.callback;

import util.Logger;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {

    private String TAG = HttpRequest.class.getSimpleName();

    private ResponseHandler callback;
    private HttpCall worker;

    private String url;
    private String method;

    private HashMap<String, String> headers;
    private HashMap<String, String> params;
    private HashMap<String, String> queryParams;
    private String encoding;

    private final int connectTimeout = 10000;
    /**
     * HttpCall uses this value, in seconds, for the connect, read and write timeouts.
     */
    private int readTimeout = 10000;
    private static int globalTimeout = 0;

    private static String DEFAULT_CHARSET = "UTF-8";

    public HttpRequest(String url) {
        this(url, DEFAULT_CHARSET, null);
    }

    public HttpRequest(String url, ResponseHandler resCallback) {
        this(url, DEFAULT_CHARSET, resCallback);
    }

    public HttpRequest(String url, String encoding, ResponseHandler resCallback) {
        this.url = url;
        this.headers = new HashMap<>();
        this.params = new HashMap<>();
        this.queryParams = new HashMap<>();

        this.encoding = encoding;
        this.callback = resCallback;
    }

    /**
     * Creates a fresh HttpCall with the callback set at this moment, so setCallback and all
     * parameters must be in place before get or post. The return value is always false and says
     * nothing about the outcome, which arrives asynchronously.
     */
    private boolean execute() {
        worker = new HttpCall(this, callback);
        worker.execute();
        return false;
    }

    static public void setGlobalTimeout(int globalTimeout) {
        HttpRequest.globalTimeout = globalTimeout;
    }

    public void addFloatParam(String key, float value) {
        params.put(key, String.valueOf(value));
    }

    public void addIntParam(String key, int value) {
        params.put(key, String.valueOf(value));
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void addQueryIntParam(String key, int value) {
        addQueryParam(key, String.valueOf(value));
    }

    public void addQueryParam(String key, String value) {
        queryParams.put(key, value);
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public String getEncoding() {
        return encoding;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public String getMethod() {
        return method;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public URL buildUrl() {
        try {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }

            if (url.contains("?")) {
                String source = url;
                String bodyContent = source.substring(source.indexOf("?")+1);
                String[] bodys = bodyContent.split("&");
                for (String body:bodys){
                    // A pair without '=' makes indexOf return -1 and substring throw, which the
                    // catch turns into a null URL. Inline values are stored as written and encoded
                    // again below, so "a%20b" becomes "a%2520b".
                    String key = body.substring(0,body.indexOf("="));
                    String value = body.substring(body.indexOf("=")+1);
                    queryParams.put(key,value);
                }
                url = source.substring(0,source.indexOf("?"));
            }

            String query = "";
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                // Pairs are joined in HashMap iteration order, so the order of parameters in the
                // URL is not fixed.
                query = query.isEmpty() ? (query + "?") : (query + "&");

                if (entry.getValue() == null) {
                    query += entry.getKey() + "=";
                } else {
                    query += entry.getKey() + "=" +
                            URLEncoder.encode(entry.getValue(), getEncoding());
                }

            }

            return new URL(url + query);
        } catch (Exception e) {
            // Any failure, including an unknown encoding name or a malformed URL, is logged and
            // reported as null.
            Logger.error(TAG, "getUrl error:" + e.toString());
            return null;
        }
    }

    public boolean get() {
        method = "GET";
        return execute();
    }


    public boolean post() {
        method = "POST";
        return execute();
    }

    public void setCallback(ResponseHandler resCallback) {
        this.callback = resCallback;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

}
