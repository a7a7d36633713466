package app.callback;

import util.Logger;

import java.util.List;
import java.util.Map;

abstract public class ResponseHandler {

    /**
     * This stays 0 unless it is given to the constructor.
     */
    protected int errorCode = 0;
    /**
     * HttpCall sets this from the HTTP status before it posts either callback.
     */
    protected int responseCode;

    protected Map<String, List<String>> responseHeaders;

    public ResponseHandler(){}

    public ResponseHandler(int errorCode) {
        this.errorCode = errorCode;

    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * success callback
     * always called on main thread
     */
    public abstract void onSuccess2(String response);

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
