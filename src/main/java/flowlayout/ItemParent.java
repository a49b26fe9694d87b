package flowlayout;

import android.content.Context;
import android.util.AttributeSet;

import flow.FlowViewHolder;

/**
 * A layout whose children flow from left to right in rows (flow.FlowViewHolder): the parent that a
 * tag layout hands to the tag views it makes (tw...models.photomgt.NewTagFlowLayout).
 */
public class ItemParent extends FlowViewHolder {

    public ItemParent(Context context) {
        super(context);
    }

    public ItemParent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
