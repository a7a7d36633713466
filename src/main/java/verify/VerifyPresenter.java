/*
 * Runs the verification flow for a VerifyView: start sets the view up and requests a code,
 * sendCode limits requests to one per 70 seconds, and verifyCode submits the typed code and either
 * logs in with the returned token or shows an error dialog. The resend wait is shown as a 700-step
 * progress bar advanced every 100 ms by ProgressTask on one shared handler. The last request time
 * is kept in preferences and read back through the view, so a recreated screen resumes the
 * countdown. stop cancels all pending ticks.
 */
package verify;

import android.content.DialogInterface;
import android.os.Handler;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.teltatro.alley.R;
import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.VerifyResponse;

import analytics.EventTracker;
import api.AlleyApi;
import api.BaseCallback;
import com.google.gson.JsonParseException;
import json.JsonParser;
import ui.LoginManager;
import util.AppUtils;
import util.CallerTag;
import util.Logger;

public class VerifyPresenter {

    private static final String TAG = "VerifyPresenter";
    private VerifyView view;
    /**
     * Shared by every ProgressTask; stop sets it to null, after which nothing more is scheduled.
     */
    private Handler handler = new Handler();
    private boolean isWaiting = false;

    public VerifyPresenter(VerifyView view) {
        this.view = view;
    }

    // A new code may be requested 70 seconds after the last request.
    private boolean canResend() {
        long lastTime = view.getLastRequestTime();
        // A stored time of 0, meaning no earlier request, makes the difference far larger than
        // 70,000 ms, so the first request is allowed.
        return (System.currentTimeMillis() - lastTime) >= 70 * 1000;
    }

    private void startCountdown() {
        Logger.d(TAG, CallerTag.get());
        view.setProgress(0);
        // The timestamp is written before the first tick so canResend and any later updateProgress
        // measure from this request.
        AppUtils.putLong("pref_request_verify_code_last_time_in_millis", System.currentTimeMillis(), view.getContext());
        // A seed of 0 makes the first tick read the bar just set to 0 and advance it to 1.
        handler.postDelayed(new ProgressTask(0), 100);
        view.clearSendButtonBackground();
        view.disableResend();
    }

