package coachmark;

import android.view.View;

/**
 * How a coach mark behaves: whether a touch outside closes it, whether it takes clicks, and what
 * a click on it does.
 */
public class CoachMarkOptions {
    private boolean cancelable;
    private boolean clickable = true;
    private View.OnClickListener onClickListener;

    public CoachMarkOptions setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public CoachMarkOptions setClickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public CoachMarkOptions setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    boolean isCancelable() {
        return cancelable;
    }

    boolean isClickable() {
        return clickable;
    }

    View.OnClickListener getOnClickListener() {
        return onClickListener;
    }
}
