package bravira.myapplication.home.listener;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore when the list is scrolled to within a few rows of its end. After a call it
 * waits until the item count grows before it asks again, so a load that brings nothing new ends
 * the asking.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    // Rows left below the last visible one when the next load is asked for.
    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager _layoutManager;
    private int _currentPage = 0;
    private int _previousTotalItemCount = 0;
    private boolean _loading = true;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        _layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = _layoutManager.getItemCount();
        int lastVisibleItemPosition = _layoutManager.findLastVisibleItemPosition();

        // The list shrank (for example it was cleared): start over.
        if (totalItemCount < _previousTotalItemCount) {
            _currentPage = 0;
            _previousTotalItemCount = totalItemCount;
            _loading = totalItemCount == 0;
        }

        if (_loading && totalItemCount > _previousTotalItemCount) {
            _loading = false;
            _previousTotalItemCount = totalItemCount;
        }

        if (!_loading && lastVisibleItemPosition + VISIBLE_THRESHOLD > totalItemCount) {
            _currentPage++;
            onLoadMore(_currentPage, totalItemCount, view);
            _loading = true;
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
