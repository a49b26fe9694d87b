package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v4;

import android.widget.ImageView;

import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.apps.HomepageAppsFragment;

/** The V4 homepage's 首頁 tab: the role's modules, with the V4 icons. */
public class HomepageAppsFragmentV4 extends HomepageAppsFragment {

    public static HomepageAppsFragmentV4 newInstance() {
        return new HomepageAppsFragmentV4();
    }

    @Override
    protected void showIcon(int icon, ImageView view) {
        HomepageResources.loadModuleIcon(icon, view);
    }
}
