package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/** The homepage's 校務大小事 (首頁) tab: the school's news cards; none are given to the app, so it says so. */
public class HomepageCardsFragment extends Fragment {

    public static HomepageCardsFragment newInstance() {
        return new HomepageCardsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_homepage_page, container, false);
        ((AlleTextView) view.findViewById(R.id.titleText)).setText("校務大小事");
        return view;
    }
}
