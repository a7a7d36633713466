/*
 * Declares what VerifyPresenter needs from its screen: setup steps, progress bar and resend button
 * control, the stored request time, dialogs, loading, and the code boxes.
 */
package verify;

import android.content.Context;
import android.content.DialogInterface;

import com.teltatro.alley.BaseActivity;

import mvp.BaseView;

public interface VerifyView extends BaseView<Object> {

    @Override
    void initViews();

    void setupListeners();

    /**
     * Milliseconds of the last code request, or 0 when none is stored.
     */
    long getLastRequestTime();

    Context getContext();

    String getPhoneNumber();

    void enableResend();

    void showAlertDialog(String title, String verifyRetryErrorMsg, String tryAgain, DialogInterface.OnClickListener listener);

    void setProgress(int progress);

    boolean isNewUser();

    BaseActivity getHostActivity();

    int getProgress();

    void setMaxProgress(int maxProgress);

    void disableResend();

    int getMaxProgress();

    String getString(int id);

    void clearSendButtonBackground();

    void hideLoading();

    void readArguments();

    /**
     * Returns VerifyFragment's inner CodeInput type, so any implementation is tied to that
     * fragment.
     */
    VerifyFragment.CodeInput getCodeInput();

    void showLoading(String str);
}
