package tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat;

/** The chat screens' bar titles (NavigationBar.setStyle takes the title). */
final class NavigationStyle {

    /** The broadcast screen's title. */
    static final String DEFAULT = "群發訊息";

    private NavigationStyle() {
    }
}
