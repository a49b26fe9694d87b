package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v3;

import tw.com.ischool.ntpc.R;

/** The V3 homepage's tab bar: the module button's icon and the chosen tab's colour. */
public abstract class HomepageTheme {

    public static int getModuleIcon() {
        return R.drawable.icon_models_v3;
    }

    public static String getSelectedColor() {
        return ThemeColorsV3.getPrimaryColor();
    }
}
