package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens' list adapter: rows are JSON objects, each inflated from a layout (one for all
 * rows, or one per view type from a LayoutProvider) and filled by the screen's ItemBinder. A list
 * given to setData is shown as it is (not copied), so a screen that reorders or edits it calls
 * refresh to show the change; a JSONArray is shown as a new list of its objects.
 */
public class AlbumAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    /** Fills one row from its item. */
    public interface ItemBinder {
        void bind(ItemViewHolder holder, JSONObject item, int position);
    }

    /** The view type of each row and the layout of each type; a screen overrides one layout name. */
    public interface LayoutProvider {
        int getItemViewType(int position);

        default int getLayoutRes(int viewType) {
            return getLayoutId(viewType);
        }

        default int getLayoutId(int viewType) {
            return getLayoutRes(viewType);
        }
    }

    public interface ViewTypeProvider extends LayoutProvider {
    }

    private final LayoutInflater inflater;
    private final LayoutProvider layouts;
    private final ItemBinder binder;
    private List<JSONObject> items = new ArrayList<>();

    public AlbumAdapter(Context context, int layoutRes, ItemBinder binder) {
        this(context, new LayoutProvider() {
            @Override
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public int getLayoutRes(int viewType) {
                return layoutRes;
            }
        }, binder);
    }

    public AlbumAdapter(Context context, LayoutProvider layouts, ItemBinder binder) {
        this.inflater = LayoutInflater.from(context);
        this.layouts = layouts;
        this.binder = binder;
    }

    // ---- rows ----

    /** Shows this list (kept, not copied). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setData(List list) {
        items = list == null ? new ArrayList<>() : list;
        notifyDataSetChanged();
    }

    /** Shows the objects of this array. */
    public void setData(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            list.add(item != null ? item : new JSONObject());
        }
        setData(list);
    }

    @SuppressWarnings("rawtypes")
    public void setItems(List list) { setData(list); }
    public void setItems(JSONArray array) { setData(array); }
    @SuppressWarnings("rawtypes")
    public void setList(List list) { setData(list); }
    public void setJsonArray(JSONArray array) { setData(array); }
    public void setJsonItems(JSONArray array) { setData(array); }
    @SuppressWarnings("rawtypes")
    public void submitList(List list) { setData(list); }
    @SuppressWarnings("rawtypes")

    /** The list shown. */
    public List<JSONObject> getData() {
        return items;
    }

    public List<JSONObject> getItems() { return getData(); }
    public List<JSONObject> getList() { return getData(); }

    /** Redraws every row (after the shown list changed). */
    @SuppressWarnings("NotifyDataSetChanged")
    public void refresh() {
        notifyDataSetChanged();
    }

    /** Shows no rows. */
    public void clearData() {
        setData(new ArrayList<>());
    }

    public void clear() { clearData(); }

    /** Replaces one row's item and redraws that row. */
    public void updateItem(int position, JSONObject item) {
        items.set(position, item);
        notifyItemChanged(position);
    }

    // ---- RecyclerView.Adapter ----

    /** The row holder for a row's view; ChatListAdapter makes its own kind. */
    protected ItemViewHolder createHolder(View view) {
        return new ItemViewHolder(view);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(inflater.inflate(layouts.getLayoutRes(viewType), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        binder.bind(holder, items.get(position), position);
    }

    @Override
    public int getItemViewType(int position) {
        return layouts.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
