package coachmark;

import android.graphics.drawable.Drawable;

/**
 * What a coach mark shows: its text on a bubble background, and on which side of its anchor it
 * sits (a Gravity value: TOP or BOTTOM, LEFT or RIGHT).
 */
public class CoachMarkBuilder {
    private Drawable background;
    private int gravity;
    private String text;

    public CoachMarkBuilder setBackground(Drawable background) {
        this.background = background;
        return this;
    }

    public CoachMarkBuilder setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public CoachMarkBuilder setText(String text) {
        this.text = text;
        return this;
    }

    Drawable getBackground() {
        return background;
    }

    int getGravity() {
        return gravity;
    }

    String getText() {
        return text;
    }
}
