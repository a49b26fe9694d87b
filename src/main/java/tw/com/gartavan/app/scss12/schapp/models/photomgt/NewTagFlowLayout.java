package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import android.content.Context;
import android.util.AttributeSet;

import flowlayout.ItemParent;

/**
 * A photo's tags (events, people, classes) in rows, one view each from a TagAdapter.
 */
public class NewTagFlowLayout extends ItemParent {

    public NewTagFlowLayout(Context context) {
        super(context);
    }

    public NewTagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the adapter's tags in place of the ones shown before. */
    public void setAdapter(TagAdapter<?> adapter) {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(tagView(adapter, i));
        }
    }

    private <T> android.view.View tagView(TagAdapter<T> adapter, int position) {
        return adapter.getView(this, position, adapter.getItem(position));
    }
}
