/*
 * Makes a ViewPager page on vertical swipes by swapping each touch's x and y, rescaled to the
 * view's size, before the base ViewPager sees it.
 */
package com.teltatro.alley.layout.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class InstructionVerticalViewPager extends ViewPager {

    public InstructionVerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Mutates and returns the same event. Example in a 100x200 view: touch (50,150) becomes
     * x=(150/200)*100=75, y=(50/100)*200=100.
     */
    private MotionEvent remapTouchEvent(MotionEvent event) {
        float width = this.getWidth();
        float height = this.getHeight();
        event.setLocation((event.getY() / height) * width, (event.getX() / width) * height);
        return event;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = super.onInterceptTouchEvent(this.remapTouchEvent(event));
        // The swap is its own inverse, so a second call restores (75,100) to (50,150) for any
        // later dispatch of this event.
        this.remapTouchEvent(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(this.remapTouchEvent(event));
    }

}
