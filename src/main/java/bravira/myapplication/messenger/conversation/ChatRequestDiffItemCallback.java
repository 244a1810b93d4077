/*
 * Lets DiffUtil compare old and new chat-request lists: the id decides which rows are the same
 * request and may be moved, and the content check decides whether a matched row must be bound
 * again.
 */
package bravira.myapplication.messenger.conversation;

import androidx.annotation.NonNull;
import androidx.core.util.ObjectsCompat;
import androidx.recyclerview.widget.DiffUtil;

import bravira.myapplication.model.ChatRequest;

/**
 * Requests are the same item when their ids match, and unchanged when every field matches.
 */
public class ChatRequestDiffItemCallback extends DiffUtil.ItemCallback<ChatRequest> {

    @Override
    public boolean areItemsTheSame(@NonNull ChatRequest oldItem, @NonNull ChatRequest newItem) {
        // ObjectsCompat.equals counts two null ids as equal, so requests without an id all match
        // one another.
        return ObjectsCompat.equals(oldItem.id, newItem.id);
    }

    @Override
    public boolean areContentsTheSame(@NonNull ChatRequest oldItem, @NonNull ChatRequest newItem) {
        // Checks id, userId, gender, age, username and profileImage, each null-safe; a difference
        // in any one of them rebinds the row.
        return ObjectsCompat.equals(oldItem.id, newItem.id)
                && ObjectsCompat.equals(oldItem.userId, newItem.userId)
                && ObjectsCompat.equals(oldItem.gender, newItem.gender)
                && ObjectsCompat.equals(oldItem.age, newItem.age)
                && ObjectsCompat.equals(oldItem.username, newItem.username)
                && ObjectsCompat.equals(oldItem.profileImage, newItem.profileImage);
    }
}
