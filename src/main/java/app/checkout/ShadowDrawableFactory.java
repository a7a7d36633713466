/*
 * Builds a rounded-rectangle background whose paint casts a blurred shadow, wrapped in a
 * LayerDrawable that is inset by the given padding and shifted so the shadow fits inside the
 * bounds.
 */
package app.checkout;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;

public class ShadowDrawableFactory {
	public static Drawable createShadowDrawable(View view, int backgroundColor,
			float cornerRadius, int shadowColor, int shadowRadius,
			int shadowPosition, Rect shadowPadding) {
		float shadowOffset;
		// Eight values, an x and a y radius for each of the four corners, all set to cornerRadius.
		float[] outerR = { cornerRadius, cornerRadius, cornerRadius,
				cornerRadius, cornerRadius, cornerRadius, cornerRadius,
				cornerRadius };

		// The shadow is shifted vertically by a third of its radius:
		// upward for Gravity.TOP, not at all for Gravity.CENTER and
		// downward for any other position.
		switch (shadowPosition) {
		case Gravity.TOP:
			shadowOffset = -shadowRadius / 3f;
			break;
		case Gravity.CENTER:
			shadowOffset = 0f;
			break;
		case Gravity.BOTTOM:
		default:
			shadowOffset = shadowRadius / 3f;
			break;
		}

		ShapeDrawable drawable = new ShapeDrawable();
		drawable.getPaint().setColor(backgroundColor);
		drawable.getPaint().setShadowLayer(shadowRadius, 0, shadowOffset,
				shadowColor);
		// Switches the view to software rendering so the paint's shadow layer is drawn for this
		// shape.
		view.setLayerType(View.LAYER_TYPE_SOFTWARE, drawable.getPaint());
		drawable.setShape(new RoundRectShape(outerR, null, null));

		LayerDrawable shadowDrawable = new LayerDrawable(new Drawable[] { drawable });
		// Moves the shape opposite to the shadow offset. With shadowRadius 9 at BOTTOM the offset
		// is 3, so a padding of 10 on each side becomes a top inset of 7 and a bottom inset of 13.
		// The int cast truncates, so a radius of 10 also shifts by 3.
		shadowDrawable.setLayerInset(0, shadowPadding.left, shadowPadding.top
				- (int) shadowOffset, shadowPadding.right, shadowPadding.bottom
				+ (int) shadowOffset);
		return shadowDrawable;
	}
}
