// Stand-in for com.linecorp.linesdk.auth.LineLoginApi (LINE SDK for Android 5.x), which no
// registry serves. No sign-in happens: the login Intent names the LINE login action with the
// channel id and scope codes, which nothing on this host answers; a result Intent carries its
// LineLoginResult as the Serializable extra "authentication_result".
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.Scope;

import java.util.ArrayList;

public class LineLoginApi {
    private LineLoginApi() {
    }

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : params.scopes) scopes.add(scope.getCode());
        return new Intent("com.linecorp.linesdk.auth.LOGIN")
                .putExtra("channel_id", channelId)
                .putStringArrayListExtra("scopes", scopes);
    }

    /** Without a result in the Intent (or without an Intent) the login failed, as in the SDK. */
    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        Object result = intent == null ? null : intent.getSerializableExtra("authentication_result");
        if (result instanceof LineLoginResult) return (LineLoginResult) result;
        return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, null);
    }
}
