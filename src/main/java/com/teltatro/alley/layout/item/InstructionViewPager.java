/*
 * A ViewPager that ignores all touch input until it is enabled, so pages change only through code.
 * It swaps its private scroller for a ScaledScroller through reflection, which lets callers
 * stretch or shorten the page-change animation.
 */
package com.teltatro.alley.layout.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * 使用者指南的Viewpager
 */
public class InstructionViewPager extends ViewPager {

    /**
     * False by default, so the pager ignores touches until setTouchEventEnabled(true) is called.
     */
    private boolean touchEventEnabled;
    private ScaledScroller scroller = null;


    public InstructionViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }


    private void initScroller() {
        try {
            // Both fields are private to ViewPager, and sInterpolator is static, which is why
            // get(null) reads it. If any step throws, the exception is swallowed, scroller stays
            // null and the pager keeps its own scroller.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            scroller = new ScaledScroller(getContext(),
                    (Interpolator) interpolator.get(null));
            mScroller.set(this, scroller);
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!touchEventEnabled) {
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!touchEventEnabled) {
            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }


    /**
     * Has no effect when the scroller swap did not succeed.
     */
    public void setScrollDurationFactor(double scrollFactor) {
        if (scroller != null) {
            scroller.setDurationScale(scrollFactor);
        }
    }

    public void setTouchEventEnabled(boolean touchEventEnabled) {
        this.touchEventEnabled = touchEventEnabled;
    }
}
