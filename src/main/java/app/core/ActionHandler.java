package app.core;

import org.json.JSONObject;

/**
 * A homepage with a side menu (pub.MenuList): the tapped entry's type ("prog", "tab", "about",
 * "guide", "setting", "logout", "switch_role" ...), its object (a module's for "prog", else empty)
 * and its tab position (-1 when it is no tab). The menus call onAction or onMenuAction; the
 * homepages override one of them, and onAction hands on to onMenuAction.
 */
public interface ActionHandler {

    default void onAction(String action, JSONObject item, int position) {
        onMenuAction(action, item, position);
    }

    default void onMenuAction(String action, JSONObject item, int position) {
    }
}
