package com.teltatro.alley.layout.item;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

public class StartSnapHelper extends LinearSnapHelper
{
    // Snap to this item's start, or to its end once more than half of it has scrolled past
    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView)
    {
        int[] out = distanceBuffer;

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) targetView.getLayoutParams();

        int param = 0;

        int width  = layoutManager.getDecoratedMeasuredWidth(targetView) + lp.leftMargin + lp.rightMargin;
        int start  = layoutManager.getDecoratedLeft(targetView) - lp.leftMargin;
        int parent = layoutManager.getPaddingLeft();

        if(start >= parent){
            param = start - parent;
        } else {
            // Example: start 10, parent 80, width 100 gives 70 > 50, so the distance is 10 + 100 -
            // 80 = 30.
            if( (parent - start) > width/2 ){
                param = start + width - parent;
            } else{
                param = start - parent;
            }
        }

        // Only index 0 is ever written, so index 1 always stays 0, and every call returns this
        // same array. Callers must copy it before the next call.
        distanceBuffer[0] = param;

        return out;
    }

    private int[] distanceBuffer = new int[2];

    /**
     * Returns the view at the first position reported by the layout manager as the snap view.
     */
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager)
    {
        // Any other layout manager type, or a negative position, yields no snap view.
        if(layoutManager instanceof LinearLayoutManager)
        {
            int position = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();

            return position >= 0 ? layoutManager.findViewByPosition(position) : null;
        }

        return null;
    }
}
