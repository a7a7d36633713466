package com.teltatro.alley.layout.item;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EdgeSpacingDecoration extends RecyclerView.o_2
{
    private int spacing;

    public EdgeSpacingDecoration(int spacing)
    {
        this.spacing = spacing;
    }

    /**
     * Each item gets spacing on its left, and the last also on its right. With spacing 8, every
     * gap and both ends are 8.
     */
    @Override
    public void g(Rect outRect, View view, RecyclerView parent, RecyclerView.a0_2 state)
    {
        // Make sure we reset
        outRect.bottom = 0;
        outRect.top = 0;
        outRect.left = spacing;
        outRect.right = 0;

        // The last item also gets spacing on the right side
        if(parent.j0(view) == (parent.getAdapter().e())-1)
        {
            outRect.right = spacing;
        }
    }
}
