/*
 * Loads the member's profile from the member-info reply and stores it on the host activity.
 * onSuccess hides progress and parses the reply. On status 200 it sets the first item as the
 * activity's member info and broadcasts a data update. On other statuses it logs, and for 4022 it
 * logs out through AlleyApi and clears the stored info; unless silent, it then shows an error
 * dialog whose OK button opens LoginActivity. Exceptions raised while parsing or handling are
 * caught and only logged.
 */
package api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import app.checkout.Broadcasts;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.LoginActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.MemberInfo;
import com.teltatro.alley.data.MemberInfoResponse;
import json.JsonParser;
import util.Logger;

public class MemberInfoCallback extends BaseCallback {

    private final String tag = MemberInfoCallback.class.getSimpleName();

    public MemberInfoCallback(Context context) {
        // The context is cast to BaseActivity, so any other Context type throws ClassCastException
        // at construction.
        activity = (BaseActivity)context;
    }

    public MemberInfoCallback(Context context, boolean silent) {
        this(context);
        this.silent = silent;
    }

    @Override
    public void onSuccess(String responseData) {
        activity.hideProgress();
        Logger.info(tag, getErrorCode() + " MemberInfo onSuccess() " + responseData);
        try {
            MemberInfoResponse resp = new JsonParser().fromJson(responseData, MemberInfoResponse.class);
            if (resp.getStatus().equals("200")) {
                // Only the first item is used; an empty item list throws here and ends in the
                // catch block, so nothing is stored or broadcast.
                MemberInfo info = resp.getItems().get(0);
                activity.setMemberInfo(info);
                Logger.debug(tag, String.format("MemberInfo: %s, %s, %s, %s, %s", info.getMemberId(), info.getName(), info.getMoney(), info.getPhone(), info.getInviteCode()));
                if (activity != null) {
                    Broadcasts.sendDataUpdated(activity);
                } else {
                    Logger.warn(tag, "Context is NULL, not to broadcast");
                }
            } else {
                Logger.debug(tag, " Return error " + resp.getStatus() + resp.getMessage());
                // Integer.valueOf throws NumberFormatException for a non-numeric status, which the
                // catch logs, skipping the dialog.
                if (4022 == Integer.valueOf(resp.getStatus())) {
                    AlleyApi.getInstance().logout(activity);
                    activity.setMemberInfo(null);
                }
                if (!silent && activity != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("" + activity.getString(R.string.error_error_title));
                    builder.setMessage(resp.getStatus() + ", " + resp.getMessage());
                    builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK on this dialog opens the login screen for any non-200 status, not
                            // only after 4022.
                            Intent intent = new Intent(activity, LoginActivity.class);
                            activity.startActivity(intent);
                        }
                    });
                    builder.show();
                }
            }
        } catch (Exception e) {
            Logger.error(tag, e.toString());
        }
    }

}
