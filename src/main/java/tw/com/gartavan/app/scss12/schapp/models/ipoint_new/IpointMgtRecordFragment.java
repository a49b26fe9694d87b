package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import org.json.JSONObject;

/** The administrators' point records ("isOpenPointMgtRecord": the OpenPoint ones). */
public class IpointMgtRecordFragment extends IpointListFragment {

    public static IpointMgtRecordFragment newInstance() {
        return new IpointMgtRecordFragment();
    }

    @Override
    protected String title() {
        return args().getBoolean("isOpenPointMgtRecord") ? "OpenPoint兌換紀錄" : "管理紀錄";
    }

    @Override
    protected void start() {
        try {
            load("getMgtRecordList", "web-ipoint/service/oauth_data/pointmgt/select",
                    new JSONObject().put("openpoint", args().getBoolean("isOpenPointMgtRecord") ? "1" : "0"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String rowText(JSONObject row) {
        return String.format("%s %s %s  %s點", row.optString("mgt_date"), row.optString("name"), row.optString("memo"),
                row.optString("point"));
    }
}
