/*
 * A header-and-body layout. It inflates a shell with two frames, fills the header frame and the
 * content frame from layout resources named in XML attributes, and toggles the content's height
 * with an animation each time the header is clicked. Clicks are ignored while the animating flag
 * is set, and a delayed runnable clears that flag after the animation duration. The expanded flag
 * changes only on each animation's final frame. rotateArrow reads that flag to choose between its
 * two turning directions.
 */
package com.teltatro.alley.layout.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltatro.alley.R;

public class ExpandableLayout extends RelativeLayout {
	/**
	 * Changes only on the last animation frame, so while a toggle is in progress it still reports
	 * the previous state.
	 */
	private Boolean expanded = false;
	/**
	 * Cleared by a timer that matches the animation duration, not by the animation's end callback.
	 */
	private Boolean animating = false;
	private Animation animation;
	private FrameLayout headerLayout;
	private FrameLayout contentLayout;

	private ImageView arrowView;
	private Integer animationDuration;

	public ExpandableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context, attrs);
	}

	private void collapseView(final View view) {

		// Shrinks linearly from the current measured height: at 200 px and interpolated time 0.25
		// the height is 200 - 50 = 150.
		int finalHeight = view.getMeasuredHeight();

		animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				// On the final frame the view is set to GONE instead of being given height 0;
				// expandView later remeasures and resets the height, so the leftover value does
				// not matter.
				if (interpolatedTime == 1) {
					view.setVisibility(View.GONE);
					expanded = false;
				} else {
					view.getLayoutParams().height = finalHeight
							- (int) (finalHeight * interpolatedTime);
					view.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		animation.setDuration(animationDuration);
		view.startAnimation(animation);
	}

	private void expandView(final View view) {
		// Measures at the parent's exact width with unbounded height to find the content's natural
		// height; the parent must already be laid out, or its width is 0.
		view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int finalHeight = view.getMeasuredHeight();

		// 設定Height = 0，再一次恢復
		view.getLayoutParams().height = 0;
		// The height was set to 0 just before, so the content appears empty on the first frame
		// instead of flashing at full size.
		view.setVisibility(View.VISIBLE);

		animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				if (interpolatedTime == 1) {
					expanded = true;
				}
				// Grows linearly, for example to 150 px at time 0.5 for a 300 px target. The final
				// frame switches to WRAP_CONTENT so that later content changes can resize the view
				// instead of it being pinned to the measured size.
				view.getLayoutParams().height = interpolatedTime == 1 ? LayoutParams.WRAP_CONTENT
						: (int) (finalHeight * interpolatedTime);
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		animation.setDuration(animationDuration);
		view.startAnimation(animation);
	}

	private void initLayout(Context context, AttributeSet attrs) {
        View rootView = inflate(context, R.layout.view_expandable,this);

		headerLayout = (FrameLayout) rootView
				.findViewById(R.id.view_expandable_headerlayout);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ExpandableLayout);

		// The styleable is read by index: 2 gives the header layout, 0 gives the content layout
		// and 1 gives the duration. These indices rely on the attribute order in the
		// ExpandableLayout styleable.
		int headerLayoutId = a.getResourceId(2, -1);
		int contentLayoutId = a.getResourceId(0, -1);
		contentLayout = (FrameLayout) rootView
				.findViewById(R.id.view_expandable_contentLayout);

		// Both resources are required, and this check runs even in the layout editor because it
		// comes before the edit-mode return.
		if (headerLayoutId == -1 || contentLayoutId == -1) {
			throw new IllegalArgumentException(
					"HeaderLayout and ContentLayout cannot be null!");
		}

		// In the editor the method stops here, so the frames stay empty, animationDuration stays
		// null and no click listener is set.
		if (isInEditMode()) {
			return;
		}

		// Without an attribute, the platform's short animation time is used.
		animationDuration = a.getInt(1,
				getContext().getResources().getInteger(
						android.R.integer.config_shortAnimTime));

		// 加上Header的內容
		View headerView = inflate(context, headerLayoutId, null);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		headerView.setLayoutParams(lp);
		headerLayout.addView(headerView);

		// 加上箭向的圖示
		arrowView = headerLayout.findViewById(R.id.arrow);

		View contentView = inflate(context, contentLayoutId, null);
		ViewGroup.LayoutParams contentlp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		contentView.setLayoutParams(contentlp);
		contentLayout.addView(contentView);
		// The content starts hidden, so the first header click expands it.
		contentLayout.setVisibility(GONE);

		headerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!animating) {

					// The direction is chosen from the content's visibility, not from the expanded
					// flag, which may not have been updated yet.
					if (contentLayout.getVisibility() == View.VISIBLE) {
						collapseView(contentLayout);
					} else {
						expandView(contentLayout);
					}
					// Runs before the new animation's final frame, so rotateArrow sees the state
					// before the toggle: from collapsed it turns 0 to 180.
					rotateArrow(arrowView);
					animating = true;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							animating = false;

						}
					}, animationDuration);
				}

			}
		});
		a.recycle();
	}

	/**
	 * The header layout must contain a view with id arrow, otherwise arrowView is null here. The
	 * rotation always lasts 350 ms whatever animationDuration is, and fill-after keeps the arrow
	 * at its end angle; 180 to 360 ends looking the same as the starting position.
	 */
	private void rotateArrow(View view) {
		RotateAnimation rotateAnimation;
		if (!expanded) {
			rotateAnimation = new RotateAnimation(0, 180,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		} else {
			rotateAnimation = new RotateAnimation(180, 360,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		}

		rotateAnimation.setDuration(350);
		rotateAnimation.setFillAfter(true);
		view.startAnimation(rotateAnimation);
	}

	/* Getter & Setter */

	public FrameLayout getHeaderLayout() {
		return headerLayout;
	}

	/**
	 * Always runs the expand animation from height 0, even when the content is already shown. The
	 * arrow turns only while expanded is still false, and the animating guard is not set.
	 */
	public void expand(){
        this.expandView(contentLayout);
        if (!expanded) rotateArrow(arrowView);
	}

	/**
	 * Attaches to the most recently created animation only. The field stays null until an expand
	 * or collapse has run.
	 */
	@Override
	public void setLayoutAnimationListener(Animation.AnimationListener listener) {
		animation.setAnimationListener(listener);

	}

}
