package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.schoolsearch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/** The homepages' school search page. */
public class SchoolSearchFragment extends Fragment {

    public static SchoolSearchFragment newInstance() {
        return new SchoolSearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_homepage_page, container, false);
        ((AlleTextView) view.findViewById(R.id.titleText)).setText("學校查詢");
        return view;
    }
}
