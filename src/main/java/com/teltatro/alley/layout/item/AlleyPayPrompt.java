/*
 * A full-screen prompt layout that pops its prompt view in with an enter animation and, when
 * dismissed, fades its content view out, records in the default shared preferences that the prompt
 * has been handled, and then hides itself. The two runnables carry the show and hide steps, and
 * both need the child views that onFinishInflate looks up. While visible, the layout is clickable
 * and never intercepts touches, so its children still receive taps while touches on empty areas
 * stop here.
 */
package com.teltatro.alley.layout.item;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.R;

/**
 * 位置服務的提示
 */
public class AlleyPayPrompt extends RelativeLayout {

	private final String TAG = "AlleyPayPrompt";
	
	private View promptView;

	private View contentView;

	private BaseActivity activity;

	

	private Handler handler = new Handler();

	public AlleyPayPrompt(Context context, AttributeSet attrs) {
		super(context, attrs);
        // The inflating context must be a BaseActivity; any other context makes this cast throw
        // ClassCastException.
        activity = (BaseActivity) context;
		// A clickable view consumes the touches that reach it, so taps on the prompt's background
		// do not fall through to the screen beneath.
		setClickable(true);
	}

	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Both children stay null until inflation finishes, so either runnable run before this
		// point would fail.
		promptView = findViewById(R.id.prompt_view);
		contentView = findViewById(R.id.content_view);
	}
	/**
	 * Fades the content out, and only when that animation ends does it save the preference flag
	 * and set the whole layout to GONE.
	 */
	private Runnable hidePromptRunnable = new Runnable() {

		@Override
		public void run() {

			Animation anim = AnimationUtils.loadAnimation(activity,
					R.anim.disappear);
			// Keeps the faded end state, so the content does not flash back at full opacity before
			// the layout is hidden.
			anim.setFillAfter(true);

            contentView.startAnimation(anim);

			// The listener is attached just after the animation is started; it still receives the
			// end callback because the animation only begins on a later draw pass.
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
                    hidePrompt();
					clearAnimation();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
		}
	};

	private Runnable showPromptRunnable = new Runnable() {

		@Override
		public void run() {

            // The prompt must be made visible first, or the enter animation would run on a view
            // that is not drawn.
            promptView.setVisibility(VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(activity,
					R.anim.popup_enter);



			anim.setFillAfter(true);

            promptView.startAnimation(anim);

		}
	};

	/**
	 * Returning false leaves every touch to the children first; this layout's own onTouchEvent
	 * only sees the touches they do not consume.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Stores true under pref_location_prompt and then hides the layout. apply() writes the
	 * preference in the background, so the hide does not wait for storage.
	 */
	private void hidePrompt() {
		// 修改UserDefaults
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(
				"pref_location_prompt",
				true);
		editor.apply();
		setVisibility(GONE);
	}


	
}
