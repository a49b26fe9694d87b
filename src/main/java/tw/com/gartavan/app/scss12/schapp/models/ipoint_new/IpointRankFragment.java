package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import org.json.JSONObject;

/**
 * The point ranking of the school, a grade or a class ("show_type": school, grade, class; a class
 * named by "classid" when opened from the class list, else the user's own).
 */
public class IpointRankFragment extends IpointListFragment {

    public static IpointRankFragment newInstance() {
        return new IpointRankFragment();
    }

    @Override
    protected String title() {
        switch (args().getString("show_type", "class")) {
            case "school":
                return "全校排名";
            case "grade":
                return "年級排名";
            default:
                return "班級排名";
        }
    }

    @Override
    protected void start() {
        try {
            JSONObject params = new JSONObject().put("show_type", args().getString("show_type", "class"));
            if (args().containsKey("classid")) {
                params.put("classid", args().getString("classid"));
            }
            load("getRankList", "web-ipoint/service/oauth_data/record/select", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            start();
        }
    }

    @Override
    protected String rowText(JSONObject row) {
        return String.format("%s. %s %s  %s點", row.optString("rank"), row.optString("clsname"), row.optString("name"),
                RoleHelper.formatPoint(row.optLong("point")));
    }
}
