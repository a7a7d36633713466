/*
 * Handles the response of a certificate request: a 200 status yields the certificate string to a
 * ResultListener, and any other outcome ends in onResponseError. That call gets the parsed
 * BaseResponse when the server returned another status, and null when the request or the parsing
 * failed. Parsing failures are routed through onError, which also defers to the base callback.
 */
package ui;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.BaseResponse;

import api.BaseCallback;
import app.dialog.LoginErrorDialogBuilder;
import util.Logger;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificateRequest extends BaseCallback {
    private final String className = CertificateRequest.class.getSimpleName();
    private ResultListener listener;

    public CertificateRequest(BaseActivity activity, ResultListener listener) {
        super(activity);
        this.listener = listener;
    }

    @Override
    public void onError(String errorCode, String result) {
        Logger.log(className, "errorCode = " + errorCode + ", onFail result = " + result);
        // Null tells the listener there is no server response to inspect, unlike the non-200
        // branch below, which passes the parsed one.
        listener.onResponseError(null);

        super.onError(errorCode, result);
    }

    @Override
    public void onSuccess2(String json) {
        BaseResponse responseMessage = new Gson().fromJson(json, BaseResponse.class);

        if (responseMessage.getStatus().equals("200")) {
            String certToSend = "";
            try {
                JSONObject jsonObject = new JSONObject(json);
                // Only the "cert" of the first element of "items" is used. A missing array,
                // element or key throws JSONException, which is reported as a failed request.
                certToSend = jsonObject.getJSONArray("items").getJSONObject(0).getString("cert");

                listener.onCertificate(certToSend);
            } catch (JSONException e) {
                e.printStackTrace();
                // Reuses the error path with an empty error code, so the listener gets
                // onResponseError(null) and the base error handling still runs.
                onError("", e.getMessage());
            }
        } else{
            // This branch does not go through onError, so it hides the progress indicator itself
            // and shows its own dialog built from the server's status and message.
            activity.hideProgress();
            String msg = String.format(activity.getString(R.string.error_format_response_message),
                    responseMessage.getStatus(),
                    responseMessage.getMessage());
            LoginErrorDialogBuilder builder = new LoginErrorDialogBuilder(activity, responseMessage);
            builder.setTitle(activity.getString(R.string.error_error_title));
            builder.setMessage(msg);
            builder.setPositiveButton(activity.getString(android.R.string.ok), null);
            builder.show();

            listener.onResponseError(responseMessage);
        }
    }

    public interface ResultListener {
        void onCertificate(String cert);
        void onResponseError(BaseResponse responseMessage);
    }
}
