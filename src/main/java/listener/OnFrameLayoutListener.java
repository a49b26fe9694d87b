package listener;

import android.view.View;
import android.widget.FrameLayout;

/**
 * A homepage as its fragments see it: the frame its tab content goes into, and the click listener
 * of the tab bar's module button (it opens the module selector). The homepages override one of
 * the names of each; each default hands on to the next, so the one a homepage overrides is reached.
 */
public interface OnFrameLayoutListener {

    default FrameLayout getContainer() {
        return getContainerLayout();
    }

    default FrameLayout getContainerLayout() {
        return null;
    }

    default View.OnClickListener getClickListener() {
        return getMenuClickListener();
    }

    default View.OnClickListener getMenuClickListener() {
        return getModuleClickListener();
    }

    default View.OnClickListener getModuleClickListener() {
        return null;
    }
}
