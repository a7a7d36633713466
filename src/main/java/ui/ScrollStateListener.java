/*
 * Turns RecyclerView scroll callbacks into three hooks: onScrollIdle and onDragStart come from
 * state changes, with settling ignored, and onHorizontalScroll comes from scroll steps.
 */
package ui;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ScrollStateListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:  // 閒置中
                onScrollIdle();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:   // 滑動中
                onDragStart();
                break;
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Steps with no vertical movement return early, so onHorizontalScroll fires only when dy
        // is non-zero.
        if (dy == 0) return;
        onHorizontalScroll();
    }

    public abstract void onHorizontalScroll();
    public abstract void onDragStart();
    public abstract void onScrollIdle();
}
