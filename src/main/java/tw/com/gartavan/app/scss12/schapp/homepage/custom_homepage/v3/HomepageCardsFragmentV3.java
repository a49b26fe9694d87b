package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v3;

import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.cards.HomepageCardsFragment;

/** The V3 homepage's 校務大小事 tab. */
public class HomepageCardsFragmentV3 extends HomepageCardsFragment {

    public static HomepageCardsFragmentV3 newInstance() {
        return new HomepageCardsFragmentV3();
    }
}
