/*
 * A Scroller whose startScroll multiplies each requested duration by a settable factor, which
 * defaults to 1 so durations are unchanged.
 */
package com.teltatro.alley.layout.item;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScaledScroller extends Scroller {
    private double durationScale = 1.f;
    public ScaledScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setDurationScale(double scale) {
        durationScale = scale;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int durationMillis) {
        // Scale the scroll duration
        durationMillis *= durationScale;
        super.startScroll(startX, startY, dx, dy, durationMillis);
    }
}
