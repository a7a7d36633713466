/*
 * A ConstraintLayout whose background is a rounded shadow drawable built from its XML attributes.
 * It reads colours, radii, shadow gravity and per-side flags, turns those flags into inset
 * margins, and passes everything to ShadowDrawableFactory.
 */
package com.teltatro.alley.layout.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.teltatro.alley.R;

import app.checkout.ShadowDrawableFactory;

public class RoundShadowView extends ConstraintLayout{

    public RoundShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        int shadowColor, backgroundColor;
        float cornerRadius, shadowRadius;
        Rect margins = new Rect();
        int shadowGravity = Gravity.BOTTOM;

        // Attributes are read by index, so these indices rely on the declaration order in the
        // RoundShadowView styleable.
        final TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RoundShadowView, 0, 0);

        try {
            // Without attributes, the background colour and corner radius are 0, the shadow is
            // white and the shadow radius is 0.
            backgroundColor = ta.getColor(0, 0);

            shadowColor = ta.getColor(6, Color.WHITE);
            cornerRadius = ta.getDimension(1, 0f);

            shadowRadius = ta.getDimension(7, 0f);

            int gravityValue = ta.getInteger(8, 0);

            // Maps 0 to bottom, 1 to top and 2 to center; any other value keeps the bottom
            // default.
            switch (gravityValue) {
                case 0:
                    shadowGravity = Gravity.BOTTOM;
                    break;
                case 1:
                    shadowGravity = Gravity.TOP;
                    break;
                case 2:
                    shadowGravity = Gravity.CENTER;
                    break;
            }

            // Each side whose flag is true (the default) gets the shadow radius, truncated, as its
            // margin: a 6.7 px radius gives 6 px on every enabled side.
            margins.top = ta.getBoolean(5, true) ? (int) shadowRadius : 0;
            margins.bottom =  ta.getBoolean(2, true) ? (int) shadowRadius : 0;
            margins.right =  ta.getBoolean(3, true) ? (int) shadowRadius : 0;
            margins.left =  ta.getBoolean(4, true) ? (int) shadowRadius : 0;

            setBackground(ShadowDrawableFactory.createShadowDrawable(this,backgroundColor,cornerRadius,shadowColor,(int)shadowRadius,shadowGravity,margins));

        }finally {
            // Runs even when creating the drawable throws.
            ta.recycle();
        }
    }

}
