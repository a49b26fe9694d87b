/*
 * Picks icon resources for modules and hotkeys: a module icon id is swapped for a drawable with
 * the same entry name plus "_module_v2" when one exists, and a program name selects one of four
 * hotkey drawables.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2;

import android.content.Context;

import tw.com.ischool.ntpc.R;

public abstract class ModuleIcons {
    static int getModuleIcon(Context context, int icon_id) {
        String drawable_name = context.getResources().getResourceEntryName(icon_id);
        int id = context.getResources().getIdentifier((drawable_name + "_module_v2"), "drawable", context.getPackageName());

        // getIdentifier returns 0 when no such drawable exists, so the original id is kept; an
        // entry named icon_x looks up icon_x_module_v2.
        if (id == 0) {
            return icon_id;
        }

        return id;
    }

    static int getHotkeyIcon(String program_name)
    {
        // Any program name not matched by a case below keeps this default icon.
        int icon = R.drawable.icon_models_blue;

        switch (program_name) {
            case "線上打卡":
                icon = R.drawable.icon_hotkey_punch;
                break;

            case "設備報修":
                icon = R.drawable.icon_hotkey_maintain;
                break;

            case "學生請假":
                icon = R.drawable.icon_hotkey_std_leave;
                break;

            case "教師請假":
                icon = R.drawable.icon_hotkey_tea_leave;
                break;
        }

        return icon;
    }
}
