/*
 * A frame that wraps a ViewPager, which must be its first child, and redraws itself while pages
 * move. It turns off child clipping and uses a software layer so pages can draw past its bounds.
 * It registers itself as the pager's page listener and invalidates on every scroll callback while
 * the pager is not idle.
 */
package com.teltatro.alley.layout.item;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

public class InstructionPagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {
	private ViewPager viewPager;
	boolean scrolling = false;

	private Point startPoint = new Point();
	private Point endPoint = new Point();

	public InstructionPagerContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		configureLayer();
	}

	/**
	 * Size changes are ignored, and the superclass method is not called.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

	}

	private void configureLayer() {
		// 設定子View不裁剪，子View可以畫在超出父View的Bounds的畫面
		setClipChildren(false);

		// 使用軟體繪製的Layer
		setLayerType(LAYER_TYPE_SOFTWARE, null);

	}

	@Override
	public void onPageSelected(int position) {

	}




	public ViewPager getViewPager() {
		return viewPager;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		try {
			// A first child of another type throws ClassCastException, and a missing child throws
			// NullPointerException on the next line; both are turned into an
			// IllegalStateException.
			viewPager = (ViewPager) getChildAt(0);
			viewPager.setOnPageChangeListener(this);
		} catch (Exception e) {
			throw new IllegalStateException(
					"The root child of PagerContainer must be a ViewPager");
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Scroll callbacks only trigger a redraw while the pager is dragging or settling.
		if (scrolling) {
			invalidate();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Any state other than idle counts as scrolling.
		scrolling = (state == ViewPager.SCROLL_STATE_IDLE) ? false : true;

	}
}
