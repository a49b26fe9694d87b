package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v4;

import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.cards.HomepageCardsFragment;

/** The V4 homepage's 校務大小事 tab. */
public class HomepageCardsFragmentV4 extends HomepageCardsFragment {

    public static HomepageCardsFragmentV4 newInstance() {
        return new HomepageCardsFragmentV4();
    }
}
