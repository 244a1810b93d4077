/*
 * Feeds topic labels from a list into the picker row. It tracks one selected position, which is
 * drawn in the highlight colour, and a horizontal padding applied to every label. Tapped positions
 * go to one OnTopicClickListener, and the adapter leaves it to that listener to call setSelected.
 */
package bravira.myapplication.home.adapter;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import bravira.myapplication.R;
import bravira.myapplication.home.model.HomeTopics;

/**
 * Topic labels of the home picker, in a row. The selected topic is shown in the highlight colour.
 */
public class HorizontalPickerAdapter extends RecyclerView.Adapter<HorizontalPickerAdapter.TopicHolder> {

    /**
     * Told the position of a tapped label.
     */
    public interface OnTopicClickListener {
        void onTopicClick(int position);
    }

    /**
     * The list starts empty, so the count is 0 until setItems is called.
     */
    private List<HomeTopics> _items = new ArrayList<>();
    /**
     * Position 0 starts as selected, so the first label is highlighted before any tap.
     */
    private int _selected = 0;
    private int _itemPadding = 0;
    private OnTopicClickListener _clickListener = null;

    public void setItems(List<HomeTopics> items) {
        // The list is kept as given, not copied. Changes the caller makes to it later show up
        // after the next notify.
        _items = items;
        notifyDataSetChanged();
    }

    public HomeTopics getItem(int position) {
        return _items.get(position);
    }

    public void setSelected(int position) {
        int old = _selected;
        _selected = position;
        // Both rows are redrawn, so the old label loses the highlight and the new one gains it.
        // For example, going from 2 to 5 rebinds rows 2 and 5, and the same position twice just
        // rebinds it twice.
        notifyItemChanged(old);
        notifyItemChanged(position);
    }

    /**
     * Space in pixels on each side of a label.
     */
    public void setItemPadding(int padding) {
        _itemPadding = padding;
        // Every label's padding changes, so all rows are rebound.
        notifyDataSetChanged();
    }

    public void setOnTopicClickListener(OnTopicClickListener listener) {
        _clickListener = listener;
    }

    @NonNull
    @Override
    public TopicHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated into the bar's parameters, so each label keeps the layout's own height.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feeds_topic_item, parent, false);
        return new TopicHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TopicHolder holder, int position) {
        holder.name.setText(_items.get(position).getTag());
        holder.name.setGravity(Gravity.CENTER);
        // Only left and right padding are set, so the label keeps the layout's vertical size.
        holder.itemView.setPadding(_itemPadding, 0, _itemPadding, 0);
        holder.name.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                position == _selected ? R.color.feeds_topic_selected : R.color.feeds_topic_normal));
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

    class TopicHolder extends RecyclerView.ViewHolder {
        final TextView name;

        TopicHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.feeds_topic_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on a label that is being removed or is not yet laid out give
                    // NO_POSITION and are ignored.
                    int position = getAdapterPosition();
                    if (_clickListener != null && position != RecyclerView.NO_POSITION) {
                        _clickListener.onTopicClick(position);
                    }
                }
            });
        }
    }
}
