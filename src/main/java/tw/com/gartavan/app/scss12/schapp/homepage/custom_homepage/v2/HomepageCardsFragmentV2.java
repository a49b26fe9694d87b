package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2;

import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.cards.HomepageCardsFragment;

/** The V2 homepage's 校務大小事 tab. */
public class HomepageCardsFragmentV2 extends HomepageCardsFragment {

    public static HomepageCardsFragmentV2 newInstance() {
        return new HomepageCardsFragmentV2();
    }
}
