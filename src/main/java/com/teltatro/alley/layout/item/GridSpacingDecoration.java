package com.teltatro.alley.layout.item;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration
{
    /**
     * Carries state between calls, so a middle column's insets depend on whether the previous call
     * was for a first-column item.
     */
    private boolean lastWasLeft = false;

    private int spacing;
    private int spanCount;

    /**
     * spanCount must be at least 1, since both the width and the positions are divided by it.
     */
    public GridSpacingDecoration(int spacing, int spanCount)
    {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    /**
     * Example: width 1000, 3 spans, spacing 30 gives int_padding 333 - 313 = 20. Columns get
     * left/right 0/20, 10/10 and 20/0, so each loses 20 and every gap is 30.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        // Space per index count
        float spaceCount   = parent.getWidth() - ((spanCount - 1) * spacing);
        float spacePerItem = spaceCount / spanCount;

        // Create a parameter to allow ratio fit
        int perItemSpacing = (int)spacePerItem;

        // Calculate the spacing we need
        int mult = (parent.getWidth() / spanCount);
        int int_padding = mult - perItemSpacing;

        // Position of this item
        int pos = ((RecyclerView.LayoutParams)view.getLayoutParams()).getViewAdapterPosition();

        if(pos < spanCount)
        {
            outRect.top = 0;
        } else {
            outRect.top = spacing;
        }

        if(pos % spanCount == 0)
        {
            // Make the margin a complete margin in the case of a new row
            outRect.left  = 0;
            outRect.right = int_padding;

            lastWasLeft = true;
        }else if((pos+1) % spanCount == 0)
        {
            lastWasLeft = false;
            outRect.right = 0;
            outRect.left  = int_padding;
        }else if(lastWasLeft)
        {
            lastWasLeft = false;
            outRect.left = spacing-int_padding;
            // Within this last condition, we want to have half a space to the right
            if((pos+2) % spanCount == 0)
            {
                outRect.right = spacing - int_padding;
            } else {
                outRect.right = spacing / 2;
            }
        } else {
            lastWasLeft = false;
            if((pos+2) % spanCount == 0)
            {
                outRect.left  = spacing / 2;
                outRect.right = spacing - int_padding;
            } else {
                outRect.left  = spacing / 2;
                outRect.right = spacing / 2;
            }
        }

        outRect.bottom = 0;
    }
}
