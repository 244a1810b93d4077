package bravira.myapplication.home;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bravira.myapplication.home.adapter.HorizontalPickerAdapter;
import bravira.myapplication.home.listener.CatalogPickerListener;

/**
 * Home topic picker: a row of topic labels that scrolls sideways. Tapping a label, or setTag,
 * selects that topic and tells the catalog listener.
 */
public class CustomActionBar extends RecyclerView {

    private int _offset = 0;
    private CatalogPickerListener _catalogListener = null;
    private HorizontalPickerAdapter _adapter = null;

    public CustomActionBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Space in dp on each side of a topic label.
     */
    public CustomActionBar setOffset(int offset) {
        _offset = offset;
        return this;
    }

    /**
     * A null listener stops the callbacks.
     */
    public CustomActionBar setCatalogListener(CatalogPickerListener listener) {
        _catalogListener = listener;
        return this;
    }

    public void init() {
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    public void setAdapter(HorizontalPickerAdapter adapter) {
        _adapter = adapter;
        adapter.setItemPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _offset,
                getResources().getDisplayMetrics()));
        adapter.setOnTopicClickListener(new HorizontalPickerAdapter.OnTopicClickListener() {
            @Override
            public void onTopicClick(int position) {
                setTag(position);
            }
        });
        super.setAdapter(adapter);
    }

    /**
     * Selects the topic at this position, scrolls it into view and tells the catalog listener.
     */
    public void setTag(int position) {
        if (position >= _adapter.getItemCount()) return;
        _adapter.setSelected(position);
        smoothScrollToPosition(position);
        if (_catalogListener != null) {
            _catalogListener.onCatalogSelected(_adapter.getItem(position));
        }
    }
}
