package adapter;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

/**
 * The chat, review and settings screens' list adapter: AlbumAdapter whose rows are
 * ChatViewHolders, filled by the screen's ChatListAdapter.ItemBinder.
 */
public class ChatListAdapter extends AlbumAdapter {

    /** Fills one row from its item. */
    public interface ItemBinder {
        void bind(ChatViewHolder holder, JSONObject item, int position);
    }

    public interface ItemTypeProvider extends LayoutProvider {
    }

    public ChatListAdapter(Context context, int layoutRes, ItemBinder binder) {
        super(context, layoutRes, (holder, item, position) -> binder.bind((ChatViewHolder) holder, item, position));
    }

    public ChatListAdapter(Context context, LayoutProvider layouts, ItemBinder binder) {
        super(context, layouts, (holder, item, position) -> binder.bind((ChatViewHolder) holder, item, position));
    }

    @Override
    protected ItemViewHolder createHolder(View view) {
        return new ChatViewHolder(view);
    }
}
