package tw.com.gartavan.app.scss12.schapp.tools.flowLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import flow.FlowViewHolder;

/**
 * A flow layout of tags from a TagAdapter. A tap on a tag selects it (the adapter's onSelected)
 * and then goes to the OnTagClickListener.
 */
public class TagFlowLayout extends FlowViewHolder {

    /** Hears a tapped tag; returns true when it handled the tap. */
    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowViewHolder parent);
    }

    private TagAdapter<?> adapter;
    private OnTagClickListener onTagClickListener;

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(TagAdapter<?> adapter) {
        this.adapter = adapter;
        adapter.setOnDataChanged(this::showTags);
        showTags();
    }

    public TagAdapter<?> getAdapter() {
        return adapter;
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.onTagClickListener = listener;
    }

    private void showTags() {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tag = tagView(adapter, i);
            int position = i;
            tag.setOnClickListener(v -> onTagTapped(v, position));
            addView(tag);
        }
    }

    private <T> View tagView(TagAdapter<T> tags, int position) {
        return tags.getView(this, position, tags.getItem(position));
    }

    private void onTagTapped(View tag, int position) {
        adapter.onSelected(position, tag);
        if (onTagClickListener != null) {
            onTagClickListener.onTagClick(tag, position, this);
        }
    }
}
