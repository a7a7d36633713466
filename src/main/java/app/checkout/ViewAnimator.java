/*
 * Sets a view's alpha, rotation, scale or translation at once, with no tween. Below API 11 each
 * call goes through ViewTransformAnimation; otherwise it uses the View setters directly.
 */
package app.checkout;

import android.view.View;

public class ViewAnimator {
	public static void animateAlpha(View view, float alpha) {
		// PRE_HONEYCOMB is fixed when ViewTransformAnimation loads, so on a given device every
		// call takes the same branch.
		if (ViewTransformAnimation.PRE_HONEYCOMB) {
			ViewTransformAnimation.of(view).setAlpha(alpha);
		} else {
			DirectViewSetter.setAlpha(view, alpha);
		}
	}

	public static void animateRotation(View view, float rotationDeg) {
		if (ViewTransformAnimation.PRE_HONEYCOMB) {
			ViewTransformAnimation.of(view).setRotation(rotationDeg);
		} else {
			DirectViewSetter.setRotation(view, rotationDeg);
		}
	}

	public static void animateScaleX(View view, float scaleX) {
		if (ViewTransformAnimation.PRE_HONEYCOMB) {
			ViewTransformAnimation.of(view).setScaleX(scaleX);
		} else {
			DirectViewSetter.setScaleX(view, scaleX);
		}
	}

	public static void animateScaleY(View view, float scaleY) {
		if (ViewTransformAnimation.PRE_HONEYCOMB) {
			ViewTransformAnimation.of(view).setScaleY(scaleY);
		} else {
			DirectViewSetter.setScaleY(view, scaleY);
		}
	}

	public static void animateTranslationX(View view, float translationX) {
		if (ViewTransformAnimation.PRE_HONEYCOMB) {
			ViewTransformAnimation.of(view).setTranslationX(translationX);
		} else {
			DirectViewSetter.setTranslationX(view, translationX);
		}
	}

	public static void animateTranslationY(View view, float translationY) {
		if (ViewTransformAnimation.PRE_HONEYCOMB) {
			ViewTransformAnimation.of(view).setTranslationY(translationY);
		} else {
			DirectViewSetter.setTranslationY(view, translationY);
		}
	}

	/**
	 * Holds every call to View setters that exist only from API 11, and is reached only when
	 * PRE_HONEYCOMB is false.
	 */
	private static final class DirectViewSetter {
		static void setAlpha(View view, float alpha) {
			view.setAlpha(alpha);
		}

		static void setRotation(View view, float rotation) {
			view.setRotation(rotation);
		}

		static void setScaleX(View view, float scaleX) {
			view.setScaleX(scaleX);
		}

		static void setScaleY(View view, float scaleY) {
			view.setScaleY(scaleY);
		}

		static void setTranslationX(View view, float translationX) {
			view.setTranslationX(translationX);
		}

		static void setTranslationY(View view, float translationY) {
			view.setTranslationY(translationY);
		}
	}
}
