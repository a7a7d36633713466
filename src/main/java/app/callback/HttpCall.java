/*
 * Runs one HTTP request built from an HttpRequest through OkHttp and delivers the outcome to a
 * ResponseHandler on the main thread. execute configures a builder shared by every HttpCall, adds
 * TLS settings for https URLs, builds the request with its headers, method and form body, then
 * enqueues it. The OkHttp callback thread stores the body or the exception in fields and posts
 * message 0 for success or 1 for error. The main-thread handler reads those fields, calls
 * onSuccess2 or onError, and then drops its references, so a call reports its result once.
 */
package app.callback;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import util.CallerTag;
import util.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpCall {



    /**
     * Set to null once a result has been delivered; execute reads it, so execute must run before
     * that happens.
     */
    private HttpRequest request;

    /**
     * Null after delivery; onResponse checks it so that a response arriving after the handler has
     * been released is closed and skipped.
     */
    private ResponseHandler responseHandler;
    private Handler handler;

    /**
     * Set only by onFailure; a non-null value selects the network-failure branch of message 1
     * instead of the HTTP-status branch.
     */
    private IOException exception;
    /** Default value of response body */
    private String responseBody = "";

    public HttpCall(HttpRequest request, ResponseHandler responseHandler) {
        this.request = request;
        this.responseHandler = responseHandler;
        this.handler = createHandler();
    }

    /**
     * GET sends no body, while POST and DELETE send the form-encoded params; any other method
     * string leaves the builder's default of GET in place.
     */
    private void applyMethod(Request.Builder builder) {
        if (request.getMethod().equals("GET")) {
            builder.get();
        } else if (request.getMethod().equals("POST")) {

            builder.post(buildFormBody());
        } else if (request.getMethod().equals("DELETE")) {
            builder.delete(buildFormBody());
        }
    }

    /**
     * buildUrl moves any inline query string into the request's query params on its first call, so
     * calling it again here and in isHttps yields the same URL.
     */
    private Request.Builder buildRequest() {
        URL url = request.buildUrl();
        Request.Builder requestBuilder = new Request.Builder().url(url);

        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
            requestBuilder.addHeader(entry.getKey(), entry.getValue());
        }

        return requestBuilder;
    }

    /**
     * One builder is shared by all instances and created lazily; each execute sets timeouts and
     * TLS on it before building its client, so settings from one call persist into the next.
     */
    private static OkHttpClient.Builder sharedClientBuilder;
    public static OkHttpClient.Builder getSharedClientBuilder() {
        if (sharedClientBuilder == null) {
            sharedClientBuilder = new OkHttpClient.Builder();
        }

        return sharedClientBuilder;
    }

    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever OkHttp thread posted
     * the message.
     */
    private Handler createHandler() {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (responseHandler != null) {
                    switch (inputMessage.what) {
                        case 0:
                            responseHandler.onSuccess2(responseBody);
                            break;
                        case 1: {
                            // A stored IOException means no HTTP response was received, so the
                            // caller gets an empty code and a fixed message.
                            if (exception != null) {
                                Logger.info(getClass().getSimpleName(), CallerTag.get()
                                        + "IOExceptionError ");
                                responseHandler.onError("",
                                        "伺服器異常，或網路無回應，請稍後再試");
                            } else {
                                Logger.info(getClass().getSimpleName(), CallerTag.get()
                                        + "IOExceptionError ResponseString");
                                // Otherwise the server answered with a non-2xx status or no body:
                                // the status becomes the code and the message is responseBody,
                                // still at its empty default. For example, a 404 gives
                                // onError("404", "").
                                String errorCode = String.valueOf(responseHandler.getResponseCode());
                                String errorMessage = responseBody;
                                responseHandler.onError(errorCode, errorMessage);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Releasing the handler and request after the first message makes any later
                // message a no-op, and removeCallbacksAndMessages drops anything still queued.
                responseHandler = null;
                request = null;
                handler.removeCallbacksAndMessages(null);
            }
        };
    }

    /**
     * Null values are sent as empty strings, so a param added as (name, null) arrives as "name=".
     */
    private RequestBody buildFormBody() {
        HashMap<String, String> params = request.getParams();
        FormBody.Builder builder = new FormBody.Builder();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue() == null ? "" : entry.getValue();
            builder.add(key, value);
        }

        return builder.build();
    }

    /**
     * Only https URLs trigger TLS setup; plain http leaves the shared builder's socket factory as
     * earlier calls set it.
     */
    private boolean isHttps() {
        return request.buildUrl().toString().startsWith("https://");
    }

    /**
     * Only 2xx counts as success: 200 and 204 pass, while 304 and 404 go to onError.
     */
    private boolean isSuccessful(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * Builds a TLS context from the platform's trusted certificates and no client keys, then
     * installs it together with the matching X509TrustManager, which OkHttp requires alongside the
     * socket factory.
     */
    private void configureSslSocket(OkHttpClient.Builder clientBuilder) {
        try {
            // Use the platform's default certificate validation
            final TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager trustManager = null;
            for (TrustManager manager : trustManagerFactory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) manager;
                    break;
                }
            }
            if (trustManager == null) {
                throw new IllegalStateException("No X509TrustManager available");
            }

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            final KeyManager[] keyManagers = {};
            final TrustManager[] trustManagers = new TrustManager[]{ trustManager };
            final SecureRandom securityRandom = new SecureRandom();
            sslContext.init(keyManagers, trustManagers, securityRandom);

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            clientBuilder.sslSocketFactory(sslSocketFactory, trustManager);
        } catch (Exception e) {
            // Any failure here is only logged; the builder keeps whatever socket factory it
            // already had, and the request still proceeds.
            Logger.error("", "setSSLSocket error");
        }
    }

    public void execute() {
        OkHttpClient.Builder clientBuilder = getSharedClientBuilder();

        if (isHttps()) {
            configureSslSocket(clientBuilder);
        }
        // All three timeouts use the read timeout in seconds, so HttpRequest's default of 10000
        // means 10000 seconds.
        clientBuilder.connectTimeout(request.getReadTimeout(), TimeUnit.SECONDS);
        clientBuilder.readTimeout(request.getReadTimeout(), TimeUnit.SECONDS);
        clientBuilder.writeTimeout(request.getReadTimeout(), TimeUnit.SECONDS);
        // Turns off OkHttp's automatic repeat after a connection failure, so the first failure
        // reaches onFailure.
        clientBuilder.retryOnConnectionFailure(false);

        Request.Builder requestBuilder = buildRequest();
        applyMethod(requestBuilder);

        Request httpRequest = requestBuilder.build();

        clientBuilder.build().newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int status = response.code();
                // The handler is null only after a result was already delivered, so a late
                // response is closed and ignored.
                if (responseHandler == null) {
                    Logger.warn(getClass().getSimpleName(), "mResponseHandler null");
                    response.close();
                    return;
                }
                responseHandler.setResponseCode(status);
                responseHandler.setResponseHeaders(response.headers().toMultimap());
                ResponseBody body = response.body();

                if (body != null && isSuccessful(status)) {
                    // string() reads the whole body and closes it; the field is assigned before
                    // the message is posted, so the handler finds it set when message 0 arrives.
                    responseBody = body.string();
                    handler.sendEmptyMessage(0);
                } else {
                    response.close();
                    handler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Stored before posting so the handler can tell a transport failure from an HTTP
                // error status.
                exception = e;
                handler.sendEmptyMessage(1);
            }
        });
    }


}
