package coachmark;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A hint bubble shown in a popup next to a view: below it for BOTTOM gravity, above it otherwise;
 * starting at its left edge for RIGHT gravity, ending at its right edge otherwise.
 */
public class CoachMarkView {
    public enum CoachMarkTrigger {
        Click
    }

    private final Activity activity;
    private CoachMarkTrigger trigger;
    private CoachMarkBuilder content = new CoachMarkBuilder();
    private CoachMarkOptions options = new CoachMarkOptions();
    private PopupWindow popup;

    private CoachMarkView(Activity activity) {
        this.activity = activity;
    }

    public static CoachMarkView with(Activity activity) {
        return new CoachMarkView(activity);
    }

    /** With Click, a click on the bubble runs the options' click listener. */
    public CoachMarkView setTrigger(CoachMarkTrigger trigger) {
        this.trigger = trigger;
        return this;
    }

    public CoachMarkView setContent(CoachMarkBuilder content) {
        this.content = content;
        return this;
    }

    public CoachMarkView setOptions(CoachMarkOptions options) {
        this.options = options;
        return this;
    }

    public CoachMarkView showOn(View anchor) {
        TextView bubble = new TextView(activity);
        bubble.setText(content.getText());
        bubble.setBackground(content.getBackground());
        bubble.setClickable(options.isClickable());
        if (trigger == CoachMarkTrigger.Click && options.isClickable()) {
            bubble.setOnClickListener(options.getOnClickListener());
        }
        bubble.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        popup = new PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(options.isCancelable());
        popup.setFocusable(options.isCancelable());

        int gravity = content.getGravity();
        int x = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? 0 : anchor.getWidth() - bubble.getMeasuredWidth();
        int y = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? 0 : -anchor.getHeight() - bubble.getMeasuredHeight();
        popup.showAsDropDown(anchor, x, y);
        return this;
    }

    public void dismiss() {
        if (popup != null) popup.dismiss();
    }
}
