package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import org.json.JSONObject;

/** The points given: by the user, or to the student of "permit_idno". */
public class IpointRecordFragment extends IpointListFragment {

    public static IpointRecordFragment newInstance() {
        return new IpointRecordFragment();
    }

    @Override
    protected String title() {
        String hold = args().getString("hold_sum_str");
        return hold == null || hold.isEmpty() ? "給點歷程" : String.format("給點歷程（%s）", hold);
    }

    @Override
    protected void start() {
        try {
            load("getGiveRecordList", "web-ipoint/service/oauth_data/record/select",
                    new JSONObject().put("permit_idno", args().getString("permit_idno", "")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String rowText(JSONObject row) {
        return String.format("%s %s %s  %s點", row.optString("give_date"), row.optString("name"), row.optString("reason"),
                row.optString("point"));
    }
}
