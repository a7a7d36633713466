/*
 * Base click listener that passes a click to onSafeClick only when at least intervalMillis (1000
 * by default) have passed since the last accepted click, timed on the monotonic elapsedRealtime
 * clock.
 */
package ui;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {

    private long lastClickTime = 0;

    protected int intervalMillis;

    public DebouncedClickListener() {
        this(1000);
    }

    public DebouncedClickListener(int intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public abstract void onSafeClick(View v);

    @Override
    public void onClick(View v) {
        if (SystemClock.elapsedRealtime() - lastClickTime < intervalMillis) {
            return;
        }
        // Only accepted clicks reset the timer, so a stream of rapid taps cannot stretch the
        // lockout.
        lastClickTime = SystemClock.elapsedRealtime();
        onSafeClick(v);
    }

}
