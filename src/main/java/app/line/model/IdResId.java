/*
 * Holds the LINE login button view id as a static constant.
 */
package app.line.model;

import com.teltatro.alley.R;

public final class IdResId {
    public static final int value;

    static {
        value = R.id.line_login_button;
    }
}
