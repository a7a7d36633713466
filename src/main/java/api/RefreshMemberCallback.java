/*
 * Chains a member-info reload after a request succeeds: onSuccess ignores the reply body and asks
 * AlleyApi for member info, handled by a new MemberInfoCallback on the same activity.
 */
package api;

import app.callback.ResponseHandler;
import com.teltatro.alley.BaseActivity;

public class RefreshMemberCallback extends ResponseHandler {

    private final String tag = RefreshMemberCallback.class.getSimpleName();
    protected BaseActivity activity;

    public RefreshMemberCallback(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String responseData) {

        AlleyApi.getInstance().getMemberInfo(new MemberInfoCallback(activity));
    }

}
