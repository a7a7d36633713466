package app.callback;

import util.Logger;

import java.util.List;
import java.util.Map;

abstract public class ResponseHandler {

    /**
     * This stays 0 unless it is given to the constructor.
     */
    protected int requestCode = 0;
    /**
     * HttpCall sets this from the HTTP status before it posts either callback.
     */
    protected int responseCode;

    protected Map<String, List<String>> responseHeaders;

    public ResponseHandler(){}

    public ResponseHandler(int requestCode) {
        this.requestCode = requestCode;

    }

    public int getErrorCode() {
        return requestCode;
    }

    /** The caller's request code, and its name with that code, for logs. */
    public int getRequestCode() { return requestCode; }

    public String getRequestName() { return getClass().getSimpleName() + "(" + requestCode + ")"; }

    public String getCallerName() { return getRequestName(); }

    public String getCallerTag() { return getRequestName(); }

    public String getLogPrefix() { return getRequestName(); }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * success callback
     * always called on main thread; each handler overrides one of onSuccess2, onSuccess and
     * onResponse, and the body is passed down to the one it overrides
     */
    public void onSuccess2(String response) { onSuccess(response); }

    public void onSuccess(String response) { onResponse(response); }

    public void onResponse(String response) {}

    /**
     * error callback
     * always called on main thread
     */
    public void onError(String errorCode, String errorMessage){
        // The default only logs. Subclasses override this to react to failures.
        Logger.error(this.getClass().getSimpleName()
                , "errorCode = " + errorCode +  ", errorMessage = " + errorMessage);
    }

    public void setResponseHeaders(Map<String, List<String>> headers) {
        this.responseHeaders = headers;
    }

    public void setResponseCode(int code) {
        this.responseCode = code;
    }
}
