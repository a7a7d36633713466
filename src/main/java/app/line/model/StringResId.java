/*
 * Holds the LINE auth-agent login text string resource id as a static constant.
 */
package app.line.model;

import com.teltatro.alley.R;

public final class StringResId {
    public static final int value;

    static {
        value = R.string.line_sdk_auth_agent_login_text;
    }
}
