package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1;

import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.apps.HomepageAppsFragment;

/** The V1 homepage's 首頁 tab: the role's modules, with the V1 icons. */
public class HomepageAppsFragmentV1 extends HomepageAppsFragment {

    public static HomepageAppsFragmentV1 newInstance() {
        return new HomepageAppsFragmentV1();
    }
}
