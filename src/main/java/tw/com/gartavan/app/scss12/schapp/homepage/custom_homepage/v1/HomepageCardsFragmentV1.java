package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1;

import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.cards.HomepageCardsFragment;

/** The V1 homepage's 校務大小事 tab. */
public class HomepageCardsFragmentV1 extends HomepageCardsFragment {

    public static HomepageCardsFragmentV1 newInstance() {
        return new HomepageCardsFragmentV1();
    }
}
