/*
 * Feeds a RecyclerView with Parse objects shown as cards, with ad rows at adapter positions 10, 20
 * and so on. getItemViewType, getItemCount and getRealPosition together map adapter positions
 * around those ad rows to list indices, and onBindViewHolder and getItem read the list through
 * that mapping. Each card holder is built with the listeners and the player helper given to the
 * constructor. setItems and clear replace or empty the list and redraw it.
 */
package bravira.myapplication.home;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseObject;

import java.util.List;

import bravira.myapplication.home.listener.LikeHateListener;
import bravira.myapplication.home.listener.OnItemClickedListener;

public class HomeAdapter extends RecyclerView.Adapter {
    private final int TYPE_CONTENT = 0;
    private final int TYPE_AD = 1;
    private final int LIST_AD_DELTA = 10;
    private OnItemClickedListener _listener = null;
    private List<ParseObject> _items = null;
    private LikeHateListener _likeHateListener = null;
    private PlayerHelper _playerHelper = null;

    public HomeAdapter(OnItemClickedListener listener, LikeHateListener likeHateListener, PlayerHelper playerHelper) {
        _listener = listener;
        _likeHateListener = likeHateListener;
        _playerHelper = playerHelper;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case TYPE_CONTENT:
                holder = HolderHomeCard.build(parent, _listener, _likeHateListener, _playerHelper);
                break;
            case TYPE_AD:
            default:
                // Any type other than content, the ad type included, gets an ad holder, and
                // onBindViewHolder leaves that holder unbound.
                holder = HolderHomeAdview.build(parent);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_CONTENT:
                ParseObject item = _items.get(getRealPosition(position));
                ((HolderHomeCard) holder).bind(item);
                break;
            case TYPE_AD:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always content. Every later multiple of LIST_AD_DELTA is an ad row.
        return position > 0 && position % LIST_AD_DELTA == 0 ? TYPE_AD : TYPE_CONTENT;
    }

    @Override
    public int getItemCount() {
        if (_items == null) return 0;

        // There is one ad row per full ten items, and only once there are more than ten: 25 items
        // give 25 + 2 = 27 rows, while exactly 10 items give 10 rows and no ad.
        int adLength = _items.size() > 0 && _items.size() > LIST_AD_DELTA ? _items.size() / LIST_AD_DELTA : 0;
        return _items.size() + adLength;
    }

    private int getRealPosition(int position) {
        // Subtracts the ad rows that come before the position: 11 maps to 11 - 1 = 10, and 26 maps
        // to 26 - 2 = 24, the last of 25 items.
        return position - (position / LIST_AD_DELTA);
    }

    public void setItems(List<ParseObject> items) {
        _items = items;
        notifyDataSetChanged();
    }

    public ParseObject getItem(int position) {
        return getItemCount() <= position ? null : _items.get(getRealPosition(position));
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof HolderHomeCard) {
            ((HolderHomeCard) holder).onViewDetached();
        }
    }

    public void clear() {
        if (_items != null) {
            // Empties the same list object that was given to setItems, so the caller's list is
            // cleared too.
            _items.clear();
            notifyDataSetChanged();
        }
    }
}
