package app.core;

/**
 * A screen with a tab bar (pub.TabFragment): the position of the tab the user tapped. The screens
 * override one of the names; TabFragment calls onTabSelected, which hands on to onSubTabSelected.
 */
public interface TabSelectListener {

    default void onTabSelected(int position) {
        onSubTabSelected(position);
    }

    default void onSubTabSelected(int position) {
    }

    /** The card payment screen's hook for a session state; nothing calls it with a state here. */
    default void onSessionState(int state) {
    }
}
