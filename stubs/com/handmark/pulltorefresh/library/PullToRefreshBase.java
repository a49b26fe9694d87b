package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the handmark pull-to-refresh library's base view (no registry serves it as a
 * library the build can link: only an apklib of sources). It holds the refreshable view and
 * reports a pull to its OnRefreshListener2 (onPullUpToRefresh: pulled from the end,
 * onPullDownToRefresh: pulled from the start), as its Mode allows. onRefreshComplete() ends the refresh.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public interface OnRefreshListener2<V extends View> {
        /** Pulled from the end (below the last row). */
        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);

        /** Pulled from the start (above the first row). */
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> listener;
    private boolean refreshing;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    /** The user pulled from the start (fromEnd false) or from the end: the listener hears it once until onRefreshComplete(). */
    protected void onPulled(boolean fromEnd) {
        boolean allowed = mode == Mode.BOTH || mode == (fromEnd ? Mode.PULL_FROM_END : Mode.PULL_FROM_START);
        if (!allowed || refreshing || listener == null) {
            return;
        }
        refreshing = true;
        if (fromEnd) {
            listener.onPullUpToRefresh(this);
        } else {
            listener.onPullDownToRefresh(this);
        }
    }

    /** The refresh is over. */
    public void onRefreshComplete() {
        refreshing = false;
    }
}
