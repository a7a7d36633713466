/*
 * Click listener that takes a Kotlin function instead of a subclass. Clicks within intervalMillis
 * of the last accepted one are dropped, and only accepted clicks reset the timer.
 */
package ui;

import android.os.SystemClock;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SafeClickListener implements View.OnClickListener {
    private long lastClickTime;
    private final Function1<View, Unit> onSafeClick;
    private int intervalMillis;

    /**
     * @param intervalMillis：安全時間間隔
     * @param onSafeCLick：    處理安全點擊邏輯
     */
    public SafeClickListener(int intervalMillis, Function1<? super View, Unit> onSafeCLick) {
        this.intervalMillis = intervalMillis;
        // The cast only changes the declared parameter type; the function is only ever invoked
        // with the clicked View.
        this.onSafeClick = (Function1<View, Unit>) onSafeCLick;
        this.lastClickTime = 0L;
    }

    public void onClick(View v) {
        if (SystemClock.elapsedRealtime() - this.lastClickTime < this.intervalMillis) {
            return;
        }
        this.lastClickTime = SystemClock.elapsedRealtime();
        this.onSafeClick.invoke(v);
    }
}
