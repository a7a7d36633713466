/*
 * Holds the LINE login button color resource id as a static constant.
 */
package app.line.model;

import com.teltatro.alley.R;

public final class ColorResId {
    public static final int value;

    static {
        value = R.color.line_sdk_login_button;
    }
}
