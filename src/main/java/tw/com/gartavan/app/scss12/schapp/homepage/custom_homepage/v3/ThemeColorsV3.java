package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v3;

/** Colours of the V3 homepage's page, header and top bar. */
public abstract class ThemeColorsV3 {

    public static String getBackgroundColor() {
        return "#F5F7FA";
    }

    /** The role label's and the title's colour. */
    public static String getPrimaryColor() {
        return "#0A7FBE";
    }

    public static String getVersionTextColor() {
        return "#707070";
    }

    /** The top bar's icons. */
    public static String getIconColor() {
        return "#0A7FBE";
    }
}
