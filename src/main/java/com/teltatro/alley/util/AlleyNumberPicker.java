/*
 * Restyles a NumberPicker. An EditText child gets black 20sp text as it is added. The wheel is
 * redrawn with gray 16sp neighbours, a black 20sp middle item and thin dividers. The drawing state
 * lives in private fields of the base class, so each onDraw first copies it into the fields here
 * by reflection (getMyValue). It then replays a wheel-drawing pass from those copies. The copies
 * are only current for the draw call that read them.
 */
package com.teltatro.alley.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public class AlleyNumberPicker extends NumberPicker {
    /**
     * Target object for the reflective Field.get calls in getMyValue.
     */
    NumberPicker picker = this;

    /**
     * Kept so dpToPx can read display metrics.
     */
    private Context context;
    /**
     * Filled only by getMyValue on each draw. The object-typed copies (paint, input text, index
     * array, string cache, divider) point at the base picker's own instances, so changing
     * selectorWheelPaint changes the base paint too.
     */
    private Paint selectorWheelPaint;
    private EditText inputText;
    private int right;
    private int left;
    private int selectionDividerTop;
    private int[] selectorIndices;
    private SparseArray<String> indexToStringCache;
    private boolean hasSelectorWheel;
    private boolean hideWheelUntilFocused;
    private int selectorElementHeight;
    private int currentScrollOffset;
    private int scrollState;
    private int selectionDividerBottom;
    private int bottom;
    private Drawable selectionDivider;

    public AlleyNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Uses scaledDensity, so the result also follows the user's font-size setting. Adding 0.5
     * before truncating rounds to the nearest pixel: 20 at 2.625 gives 52.5+0.5=53.0, so 53.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) ((dp * displayMetrics.scaledDensity) + 0.5F);
    }

    /**
     * Views that are not an EditText pass through unchanged.
     */
    private void styleEditText(View view) {
        if (view instanceof EditText) {
            ((EditText) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            ((EditText) view).setTextColor(Color.BLACK);
        }
    }

    /**
     * Each loop scans NumberPicker's declared fields for one name, makes every field it visits
     * accessible, and stops at the first match. Twelve private fields are copied this way. When a
     * name is not found, the field here keeps whatever it held before (null or zero at first). An
     * IllegalAccessException is only printed.
     */
    private void getMyValue(){
        // These are edges in the parent's coordinates. Only right - left, the width, gives a
        // position inside this view's canvas.
        left = super.getLeft();
        right = super.getRight();
        bottom = super.getBottom();
        for (Field f : NumberPicker.class.getDeclaredFields()) {
            f.setAccessible(true);
            if (f.getName().equals("mSelectorWheelPaint")) {
                try {
                    selectorWheelPaint = (Paint) f.get(picker);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        for (Field f2 : NumberPicker.class.getDeclaredFields()) {
            f2.setAccessible(true);
            if (f2.getName().equals("mSelectorElementHeight")) {
                try {
                    // Field.get returns an int field boxed as an Integer, which the cast unboxes.
                    selectorElementHeight = (Integer) f2.get(picker);
                } catch (IllegalAccessException e) {
                        e.printStackTrace();
                }
                    break;
            }
        }
        for (Field f3 : NumberPicker.class.getDeclaredFields()) {
            f3.setAccessible(true);
            if (f3.getName().equals("mCurrentScrollOffset")) {
                try {
                    currentScrollOffset = (Integer) f3.get(picker);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        for (Field f4 : NumberPicker.class.getDeclaredFields()) {
            f4.setAccessible(true);
            if (f4.getName().equals("mInputText")) {
                try {
                    this.inputText = (EditText) f4.get(picker);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        for (Field f4 : NumberPicker.class.getDeclaredFields()) {
            f4.setAccessible(true);
            if (f4.getName().equals("mSelectorIndexToStringCache")) {
                try {
                    // Unchecked cast: the element type of the SparseArray is not verified at
                    // runtime.
                    this.indexToStringCache = (SparseArray<String>) f4.get(picker);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        for (Field f5 : NumberPicker.class.getDeclaredFields()) {
            f5.setAccessible(true);
            if (f5.getName().equals("mSelectorIndices")) {
                try {
                    this.selectorIndices = (int[]) f5.get(picker);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        for (Field f6 : NumberPicker.class.getDeclaredFields()) {
            f6.setAccessible(true);
            if (f6.getName().equals("mHasSelectorWheel")) {
                try {
                    this.hasSelectorWheel = (boolean) f6.get(picker);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        for (Field f7 : NumberPicker.class.getDeclaredFields()) {
            f7.setAccessible(true);
            if (f7.getName().equals("mHideWheelUntilFocused")) {
                try {
                    this.hideWheelUntilFocused = (boolean) f7.get(picker);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        for (Field f8 : NumberPicker.class.getDeclaredFields()) {
            f8.setAccessible(true);
            if (f8.getName().equals("mScrollState")) {
                try {
                    this.scrollState = (int) f8.get(picker);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        for (Field f9 : NumberPicker.class.getDeclaredFields()) {
            f9.setAccessible(true);
            if (f9.getName().equals("mTopSelectionDividerTop")) {
                try {
                    this.selectionDividerTop = (int) f9.get(picker);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        for (Field f10 : NumberPicker.class.getDeclaredFields()) {
            f10.setAccessible(true);
            if (f10.getName().equals("mBottomSelectionDividerBottom")) {
                try {
                    this.selectionDividerBottom = (int) f10.get(picker);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        for (Field f11 : NumberPicker.class.getDeclaredFields()) {
            f11.setAccessible(true);
            if (f11.getName().equals("mSelectionDivider")) {
                try {
                    this.selectionDivider = (Drawable) f11.get(picker);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * All three addView overloads style the child after the base has added it, so an EditText is
     * styled whichever overload adds it.
     */
    @Override
    public void addView(View child) {
        super.addView(child);
        styleEditText(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        styleEditText(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        styleEditText(child);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getMyValue();
        // Set before the no-wheel check, so the base paint carries this gray on both paths.
        selectorWheelPaint.setColor(Color.parseColor("#a8969696"));
        if (!hasSelectorWheel) {
            super.onDraw(canvas);
            return;
        }
        // Without hideWheelUntilFocused the wheel always shows. With it, the wheel shows only
        // while this view has focus.
        boolean showSelectorWheel = hideWheelUntilFocused ? hasFocus() : true;
        // draw the selector wheel
        int x = (right - left) / 2;
        // Labels are drawn at the horizontal middle. The first baseline is the base picker's
        // current scroll offset, and each item moves down one element height.
        int y = currentScrollOffset;

        // index 1 is the selected (middle) item
        for (int i = 0; i< selectorIndices.length; i++) {
            int selectorIndex = selectorIndices[i];
            String scrollSelectorValue = indexToStringCache.get(selectorIndex);
            // The one shared Paint is reset on every pass, so the middle item's black 20-unit
            // style does not leak into the items after it.
            if(i != 1){
                selectorWheelPaint.setColor(Color.parseColor("#a8969696"));
                selectorWheelPaint.setTextSize(dpToPx(16));
            }else {
                selectorWheelPaint.setColor(Color.BLACK);
                selectorWheelPaint.setTextSize(dpToPx(20));
            }
            // Side items are painted only while the wheel is shown. The middle item is painted
            // only while the input field is not visible, so the value is not drawn beneath a
            // visible editor.
            if ((showSelectorWheel && i != 1) || (i == 1 && inputText.getVisibility() != VISIBLE)) {
                Rect bounds = new Rect();
                selectorWheelPaint.getTextBounds(scrollSelectorValue,0,scrollSelectorValue.length(),bounds);
                canvas.drawText(scrollSelectorValue, x, y, selectorWheelPaint);
            }
            y += selectorElementHeight;
        }

        // draw the selection dividers
        if (showSelectorWheel && selectionDivider != null) {
            selectionDivider = new ColorDrawable(Color.parseColor("#D2736965"));
            // draw the top divider
            int topOfTopDivider = selectionDividerTop;
            // Each divider is 3 raw pixels thick, not scaled by density. The top one grows down
            // from the top edge, and the bottom one grows up to the bottom edge.
            int bottomOfTopDivider = topOfTopDivider + 3;
            selectionDivider.setBounds(0, topOfTopDivider, right, bottomOfTopDivider);
            selectionDivider.draw(canvas);

            // draw the bottom divider
            int bottomOfBottomDivider = selectionDividerBottom;
            int topOfBottomDivider = bottomOfBottomDivider - 3;
            selectionDivider.setBounds(0, topOfBottomDivider, right, bottomOfBottomDivider);
            selectionDivider.draw(canvas);

        }
    }
}
