package tw.com.gartavan.app.scss12.schapp.tools.flowLayout;

import android.view.View;

import java.util.List;

import flow.FlowViewHolder;

/**
 * The tags of a TagFlowLayout: one view per item, made by getView. onSelected hears a tapped tag;
 * notifyDataChanged makes the layout draw all tags again (after the items or the screen's
 * selection changed).
 */
public abstract class TagAdapter<T> {

    private final List<T> items;
    private Runnable onDataChanged;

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
    public abstract View getView(FlowViewHolder parent, int position, T t);

    /** A tag was tapped: it shows as selected (until the tags are drawn again). */
    public void onSelected(int position, View view) {
        view.setSelected(true);
    }

    public void notifyDataChanged() {
        if (onDataChanged != null) {
            onDataChanged.run();
        }
    }

    void setOnDataChanged(Runnable onDataChanged) {
        this.onDataChanged = onDataChanged;
    }
}
