/*
 * Holds the LINE button layout resource id as a static constant.
 */
package app.line.model;

import com.teltatro.alley.R;

public final class LayoutResId {
    public static final int value;

    static {
        value = R.layout.line_button;
    }
}
