package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v3;

import android.widget.ImageView;

import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.ischool.ntpc.R;

/** The V3 homepage's side menu: its colours, its bottom picture and the modules' icons. */
public abstract class MenuTheme {

    public static String getBackgroundColor() {
        return "#F5F7FA";
    }

    public static int getBackgroundImage() {
        return R.drawable.homepage_drawerlayout_background;
    }

    public static String getTintColor() {
        return ThemeColorsV3.getPrimaryColor();
    }

    /** Shows the module icon's "_module_v3" variant when the app has one, else the icon itself. */
    public static void setProgIcon(int icon, ImageView view) {
        String name = App.getContext().getResources().getResourceEntryName(icon) + "_module_v3";
        int variant = App.getContext().getResources().getIdentifier(name, "drawable", App.getContext().getPackageName());
        view.setImageResource(variant == 0 ? icon : variant);
    }
}
