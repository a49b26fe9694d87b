/*
 * Supplies fixed colour strings, drawable ids and greeting text for the v4 homepage, with two card
 * colours chosen from the signed-in account's auth type. Module icons are resolved by looking for
 * a drawable named after the given icon plus a "_module_v4" suffix, falling back to the given id,
 * and the result is loaded into the view through Glide when it is an ImageView. The second group
 * of methods only forwards to the first under the side menu's names, so changing a value in one
 * place changes both screens.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v4;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.bumptech.glide.Glide;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.App;

import account.AccountManager;

/**
 * Colours, drawables and texts used by the v4 homepage.
 */
public abstract class HomepageResources {

    public static String getPanelColor() {
        return "#F1F5F2";
    }


    public static String getCardBackgroundColor() {
        // Reads the auth type from the current account on every call, so the colour follows
        // whoever is signed in: "par" gets an amber background and any other type a light blue
        // one.
        String auth_type = AccountManager.getInstance().getAccount().getAuthType();
        switch (auth_type) {
            case "par":
                return "#FFF1D8";
            default:
                return "#D8F1FF";
        }
    }

    public static String getCardTextColor() {
        // Uses the same auth-type switch as getCardBackgroundColor to pick the darker text shade
        // matching that background.
        String auth_type = AccountManager.getInstance().getAccount().getAuthType();
        switch (auth_type) {
            case "par":
                return "#BE7200";
            default:
                return "#005CBE";
        }
    }

    public static String getAccentColor() {
        return "#609666";
    }


    public static int getDrawerBackgroundRes() {
        return R.drawable.homepage_drawerlayout_background;
    }

    @DrawableRes
    public static int getMascotRes() {
        return R.drawable.homepage_mascot;
    }

    public static String getGreeting() {
        return "您好！";
    }

    // Prefers a "<icon>_module_v4" drawable over the given icon when one exists
    @DrawableRes
    static int loadModuleIcon(@DrawableRes int moduleIcon, View imageView) {
        // Builds the lookup name from the given resource's entry name, e.g. an icon whose entry
        // name is icon_news becomes icon_news_module_v4.
        String iconName = App.getContext().getResources().getResourceEntryName(moduleIcon).concat("_module_v4");
        int newIcon = App.getContext().getResources().getIdentifier(iconName, "drawable", App.getContext().getPackageName());
        // getIdentifier returns 0 when no drawable has that name, so the original id is kept.
        if (newIcon == 0) {
            newIcon = moduleIcon;
        }
        // The view is typed as View; only an ImageView gets the image, but the resolved id is
        // returned either way.
        if (imageView instanceof ImageView) {
            Glide.with(imageView)
                    .load(newIcon)
                    .into((ImageView) imageView);
        }
        return newIcon;
    }

    @DrawableRes
    static int getHotkeyIconRes(String hotkey) {
        // Matches the hotkey's display text exactly; any other label gets the generic blue models
        // icon.
        switch (hotkey) {
            case "設備報修":
                return R.drawable.icon_maintain_module_v4;
            case "線上打卡":
                return R.drawable.icon_hotkey_punch;
            case "學生請假":
                return R.drawable.icon_hotkey_std_leave_v4;
            case "教師請假":
                return R.drawable.icon_hotkey_tea_leave_v4;
            default:
                return R.drawable.icon_models_blue;
        }
    }

    // The side menu's names for the colours and pictures above.
    public static String getCardColor() {
        return getPanelColor();
    }

    public static String getRoleBgColor() {
        return getCardBackgroundColor();
    }

    public static String getRoleTextColor() {
        return getCardTextColor();
    }

    public static String getSwitchRoleColor() {
        return getAccentColor();
    }

    public static int getBackgroundRes() {
        return getDrawerBackgroundRes();
    }

    static int loadProgIcon(int moduleIcon, View imageView) {
        return loadModuleIcon(moduleIcon, imageView);
    }

}
