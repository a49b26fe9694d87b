package app.core;

/**
 * A screen with a function-tag bar (pub.FunctionTag): the position of the tag the user tapped, so
 * that the screen shows (refreshes) that part. The screens override one of the names; FunctionTag
 * calls onRefresh, and each default hands on to the next name. It is a TabSelectListener so that a
 * screen can host both bars: its TabFragment calls onTabSelected.
 */
public interface RefreshListener extends TabSelectListener {

    default void onRefresh(int position) {
        onFunctionSelected(position);
    }

    default void onFunctionSelected(int position) {
        onQrTypeSelected(position);
    }

    default void onQrTypeSelected(int position) {
        onTabChanged(position);
    }

    default void onTabChanged(int position) {
        onTabSelected(position);
    }
}
