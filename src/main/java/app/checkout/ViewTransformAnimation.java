/*
 * Keeps one transform animation per view, found or created by of(), and stores the property values
 * that applyTransformation turns into an alpha and a matrix whenever the view is drawn. The
 * setters that change bounds record the view's rectangle before the change, then invalidate the
 * parent over the union of the old and new rectangles so both areas are repainted. Alpha needs
 * only the view itself redrawn.
 */
package app.checkout;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

// Applies alpha, rotation, scale and translation to a view through a
// persistent zero-length Animation, for platforms without View setters.
public class ViewTransformAnimation extends Animation {
	/**
	 * Parses the SDK string and compares it with API level 11.
	 */
	public static final boolean PRE_HONEYCOMB = Integer.valueOf(
			Build.VERSION.SDK).intValue() < 11;

	/**
	 * Weak keys let a view be collected even while it is listed here.
	 */
	private static final WeakHashMap<View, ViewTransformAnimation> transformers = new WeakHashMap<View, ViewTransformAnimation>();

	private final WeakReference<View> target;
	private final Camera camera = new Camera();

	private float alpha = 1.0F;
	private float rotation;
	private float rotationX;
	private float rotationY;
	private float scaleX = 1.0F;
	private float scaleY = 1.0F;
	private float pivotX;
	private float pivotY;
	private float translationX;
	private float translationY;
	private boolean usePivot;

	private final RectF baseBounds = new RectF();
	private final RectF dirtyBounds = new RectF();
	private final Matrix matrix = new Matrix();

	private ViewTransformAnimation(View target) {
		// Zero duration with fill-after keeps the last transformation applied after the animation
		// finishes, so the stored values take effect on every draw.
		setDuration(0L);
		setFillAfter(true);

		target.setAnimation(this);

		this.target = new WeakReference<View>(target);
	}

	/**
	 * Maps the view's own rectangle through the current transform, then shifts it by left and top
	 * into parent coordinates. It reuses the shared matrix field, whereas applyTransformation
	 * writes into the Transformation's matrix.
	 */
	private void computeBounds(RectF bounds, View target) {
		bounds.set(0.0F, 0.0F, target.getWidth(), target.getHeight());

		Matrix mtx = matrix;
		mtx.reset();
		applyTransform(mtx, target);
		mtx.mapRect(bounds);
		bounds.offset(target.getLeft(), target.getTop());

		// Swapping reversed edges keeps the rectangle well formed before it is unioned.
		if (bounds.right < bounds.left) {
			float left = bounds.left;
			bounds.left = bounds.right;
			bounds.right = left;
		}
		if (bounds.bottom < bounds.top) {
			float top = bounds.top;
			bounds.top = bounds.bottom;
			bounds.bottom = top;
		}
	}

	private void invalidateTarget() {
		View view = target.get();
		// The parent is cast to View, so it must be a View. Floor and ceil round outward so partly
		// covered pixels are repainted too.
		if ((view != null) && (view.getParent() != null)) {
			RectF same = dirtyBounds;
			computeBounds(same, view);
			same.union(baseBounds);
			((View) view.getParent()).invalidate(
					(int) Math.floor(same.left),
					(int) Math.floor(same.top),
					(int) Math.ceil(same.right),
					(int) Math.ceil(same.bottom));
		}
	}

	private void updateBaseBounds() {
		View view = target.get();
		if (view != null) {
			computeBounds(baseBounds, view);
		}
	}

	private void applyTransform(Matrix m, View view) {
		float w = view.getWidth();
		float h = view.getHeight();

		// The pivot defaults to the view centre unless usePivot is set.
		float px = this.usePivot ? this.pivotX : w / 2.0F;
		float py = this.usePivot ? this.pivotY : h / 2.0F;

		float x = this.rotationX;
		float y = this.rotationY;
		float z = this.rotation;
		if ((x != 0.0F) || (y != 0.0F) || (z != 0.0F)) {
			Camera c = this.camera;
			c.save();
			c.rotateX(x);
			c.rotateY(y);
			c.rotateZ(-z);
			c.getMatrix(m);
			c.restore();
			// The camera rotates about the origin, so preTranslate and postTranslate move the
			// pivot to the origin and back, making the rotation turn about the pivot.
			m.preTranslate(-px, -py);
			m.postTranslate(px, py);
		}

		x = this.scaleX;
		y = this.scaleY;
		if ((x != 1.0F) || (y != 1.0F)) {
			m.postScale(x, y);
			// Keeps the pivot fixed while scaling. With width 100, pivot 50 and scale 2, x 50 maps
			// to 100, and the shift of -(50/100)*(200-100) = -50 brings it back to 50.
			m.postTranslate(-(px / w) * (x * w - w), -(py / h) * (y * h - h));
		}

		// Translation is applied last, so it is neither scaled nor rotated.
		m.postTranslate(this.translationX, this.translationY);
	}

	public static ViewTransformAnimation of(View view) {
		WeakHashMap<View, ViewTransformAnimation> map = transformers;
		ViewTransformAnimation va = map.get(view);

		// A cached instance is reused only while it is still the view's animation. If another
		// animation replaced it, a fresh instance with default values is attached.
		if ((va == null) || (va != view.getAnimation())) {
			va = new ViewTransformAnimation(view);
			map.put(view, va);
		}

		return va;
	}

	@Override
	protected void applyTransformation(float interpolatedTime,
			Transformation t) {
		View target = this.target.get();
		if (target != null) {
			t.setAlpha(this.alpha);
			applyTransform(t.getMatrix(), target);
		}
	}

	public void setAlpha(float alpha) {
		if (this.alpha != alpha) {
			this.alpha = alpha;
			View view = target.get();
			if (view != null)
				view.invalidate();
		}
	}

	public void setRotation(float rotation) {
		if (this.rotation != rotation) {
			// Bounds are captured before the new value is stored, so invalidateTarget also
			// repaints the area the view is leaving; the other setters below keep the same order.
			updateBaseBounds();
			this.rotation = rotation;
			invalidateTarget();
		}
	}

	public void setScaleX(float scaleX) {
		if (this.scaleX != scaleX) {
			updateBaseBounds();
			this.scaleX = scaleX;
			invalidateTarget();
		}
	}

	public void setScaleY(float scaleY) {
		if (this.scaleY != scaleY) {
			updateBaseBounds();
			this.scaleY = scaleY;
			invalidateTarget();
		}
	}

	public void setTranslationX(float translationX) {
		if (this.translationX != translationX) {
			updateBaseBounds();
			this.translationX = translationX;
			invalidateTarget();
		}
	}

	public void setTranslationY(float translationY) {
		if (this.translationY != translationY) {
			updateBaseBounds();
			this.translationY = translationY;
			invalidateTarget();
		}
	}
}
