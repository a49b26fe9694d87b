package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import org.json.JSONObject;

/** The prize exchanges: all of them ("isAllPrize"), or the student's of "permit_idno". */
public class IpointExchRecordFragment extends IpointListFragment {

    public static IpointExchRecordFragment newInstance() {
        return new IpointExchRecordFragment();
    }

    @Override
    protected String title() {
        return "兌換紀錄";
    }

    @Override
    protected void start() {
        try {
            JSONObject params = new JSONObject();
            if (!args().getBoolean("isAllPrize")) {
                params.put("permit_idno", args().getString("permit_idno", ""));
            }
            load("getExchRecordHistory", "web-ipoint/service/oauth_data/exch/select", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String rowText(JSONObject row) {
        return String.format("%s %s %s*%s", row.optString("exch_date"), row.optString("name"),
                row.optString("commodity_name"), row.optString("quantity"));
    }
}
