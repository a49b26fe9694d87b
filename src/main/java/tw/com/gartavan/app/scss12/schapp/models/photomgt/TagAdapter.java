package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import android.view.View;

import java.util.List;

import flowlayout.ItemParent;

/**
 * The tags of a NewTagFlowLayout: one view per item, made by getView with the layout as parent.
 */
public abstract class TagAdapter<T> {

    private final List<T> items;

    public TagAdapter(List<T> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    /** The view of one tag (inflate it with parent as its parent, not attached). */
    public abstract View getView(ItemParent parent, int position, T t);
}
