/*
 * Fetches point missions and passes the first one to a listener, syncing the member's points and
 * money with that mission's Info. On status 200 with a non-empty list, onSuccess copies point and
 * money into the host activity's MemberInfo when either differs, broadcasts a data update and
 * calls onMission. Otherwise it shows the server message in a dialog and calls onNoMission.
 * onError runs the base dialog handling and then onNoMission.
 */
package api;

import android.app.AlertDialog;

import app.checkout.Broadcasts;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.Info;
import com.teltatro.alley.data.MemberInfo;
import com.teltatro.alley.data.PointMission;
import com.teltatro.alley.data.PointMissionListResponse;
import json.JsonParser;
import util.Logger;

public class PointMissionCallback extends BaseCallback {

    private final String tag = PointMissionCallback.class.getSimpleName();

    public interface PointMissionListener {
        void onMission(PointMission mission);
        void onNoMission();
    }

    private PointMissionListener listener;
    private BaseActivity hostActivity;

    public PointMissionCallback(PointMissionListener listener, BaseActivity activity) {
        super(activity);
        this.listener = listener;
        this.hostActivity = activity;
    }

    /**
     * Returns false when no member is loaded, so no copy or broadcast happens. Example: member
     * money "100" against info money "120" with equal points returns true.
     */
    private boolean hasPointsChanged(Info info) {
        MemberInfo memberInfo = hostActivity.getMemberInfo();
        if (null == memberInfo) {
            return false;
        }
        if (! memberInfo.getMoney().equals(info.getMoney())
                || ! memberInfo.getPoint().equals(info.getPoint())) {
            return true;
        }
        return false;
    }

    @Override
    public void onError(String errorCode, String errorMessage) {
        super.onError(errorCode, errorMessage);
        listener.onNoMission();
    }

    @Override
    public void onSuccess(String responseData) {
        Logger.info(tag, getErrorCode() + " onSuccess() " + responseData);
        PointMissionListResponse resp = new JsonParser().fromJson(responseData, PointMissionListResponse.class);
        if (resp.getStatus().equals("200") && resp.getItems().size() > 0) {
            PointMission mission = resp.getItems().get(0);
            Info info = mission.getInfo();

            if (hasPointsChanged(info)) {
                MemberInfo memberInfo = hostActivity.getMemberInfo();
                memberInfo.setPoint(info.getPoint());
                memberInfo.setMoney(info.getMoney());
                Broadcasts.sendDataUpdated(activity);
            }

            listener.onMission(mission);

        } else {
            // Both a failed status and an empty item list end here; this dialog ignores the silent
            // flag.
            new AlertDialog.Builder(hostActivity)
                    .setTitle(R.string.error_error_title)
                    .setMessage(resp.getMessage())
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            listener.onNoMission();
        }
    }

}
