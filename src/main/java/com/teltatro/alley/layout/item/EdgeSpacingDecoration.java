/*
 * Gives each item in a horizontal list spacing on its left, plus spacing on the right of the last
 * item only, so the gaps between items and at both ends come out equal.
 */
package com.teltatro.alley.layout.item;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EdgeSpacingDecoration extends RecyclerView.ItemDecoration
{
    private int spacing;

    public EdgeSpacingDecoration(int spacing)
    {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        // Make sure we reset
        outRect.bottom = 0;
        outRect.top = 0;
        outRect.left = spacing;
        outRect.right = 0;

        // The last item also gets spacing on the right side
        if(parent.getChildAdapterPosition(view) == (parent.getAdapter().getItemCount())-1)
        {
            outRect.right = spacing;
        }
    }
}
