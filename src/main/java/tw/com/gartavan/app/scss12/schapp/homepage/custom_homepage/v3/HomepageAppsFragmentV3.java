package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v3;

import android.widget.ImageView;

import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.apps.HomepageAppsFragment;

/** The V3 homepage's 首頁 tab: the role's modules, with the V3 icons. */
public class HomepageAppsFragmentV3 extends HomepageAppsFragment {

    public static HomepageAppsFragmentV3 newInstance() {
        return new HomepageAppsFragmentV3();
    }

    @Override
    protected void showIcon(int icon, ImageView view) {
        MenuTheme.setProgIcon(icon, view);
    }
}
