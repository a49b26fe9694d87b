package adapter;

import android.view.View;

import androidx.annotation.NonNull;

/** A row of ChatListAdapter: finds the row's views by id, like ItemViewHolder. */
public class ChatViewHolder extends ItemViewHolder {

    public ChatViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
