/*
 * Shows a post's comments in a RecyclerView with one extra footer row after the last comment.
 * getItemViewType marks the position equal to the list size as the footer. onCreateViewHolder
 * builds an EmptyFooter for it, and onBindViewHolder leaves it unbound. Every other position gets
 * a HolderComment bound to its ParseObject. setItems replaces the list and rebinds everything.
 */
package bravira.myapplication.PostDetail.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseObject;

import java.util.List;

import bravira.myapplication.PostDetail.holder.EmptyFooter;
import bravira.myapplication.PostDetail.holder.HolderComment;

public class PostDetailAdapter extends RecyclerView.Adapter {

    public static final  int CELL_NORMAL = 0;
    public static final int CELL_FOOTER = 1;

    /**
     * Stays null until setItems runs. While null, the adapter reports no rows at all, not even the
     * footer.
     */
    private List<ParseObject> _items = null;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if(viewType == CELL_FOOTER) {
            return EmptyFooter.build(parent);
        }
        return HolderComment.build(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if(getItemViewType(position) == CELL_NORMAL) {
            ParseObject object = _items.get(position);
            HolderComment holderComment = (HolderComment) holder;
            holderComment.bind(object);
        }
    }

    public void setItems(List<ParseObject> items) {
        _items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One more than the list size for the footer, so three comments give four rows and an
        // empty list still gives the footer alone.
        return _items == null ? 0 : _items.size() + 1;
    }

    public ParseObject getItem(int position) {
        // Returns null for the footer position (position 3 with three comments) and when there are
        // no rows.
        return (getItemCount() == 0 || position == _items.size() ) ? null : _items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        if(position == _items.size()) {
            return CELL_FOOTER;
        }
        return CELL_NORMAL;
    }
}
