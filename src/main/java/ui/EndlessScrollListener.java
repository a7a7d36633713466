/*
 * Asks for the next page of a LinearLayoutManager list through onLoadMore when the user scrolls
 * near its end. It then waits until the adapter's item count grows before it can ask again.
 */
package ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    int firstVisibleItem, totalItemCount, childCount;

    private int previousTotalItemCount = 0;
    private boolean loading = true;
    private int visibleThreshold = 24;
    private int currentPage = 1;
    private LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        childCount = recyclerView.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        if (loading) {
            if (totalItemCount > previousTotalItemCount) {
                loading = false;
                previousTotalItemCount = totalItemCount;
            }
        }
        // Example: with 40 items, 10 attached children and first visible position 6, 40 - 10 = 30
        // and 6 + 24 = 30, so page 2 is requested. If a load adds no items, loading stays true and
        // no further page is asked for.
        if (!loading && (totalItemCount - childCount) <= (firstVisibleItem + visibleThreshold)) {
            // End has been reached

            currentPage++;

            onLoadMore(currentPage);

            loading = true;
        }
    }

    public abstract void onLoadMore(int page);
}
