/*
 * Drives a ListAdapter of Secret posts: each submitted list is diffed against the previous one
 * with DIFF, and only rows that changed are bound again. Each holder reads its post from the
 * adapter's current list when it is tapped, so a tap always opens the post now shown in that row.
 */
package bravira.myapplication.profile;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import bravira.myapplication.PostDetail.DiscussDetailActivity;
import bravira.myapplication.R;
import bravira.myapplication.model.Secret;

/**
 * The user's posts on the profile page, as small cards with the post image and text. Tapping a
 * card opens the post.
 */
public class PostsAdapter extends ListAdapter<Secret, PostsAdapter.PostHolder> {

    /**
     * A post with no objectId never matches, so it is removed and inserted rather than moved; two
     * posts with the same objectId are one item.
     */
    private static final DiffUtil.ItemCallback<Secret> DIFF = new DiffUtil.ItemCallback<Secret>() {
        @Override
        public boolean areItemsTheSame(@NonNull Secret oldItem, @NonNull Secret newItem) {
            return oldItem.getObjectId() != null && oldItem.getObjectId().equals(newItem.getObjectId());
        }

        @Override
        public boolean areContentsTheSame(@NonNull Secret oldItem, @NonNull Secret newItem) {
            // Same contents only for the very same object: a newly fetched Secret for an unchanged
            // post is still rebound, while the same instance passed again is not.
            return oldItem == newItem;
        }
    };

    public PostsAdapter() {
        super(DIFF);
    }

    @NonNull
    @Override
    public PostHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feeds_profile_post_item, parent, false);
        return new PostHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PostHolder holder, int position) {
        Secret secret = getItem(position);
        holder.text.setText(secret.getSecret());
        // Colour index 0 means white text, any other value black, as in the post lists.
        holder.text.setTextColor(secret.getColorIndex() == 0 ? Color.WHITE : Color.BLACK);
        // A recycled holder may still have a load from its previous post in flight; clearing it
        // cancels that load, and the drawable is emptied so the old picture does not stay under a
        // post without an image.
        if (secret.getImage() != null) {
            Glide.with(holder.itemView.getContext()).load(secret.getImage()).into(holder.image);
        } else {
            Glide.with(holder.itemView.getContext()).clear(holder.image);
            holder.image.setImageDrawable(null);
        }
    }

    class PostHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView text;

        PostHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.feeds_profile_post_image);
            text = (TextView) itemView.findViewById(R.id.feeds_profile_post_text);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives NO_POSITION while the row is being removed or the
                    // list is being updated, and the tap is then dropped.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    DiscussDetailActivity.ViewPostDetail(v.getContext(), getItem(position).getObjectId());
                }
            });
        }
    }
}
