/*
 * Scroll listener that calls onLoadMore once the rows on screen come within visibleThreshold rows
 * of the end of a LinearLayoutManager list, then waits for the item count to grow before it can
 * fire again.
 */
package ir.galverex.bazarkamion.userinterface.main;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    int visibleItemCount;
    int totalItemCount;
    int firstVisibleItem;
    private int previousTotal = 0;
    /**
     * Starts true, so the first scroll records the initial count as the baseline; onLoadMore sets
     * it again and growth past previousTotal clears it.
     */
    private boolean loading = true;
    private int visibleThreshold = 5;
    private LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dX, int dY) {
        super.onScrolled(view, dX, dY);
        visibleItemCount = view.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        // An emptied list resets the baseline, so reloading fewer items than before still counts
        // as growth.
        if (totalItemCount == 0) {
            previousTotal = 0;
        }
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
        }
        // Example: 20 items, 6 on screen, first visible 9: 20 - 6 = 14 <= 9 + 5, so more is
        // requested.
        if (!loading && (totalItemCount - visibleItemCount)
                <= (firstVisibleItem + visibleThreshold)) {
            // End has been reached
            onLoadMore();

            loading = true;
        }
    }

    public abstract void onLoadMore();
}
