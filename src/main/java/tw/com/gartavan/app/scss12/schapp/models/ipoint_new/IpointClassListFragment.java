package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.content.Intent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import data.ClassNameLookup;
import xj.ClassInfo;

/**
 * The school's classes. In the assist-exchange flow (isHelpExchange) a class opens its students to
 * exchange for (IpointClsTeaChooseActivity); else it opens the class's ranking (IpointRankActivity).
 */
public class IpointClassListFragment extends IpointListFragment {

    public static IpointClassListFragment newInstance() {
        return new IpointClassListFragment();
    }

    @Override
    protected String title() {
        return args().getBoolean("isHelpExchange") ? "請選擇協助兌換的班級" : "班級列表";
    }

    /** Whether the class is listed. */
    protected boolean listed(ClassInfo classInfo) {
        return true;
    }

    @Override
    protected void start() {
        List<JSONObject> rows = new ArrayList<>();
        for (ClassInfo classInfo : ClassNameLookup.getInstance(getContext()).getAllClasses()) {
            if (listed(classInfo)) {
                rows.add(classInfo.getJson());
            }
        }
        show(rows);
    }

    @Override
    protected String rowText(JSONObject row) {
        return row.optString("clsname");
    }

    @Override
    protected void onRowClick(JSONObject row) {
        Intent intent = new Intent(getContext(), args().getBoolean("isHelpExchange")
                ? IpointClsTeaChooseActivity.class : IpointRankActivity.class);
        intent.putExtra("data", activityData().toString()).putExtra("classid", row.optString("clsno"));
        startActivity(intent);
    }
}
