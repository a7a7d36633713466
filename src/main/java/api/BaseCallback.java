/*
 * Provides the shared error handling for API callbacks tied to a BaseActivity: onError logs the
 * code and message, hides the activity's progress indicator and, unless the callback is silent or
 * the activity is finishing, shows an alert dialog. Subclasses set the activity and the silent
 * flag through the constructors and supply onSuccess themselves.
 */
package api;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.callback.ResponseHandler;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.R;
import util.Logger;

public abstract class BaseCallback extends ResponseHandler {

    /**
     * When true, onError still hides progress but shows no dialog; it defaults to false.
     */
    protected boolean silent;
    protected BaseActivity activity;

    public BaseCallback() {}

    public BaseCallback(BaseActivity activity) {
        this.activity = activity;
    }

    public BaseCallback(BaseActivity activity, boolean silent) {
        this(activity);
        this.silent = silent;
    }

    @Override
    public void onError(String errorCode, String errorMessage) {
        Logger.debug(getClass().getSimpleName(), "errorCode = " + errorCode + ", errorMessage = " + errorMessage);

        // With no activity, as after the no-argument constructor, onError only logs.
        if(null != activity) {
            activity.hideProgress();
            if (!silent && !activity.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // connection failures only get the timeout message
                if (!(errorMessage.contains("java.net.SocketTimeoutException") || errorMessage.contains("java.net.UnknownHostException")
                        || errorMessage.contains("java.net.ConnectException"))) {
                    // Any other error gets a titled dialog formatted with both code and message;
                    // the OK listener does nothing, so the button only dismisses it.
                    builder.setTitle("" + activity.getString(R.string.error_error_title));
                    builder.setMessage(String.format(activity.getString(R.string.error_format_response_message),
                            errorCode, errorMessage));
                    builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                } else {
                    builder.setMessage(activity.getString(R.string.error_timeout));
                    builder.setPositiveButton(R.string.confirm, null);
                }
                builder.show();
            }
        }
    }
}
