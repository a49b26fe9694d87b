package topbar;

/**
 * The host of the contact book's top bar (comm_book.top_bar.TopBarFragment): its left icon or text
 * goes back, its right icon or text acts, and a tab reports itself when shown as chosen. A screen
 * overrides the names it uses; going back closes the page, the right-hand text submits.
 */
public interface TopBarListener {

    default void onBack() {
        closePage();
    }

    default void onRightClick() {
        onSubmitClick();
    }

    default void onTabSelected(String tag, int index) {
    }

    default void closePage() {
    }

    default void onSubmitClick() {
    }
}
