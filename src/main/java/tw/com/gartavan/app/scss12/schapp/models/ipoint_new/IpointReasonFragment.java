package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.content.Intent;

import org.json.JSONObject;

/**
 * The activity's reasons for points, each with its type and points. When giving ("function" give)
 * a reason opens the giving screen (IpointGiveActivity) with it.
 */
public class IpointReasonFragment extends IpointListFragment {

    public static IpointReasonFragment newInstance() {
        return new IpointReasonFragment();
    }

    @Override
    protected String title() {
        return "give".equals(args().getString("function")) ? "請選擇給點事由" : "事由";
    }

    @Override
    protected void start() {
        load("getReasonList", "web-ipoint/service/oauth_data/reason/select", new JSONObject());
    }

    @Override
    protected String rowText(JSONObject row) {
        JSONObject type = RoleHelper.getReasonTypes().get(row.optString("type_id"));
        return String.format("[%s] %s  %s點", type == null ? "" : type.optString("type_name"), row.optString("reason"),
                row.optString("point"));
    }

    @Override
    protected void onRowClick(JSONObject row) {
        if (!"give".equals(args().getString("function"))) {
            return;
        }
        Intent intent = new Intent(getContext(), IpointGiveActivity.class);
        intent.putExtra("reason", row.toString());
        startActivity(intent);
    }
}
