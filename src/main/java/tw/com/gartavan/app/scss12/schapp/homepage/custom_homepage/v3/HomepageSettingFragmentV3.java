package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v3;

import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v4.HomepageSettingFragmentV4;

/** The V3 homepage's 設定 tab: the same settings list as the V4 homepage's. */
public class HomepageSettingFragmentV3 extends HomepageSettingFragmentV4 {

    public static HomepageSettingFragmentV3 newInstance() {
        return new HomepageSettingFragmentV3();
    }
}
