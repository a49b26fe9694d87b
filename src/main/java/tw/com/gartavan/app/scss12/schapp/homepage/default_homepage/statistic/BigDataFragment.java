package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.statistic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/** The homepage's 大數據 tab (school staff of basic schools with the app-statistic-new module). */
public class BigDataFragment extends Fragment {

    public static BigDataFragment newInstance() {
        return new BigDataFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_homepage_page, container, false);
        ((AlleTextView) view.findViewById(R.id.titleText)).setText("大數據");
        return view;
    }
}
