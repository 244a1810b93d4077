/*
 * Adds a fixed gap in pixels below each item by setting only the bottom offset. No position is
 * checked, so the last item gets the gap too.
 */
package bravira.myapplication.home;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves the given space, in pixels, below every row.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int _space;

    public SpaceItemDecoration(int space) {
        _space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = _space;
    }
}
