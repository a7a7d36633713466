/*
 * Draws the track, thumb, section labels and optional bubble from one shared config plus the
 * current progress. Every position comes from xOf and trackY, which are recomputed from the view's
 * size and padding on each draw. Touch input turns an x into a value through the same track bounds
 * and stores it with setProgress, which clamps to the config's range and repaints. applyConfig
 * replaces the config as a whole and re-clamps the progress. The bubble is shown and hidden by
 * delayed posts on the view's queue, and each post cancels the other's pending one.
 */
package com.teltatro.alley.layout.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.teltatro.alley.R;

import java.util.Locale;

/**
 * A seek bar for a value from min to max, cut into sections. The section values are written under
 * the track, and a bubble over the thumb shows the value while it is shown. The settings come from
 * the BubbleConfigBuilder that getConfigBuilder() returns, once its apply() runs.
 */
public class BubbleSeekBar extends View {
    /**
     * One Paint is reused for every line, circle and text, so each drawing step sets the color and
     * size it needs first.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp, which scales every size below.
     */
    private final float dp;
    private final int barColor;
    private final int trackColor;

    private BubbleConfigBuilder config;
    private float progress;
    private boolean bubbleShown;
    private boolean dragging;

    private final Runnable showRunnable = () -> setBubbleShown(true);
    private final Runnable hideRunnable = () -> setBubbleShown(false);

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        barColor = ContextCompat.getColor(context, R.color.squash);
        trackColor = ContextCompat.getColor(context, R.color.light_gray);

        // These defaults hold until the builder's apply swaps in another config: a range of 0 to
        // 100 in ten sections.
        config = new BubbleConfigBuilder(this).min(0).max(100).sectionCount(10);
        progress = config.progress;
    }

    public BubbleConfigBuilder getConfigBuilder() {
        return config;
    }

    void applyConfig(BubbleConfigBuilder builder) {
        config = builder;
        // Goes through setProgress so the builder's progress is clamped into the new range and the
        // view redraws.
        setProgress(builder.progress);
    }

    public float getProgressFloat() {
        return progress;
    }

    public void setProgress(float progress) {
        // Clamps into [min, max], so 130 with a max of 100 stores 100.
        this.progress = Math.max(config.min, Math.min(config.max, progress));
        invalidate();
    }

    /** Shows the bubble after the delay in milliseconds, unless a later hideBubble comes first. */
    public void showBubble(int delay) {
        // Cancels a pending hide so it cannot undo this show once its delay ends.
        removeCallbacks(hideRunnable);
        postDelayed(showRunnable, delay);
    }

    public void hideBubble(int delay) {
        removeCallbacks(showRunnable);
        postDelayed(hideRunnable, delay);
    }

    private void setBubbleShown(boolean shown) {
        bubbleShown = shown;
        invalidate();
    }

    /**
     * Also serves as the track's horizontal margin and as the thumb's touch radius.
     */
    private float bubbleRadius() {
        return 16 * dp;
    }

    private float trackLeft() {
        return getPaddingLeft() + bubbleRadius();
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - bubbleRadius();
    }

    private float trackY() {
        return getPaddingTop() + bubbleRadius() * 2 + 12 * dp;
    }

    private float sectionValue(int section) {
        // Section i of n sits i/n of the way along the range, so with 0 to 100 in 10 sections,
        // section 3 is 30. Math.max keeps a zero count from dividing by zero.
        return config.min + (config.max - config.min) * section / Math.max(1, config.sectionCount);
    }

    private String format(float value) {
        // Locale.US keeps '.' as the decimal mark. Without floatType the value is rounded, so 29.6
        // shows as 30.
        return config.floatType ? String.format(Locale.US, "%.1f", value) : String.valueOf(Math.round(value));
    }

    private float xOf(float value) {
        float span = config.max - config.min;
        // An empty range puts every value at the left end instead of dividing by zero. With dp 2,
        // no padding and width 400, the track runs from 32 to 368, so 30 on a range of 0 to 100
        // lands at 32 + 336 × 0.3 = 132.8.
        float fraction = span == 0 ? 0 : (value - config.min) / span;
        return trackLeft() + (trackRight() - trackLeft()) * fraction;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Leaves room for the bubble's diameter plus 44 dp below it, which covers the 12 dp gap to
        // the track and the section labels drawn 26 dp under it.
        int height = (int) (getPaddingTop() + bubbleRadius() * 2 + 44 * dp) + getPaddingBottom();
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = trackY();
        float thumbX = xOf(progress);

        paint.setStrokeWidth(3 * dp);
        paint.setColor(trackColor);
        // The gray part runs from the thumb to the right end and the colored part from the left
        // end to the thumb, so the colored length grows with the value.
        canvas.drawLine(thumbX, y, trackRight(), y, paint);
        paint.setColor(barColor);
        canvas.drawLine(trackLeft(), y, thumbX, y, paint);
        canvas.drawCircle(thumbX, y, 8 * dp, paint);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * dp);
        if (config.showSectionText) {
            paint.setColor(trackColor);
            // The bound is inclusive: n sections get n + 1 labels, with both ends labelled.
            for (int i = 0; i <= config.sectionCount; i++) {
                float value = sectionValue(i);
                canvas.drawText(format(value), xOf(value), y + 26 * dp, paint);
            }
        }

        if (bubbleShown) {
            // Centers the bubble 10 dp plus its radius above the track, so its lowest point stays
            // 10 dp above the thumb's center.
            float bubbleY = y - 10 * dp - bubbleRadius();
            paint.setColor(barColor);
            canvas.drawCircle(thumbX, bubbleY, bubbleRadius(), paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(format(progress), thumbX, bubbleY + 4 * dp, paint);
        } else if (config.showThumbText) {
            paint.setColor(barColor);
            canvas.drawText(format(progress), thumbX, y - 14 * dp, paint);
        }
    }

    /**
     * With touchToSeek a touch anywhere on the bar moves the thumb there, otherwise a drag has to
     * start on the thumb. With seekBySection the value settles on the nearest section on release.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down that misses the thumb returns false, so the rest of that gesture is not
                // sent to this view.
                dragging = config.touchToSeek || Math.abs(event.getX() - xOf(progress)) <= bubbleRadius();
                if (!dragging) {
                    return false;
                }
                // Keeps a scrolling parent from taking over the drag. The fall-through lets the
                // down event itself move the thumb.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Touches beyond either end give fractions below 0 or above 1, which
                    // setProgress clamps.
                    float fraction = (event.getX() - trackLeft()) / (trackRight() - trackLeft());
                    setProgress(config.min + (config.max - config.min) * fraction);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging && config.seekBySection) {
                    // Rounds to whole steps counted from min: step 10 with progress 37 gives
                    // round(3.7) = 4, which is 40. The step is 0 when the range is empty, and the
                    // check then skips the snap.
                    float step = sectionValue(1) - config.min;
                    if (step > 0) {
                        setProgress(config.min + Math.round((progress - config.min) / step) * step);
                    }
                }
                dragging = false;
                // Gives interception back to the parent for the next gesture.
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        // Other actions, such as a second pointer, go to View's default handling.
        return super.onTouchEvent(event);
    }
}
