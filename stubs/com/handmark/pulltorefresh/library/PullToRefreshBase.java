package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the handmark pull-to-refresh library's base view (no registry serves it as a
 * library the build can link: only an apklib of sources). It holds the refreshable view and
 * reports a pull to its OnRefreshListener2 under the names the app's code calls (a: pulled from
 * the end, b: pulled from the start), as its Mode allows. w() ends the refresh.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public interface OnRefreshListener2<V extends View> {
        /** Pulled from the end (below the last row). */
        void a(PullToRefreshBase<V> refreshView);

        /** Pulled from the start (above the first row). */
        void b(PullToRefreshBase<V> refreshView);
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

    /** The user pulled from the start (fromEnd false) or from the end: the listener hears it once until w(). */
    protected void onPulled(boolean fromEnd) {
        boolean allowed = mode == Mode.BOTH || mode == (fromEnd ? Mode.PULL_FROM_END : Mode.PULL_FROM_START);
        if (!allowed || refreshing || listener == null) {
            return;
        }
        refreshing = true;
        if (fromEnd) {
            listener.a(this);
        } else {
            listener.b(this);
        }
    }

    /** The refresh is over (the library's onRefreshComplete). */
    public void w() {
        refreshing = false;
    }
}
