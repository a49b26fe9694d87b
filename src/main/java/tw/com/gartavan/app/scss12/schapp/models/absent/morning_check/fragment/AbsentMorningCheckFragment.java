package tw.com.gartavan.app.scss12.schapp.models.absent.morning_check.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/**
 * The roll call screen's morning check page: the school's classes ("viewType" ClassList) or a
 * class's students ("StudentList", with the class's "className", "teaName" and "classId").
 */
public class AbsentMorningCheckFragment extends Fragment {

    public static AbsentMorningCheckFragment newInstance() {
        return new AbsentMorningCheckFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.models_absent_simple_row, container, false);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        String text;
        if ("ClassList".equals(args.getString("viewType"))) {
            text = "晨間檢查：全校班級";
        } else if (args.containsKey("className")) {
            text = String.format("晨間檢查：%s %s老師", args.getString("className"), args.getString("teaName"));
        } else {
            text = "晨間檢查：班級學生";
        }
        ((AlleTextView) view.findViewById(R.id.rowText)).setText(text);
        return view;
    }
}
