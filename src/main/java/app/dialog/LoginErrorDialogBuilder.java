/*
 * An alert builder that rewrites the positive button based on the numeric status of a server
 * response. The status string is parsed when setPositiveButton is called. Codes passed to the
 * three-argument constructor keep the caller's label and listener. Status 4022 replaces both the
 * click and the cancel action with a full sign-out followed by the login screen. Statuses 4114 and
 * 4005 make the button open the main screen on function 3 and relabel it with the order list
 * caption. Any other status leaves the caller's button unchanged.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import api.AlleyApi;
import app.checkout.FavoriteListStatus;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.LoginActivity;
import com.teltatro.alley.NewMainActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.BaseResponse;

import java.util.ArrayList;

public class LoginErrorDialogBuilder extends AlertDialog.Builder {
    private BaseActivity activity;
    private BaseResponse response;
    /**
     * Statuses that keep the caller's own button. Only the three-argument constructor adds one, so
     * this list holds at most one code.
     */
    private ArrayList<Integer> suppressedCodes = new ArrayList<>();

    public LoginErrorDialogBuilder(Context context, BaseResponse response) {
        super(context);
        // The context must be a BaseActivity, because the rewritten actions call setMemberInfo on
        // it. Any other context makes this cast throw ClassCastException.
        activity = (BaseActivity) context;
        this.response = response;
    }

    public LoginErrorDialogBuilder(Context context, BaseResponse response, int no_retry_code) {
        this(context, response);
        suppressedCodes.add(no_retry_code);
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        // The status must be a numeric string. Any other value makes Integer.valueOf throw
        // NumberFormatException before a button is set.
        int status = Integer.valueOf(response.getStatus());

        boolean suppressed = suppressedCodes.contains(status);
        if (!suppressed) {
            // For 4022 the caller's listener is dropped, but the caller's label is kept.
            if (4022 == status) {
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlleyApi.getInstance().logout(activity);
                        FavoriteListStatus.getInstance().clearProductListStatus(activity);
                        FavoriteListStatus.getInstance().clearStoreListStatus(activity);
                        activity.setMemberInfo(null);
                        Intent intent = new Intent(activity, LoginActivity.class);
                        // Opens the login screen for a result with request code 1. The broadcast
                        // then tells registered receivers that a login was requested.
                        activity.startActivityForResult(intent, 1);
                        Intent loginIntent = new Intent("action.login.request");
                        activity.sendBroadcast(loginIntent);
                    }
                };
                // Also sets a cancel listener, so closing the dialog with back or a tap outside
                // does the same sign-out and login steps as the button.
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        AlleyApi.getInstance().logout(activity);
                        FavoriteListStatus.getInstance().clearProductListStatus(activity);
                        FavoriteListStatus.getInstance().clearStoreListStatus(activity);
                        activity.setMemberInfo(null);
                        Intent intent = new Intent(activity, LoginActivity.class);
                        activity.startActivityForResult(intent, 1);
                        Intent loginIntent = new Intent("action.login.request");
                        activity.sendBroadcast(loginIntent);
                    }
                });
            } else if (4114 == status) {
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, NewMainActivity.class);
                        // CLEAR_TOP with SINGLE_TOP brings an existing main activity to the front
                        // and closes the activities above it, instead of stacking a new one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Function id 3 is read by the main activity. The 4005 branch below sends
                        // the same id.
                        intent.putExtra("extra_function_id", 3);
                        activity.startActivity(intent);
                    }
                };
                text = activity.getString(R.string.caption_order_list_page);
            } else if (4005 == status) {
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, NewMainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("extra_function_id", 3);
                        activity.startActivity(intent);
                    }
                };
                text = activity.getString(R.string.caption_order_list_page);
            }
        }

        // Example: with response status "4114" and no suppressed codes, the label becomes the
        // order list caption. Built with no_retry_code 4114, the caller's text and listener are
        // passed through unchanged.
        return super.setPositiveButton(text, listener);
    }


}
