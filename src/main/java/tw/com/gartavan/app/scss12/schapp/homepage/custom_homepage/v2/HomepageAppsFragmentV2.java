package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2;

import android.widget.ImageView;

import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.apps.HomepageAppsFragment;

/** The V2 homepage's 首頁 tab: the role's modules, with the V2 icons. */
public class HomepageAppsFragmentV2 extends HomepageAppsFragment {

    public static HomepageAppsFragmentV2 newInstance() {
        return new HomepageAppsFragmentV2();
    }

    @Override
    protected void showIcon(int icon, ImageView view) {
        view.setImageResource(ModuleIcons.getModuleIcon(view.getContext(), icon));
    }
}