    public void verifyCode(String phoneNumber, String countryCode) {
        // Loading stays visible until login finishes, an error response or parse failure is
        // handled, or onError runs.
        view.showLoading(view.getString(R.string.message_loading_data));
        AlleyApi.getInstance().submitVerifyCode(phoneNumber, countryCode, view.getCodeInput().getCode(), new BaseCallback() {
            @Override
            public void onSuccess(String json) {
                try {
                    VerifyResponse response = new JsonParser().parse(json, VerifyResponse.class);
                    // Success needs status "200" and at least one item; the first item's token
                    // goes to LoginManager with whether the arguments mark a new user.
                    if (response.getStatus().equals("200") && !response.getItems().isEmpty()) {
                        VerifyResponse.Result result = response.getItems().get(0);
                        LoginManager loginManager = new LoginManager();
                        loginManager.login(result.getToken(), view.isNewUser(), Boolean.FALSE, view.getHostActivity(), new LoginManager.LoginCallback() {
                            @Override
                            public void onDone() {
                                view.hideLoading();
                            }
                        });
                    } else {
                        EventTracker.logVerifyFailed();
                        Logger.e(TAG, CallerTag.get() + response.toString());
                        if (!silent && view.getContext() != null) {
                            view.hideLoading();
                            String title;
                            String errorMsg = response.getMessage();
                            String tryAgain = view.getString(R.string.btn_try_again);
                            String status = response.getStatus();

                            // Statuses 4120, 4121 and any unlisted status clear the boxes and
                            // change the button text; 4123 and 4080 keep the typed characters and
                            // the try-again label.
                            switch (status) {
                                case "4120"://code expired
                                    title = view.getString(R.string.error_error_title_expired);
                                    tryAgain = view.getString(R.string.btn_i_got_it);
                                    view.getCodeInput().clearInputs();
                                    break;
                                case "4121"://third times
                                    title = view.getString(R.string.error_error_title_thrice);
                                    tryAgain = view.getString(R.string.btn_i_got_it);
                                    view.getCodeInput().clearInputs();
                                    break;
                                case "4123"://second times
                                    title = view.getString(R.string.error_error_title_twice);
                                    break;
                                case "4080"://first time
                                    title = view.getString(R.string.error_error_title_once);
                                    break;
                                default:
                                    title = view.getString(R.string.error_error_title);
                                    tryAgain = view.getString(android.R.string.ok);
                                    view.getCodeInput().clearInputs();
                            }

                            // The listener does nothing, so the button only closes the dialog.
                            view.showAlertDialog(title, errorMsg, tryAgain, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }

                            });
                        }
                    }
                } catch (JsonParseException e) {
                    // Logs the raw response text together with the parse exception.
                    FirebaseCrashlytics.getInstance().log("Json result : " + json);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    view.hideLoading();
                    if (!silent && view.getContext() != null) {
                        view.showAlertDialog(view.getString(R.string.error_error_title), "", view.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }

                        });
                    }
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                view.hideLoading();
                super.onError(errorCode, errorMessage);
                Logger.e(TAG, CallerTag.get() + String.format("Code(%s) : %s", errorCode, errorMessage));
            }

        });
    }

    // Advances the resend progress every 100 ms until it reaches the maximum.
    class ProgressTask implements Runnable {

        int progress;

        public ProgressTask(int progress) {
            this.progress = progress;
        }

        @Override
        public void run() {
            // The seed is used only on the first run, then cleared, so later runs continue from
            // the bar's value. Example: ProgressTask(250) sets 251 on its first run, then reads
            // 251 back and sets 252 100 ms later.
            int currentProgress = view.getProgress();
            if (progress > 0) {
                currentProgress = progress;
                progress = 0;
            }
            currentProgress++;
            view.setProgress(currentProgress);
            // With the maximum of 700 set in start, a countdown from 0 ends after about 70
            // seconds, matching canResend; the task then stops rescheduling itself.
            if (currentProgress >= view.getMaxProgress()) {
                view.enableResend();
            } else {
                handler.postDelayed(this, 100);
            }
        }
    }

    public void updateProgress() {
        if (canResend()) {
            view.disableResend();
        } else {
            long lastTime = view.getLastRequestTime();
            // The int cast applies to the elapsed milliseconds before dividing; for example 25,000
            // ms since the last request gives progress 250 of 700, and ticking continues from
            // there.
            int progress = (int) (System.currentTimeMillis() - lastTime) / 100;
            Logger.d(TAG, CallerTag.get() + "Progress: " + progress);
            view.setProgress(progress);
            handler.postDelayed(new ProgressTask(progress), 100);
        }
    }

    public void sendCode(String phoneNumber) {
        Logger.d(TAG, CallerTag.get());
        if (canResend()) {
            Logger.i(TAG, CallerTag.get() + "Send!");
            AlleyApi.getInstance().resendVerifyCode(phoneNumber, new BaseCallback() {
                @Override
                public void onSuccess(String json) {
                    try {
                        BaseResponse response = new JsonParser().parse(json, BaseResponse.class);
                        if (!response.getStatus().equals("200")) {
                            Logger.e(TAG, CallerTag.get() + json);
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, CallerTag.get() + json);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    super.onError(errorCode, errorMessage);
                    Logger.e(TAG, CallerTag.get() + String.format("Code(%s) : %s", errorCode, errorMessage));
                }
            });
            // The countdown starts as soon as the request is issued, not when it succeeds, so a
            // failed request still blocks resends for 70 seconds.
            startCountdown();
        }
    }

    public void start() {
        // Order matters: views must exist before the maximum is set and arguments are read, and
        // readArguments supplies the phone number before the first send.
        view.initViews();
        view.setMaxProgress(7 * 100);
        view.readArguments();
        view.setupListeners();
        sendCode(view.getPhoneNumber());
    }

    public void stop() {
        Logger.d(TAG, CallerTag.get());
        if (handler != null) {
            // A null token removes every pending callback, including the self-rescheduling
            // ProgressTask.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
