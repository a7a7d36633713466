// Stand-in for com.flipboard.bottomsheet.BottomSheetLayout (Flipboard bottomsheet-core), which
// no registry serves. A FrameLayout that shows one sheet view at its bottom over its content,
// without the SDK's drag and animation; dismissing takes the sheet away again.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class BottomSheetLayout extends FrameLayout {
    private View sheetView;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** This stand-in has no peeked state, so a dismissed sheet always goes away. */
    public void setPeekOnDismiss(boolean peekOnDismiss) {
    }

    public void showWithSheetView(View sheetView) {
        dismissSheet();
        this.sheetView = sheetView;
        addView(sheetView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void dismissSheet() {
        if (sheetView != null) {
            removeView(sheetView);
            sheetView = null;
        }
    }
}
